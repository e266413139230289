/*
 * Stand-in for cn.gavinliu ShapedImageView, which is not served here: an ImageView that draws a
 * ring in its stroke colour. Only the members the app uses.
 */
package cn.gavinliu.android.lib.shapedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShapedImageView extends ImageView {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        ring.setColor(Color.WHITE);
    }

    public int getStrokeColor() {
        return ring.getColor();
    }

    public void setStrokeColor(int color) {
        ring.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ring.getStrokeWidth() / 2;
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ring);
    }
}
