/*
 * Stand-in for rubikstudio LuckyWheel, which is not served here. Only the members the app calls:
 * the items are drawn as coloured segments with their text; a spin turns setRound() rounds and stops
 * with the target segment under the pointer at the top, then reports it one-based.
 */
package rubikstudio.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rubikstudio.library.model.LuckyItem;

public class LuckyWheelView extends View {
    public interface LuckyRoundItemSelectedListener {
        void LuckyRoundItemSelected(int index);
    }

    private static final float POINTER_ANGLE = 270f;
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<LuckyItem> items = new ArrayList<>();
    private int round = 1;
    private LuckyRoundItemSelectedListener listener;

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<LuckyItem> data) {
        items = data;
        invalidate();
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Spins until the segment at index (zero-based) stops under the pointer. */
    public void startLuckyWheelWithTargetIndex(int index) {
        float sweep = 360f / items.size();
        float stop = ((POINTER_ANGLE - (index + 0.5f) * sweep) % 360f + 360f) % 360f;
        setRotation(0);
        animate().rotation(round * 360f + stop).setDuration(round * 1000L).withEndAction(() -> {
            if (listener != null) listener.LuckyRoundItemSelected(index + 1);
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) return;
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        float sweep = 360f / items.size();
        for (int i = 0; i < items.size(); i++) {
            LuckyItem item = items.get(i);
            segmentPaint.setColor(item.color);
            canvas.drawArc(bounds, i * sweep, sweep, true, segmentPaint);
            double middle = Math.toRadians((i + 0.5) * sweep);
            float x = bounds.centerX() + (float) Math.cos(middle) * size * 0.33f;
            float y = bounds.centerY() + (float) Math.sin(middle) * size * 0.33f;
            canvas.drawText(item.text, x, y, textPaint);
        }
    }
}
