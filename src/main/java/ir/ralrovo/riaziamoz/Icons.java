/*
 * Builds line-art icons as Drawables drawn in code rather than loaded from resources. of()
 * captures the icon type, color and size, and returns an anonymous Drawable. Its draw() maps a
 * fixed 24x24 design grid onto its bounds, then strokes the shapes for the chosen type. Every
 * coordinate and width in the switch is in grid units, so one set of numbers serves any on-screen
 * size.
 */
package ir.ralrovo.riaziamoz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class Icons {
    /**
     * Icon type codes passed as the type argument of of(). Each must match a case label in draw();
     * any other value gives a Drawable that draws nothing.
     */
    public static final int HOME = 1;
    public static final int BOOK = 2;
    public static final int TARGET = 3;
    public static final int FLASK = 4;
    public static final int LIVE = 5;
    public static final int BOLT = 6;
    public static final int CARDS = 7;
    public static final int FORMULA = 8;
    public static final int CALC = 9;
    public static final int MOON = 10;
    public static final int SUN = 11;
    public static final int LOGO = 12;
    public static final int PHONE = 13;
    public static final int IDEA = 14;
    public static final int DOWNLOAD = 15;
    public static final int LOCK = 16;

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private Icons() {}

    /**
     * Returns a new Drawable on each call. type, color and px are captured by the anonymous class,
     * so each drawable's shape and color are fixed when it is created.
     */
    public static Drawable of(Context c, int type, int color, float dp) {
        // Intrinsic size in pixels, taken from Fa.dp for the requested dp. It is reported as both
        // width and height, and draw() falls back to it when bounds are empty.
        int px = Fa.dp(c, dp);
        return new Drawable() {
            // One Paint per drawable, reused across draw() calls, so its settings carry over from
            // one draw to the next.
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The alpha set by setAlpha, applied on top of the color's own alpha in draw().
            private int alpha = 255;
            @Override public int getIntrinsicWidth() { return px; }
            @Override public int getIntrinsicHeight() { return px; }

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Empty bounds (width or height 0) fall back to px, so the icon still draws at its
                // intrinsic size from the bounds origin.
                float w = bounds.width() > 0 ? bounds.width() : px;
                float h = bounds.height() > 0 ? bounds.height() : px;
                // Fits the 24-unit grid into the shorter side and keeps proportions. For example,
                // bounds of 48x36 give a scale of 1.5, so the icon is drawn at 36x36.
                float scale = Math.min(w, h) / 24f;
                canvas.save();
                // Centres the scaled grid along the longer side. In the 48x36 example the offset
                // is (48 - 36) / 2 = 6 horizontally and 0 vertically.
                canvas.translate(bounds.left + (w - 24f * scale) / 2f, bounds.top + (h - 24f * scale) / 2f);
                // From here on, coordinates and stroke widths are in grid units, so the 2.1 stroke
                // becomes about 3.15 px at scale 1.5.
                canvas.scale(scale, scale);

                // Paint setup is repeated on every draw. An earlier draw may have left the shared
                // Paint in FILL style, as TARGET, CALC and LOCK do, or at the wider LOGO stroke.
                p.setColor(color);
                p.setAlpha(Color.alpha(color) * alpha / 255);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.1f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                // A fresh path is used per draw. Cases that use it build several subpaths with
                // moveTo and draw them all in one drawPath call.
                Path path = new Path();

                switch (type) {
                    case HOME:
                        path.moveTo(3, 10.5f); path.lineTo(12, 3.5f); path.lineTo(21, 10.5f);
                        path.moveTo(5.5f, 9.5f); path.lineTo(5.5f, 20); path.lineTo(18.5f, 20); path.lineTo(18.5f, 9.5f);
                        path.moveTo(9.5f, 20); path.lineTo(9.5f, 14); path.lineTo(14.5f, 14); path.lineTo(14.5f, 20);
                        canvas.drawPath(path, p);
                        break;
                    case BOOK:
                        path.moveTo(4, 5); path.quadTo(8, 3.5f, 12, 6); path.quadTo(16, 3.5f, 20, 5); path.lineTo(20, 19);
                        path.quadTo(16, 17.5f, 12, 20); path.quadTo(8, 17.5f, 4, 19); path.close();
                        path.moveTo(12, 6); path.lineTo(12, 20);
                        canvas.drawPath(path, p);
                        break;
                    case TARGET:
                        canvas.drawCircle(12, 12, 9, p);
                        canvas.drawCircle(12, 12, 5, p);
                        // Switches to FILL only after the two rings, so the rings stay outlined
                        // and only the centre dot is solid.
                        p.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(12, 12, 2, p);
                        break;
                    case FLASK:
                        path.moveTo(9.5f, 3.5f); path.lineTo(14.5f, 3.5f); path.moveTo(10.5f, 3.5f); path.lineTo(10.5f, 9.5f);
                        path.lineTo(5.2f, 18.2f); path.quadTo(4.6f, 19.5f, 6, 20); path.lineTo(18, 20); path.quadTo(19.4f, 19.5f, 18.8f, 18.2f);
                        path.lineTo(13.5f, 9.5f); path.lineTo(13.5f, 3.5f);
                        canvas.drawPath(path, p);
                        break;
                    case LIVE:
                        canvas.drawRoundRect(new RectF(9, 3, 15, 13.5f), 3, 3, p);
                        // Arc on an ellipse centred at (12, 11.5). It starts at the left point
                        // (180 degrees) and sweeps -180 through the bottom to the right point,
                        // forming the U under the capsule. The preceding moveTo sits at the arc
                        // start, so forceMoveTo false adds no connecting line.
                        path.moveTo(5.5f, 11.5f); path.arcTo(new RectF(5.5f, 5.5f, 18.5f, 17.5f), 180, -180, false);
                        // The stand starts at (12, 17.5), the lowest point of that ellipse, and
                        // the base line crosses its end.
                        path.moveTo(12, 17.5f); path.lineTo(12, 21); path.moveTo(9, 21); path.lineTo(15, 21);
                        canvas.drawPath(path, p);
                        break;
                    case BOLT:
                        path.moveTo(13, 2.5f); path.lineTo(5, 13.5f); path.lineTo(11.5f, 13.5f);
                        path.lineTo(10.5f, 21.5f); path.lineTo(19, 10.5f); path.lineTo(12.5f, 10.5f); path.close();
                        canvas.drawPath(path, p);
                        break;
                    case CARDS:
                        canvas.drawRoundRect(new RectF(6, 6.5f, 19, 20), 2.5f, 2.5f, p);
                        path.moveTo(4, 16); path.lineTo(4, 5.5f); path.quadTo(4, 4, 5.5f, 4); path.lineTo(15, 4);
                        canvas.drawPath(path, p);
                        break;
                    case FORMULA:
                        canvas.drawRoundRect(new RectF(4, 3.5f, 20, 20.5f), 2.5f, 2.5f, p);
                        path.moveTo(8, 8.5f); path.lineTo(16, 8.5f); path.moveTo(8, 12.5f); path.lineTo(16, 12.5f);
                        path.moveTo(8, 16.5f); path.lineTo(13, 16.5f);
                        canvas.drawPath(path, p);
                        break;
                    case CALC:
                        canvas.drawRoundRect(new RectF(5, 3, 19, 21), 2.5f, 2.5f, p);
                        canvas.drawRect(new RectF(8, 6, 16, 9.5f), p);
                        p.setStyle(Paint.Style.FILL);
                        // Six solid dots in a 3x2 grid, at x 9, 12, 15 and y 13 and 16.5, below
                        // the outlined display rectangle.
                        canvas.drawCircle(9, 13, 1.1f, p); canvas.drawCircle(12, 13, 1.1f, p); canvas.drawCircle(15, 13, 1.1f, p);
                        canvas.drawCircle(9, 16.5f, 1.1f, p); canvas.drawCircle(12, 16.5f, 1.1f, p); canvas.drawCircle(15, 16.5f, 1.1f, p);
                        break;
                    case MOON:
                        path.moveTo(19.2f, 14.4f); path.cubicTo(17.9f, 15, 16.5f, 15.3f, 15, 15.3f); path.cubicTo(10.4f, 15.3f, 6.7f, 11.6f, 6.7f, 7);
                        path.cubicTo(6.7f, 5.5f, 7, 4.1f, 7.6f, 2.8f); path.cubicTo(4.3f, 4.3f, 2, 7.6f, 2, 11.5f); path.cubicTo(2, 16.7f, 6.3f, 21, 11.5f, 21);
                        path.cubicTo(15.4f, 21, 18.7f, 18.7f, 20.2f, 15.4f); path.close();
                        canvas.drawPath(path, p);
                        break;
                    case SUN:
                        canvas.drawCircle(12, 12, 4.2f, p);
                        // Eight rays at 45-degree steps from 0 to 315. Each runs from radius 6.8
                        // to 9.2, leaving a gap outside the 4.2 circle. At i = 90 the ray goes
                        // from (12, 18.8) to (12, 21.2), since y grows downward.
                        for (int i = 0; i < 360; i += 45) {
                            double a = Math.toRadians(i);
                            canvas.drawLine(12 + (float) Math.cos(a) * 6.8f, 12 + (float) Math.sin(a) * 6.8f, 12 + (float) Math.cos(a) * 9.2f, 12 + (float) Math.sin(a) * 9.2f, p);
                        }
                        break;
                    case LOGO:
                        // Heavier stroke for this icon only; the next draw() sets it back to 2.1
                        // before the switch.
                        p.setStrokeWidth(2.4f);
                        path.moveTo(5.5f, 7.5f); path.lineTo(18.5f, 7.5f); path.moveTo(9, 7.5f); path.lineTo(8.5f, 18);
                        path.moveTo(15, 7.5f); path.lineTo(15.5f, 16.5f); path.quadTo(15.7f, 18.5f, 17.5f, 18);
                        canvas.drawPath(path, p);
                        break;
                    case PHONE:
                        path.moveTo(6.6f, 4.2f); path.lineTo(9.4f, 4.2f); path.lineTo(10.5f, 8); path.lineTo(8.4f, 9.6f);
                        path.quadTo(10.2f, 13.4f, 14.4f, 15.6f); path.lineTo(16, 13.5f); path.lineTo(19.8f, 14.6f);
                        path.lineTo(19.8f, 17.4f); path.quadTo(19.8f, 19.8f, 17.4f, 19.8f); path.quadTo(8.2f, 19.2f, 4.2f, 6.6f);
                        path.quadTo(4.2f, 4.2f, 6.6f, 4.2f); path.close();
                        canvas.drawPath(path, p);
                        break;
                    case IDEA:
                        // The arc starts at 140 degrees and sweeps 260 to end at 40 degrees,
                        // leaving the bottom of the circle open. The lines then run to the base
                        // corners, and close() returns to the arc start.
                        path.addArc(new RectF(6.5f, 3.5f, 17.5f, 14.5f), 140, 260);
                        path.lineTo(14.5f, 17.5f); path.lineTo(9.5f, 17.5f); path.close();
                        path.moveTo(10, 20.3f); path.lineTo(14, 20.3f);
                        canvas.drawPath(path, p);
                        break;
                    case DOWNLOAD:
                        path.moveTo(12, 3.5f); path.lineTo(12, 14.5f); path.moveTo(7.8f, 10.6f); path.lineTo(12, 14.8f);
                        path.lineTo(16.2f, 10.6f); path.moveTo(4.5f, 15.8f); path.lineTo(4.5f, 19.2f); path.lineTo(19.5f, 19.2f);
                        path.lineTo(19.5f, 15.8f);
                        canvas.drawPath(path, p);
                        break;
                    case LOCK:
                        canvas.drawRoundRect(new RectF(5.5f, 11, 18.5f, 20.5f), 2.5f, 2.5f, p);
                        // The arc rectangle is centred at (12, 7.8), so its 180-degree point (8.5,
                        // 7.8) is exactly where the line ends. Sweeping +180 goes over the top to
                        // (15.5, 7.8) and forms the shackle.
                        path.moveTo(8.5f, 11f); path.lineTo(8.5f, 7.8f); path.arcTo(new RectF(8.5f, 4.3f, 15.5f, 11.3f), 180, 180, false);
                        path.lineTo(15.5f, 11f);
                        canvas.drawPath(path, p);
                        p.setStyle(Paint.Style.FILL);
                        // The keyhole dot is filled after the body and shackle have been stroked.
                        canvas.drawCircle(12, 15.6f, 1.3f, p);
                        break;
                }
                // Undoes the translate and scale, so the caller's canvas matrix is as it was
                // before draw().
                canvas.restore();
            }

            @Override public void setAlpha(int alpha) { this.alpha = alpha; }
            // The color filter is stored on the shared Paint, and draw() never resets it, so it
            // applies to every shape.
            @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
            // Reported as translucent because only the stroked shapes are painted; the rest of the
            // bounds stays transparent.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
