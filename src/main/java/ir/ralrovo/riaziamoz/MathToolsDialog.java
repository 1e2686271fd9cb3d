/*
 * Builds two right-to-left Android dialogs: a fixed sheet of math formula cards, and a calculator
 * that reads two numbers and shows their prime factorizations, greatest common divisor, least
 * common multiple and simplified square roots. Both dialogs put a vertical LinearLayout inside a
 * ScrollView, fill it with views made by the Fa helpers, and pass it to an AlertDialog that has
 * one close button. The calculator's click listener parses and clamps the input, then calls the
 * private arithmetic helpers. These helpers are pure functions and share no state.
 */
package ir.ralrovo.riaziamoz;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/* ===========================================================================
   کتابخانهٔ کمکی ریاضی + دیالوگ‌ساز ابزارها
   =========================================================================== */
public final class MathToolsDialog {
    /**
     * The class has only static members, so the private constructor stops anyone from creating an
     * instance.
     */
    private MathToolsDialog() {}

    /** دیالوگ فرمول‌نامه مجاز ریاضی */
    public static void showFormulas(final Context c) {
        ScrollView sv = new ScrollView(c);
        sv.setBackgroundColor(Fa.C_BG); sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(c, 14); box.setPadding(pad, pad, pad, pad);

        // Each inner array is a {heading, body} pair, and the loop below reads s[0] and s[1]. A
        // new section must supply both strings.
        String[][] sections = {
            {"هفتم، فصل ۴: هندسه و استدلال",
             "• تعداد پاره‌خط با n نقطه روی خط: n(n - 1) ÷ 2\n" +
             "• تعداد نیم‌خط با n نقطه روی خط: 2n\n" +
             "• شرط تشکیل مثلث: جمع دو ضلع کوتاه‌تر > بزرگ‌ترین ضلع\n" +
             "• مجموع دو زاویه متمم: ۹۰° | مکمل: ۱۸۰°\n" +
             "• مجموع زوایای داخلی n ضلعی: (n - 2) × 180°\n" +
             "• زاویه عقربه‌های ساعت: |30h - 5.5m|\n" +
             "• حالات هم‌نهشتی مثلث‌ها: ض\u200cض\u200cض | ض\u200cز\u200cض | ز\u200cض\u200cز"},
            {"هفتم، فصل ۵: شمارنده‌ها و اعداد اول",
             "• ۱ نه اول است نه مرکب؛ ۲ تنها عدد اول زوج است.\n" +
             "• تشخیص اول بودن زیر ۱۰۰: امتحان بخش‌پذیری بر ۲، ۳، ۵، ۷\n" +
             "• ب.م.م: عوامل اول مشترک با کمترین توان\n" +
             "• ک.م.م: همه عوامل اول با بیشترین توان\n" +
             "• رابطه طلایی: ب.م.م (a,b) × ک.م.م [a,b] = a × b"},
            {"هشتم، فصل ۴: جبر و معادله",
             "• جملات متشابه: قسمت حرفی و توان متغیرها دقیقاً یکسان باشد.\n" +
             "• تله علامت: منفی پشت پرانتز قرینه همه جملات داخل پرانتز است!\n" +
             "• فاکتورگیری: بیرون آوردن ب.م.م ضرایب و کمترین توان حروف مشترک\n" +
             "• حل معادله کسری: ضرب کل معادله در ک.م.م مخرج‌ها"},
            {"نهم، فصل ۴: توان و ریشه",
             "• توان منفی پایه را معکوس می‌کند: a⁻ⁿ = 1/aⁿ (علامت عوض نمی‌شود!)\n" +
             "• هر عدد غیرصفر به توان صفر برابر ۱ است: a⁰ = 1\n" +
             "• نماد علمی: a × 10ⁿ با شرط مهم 1 ≤ |a| < 10\n" +
             "• جذر مربع: √(a²) = |a|  |  ریشه سوم: ∛(-8) = -2\n" +
             "• گویا کردن: صورت و مخرج کسر 1/√a را در √a ضرب کنید."}
        };
        for (String[] s : sections) {
            LinearLayout card = Fa.makeCard(c);
            card.addView(Fa.makeText(c, s[0], 14.5f, Fa.C_INDIGO, true));
            TextView body = Fa.makeText(c, s[1], 13f, Fa.C_TEXT, false);
            body.setPadding(0, Fa.dp(c, 6), 0, 0);
            card.addView(body);
            box.addView(card);
        }
        sv.addView(box);
        // The null listener means the close button only dismisses the dialog.
        new AlertDialog.Builder(c)
            .setTitle("فرمول‌نامه مجاز ریاضی").setView(sv)
            .setPositiveButton("بستن", null).show();
    }

    /** محاسبات سریع ریاضی: تجزیه، ب.م.م، ک.م.م و ساده‌کردن رادیکال */
    public static void showQuickHelper(final Context c) {
        ScrollView sv = new ScrollView(c);
        sv.setBackgroundColor(Fa.C_BG); sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(c, 14); box.setPadding(pad, pad, pad, pad);

        box.addView(Fa.makeText(c,
            "دو عدد وارد کن (یا برای تک‌عدد دومی را خالی بگذار) تا بلافاصله تجزیه، ب.م.م، ک.م.م و ساده رادیکال را ببینی:",
            13f, Fa.C_MUTED, false));

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setPadding(0, Fa.dp(c,10), 0, Fa.dp(c,10));
        final EditText ed1 = Fa.makeInput(c, "عدد اول (مثلاً ۷۲)", InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p1.setMarginEnd(Fa.dp(c,6)); ed1.setLayoutParams(p1);
        final EditText ed2 = Fa.makeInput(c, "عدد دوم (مثلاً ۴۸)", InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p2.setMarginStart(Fa.dp(c,6)); ed2.setLayoutParams(p2);
        row.addView(ed1); row.addView(ed2);
        box.addView(row);

        Button calc = Fa.makePrimaryBtn(c, "🧮 محاسبه و نمایش راه‌حل");
        box.addView(calc);

        // The output starts empty. Each click replaces the whole text rather than appending to it.
        final TextView out = Fa.makeText(c, "", 13.5f, Fa.C_TEXT, false);
        out.setPadding(0, Fa.dp(c,12), 0, 0);
        box.addView(out);

        // Results are computed only when the button is pressed, not while the user types.
        calc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A field that is empty, or that keeps no digits after parsing, falls back to 72 for
            // the first field or 48 for the second.
            int n1 = parseSafe(ed1.getText().toString(), 72);
            int n2 = parseSafe(ed2.getText().toString(), 48);
            // Clamping to [2, 100000] keeps the divisor below nonzero and the factor loops short.
            // For example, 1 becomes 2 and 250000 becomes 100000.
            n1 = Math.max(2, Math.min(100000, n1));
            n2 = Math.max(2, Math.min(100000, n2));
            int gcd = gcd(n1, n2);
            // Both operands are widened to long before multiplying, because a product such as
            // 100000 × 99999 would not fit in an int. For 72 and 48, the gcd is 24, so the lcm is
            // 3456 / 24 = 144.
            long lcm = ((long) n1 * n2) / gcd;
            StringBuilder sb = new StringBuilder();
            sb.append("• تجزیه ").append(Fa.fa(n1)).append(": ").append(factorsStr(n1))
              .append(isPrime(n1) ? " (عدد اول ✓)\n" : "\n");
            sb.append("• تجزیه ").append(Fa.fa(n2)).append(": ").append(factorsStr(n2))
              .append(isPrime(n2) ? " (عدد اول ✓)\n" : "\n");
            sb.append("• ب.م.م (").append(Fa.fa(n1)).append("، ").append(Fa.fa(n2))
              .append(") = ").append(Fa.fa(gcd)).append("\n");
            sb.append("• ک.م.م [").append(Fa.fa(n1)).append("، ").append(Fa.fa(n2))
              .append("] = ").append(Fa.fa(lcm)).append("\n\n");
            sb.append("• ساده شده √").append(Fa.fa(n1)).append(" = ").append(simpRad(n1)).append("\n");
            sb.append("• ساده شده √").append(Fa.fa(n2)).append(" = ").append(simpRad(n2));
            out.setText(sb.toString());
        }});

        sv.addView(box);
        new AlertDialog.Builder(c)
            .setTitle("🧮 کمک‌یار جیبی ریاضی").setView(sv)
            .setPositiveButton("بستن", null).show();
    }

    private static int parseSafe(String s, int def) {
        try {
            // After Fa.toLatinDigits, every non-digit character is removed, so a minus sign or
            // spaces disappear. Digit strings too long for an int make parseInt throw, and the
            // catch then returns def.
            String d = Fa.toLatinDigits(s).replaceAll("[^0-9]", "");
            return d.isEmpty() ? def : Integer.parseInt(d);
        } catch (Exception e) { return def; }
    }
    /**
     * Uses Euclid's algorithm. For 72 and 48, the pairs go (48, 24) then (24, 0), so the result is
     * 24. A zero result is replaced with 1, so the caller's division never divides by zero.
     */
    private static int gcd(int a, int b) { while (b != 0) { int t = a % b; a = b; b = t; } return a == 0 ? 1 : a; }
    private static boolean isPrime(int n) {
        if (n < 2) return false;
        // Only divisors up to √n need checking, because any factor above √n pairs with one below
        // it.
        for (int i = 2; i * i <= n; i++) if (n % i == 0) return false;
        return true;
    }
    private static String factorsStr(int n) {
        List<String> xs = new ArrayList<String>();
        int m = n;
        // Each divisor is divided out as many times as it fits, and the √m bound shrinks as m
        // shrinks. For 72, this collects 2, 2, 2 and leaves m = 9, then collects 3, 3 and leaves m
        // = 1.
        for (int i = 2; i * i <= m; i++) while (m % i == 0) { xs.add(Fa.fa(i)); m /= i; }
        // Any remainder above 1 is a prime left over after the loop. For 14, dividing out 2 leaves
        // 7; the loop stops because 9 > 7, and 7 is appended.
        if (m > 1) xs.add(Fa.fa(m));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.size(); i++) { if (i > 0) sb.append(" × "); sb.append(xs.get(i)); }
        return sb.toString();
    }
    private static String simpRad(int n) {
        int out = 1, m = n;
        // Square factors are moved outside the root. For 72, i = 2 gives out = 2 and m = 18, then
        // i = 3 gives out = 6 and m = 2, so the result is 6√2.
        for (int i = 2; i * i <= m; i++) while (m % (i * i) == 0) { out *= i; m /= (i * i); }
        // A perfect square has no radical left. For example, 144 returns 12.
        if (m == 1) return Fa.fa(out);
        // A square-free number stays entirely under the root. For example, 30 returns √30.
        if (out == 1) return "√" + Fa.fa(m);
        return Fa.fa(out) + "√" + Fa.fa(m);
    }
}
