package gmin.app.weekplan.schoolplan.lt;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three stacked colour bars and a swatch of the result. The hue bar picks "h", the pure colour
 * of a hue; the saturation bar picks "s", that hue from white to full; the brightness bar picks
 * "b", the "s" colour from black to full brightness. "b" is the colour the profile is shown in;
 * "h" and "s" keep the steps that led to it (profile columns tc_vp_color_h/s/b). All three are
 * ARGB colours.
 */
public class ColorPickersView extends View {

    private static final int BARS = 3;

    private int colorH = Color.WHITE, colorS = Color.WHITE, colorB = Color.WHITE;
    // marker positions 0..1 on the hue, saturation and brightness bars
    private float hue, sat, val = 1f;

    private Handler.Callback onSelected, onSelectionWanted;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public ColorPickersView(Context context) {
        this(context, null);
    }

    public ColorPickersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3 * density);
    }

    /**
     * onSelected gets a message whose obj holds the new h, s, b after each pick; onSelectionWanted
     * is asked (once, from the message queue) to hand the selection to show in via setSelection.
     */
    public void setSelectionCallbacks(Handler.Callback onSelected, Handler.Callback onSelectionWanted) {
        this.onSelected = onSelected;
        this.onSelectionWanted = onSelectionWanted;
        if (onSelectionWanted != null)
            new Handler(onSelectionWanted).sendEmptyMessage(0);
    }

    /** Shows the given h, s, b colours; the stored values are kept as they are until a pick. */
    public void setSelection(ContentValues cv) {
        // All three keys must be present: a null would fail to unbox.
        colorH = cv.getAsInteger("h");
        colorS = cv.getAsInteger("s");
        colorB = cv.getAsInteger("b");
        float[] hsv = new float[3];
        Color.colorToHSV(colorH, hsv);
        // Markers come from the stored colours: the hue of h scaled to 0..1, the saturation of s,
        // the value of b.
        hue = hsv[0] / 360f;
        Color.colorToHSV(colorS, hsv);
        sat = hsv[1];
        Color.colorToHSV(colorB, hsv);
        val = hsv[2];
        invalidate();
    }

    public ContentValues getCurrentSelection() {
        ContentValues cv = new ContentValues();
        cv.put("h", colorH);
        cv.put("s", colorS);
        cv.put("b", colorB);
        return cv;
    }

    private float rowHeight() {
        // three bars, a swatch twice as high, gaps between them
        return getHeight() / (BARS + 2 + (BARS + 1) * 0.25f);
    }

    private float rowTop(int row) {
        // Rows sit 1.25 heights apart; the swatch, row 3, spans 3.75 to 5.75 heights, leaving a
        // quarter row below.
        return rowHeight() * (row * 1.25f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 280 x 240 dp when the parent leaves the size open.
        int w = resolveSize((int) (280 * density), widthMeasureSpec);
        int h = resolveSize((int) (240 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), rh = rowHeight();
        if (w <= 0 || rh <= 0)
            return;
        int[] hues = new int[7];
        // Seven stops from 0 to 360 degrees, so the hue bar ends red as it starts.
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        Shader[] shaders = {
                new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP),
                new LinearGradient(0, 0, w, 0, Color.WHITE, colorH, Shader.TileMode.CLAMP),
                new LinearGradient(0, 0, w, 0, Color.BLACK, colorS, Shader.TileMode.CLAMP)};
        float[] marks = {hue, sat, val};
        for (int row = 0; row < BARS; row++) {
            rect.set(0, rowTop(row), w, rowTop(row) + rh);
            barPaint.setShader(shaders[row]);
            canvas.drawRect(rect, barPaint);
            // Marker x is the 0..1 position times the width.
            float x = marks[row] * w;
            markPaint.setColor(Color.BLACK);
            canvas.drawRect(x - 4 * density, rect.top, x + 4 * density, rect.bottom, markPaint);
        }
        barPaint.setShader(null);
        barPaint.setColor(colorB);
        rect.set(0, rowTop(BARS), w, rowTop(BARS) + 2 * rh);
        canvas.drawRect(rect, barPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        // Same 1.25-height pitch as rowTop; a touch in a gap counts for the bar above, and a touch
        // on the swatch is consumed without a pick.
        int row = (int) (event.getY() / (rowHeight() * 1.25f));
        if (row >= BARS)
            return true;
        // Clamped, so a drag past either edge pins the marker at 0 or 1.
        float f = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        switch (row) {
            // Kept below 1, so the right edge stays under 360 degrees.
            case 0: hue = Math.min(f, 0.999f); break;
            case 1: sat = f; break;
            default: val = f; break;
        }
        // a pick on a bar recomputes that bar's colour and the ones below it
        float[] hsv = new float[3];
        if (row == 0)
            colorH = Color.HSVToColor(new float[]{hue * 360f, 1f, 1f});
        if (row <= 1) {
            Color.colorToHSV(colorH, hsv);
            colorS = Color.HSVToColor(new float[]{hsv[0], sat, 1f});
        }
        Color.colorToHSV(colorS, hsv);
        // Brightness is applied to the current s colour, so a brightness pick alone keeps h and s.
        colorB = Color.HSVToColor(new float[]{hsv[0], hsv[1], val});
        invalidate();
        // Only the finger lift reports a pick; down and move just redraw.
        if (action == MotionEvent.ACTION_UP && onSelected != null) {
            Message msg = new Message();
            msg.obj = getCurrentSelection();
            new Handler(onSelected).sendMessage(msg);
        }
        return true;
    }
}
