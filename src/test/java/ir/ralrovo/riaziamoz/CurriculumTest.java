/*
 * The curriculum through the app's tabs: lessons with the guest lock, the practice bank's filters,
 * guest cap, paging and answers, the speed game, the profile's totals and daily tip, and the live
 * catalogue laid over the bundled chapters.
 */
package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Each test runs against a fresh copy of the stub server's data, and launch() returns only after
 * the start-up syncs finish, so the live catalogue and banks are already cached when a test
 * begins.
 */
public class CurriculumTest extends AppTestBase {

    @Test
    public void guestReadsChapterOneLessonsAndMeetsTheLockElsewhere() {
        launch();
        tap("درسنامه");
        // Launched as a guest, the lessons tab opens on a chapter that is locked, and its button
        // leads to the profile's sign-in form.
        assertShows("🔒 این فصل ویژه اعضای پروفایل");
        tap("ورود به پروفایل / فعال‌سازی اشتراک");
        assertShows("ورود به پروفایل دانش‌آموز");

        tap("درسنامه");
        // find() falls back to a partial match, so "هفتم (" hits the grade-7 button whatever
        // chapter count follows; choosing the grade selects g7-ch1, which guests may read.
        tap("هفتم (");
        assertEquals("g7-ch1", store().getSelectedChapter());
        assertShows("در الگوی خطی: جمله n‌ام = جمله اول + (n − ۱) × اختلاف ثابت");
        assertShows("✏️ مثال حل‌شده ۱: جمله دهم الگوی ۳، ۷، ۱۱، ... را بیابید.");
        assertFalse(screen().contains("✅ پاسخ و راه‌حل"));
        tap("👁️ نمایش پاسخ و راه‌حل");
        assertShows("✅ پاسخ و راه‌حل: اختلاف ثابت ۳ است؛ ۵ + ۱۹ × ۳ = ۶۲");

        // Switching lessons and back keeps the answer revealed, so the reveal state outlives a
        // re-render.
        tap("درس بعدی (درس ۲) ←");
        assertShows("تعداد دست دادن‌های n نفر (یا پاره‌خط‌های n نقطه روی یک خط) برابر n(n − ۱) ÷ ۲ است.");
        tap("درس ۱");
        assertTrue("a revealed answer stays revealed", screen().contains("✅ پاسخ و راه‌حل: اختلاف ثابت ۳ است"));

        tap("🎬 ویدئوها (۱)");
        assertShows("🔒 ویدئوهای آموزشی مخصوص اعضای پروفایل");

        tap("درس ۲");
        // The last lesson's button takes the reader to the same chapter's practice bank.
        tap("پایان درس‌های این فصل: رفتن به بانک تمرین");
        assertShows("بانک تمرین راهبردهای حل مسئله");
    }

    @Test
    public void signedInUserOpensEveryChapterAndItsVideos() {
        launch();
        login();
        tap("درسنامه");
        // Signed in, the lesson content shows without the lock.
        assertShows("برای تشخیص اول بودن n کافی است");
        assertShows("⚠️ تله‌های امتحانی مهم");

        tap("فصل ۱ • راهبردهای حل مسئله");
        tap("🎬 ویدئوها (۱)");
        tap("▶ پخش ویدئو در برنامه");
        // The in-app player loads a page whose address carries the video's hash.
        assertTrue(shadowOf(first(WebView.class)).getLastLoadedUrl().contains("/videohash/riazi7ch1a/"));
        tap("باز کردن در مرورگر / آپارات ↗");
        // The browser button starts an activity, and its intent carries the video's public page
        // address.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.aparat.com/v/riazi7ch1a", view.getDataString());
    }

    @Test
    public void practiceFiltersAndPagesTwelveAtATime() {
        launch();
        login();
        tap("تمرین");
        // 18 questions at 12 a page make two pages: 1-12, then 13-18. The pager line appears twice
        // on the page.
        assertEquals(2, count("صفحه ۱ از ۲ \\(۱-۱۲ از ۱۸\\)"));
        assertEquals(12, count("(تستی|تشریحی) [۰-۹]+"));
        tap("بعدی ▶");
        assertShows("صفحه ۲ از ۲ (۱۳-۱۸ از ۱۸)");
        assertEquals(6, count("(تستی|تشریحی) [۰-۹]+"));

        tap("تشریحی (۴)");
        assertEquals(4, count("تشریحی [۰-۹]+"));
        // Four descriptive questions fit on one page, so no pager is drawn.
        assertFalse(screen().contains("صفحه "));
        tap("👁️ مشاهده پاسخنامه تشریحی");
        assertShows("پاسخنامه تشریحی:\n√۲۲۱ بین ۱۴ و ۱۵ است");

        // The filters combine: multiple-choice questions of lesson 2 number 8, and the exam level
        // leaves 2 of them.
        tap("تستی (۱۴)");
        tap("درس ۲");
        assertEquals(8, count("تستی [۰-۹]+"));
        tap("امتحانی");
        assertEquals(2, count("تستی [۰-۹]+"));
        assertShows("دو چراغ هر ۱۲ و هر ۱۵ ثانیه");

        // The bookmark is taken on the filtered list; clearing the level and lesson filters before
        // choosing the bookmarked filter shows it alone. The store keeps it under g7-ch5.
        tap("نشان کردن");
        tap("همه سطوح");
        tap("همه درس‌ها");
        tap("نشان‌شده (");
        assertEquals(1, count("(تستی|تشریحی) [۰-۹]+"));
        assertShows("کوچک‌ترین عدد طبیعی بخش‌پذیر بر ۴، ۶ و ۱۰");
        assertEquals(1, store().getBookmarkedIds("g7-ch5").size());
    }

    @Test
    public void guestSeesFiveQuestionsOfChapterOneAndAnswersAreMarkedAndSaved() {
        launch();
        tap("تمرین");
        assertShows("🔒 بانک سوال این فصل");
        tap("ورود به پروفایل / فعال‌سازی اشتراک");
        assertShows("ورود به پروفایل دانش‌آموز");

        tap("تمرین");
        tap("هفتم (");
        assertShows("پیش‌نمایش مهمان: نمایش ۵ سوال اول این فصل");
        assertEquals(5, count("(تستی|تشریحی) [۰-۹]+"));

        // A right pick (option 0 of q1) counts as correct; a wrong pick (option 1 of q2) shows the
        // right solution. Both are saved with their indexes, and both wait to be sent.
        tap("الف) ۲۹");
        assertShows("آفرین! پاسخ درست: ۲ + ۹ × ۳ = ۲۹");
        tap("ب) ۴n + ۵");
        assertShows("راه‌حل درست: اختلاف ثابت ۵ است");
        assertEquals(Integer.valueOf(0), store().getPracticeSelections("g7-ch1").get("q1"));
        assertEquals(Integer.valueOf(1), store().getPracticeSelections("g7-ch1").get("q2"));
        assertEquals(1, store().getTotalOfflineCorrectCount());
        assertEquals("a guest's answers wait to be sent", 2, store().getUnsyncedPracticeAnswers().length());
    }

    /** Taps the right option of the question on screen (right) or the one after it (wrong). */
    private void answer(boolean right) throws Exception {
        // A fresh repo over the same store sees the same live overlay as the app. The prompt
        // followed by '\n' matches a whole text line, since screen() ends each text with one.
        JSONArray bank = new CurriculumRepo(activity, store()).getChapter("g7-ch5").getJSONArray("openPractice");
        for (int i = 0; i < bank.length(); i++) {
            JSONObject q = bank.getJSONObject(i);
            if (!screen().contains(q.getString("prompt") + "\n")) continue;
            JSONArray options = q.getJSONArray("options");
            // The wrong pick is the next option, wrapping: correct 3 of 4 options picks 0.
            int pick = right ? q.getInt("correct") : (q.getInt("correct") + 1) % options.length();
            tap(Fa.OPT_LETTERS[pick] + ") " + options.getString(pick));
            // The advance lets the game's pause before the next question run; this helper waits
            // longer after a wrong answer.
            advance(Duration.ofMillis(right ? 380 : 850));
            return;
        }
        throw new AssertionError("no question on screen:\n" + screen());
    }

    @Test
    public void speedGameScoresCostsLivesEndsAfterThreeWrongAndKeepsTheBest() throws Exception {
        launch();
        tap("چالش ۶۰ ثانیه ریاضی");
        assertShows("بهترین رکورد شما: ۰ امتیاز");
        tap("شروع چالش ۶۰ ثانیه");
        // One right answer scores 10, each wrong answer costs a heart, and three wrong answers end
        // the round, storing 10 as the best.
        answer(true);
        assertShows("امتیاز: ۱۰");
        answer(false);
        assertShows("❤️❤️🤍");
        answer(false);
        answer(false);
        assertShows("🏆 رکورد جدید ثبت شد!");
        assertShows("امتیاز نهایی شما: ۱۰");
        assertEquals(10, store().getBestSpeedScore());

        tap("🔁 بازی دوباره");
        // A round of three wrong answers scores 0 and leaves the best at 10.
        answer(false);
        answer(false);
        answer(false);
        assertShows("⏱️ پایان چالش (تمام شدن جان‌ها)");
        assertShows("تعداد پاسخ درست: ۰ از ۳ سوال • بهترین رکورد: ۱۰");
        tap("بازگشت به انتخاب فصل / خانه");
        assertShows("بهترین رکورد ثبت‌شده: ۱۰ امتیاز");
    }

    @Test
    public void speedGameRoundEndsAfterSixtySecondsAndCombosMultiply() throws Exception {
        launch();
        tap("چالش ۶۰ ثانیه ریاضی");
        tap("شروع چالش ۶۰ ثانیه");
        // Four right answers score 60 rather than 4 × 10 = 40, so combos raise later answers.
        for (int i = 0; i < 4; i++) answer(true);
        assertShows("امتیاز: ۶۰");
        // Sixty seconds on the clock end the round; the fifth question, shown but unanswered,
        // counts in "of 5".
        advance(Duration.ofSeconds(60));
        assertShows("امتیاز نهایی شما: ۶۰");
        assertShows("تعداد پاسخ درست: ۴ از ۵ سوال");
    }

    @Test
    public void profileShowsTotalsAndTheDailyTipOpensItsLesson() {
        launch();
        // The totals come from the merged catalogue: 7 chapters, 50 open and descriptive
        // questions, 6 labs.
        assertShows("۷ فصل • ۵۰ سوال • ۶ آزمایشگاه تعاملی");
        assertShows("هفتم • فصل ۱ • الگوسازی");
        tap("نکته بعدی");
        assertShows("هفتم • فصل ۱ • حل مسئله ساده‌تر");
        tap("نکته بعدی");
        assertShows("هفتم • فصل ۲ • جمع و تفریق عددهای صحیح");
        tap("مرور درس مربوطه");
        assertEquals("g7-ch2", store().getSelectedChapter());
        assertShows("جمع، تفریق، ضرب و تقسیم عددهای صحیح");
    }

    @Test
    public void liveCatalogueAddsChaptersAndReplacesTheSyncedBank() {
        // The chapter is saved before launch, so the app starts on it.
        store().saveSelectedChapter("g8-ch4");
        launch();
        login();
        tap("درسنامه");
        // The live catalogue adds a grade-7 chapter, so the picker shows three chapters there.
        tap("هفتم (۳ فصل)");
        tap("فصل ۲ • عددهای صحیح");
        assertShows("تفریق هر عدد برابر جمع با قرینه آن است");

        tap("تمرین");
        tap("هشتم (");
        tap("فصل ۴ • جبر و معادله");
        // The synced bank replaces the bundled questions, so a bundled prompt is gone.
        assertShows("بانک تمرین جبر و معادله (۴ سوال آفلاین و آنلاین)");
        assertShows("جواب معادله ۵x − ۷ = ۳x + ۹ کدام است؟");
        assertFalse(screen().contains("کدام جمله با ۵x²y متشابه است؟"));
    }
}
