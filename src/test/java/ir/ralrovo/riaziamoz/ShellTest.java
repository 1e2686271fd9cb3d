/*
 * The shell: bottom navigation, deep links, back steps, the subject strip, the day/night button,
 * the two top-bar dialogs and the file provider that the camera writes to.
 */
package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts MainActivity through the inherited launch helpers and checks on-screen text,
 * toasts, stored settings or the content resolver, so a change to any label string in the app has
 * to be matched here.
 */
public class ShellTest extends AppTestBase {

    @Test
    public void bottomNavSwitchesTabsAndSubjectChipsOnlyToast() {
        launch();
        tap("درسنامه");
        assertShows("شمارنده‌ها و اعداد اول");
        tap("تمرین");
        assertShows("بانک تمرین شمارنده‌ها و اعداد اول");
        tap("آزمایشگاه");
        assertShows("🔒 آزمایشگاه این فصل");
        tap("کلاس زنده");
        assertShows("🎙️ کلاس زنده و تخته سفید تعاملی");
        tap("پروفایل");
        assertShows("ورود به پروفایل دانش‌آموز");

        // The subject chips are tapped while the profile tab is showing, and the last check proves
        // they raise only a toast and leave the current tab in place.
        tap("فیزیک");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("بخش فیزیک"));
        tap("شیمی");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("بخش شیمی"));
        assertShows("ورود به پروفایل دانش‌آموز");
    }

    @Test
    public void openTabExtraOpensItsTabAtStartAndOnNewIntent() {
        // With open_tab set, the first screen is the lessons tab instead of the profile login
        // screen that a plain launch() shows.
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_tab", "lessons"));
        assertShows("شمارنده‌ها و اعداد اول");
        assertFalse(screen().contains("ورود به پروفایل دانش‌آموز"));

        // The second tab request reaches the running activity through newIntent, and the check
        // waits for the text instead of asserting at once.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("open_tab", "live"));
        waitForText("🎙️ کلاس زنده و تخته سفید تعاملی");
    }

    @Test
    public void backClosesWorkspaceThenReturnsToProfileThenExitsOnSecondPress() {
        launch();
        login();
        tap("شروع تمرین");
        waitForText("ثبت نهایی و مشاهده کارنامه");

        // Back is handled in layers, so the order matters: first close the open workspace, then
        // bring another tab back to the profile, and only from the profile ask before exiting.
        activity.onBackPressed();
        assertShows("تکالیف و آزمون‌های کلاسی من");
        tap("درسنامه");
        activity.onBackPressed();
        waitForText("تکالیف و آزمون‌های کلاسی من");

        // The first press on the profile only shows the exit toast and keeps the activity alive;
        // the second press in a row finishes it.
        activity.onBackPressed();
        assertEquals("برای خروج دوباره دکمه بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the colour of the content frame's first child, which must have a ColorDrawable
     * background or the cast throws.
     */
    private int backgroundColor() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void dayNightButtonFlipsSavesAndRebuilds() {
        launch();
        // The first value is the light background and the second the dark one; each toggle is
        // checked both in the store and on screen.
        assertEquals(Color.parseColor("#F8FAFC"), backgroundColor());
        tap("تغییر حالت شب و روز");
        assertTrue(store().isDarkMode());
        assertEquals(Color.parseColor("#0B1120"), backgroundColor());
        assertShows("ورود به پروفایل دانش‌آموز");

        // Destroying the activity and launching a new one proves that dark mode is read back from
        // storage rather than kept by the old instance.
        controller.pause().stop().destroy();
        launch();
        assertEquals(Color.parseColor("#0B1120"), backgroundColor());
        tap("تغییر حالت شب و روز");
        assertFalse(store().isDarkMode());
        assertEquals(Color.parseColor("#F8FAFC"), backgroundColor());

        // The rebuilt top bar keeps the site's title and the student's subtitle.
        login();
        tap("تغییر حالت شب و روز");
        assertShows("فهمیتو؛ ریاضی هفتم تا نهم");
        assertShows(STUDENT_NAME + " • کلاس ۷۰۱");
    }

    @Test
    public void formulaSheetOpensFromTopBar() {
        launch();
        tap("فرمول‌نامه");
        assertTrue(dialog().isShowing());
        assertShows("فرمول‌نامه مجاز ریاضی");
        assertShows("ب.م.م (a,b) × ک.م.م [a,b] = a × b");
    }

    /**
     * Fills both number fields, taps compute and returns the whole screen text, so callers look
     * for individual result lines in it.
     */
    private String calculate(String first, String second) {
        input("عدد اول (مثلاً ۷۲)").setText(first);
        input("عدد دوم (مثلاً ۴۸)").setText(second);
        tap("🧮 محاسبه و نمایش راه‌حل");
        return screen();
    }

    @Test
    public void calculatorFactorsAndGivesGcdLcmAndRoots() {
        launch();
        tap("کمک‌یار محاسبات");
        // Worked case: 72 = 2³·3² and 48 = 2⁴·3, so the gcd is 2³·3 = 24 and the lcm is 2⁴·3² =
        // 144, since 24·144 = 72·48 = 3456; √72 = √(36·2) = 6√2 and √48 = √(16·3) = 4√3.
        String out = calculate("72", "48");
        assertTrue(out.contains("• تجزیه ۷۲: ۲ × ۲ × ۲ × ۳ × ۳"));
        assertTrue(out.contains("• ب.م.م (۷۲، ۴۸) = ۲۴"));
        assertTrue(out.contains("• ک.م.م [۷۲، ۴۸] = ۱۴۴"));
        assertTrue(out.contains("• ساده شده √۷۲ = ۶√۲"));
        assertTrue(out.contains("• ساده شده √۴۸ = ۴√۳"));
    }

    @Test
    public void calculatorReadsPersianDigitsFallsBackToDefaultsAndClamps() {
        launch();
        tap("کمک‌یار محاسبات");
        // The second field uses Arabic-Indic digits rather than Persian ones, and both are read;
        // 36 = 2²·3² and 27 = 3³ give a gcd of 9 and an lcm of 108. The newline right after ۶
        // shows that a perfect square prints with no root part.
        String out = calculate("۳۶", "٢٧");
        assertTrue(out.contains("• ب.م.م (۳۶، ۲۷) = ۹"));
        assertTrue(out.contains("• ک.م.م [۳۶، ۲۷] = ۱۰۸"));
        assertTrue(out.contains("• ساده شده √۳۶ = ۶\n"));

        // Empty fields fall back to 72 and 48.
        out = calculate("", "");
        assertTrue(out.contains("• ب.م.م (۷۲، ۴۸) = ۲۴"));

        // Out-of-range input is clamped: 1 becomes 2 and 250000 becomes 100000, and because 2
        // divides 100000 the lcm is 100000 itself.
        out = calculate("1", "250000");
        assertTrue(out.contains("• تجزیه ۲: ۲ (عدد اول ✓)"));
        assertTrue(out.contains("• ک.م.م [۲، ۱۰۰۰۰۰] = ۱۰۰۰۰۰"));
    }

    @Test
    public void cameraOutputUriIsWrittenAndReadBackWithItsType() throws Exception {
        launch();
        ContentResolver resolver = activity.getContentResolver();
        Uri photo = AppFileProvider.createCameraOutputUri(activity, "sheet_1.jpg");
        byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
        try (OutputStream out = resolver.openOutputStream(photo)) { out.write(bytes); }
        try (InputStream in = resolver.openInputStream(photo)) { assertArrayEquals(bytes, in.readAllBytes()); }
        // The two type checks differ only in the file name given, .jpg or .pdf.
        assertEquals("image/jpeg", resolver.getType(photo));
        assertEquals("application/pdf", resolver.getType(AppFileProvider.createCameraOutputUri(activity, "answer.pdf")));

        // The update file is written straight to disk and then read back through the provider Uri,
        // so both name lookups must resolve to the same file.
        File update = AppFileProvider.resolveUpdateFile(activity, "riaziamoz-update.apk");
        Files.write(update.toPath(), bytes);
        Uri updateUri = AppFileProvider.createUpdateOutputUri(activity, "riaziamoz-update.apk");
        try (InputStream in = resolver.openInputStream(updateUri)) { assertArrayEquals(bytes, in.readAllBytes()); }
        assertEquals("application/vnd.android.package-archive", resolver.getType(updateUri));
    }
}
