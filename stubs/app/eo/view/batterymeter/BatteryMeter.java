/*
 * Stand-in for the battery meter view (not served): a battery outline filled to the charge level
 * it is given, green above 20 %, red below; a null level (unknown) shows a grey outline with a
 * question mark.
 */
package eo.view.batterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryMeter extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Integer chargeLevel;

    public BatteryMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChargeLevel(Integer chargeLevel) {
        this.chargeLevel = chargeLevel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), cap = w / 8;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2, w / 20));
        paint.setColor(chargeLevel == null ? Color.GRAY : Color.DKGRAY);
        canvas.drawRect(0, 0, w - cap, h, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - cap, h / 3, w, 2 * h / 3, paint);
        if (chargeLevel == null) {
            paint.setTextSize(h * 0.7f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("?", (w - cap) / 2, h * 0.75f, paint);
        } else {
            paint.setColor(chargeLevel > 20 ? Color.rgb(46, 160, 67) : Color.RED);
            canvas.drawRect(0, 0, (w - cap) * Math.max(0, Math.min(100, chargeLevel)) / 100f, h, paint);
        }
    }
}
