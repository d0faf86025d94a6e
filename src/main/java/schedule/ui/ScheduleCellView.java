/*
 * Draws a schedule cell as a custom Button. The constructor derives a slightly darker outline
 * colour from the given fill colour and builds a vertical gradient and the paints. onDraw fills a
 * rounded rectangle with that gradient, then adds an optional reminder or volume icon and a
 * centred label shortened to fit. setHighlighted swaps the colours to greys and rebuilds the
 * gradient, so the next draw shows the selected look.
 */
package schedule.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.widget.Button;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasė - mygtukas - turintis įvairių papildomų potencialybių
 */
public class ScheduleCellView extends Button {
    /**
     * Pixel width of the cell; -1 means the laid-out view width is taken at the first draw
     * instead.
     */
    int width;
    int height;
    /**
     * Amount lifted off the bottom edge of the drawn shape; the constructor always sets it to 0.
     */
    int inset;
    List<Point> points = new ArrayList<Point>();
    int fillColor;
    int normalFillColor;
    int strokeColor;
    int normalStrokeColor;
    int baseColor;
    /**
     * Colour given to the outline paint on each draw; it starts as baseColor and then follows
     * setHighlighted.
     */
    int currentStrokeColor;
    int darkColor = Color.argb(255, 110, 110, 110);
    int lightColor = Color.argb(255, 145, 145, 145);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = null;
    CornerPathEffect cornerEffect;
    LinearGradient gradient;
    Path fillPath = new Path();
    Path strokePath = new Path();
    // mygtuko id
    public long dbId;
    // tipas
    public int kind;
    // tekstas
    String text = "";
    float textWidth;

    private int reminderType;
    private boolean hasReminder;

    // parametruose nurodomi mygtuko telpantys duomenys
    public ScheduleCellView(Context context, long dbid, int width, int height, int color, int baseColor, int kind, String text, boolean remind, int reminderType) {
        super(context);
        dbId = dbid;
        this.kind = kind;
        this.text = text;
        this.hasReminder = remind;
        this.reminderType = reminderType;
        this.width = width;
        this.height = height;
        this.inset = 0;
        // The corner radius is half the configured button radius dimension, and both paints share
        // it so fill and outline round the same way.
        cornerEffect = new CornerPathEffect(context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_radius) / 2);

        // Each channel is lowered by 17 only while the result stays above 0. For example, red 200
        // becomes 183, while red 17 or 10 stays unchanged. The darker colour becomes the gradient
        // end and the normal stroke colour.
        int r = 0, g = 0, b = 0;
        r = Color.red(color);
        if (r - 17 > 0) {
            r -= 17;
        }
        g = Color.green(color);
        if (g - 17 > 0) {
            g -= 17;
        }
        b = Color.blue(color);
        if (b - 17 > 0) {
            b -= 17;
        }

        fillColor = color;
        normalFillColor = color;
        normalStrokeColor = strokeColor = Color.rgb(r, g, b);
        this.baseColor = baseColor;
        currentStrokeColor = baseColor;
        // With stops 0.5 and 1.0 over 0 to height/2, the fill colour is solid down to a quarter of
        // the height, blends into the darker colour by half height, and is clamped beyond that.
        // For height 80 that is solid to y 20 and dark from y 40.
        gradient = new LinearGradient(0, 0, 0, this.height / 2, new int[]{fillColor, strokeColor}, new float[]{0.5f, 1.0f}, TileMode.CLAMP);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setStrokeJoin(Join.ROUND);
        fillPaint.setStrokeCap(Cap.ROUND);
        fillPaint.setPathEffect(cornerEffect);
        fillPaint.setAntiAlias(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeJoin(Join.ROUND);
        strokePaint.setStrokeCap(Cap.ROUND);
        strokePaint.setPathEffect(cornerEffect);
        strokePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Style.FILL);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize));
        // The alpha byte of this colour is zero, so the Button background is fully transparent and
        // only the painted shape shows.
        setBackgroundColor(0x112233);
    }

    // ar mygtukas pažymėtas
    public void setHighlighted(boolean sel) {
        if (sel == false) {
            fillColor = normalFillColor;
            strokeColor = normalStrokeColor;
            currentStrokeColor = baseColor;
        } else {
            fillColor = darkColor;
            strokeColor = lightColor;
            currentStrokeColor = darkColor;
        }
        // The gradient keeps the colours it was created with, so it has to be rebuilt here for the
        // swap to show after invalidate.
        gradient = new LinearGradient(0, 0, 0, this.height / 2, new int[]{fillColor, strokeColor}, new float[]{0.5f, 1.0f}, TileMode.CLAMP);
        invalidate();
    }

    // įrašo id duomenų bazėje
    public long getDbID() {
        return dbId;
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        if (width == -1) {
            width = this.getWidth();
        }
        fillPaint.setShader(gradient);
        strokePaint.setColor(currentStrokeColor);
        // The shape is a rectangle from the top-left corner to width by height minus inset; the
        // corner path effect rounds its corners.
        float bl = height - inset, br = width, tl = 0, tr = width;
        fillPath.moveTo(tl, bl);
        fillPath.lineTo(tl, 0);
        fillPath.lineTo(tr, 0);
        fillPath.lineTo(br, height - inset);
        fillPath.lineTo(tl, bl);
        fillPath.close();
        strokePath.moveTo(tl, bl);
        strokePath.lineTo(tl, 0);
        strokePath.lineTo(tr, 0);
        strokePath.lineTo(br, height - inset);
        strokePath.lineTo(tl, bl);
        strokePath.close();
        c.drawPath(fillPath, fillPaint);

        // ikon varpelio ar garso profilio
        int bitmapWidth = 0;
        // An icon is drawn when a reminder is set or the reminder type is 1. Only a reminder of
        // type 0 gets the bell, placed two paddings from the left; otherwise the volume icon is
        // placed near the middle, at width/2 minus a third of its width. The icon width is then
        // kept out of the text space.
        if (hasReminder || reminderType == 1) {
            Paint iconPaint = new Paint();
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), ((hasReminder && reminderType == 0) ? R.drawable.bell : R.drawable.vol_noty_ico));
            bitmapWidth = iconBitmap.getWidth();
            c.drawBitmap(iconBitmap, (hasReminder && reminderType == 0) ? getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2 : (width / 2 - bitmapWidth / 3), getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), iconPaint);
        }
        if (text != null && !text.isEmpty()) {
            // aprenkama per 2 simbolius kol telpa į mygtuką
            textWidth = textPaint.measureText(this.text);
            // The text is cut two characters per pass until it fits the width, minus the icon
            // width and a margin of one text size, or nothing is left.
            while (textWidth > width - bitmapWidth - this.textPaint.getTextSize() && !text.isEmpty()) {
                // The text field itself is shortened, so later draws start from the shortened
                // label. An odd length reaches one character, then Math.max keeps the substring
                // end at 0 and the text becomes empty.
                text = text.substring(0, Math.max(0, text.length() - 2));
                textWidth = textPaint.measureText(text);
            }
            // x centres the label, then shifts it right by 0.7 of the icon width. y puts the
            // baseline near height/2.3 plus half the text size; for example, height 92 and size 30
            // give 40 + 15 = 55.
            c.drawText(text, (width / 2) - textWidth / 2 + (int) (bitmapWidth * 0.7f), (int) (height / 2.3f) + textPaint.getTextSize() / 2, textPaint);
        }
    }
}
