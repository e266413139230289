/*
 * Stand-in for rubikstudio LuckyWheel, which is not served here. Only the members the app calls:
 * the items are drawn as coloured segments with their text; a spin turns setRound() rounds and stops
 * with the target segment under the pointer at the top, then reports it one-based.
 */
package rubikstudio.library.model;

public class LuckyItem {
    public String text;
    public int icon;
    public int color;
}
