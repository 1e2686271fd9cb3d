/*
 * Provides the shared right-to-left Persian UI toolkit: a switchable light or dark palette held in
 * public static colour fields, lazily loaded typefaces, conversion between Latin and Persian
 * digits, dp conversion, rounded and ripple backgrounds, and factories for cards, text, chips,
 * buttons, inputs and dialogs. Factories read the colour fields at the moment they run, so
 * applyTheme must be called before views are built for them to pick up the palette. Most factories
 * go through font, dp and roundBg or rippleBg, and makeButton is the base of every named button
 * variant. Two custom views draw a progress ring and a bar chart. buildGradeChapterPicker
 * assembles grade and chapter buttons that report a chapter key through OnChapterPick.
 */
package ir.ralrovo.riaziamoz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

public final class Fa {
    /**
     * Private constructor: the class holds only static helpers and nested types and is never
     * instantiated.
     */
    private Fa() {}

    /**
     * Initial values equal the light palette in applyTheme, so views built before any applyTheme
     * call get the light theme.
     */
    public static int C_BG = Color.parseColor("#F8FAFC");
    public static int C_SURFACE = Color.parseColor("#FFFFFF");
    public static int C_BORDER = Color.parseColor("#E2E8F0");
    public static int C_TEXT = Color.parseColor("#0F172A");
    public static int C_MUTED = Color.parseColor("#334155");
    public static int C_INDIGO = Color.parseColor("#4F46E5");
    public static int C_INDIGO_SOFT = Color.parseColor("#EEF2FF");
    public static int C_EMERALD = Color.parseColor("#047857");
    public static int C_EMERALD_SOFT = Color.parseColor("#ECFDF5");
    public static int C_AMBER = Color.parseColor("#B45309");
    public static int C_AMBER_SOFT = Color.parseColor("#FFFBEB");
    public static int C_ROSE = Color.parseColor("#E11D48");
    public static int C_ROSE_SOFT = Color.parseColor("#FFF1F2");
    public static int C_SLATE_SOFT = Color.parseColor("#F1F5F9");

    /**
     * Both typefaces are loaded once by initFonts and then reused by every factory and custom
     * view.
     */
    private static Typeface tfRegular;
    private static Typeface tfBold;

    /**
     * Reported by isDark. Changing it alone repaints nothing: only views created or drawn later
     * see the new colours.
     */
    private static boolean darkMode = false;

    /**
     * Each typeface is loaded only while its field is still null. If the asset cannot be read, the
     * platform default (or default bold) is stored instead, so later calls never retry the asset.
     */
    public static void initFonts(Context ctx) {
        if (tfRegular == null) {
            try { tfRegular = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-Regular.ttf"); }
            catch (Exception e) { tfRegular = Typeface.DEFAULT; }
        }
        if (tfBold == null) {
            try { tfBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-Bold.ttf"); }
            catch (Exception e) { tfBold = Typeface.DEFAULT_BOLD; }
        }
    }

    /**
     * Overwrites every colour field in place. Existing views keep the colours they copied at
     * creation, so screens must be rebuilt to change theme. C_INDIGO has the same value in both
     * branches.
     */
    public static void applyTheme(boolean dark) {
        darkMode = dark;
        if (dark) {
            // Dark palette
            C_BG = Color.parseColor("#0B1120");
            C_SURFACE = Color.parseColor("#162033");
            C_BORDER = Color.parseColor("#27354D");
            C_TEXT = Color.parseColor("#F1F5F9");
            C_MUTED = Color.parseColor("#94A3B8");
            C_INDIGO = Color.parseColor("#4F46E5");
            C_INDIGO_SOFT = Color.parseColor("#1E264D");
            C_EMERALD = Color.parseColor("#34D399");
            C_EMERALD_SOFT = Color.parseColor("#0D332B");
            C_AMBER = Color.parseColor("#FBBF24");
            C_AMBER_SOFT = Color.parseColor("#3B280D");
            C_ROSE = Color.parseColor("#FDA4AF");
            C_ROSE_SOFT = Color.parseColor("#3F1523");
            C_SLATE_SOFT = Color.parseColor("#1E293B");
        } else {
            // Light palette
            C_BG = Color.parseColor("#F8FAFC");
            C_SURFACE = Color.parseColor("#FFFFFF");
            C_BORDER = Color.parseColor("#E2E8F0");
            C_TEXT = Color.parseColor("#0F172A");
            C_MUTED = Color.parseColor("#334155");
            C_INDIGO = Color.parseColor("#4F46E5");
            C_INDIGO_SOFT = Color.parseColor("#EEF2FF");
            C_EMERALD = Color.parseColor("#047857");
            C_EMERALD_SOFT = Color.parseColor("#ECFDF5");
            C_AMBER = Color.parseColor("#B45309");
            C_AMBER_SOFT = Color.parseColor("#FFFBEB");
            C_ROSE = Color.parseColor("#E11D48");
            C_ROSE_SOFT = Color.parseColor("#FFF1F2");
            C_SLATE_SOFT = Color.parseColor("#F1F5F9");
        }
    }

    public static boolean isDark() { return darkMode; }

    /**
     * Calls initFonts first, so any factory can ask for a typeface without a separate setup step.
     * The result is never null, because failures fall back to the defaults.
     */
    public static Typeface font(Context ctx, boolean bold) {
        initFonts(ctx);
        return bold ? tfBold : tfRegular;
    }

    /**
     * Indexed by a Latin digit's offset from '0', so index 0 is the Persian zero.
     */
    private static final char[] PERSIAN_DIGITS = { '۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹' };

    /**
     * Converts any object through String.valueOf and replaces only ASCII digits 0 to 9. Signs,
     * separators and letters pass through, so fa(-12) keeps its minus sign and null yields an
     * empty string rather than "null".
     */
    public static String fa(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') sb.append(PERSIAN_DIGITS[c - '0']);
            else sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Groups the absolute value in threes from the right, then adds the sign and converts the
     * digits. Example: -1234567 gives raw "1234567" with len 7. At i=1, (7-1)%3==0 puts a
     * separator before '2'; at i=4, 3%3==0 puts one before '5'. That yields "1٬234٬567", then a
     * leading '-', then Persian digits.
     */
    public static String faNum(int n) {
        boolean negative = n < 0;
        String raw = String.valueOf(Math.abs(n));
        String separator = "\u066C"; // Arabic thousands separator
        StringBuilder sb = new StringBuilder();
        int len = raw.length();
        for (int i = 0; i < len; i++) {
            // The i > 0 test stops a leading separator when the length is a multiple of three. For
            // example 123456 becomes "123٬456", not "٬123٬456".
            if (i > 0 && (len - i) % 3 == 0) sb.append(separator);
            sb.append(raw.charAt(i));
        }
        if (negative) sb.insert(0, '-');
        return fa(sb.toString());
    }
    
    /**
     * Maps both Extended Arabic-Indic digits (the form fa produces) and Arabic-Indic digits back
     * to ASCII, so user-typed numbers in either script can be parsed. Null gives an empty string.
     */
    public static String toLatinDigits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '۰' && c <= '۹') sb.append((char) ('0' + (c - '۰')));
            else if (c >= '٠' && c <= '٩') sb.append((char) ('0' + (c - '٠')));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Rounds to the nearest whole pixel. For example 16dp on a density-2.0 screen gives 32px, and
     * 1.2dp on that screen gives 2px.
     */
    public static int dp(Context ctx, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * rDp is passed straight to setCornerRadius, which takes pixels, so callers pass an already
     * converted dp(...) value. A strokePx of zero or less draws no border, and stroke is then
     * ignored.
     */
    public static Drawable roundBg(int fill, int stroke, int strokePx, float rDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(rDp);
        if (strokePx > 0) gd.setStroke(strokePx, stroke);
        return gd;
    }

    /**
     * Wraps the rounded shape in a ripple of grey at alpha 38 of 255, about 15 percent. With no
     * mask layer, the ripple is confined to the content drawable, so it follows the rounded
     * corners.
     */
    public static Drawable rippleBg(int fill, int stroke, int strokePx, float rDp) {
        Drawable d = roundBg(fill, stroke, strokePx, rDp);
        int rippleColor = Color.argb(38, 128, 128, 128);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), d, null);
    }

    /**
     * Returns a drawable sized entirely from its bounds: a diagonal gradient from the top-left
     * (from) to the bottom-right (to), with faint outlined shapes and maths symbols placed at
     * fractions of width and height, so the art scales with any view.
     */
    public static Drawable makeMathBackdrop(final Context ctx, final int from, final int to, float corner) {
        final int radius = dp(ctx, corner);
        return new Drawable() {
            private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                int w = getBounds().width();
                int h = getBounds().height();
                // Returns before layout gives real bounds. This also avoids building a zero-sized
                // gradient and path.
                if (w <= 0 || h <= 0) return;

                // The shader is rebuilt on every draw because the gradient end point depends on
                // the current width and height.
                bgPaint.setShader(new LinearGradient(0, 0, w, h, from, to, Shader.TileMode.CLAMP));
                Path clip = new Path();
                // The eight radii are x/y pairs for top-left, top-right, bottom-right and
                // bottom-left. Only the bottom two corners are rounded, which suits a header whose
                // top meets the screen edge.
                clip.addRoundRect(new RectF(0, 0, w, h), new float[] {0, 0, 0, 0, radius, radius, radius, radius}, Path.Direction.CW);
                // save and restore bracket the clip so that it does not leak into whatever the
                // canvas draws after this drawable.
                canvas.save();
                canvas.clipPath(clip);
                canvas.drawRect(0, 0, w, h, bgPaint);
                artPaint.setColor(Color.argb(26, 255, 255, 255));
                artPaint.setStyle(Paint.Style.STROKE);
                artPaint.setStrokeWidth(dp(ctx, 2));
                canvas.drawCircle(w * 0.14f, h * 0.25f, dp(ctx, 48), artPaint);
                canvas.drawCircle(w * 0.88f, h * 0.72f, dp(ctx, 64), artPaint);
                Path tri = new Path();
                tri.moveTo(w * 0.25f, h * 0.82f);
                tri.lineTo(w * 0.34f, h * 0.56f);
                tri.lineTo(w * 0.42f, h * 0.85f);
                tri.close();
                canvas.drawPath(tri, artPaint);
                // The same paint switches from stroke to fill here, so the symbol text is drawn
                // solid rather than outlined.
                artPaint.setStyle(Paint.Style.FILL);
                artPaint.setColor(Color.argb(30, 255, 255, 255));
                artPaint.setTypeface(font(ctx, true));
                artPaint.setTextSize(dp(ctx, 28));
                canvas.drawText("π", w * 0.10f, h * 0.76f, artPaint);
                canvas.drawText("√", w * 0.78f, h * 0.32f, artPaint);
                artPaint.setTextSize(dp(ctx, 20));
                canvas.drawText("∑", w * 0.52f, h * 0.28f, artPaint);
                canvas.restore();
            }

            // Alpha and colour filters are ignored, and opacity is always reported as translucent,
            // because the art is semi-transparent.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
    
    /**
     * Callback for buildGradeChapterPicker. It receives either a chapter key from the repository
     * or the literal "all".
     */
    public interface OnChapterPick {
        void onPick(String key);
    }

    /**
     * Builds two rows: equal-width grade buttons, then a horizontally scrolling row of chapter
     * buttons for the selected grade. Highlighting depends only on selectedKey. The method keeps
     * no state and does not rebuild itself after a pick, so the caller must call it again to show
     * a new selection.
     */
    public static LinearLayout buildGradeChapterPicker(Context ctx, final CurriculumRepo repo, final String selectedKey, boolean showAll, final OnChapterPick onPick) {
        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLp.bottomMargin = dp(ctx, 12);
        root.setLayoutParams(rootLp);

        int selectedGrade;
        // "all" is not a chapter, so the chapter row falls back to grade 7 while no grade button
        // is highlighted.
        if ("all".equals(selectedKey)) selectedGrade = 7;
        else selectedGrade = repo.getGradeForChapter(selectedKey);

        LinearLayout gradeRow = new LinearLayout(ctx);
        gradeRow.setOrientation(LinearLayout.HORIZONTAL);
        gradeRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(ctx, 8);
        gradeRow.setLayoutParams(rowLp);
        final int[] grades = new int[] { 7, 8, 9 };
        String[] names = new String[] { "هفتم", "هشتم", "نهم" };
        for (int gi = 0; gi < grades.length; gi++) {
            final int grade = grades[gi];
            List<JSONObject> list = repo.getChaptersByGrade(grade);
            // A grade is highlighted only when it holds the selected chapter. In "all" mode none
            // is, even though grade 7 chapters are listed.
            boolean active = (grade == selectedGrade) && !"all".equals(selectedKey);
            Button btn = active ? makeButton(ctx, names[gi] + " (" + fa(list.size()) + " فصل)", C_INDIGO, Color.WHITE, 0) : makeButton(ctx, names[gi] + " (" + fa(list.size()) + " فصل)", C_SURFACE, C_TEXT, C_BORDER);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
            btn.setPadding(dp(ctx, 8), dp(ctx, 7), dp(ctx, 8), dp(ctx, 7));
            btn.setMinHeight(dp(ctx, 40));
            btn.setMinimumHeight(dp(ctx, 40));
            // Width 0 with weight 1 splits the row evenly among the three grade buttons. The end
            // margin is skipped on the last button so no gap is left at the row's edge.
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (gi < grades.length - 1) glp.setMarginEnd(dp(ctx, 6));
            btn.setLayoutParams(glp);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The chapter list is fetched again at click time. Picking a grade selects its
                    // first chapter, and a grade with no chapters does nothing.
                    List<JSONObject> chapters = repo.getChaptersByGrade(grade);
                    if (!chapters.isEmpty()) onPick.onPick(chapters.get(0).optString("key"));
                }
            });
            gradeRow.addView(btn);
        }
        root.addView(gradeRow);

        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout chapterRow = new LinearLayout(ctx);
        chapterRow.setOrientation(LinearLayout.HORIZONTAL);
        chapterRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The "all" button is added before the chapters, so with RTL layout it sits at the start
        // (right) edge of the scrolling row. It is emerald when active and outlined otherwise.
        if (showAll) {
            Button allBtn = "all".equals(selectedKey) ? makeEmeraldBtn(ctx, "همه ۲۶ فصل (ترکیبی)") : makeOutlineBtn(ctx, "همه ۲۶ فصل (ترکیبی)");
            allBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
            allBtn.setPadding(dp(ctx, 12), dp(ctx, 7), dp(ctx, 12), dp(ctx, 7));
            allBtn.setMinHeight(dp(ctx, 38));
            allBtn.setMinimumHeight(dp(ctx, 38));
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.setMarginEnd(dp(ctx, 6));
            allBtn.setLayoutParams(alp);
            allBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onPick.onPick("all"); }
            });
            chapterRow.addView(allBtn);
        }

        List<JSONObject> chapters = repo.getChaptersByGrade(selectedGrade);
        for (int i = 0; i < chapters.size(); i++) {
            JSONObject ch = chapters.get(i);
            final String key = ch.optString("key");
            // Each chapter button captures its own final key, so every listener reports its own
            // chapter rather than the last one in the loop.
            boolean active = key.equals(selectedKey);
            Button btn = active ? makePrimaryBtn(ctx, repo.getCompactChapterLabel(key)) : makeOutlineBtn(ctx, repo.getCompactChapterLabel(key));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
            btn.setPadding(dp(ctx, 12), dp(ctx, 7), dp(ctx, 12), dp(ctx, 7));
            btn.setMinHeight(dp(ctx, 38));
            btn.setMinimumHeight(dp(ctx, 38));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.setMarginEnd(dp(ctx, 6));
            btn.setLayoutParams(clp);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onPick.onPick(key); }
            });
            chapterRow.addView(btn);
        }
        hsv.addView(chapterRow);
        root.addView(hsv);
        return root;
    }

    /**
     * Base for the other card factories: a vertical RTL container with 16dp padding, a
     * 1dp-bordered rounded surface and a 12dp bottom gap. It sets match-parent LinearLayout
     * params, so the parent is expected to be a LinearLayout.
     */
    public static LinearLayout makeCard(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = dp(ctx, 16);
        l.setPadding(p, p, p, p);
        l.setBackground(roundBg(C_SURFACE, C_BORDER, dp(ctx, 1), dp(ctx, 18)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(ctx, 12);
        l.setLayoutParams(lp);
        // Elevation is zeroed so the border alone separates the card. makeGradientCard raises it
        // again.
        l.setElevation(0);
        return l;
    }

    public static LinearLayout makeTintedCard(Context ctx, int fill, int stroke) {
        LinearLayout c = makeCard(ctx);
        // Replaces the base background with caller colours and a slightly thicker stroke. dp
        // returns an int, so 1.2dp rounds to whole pixels.
        c.setBackground(roundBg(fill, stroke, dp(ctx, 1.2f), dp(ctx, 18)));
        return c;
    }

    public static LinearLayout makeGradientCard(Context ctx, int c1, int c2) {
        LinearLayout c = makeCard(ctx);
        // TL_BR runs c1 at the top-left to c2 at the bottom-right. This background has no stroke,
        // unlike the other cards.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        gd.setCornerRadius(dp(ctx, 20));
        c.setBackground(gd);
        c.setElevation(dp(ctx, 4));
        return c;
    }

    /**
     * Produces right-aligned RTL text. Line spacing adds 3.5dp and then scales by 1.05, which
     * gives multi-line Persian text some room.
     */
    public static TextView makeText(Context ctx, String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setTypeface(font(ctx, bold));
        tv.setTextDirection(TextView.TEXT_DIRECTION_RTL);
        tv.setGravity(Gravity.RIGHT);
        tv.setLineSpacing(dp(ctx, 3.5f), 1.05f);
        return tv;
    }

    public static TextView makeChip(Context ctx, String s, int bg, int fg) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f);
        tv.setTextColor(fg);
        tv.setTypeface(font(ctx, true));
        tv.setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4));
        // A radius of 99dp exceeds half the chip's height, which turns it into a full pill. A
        // stroke width of 0 means no border.
        tv.setBackground(roundBg(bg, 0, 0, dp(ctx, 99)));
        // Chips stay on one line and are cut with an ellipsis at the end rather than wrapping.
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * border is a colour, and a colour of 0 doubles as "no border": then no stroke is drawn at all
     * instead of a transparent 1dp one.
     */
    public static Button makeButton(Context ctx, String t, int bg, int fg, int border) {
        Button b = new Button(ctx);
        b.setText(t);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        b.setTextColor(fg);
        b.setTypeface(font(ctx, true));
        b.setPadding(dp(ctx, 14), dp(ctx, 9), dp(ctx, 14), dp(ctx, 9));
        // Both the TextView and View minimum widths are cleared, because each enforces its own
        // minimum. Without this, short labels would keep the default button width.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(dp(ctx, 44));
        b.setMinimumHeight(dp(ctx, 44));
        // Removing the state list animator drops the platform's press elevation, so only the
        // ripple gives press feedback.
        b.setStateListAnimator(null);
        b.setBackground(rippleBg(bg, border, border == 0 ? 0 : dp(ctx, 1), dp(ctx, 13)));
        return b;
    }

    /**
     * The ripple radius is half the size and the layout is a square of that size, which makes a
     * circle. For example, sizeDp 40 gives a 40dp square with a 20dp radius. Padding is zeroed and
     * the icon is centred without scaling.
     */
    public static ImageButton makeIconButton(Context ctx, int iconKind, int iconColor, int bg, float iconDp, float sizeDp) {
        ImageButton b = new ImageButton(ctx);
        b.setImageDrawable(Icons.of(ctx, iconKind, iconColor, iconDp));
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setBackground(rippleBg(bg, 0, 0, dp(ctx, sizeDp / 2f)));
        int px = dp(ctx, sizeDp);
        b.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    /**
     * Primary and accent produce identical buttons. Emerald and rose use fixed colours equal to
     * the light palette, so they do not change with applyTheme.
     */
    public static Button makePrimaryBtn(Context ctx, String t) { return makeButton(ctx, t, C_INDIGO, Color.WHITE, 0); }
    public static Button makeAccentBtn(Context ctx, String t) { return makeButton(ctx, t, C_INDIGO, Color.WHITE, 0); }
    public static Button makeEmeraldBtn(Context ctx, String t) { return makeButton(ctx, t, Color.parseColor("#047857"), Color.WHITE, 0); }
    public static Button makeOutlineBtn(Context ctx, String t) { return makeButton(ctx, t, C_SURFACE, C_TEXT, C_BORDER); }
    public static Button makeRoseBtn(Context ctx, String t) { return makeButton(ctx, t, Color.parseColor("#E11D48"), Color.WHITE, 0); }

    /**
     * type is passed unchanged to setInputType, so callers supply InputType flags. The hint colour
     * is fixed rather than taken from the palette.
     */
    public static EditText makeInput(Context ctx, String hint, int type) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        e.setTypeface(font(ctx, false));
        e.setTextColor(C_TEXT);
        e.setHintTextColor(Color.parseColor("#94A3B8"));
        e.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12));
        e.setBackground(roundBg(C_SURFACE, C_BORDER, dp(ctx, 1.2f), dp(ctx, 13)));
        return e;
    }

    public static void toast(Context ctx, String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); }

    /**
     * The positive button runs onYes only when it is non-null. The negative button has no
     * listener, so it just dismisses the dialog.
     */
    public static void confirm(Context ctx, String title, String msg, String okLabel, final Runnable onYes) {
        new AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { if (onYes != null) onYes.run(); }
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Labels for up to four answer options, picked by option index 0 to 3. A larger index would
     * fall outside the array.
     */
    public static final String[] OPT_LETTERS = { "الف", "ب", "ج", "د" };

    /**
     * Finds mobile numbers shaped as 09 + 2 digits + 3 digits + 4 digits, with an optional space
     * or hyphen between groups. Later digits may be Latin or Persian, but the leading "09" must be
     * Latin. Each match is wrapped in left-to-right embedding (U+202A) and pop (U+202C), so
     * "0912-123-4567" keeps its order inside RTL text.
     */
    public static String formatLtrPhoneInRtl(String s) {
        if (s == null) return "";
        String pt = "(09[0-9۰-۹]{2}[\\s\\-]?[0-9۰-۹]{3}[\\s\\-]?[0-9۰-۹]{4})";
        return s.replaceAll(pt, "\u202A$1\u202C");
    }
    
    /**
     * Ring view: a full grey track with a coloured arc on top and centred text. Its colours are
     * fixed at construction, and setData drives both the arc and the text.
     */
    public static class ProgressRingView extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float progress = 0f;
        /**
         * Until setData is called, the view shows a Persian zero with a percent sign.
         */
        private String centerText = "۰٪";

        public ProgressRingView(Context ctx, int colorArc, int colorTrack, int colorText) {
            super(ctx);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(Fa.dp(ctx, 7));
            trackPaint.setColor(colorTrack);
            
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(Fa.dp(ctx, 7));
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setColor(colorArc);
            
            textPaint.setColor(colorText);
            textPaint.setTypeface(Fa.font(ctx, true));
            textPaint.setTextSize(Fa.dp(ctx, 14));
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Progress is clamped to 0..1, so 1.3 draws a full ring and -0.2 an empty one. The text is
         * shown as given, and invalidate schedules a redraw.
         */
        public void setData(float p, String text) {
            this.progress = Math.max(0f, Math.min(1f, p));
            this.centerText = text;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The inset is half the stroke plus 4px, so the 7dp stroke is not clipped at the view
            // edges.
            float pad = trackPaint.getStrokeWidth() / 2f + 4f;
            oval.set(pad, pad, getWidth() - pad, getHeight() - pad);
            canvas.drawArc(oval, 0f, 360f, false, trackPaint);
            // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise. For example,
            // progress 0.25 sweeps 90 degrees to 3 o'clock.
            canvas.drawArc(oval, -90f, progress * 360f, false, arcPaint);
            // Baseline centring: ascent is negative, so subtracting half of (descent+ascent)
            // shifts the baseline down. With ascent -13 and descent 3, the baseline lands 5px
            // below the centre and the glyphs sit visually centred.
            float centerY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(centerText, getWidth() / 2f, centerY, textPaint);
        }
    }
    
    /**
     * Vertical bar chart with one slot per label. values and valueTexts are read at the same
     * indexes, so they must be at least as long as labels. The arrays are kept as passed, not
     * copied.
     */
    public static class ChapterBarChartView extends View {
        private final String[] labels;
        private final float[] values;
        private final String[] valueTexts;
        private final Paint barBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ChapterBarChartView(Context ctx, String[] labels, float[] values, String[] valueTexts) {
            super(ctx);
            this.labels = labels;
            this.values = values;
            this.valueTexts = valueTexts;
            // The bar background colour is read once at construction. The fill colour set here is
            // replaced per bar in onDraw, and text colours are reread from the palette on every
            // draw.
            barBg.setColor(Fa.C_SLATE_SOFT);
            barFill.setColor(Fa.C_INDIGO);
            labelPaint.setColor(Fa.C_TEXT);
            labelPaint.setTypeface(Fa.font(ctx, true));
            labelPaint.setTextSize(Fa.dp(ctx, 11.5f));
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn without labels, which also avoids dividing by zero when computing
            // the slot width.
            if (this.labels == null || this.labels.length == 0) return;
            final int n = this.labels.length;
            final float w = getWidth();
            final float h = getHeight();
            // Each bar gets an equal slot. For example, 4 labels at 400px width give 100px slots,
            // and the bar is the smaller of 42px or 28dp, centred in the slot.
            float gap = w / n;
            float barW = Math.min(gap * 0.42f, Fa.dp(getContext(), 28));
            // 20dp is reserved above the bars for the value text and 24dp below for the labels.
            // maxH is kept at least 20px, so a very short view still draws bars.
            float top = Fa.dp(getContext(), 20);
            float maxH = Math.max(20f, h - top - Fa.dp(getContext(), 24));
            float bottom = top + maxH;
            int[] palette = new int[] { Color.parseColor("#0284C7"), Color.parseColor("#059669"), Color.parseColor("#4F46E5"), Color.parseColor("#D97706") };

            for (int i = 0; i < n; i++) {
                float cx = gap * i + gap / 2f;
                float left = cx - barW / 2f;
                float right = cx + barW / 2f;
                RectF bgRect = new RectF(left, top, right, bottom);
                canvas.drawRoundRect(bgRect, Fa.dp(getContext(), 8), Fa.dp(getContext(), 8), barBg);
                // Values are clamped to 0..1. The bar height is at least 6dp, so a zero value
                // still shows a visible stub.
                float pct = Math.max(0f, Math.min(1f, this.values[i]));
                float barH = Math.max(Fa.dp(getContext(), 6), pct * maxH);
                RectF fillRect = new RectF(left, bottom - barH, right, bottom);
                // Bar colours cycle through four fixed colours by index, so the fifth bar reuses
                // the first colour.
                barFill.setColor(palette[i % palette.length]);
                canvas.drawRoundRect(fillRect, Fa.dp(getContext(), 8), Fa.dp(getContext(), 8), barFill);
                // The single label paint is recoloured before each text: muted for the value above
                // the bar, normal text colour for the label at the bottom.
                labelPaint.setColor(Fa.C_MUTED);
                canvas.drawText(this.valueTexts[i], cx, top - Fa.dp(getContext(), 5), labelPaint);
                labelPaint.setColor(Fa.C_TEXT);
                canvas.drawText(this.labels[i], cx, h - Fa.dp(getContext(), 6), labelPaint);
            }
        }
    }
}
