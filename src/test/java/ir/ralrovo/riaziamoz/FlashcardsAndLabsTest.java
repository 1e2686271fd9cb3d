/*
 * Flashcards from the profile tile, and the labs tab: the offline lab page served from the assets
 * for a signed-in user or a guest on chapter 1, and the lock card for a guest elsewhere.
 */
package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Each test starts the app with launch() and works it only by tapping visible labels, then checks
 * the screen with assertShows and the saved state with store(); the lab tests also hand requests
 * straight to the WebView's client.
 */
public class FlashcardsAndLabsTest extends AppTestBase {

    @Test
    public void flashcardsFlipCountMasteredAndFollowTheChapter() {
        // The home tile opens the deck of the selected chapter, with the mastered counter at zero
        // and the first of its seven cards showing.
        launch();
        tap("فلش‌کارت ۳بعدی");
        assertShows("کارت‌های بلدشده: ۰");
        assertShows("کارت ۱ از ۷");
        assertShows("شمارنده و عدد اول\n");

        // Tapping the card flips it, and the 400 ms advance lets the flip finish before the hint
        // on its back is checked.
        tap("روی کارت • برای دیدن نکته بزنید");
        advance(Duration.ofMillis(400));
        assertShows("۱ نه اول است نه مرکب.");

        // Marking a card as mastered does two things: it raises the counter to one and moves on to
        // card 2.
        tap("بلد شدم");
        assertShows("کارت‌های بلدشده: ۱");
        assertShows("کارت ۲ از ۷");
        // Going home and reopening the tile still shows one mastered card, and the store holds the
        // same count, so the tally is saved and not kept only on screen.
        tap("بازگشت به خانه");
        assertShows("ورود به پروفایل دانش‌آموز");
        tap("فلش‌کارت ۳بعدی");
        assertShows("کارت‌های بلدشده: ۱");
        assertEquals(1, store().getFlashcardMasteredCount());

        tap("کارت بعدی");
        assertShows("کارت ۳ از ۷");
        // Picking a grade-8 chapter changes the selected chapter in the store, and the deck
        // restarts at card 1 of that chapter's three cards.
        tap("هشتم (");
        assertEquals("g8-ch1", store().getSelectedChapter());
        assertShows("کارت ۱ از ۳");
        assertShows("عددهای گویا\n");
    }

    /**
     * Passes a request for the URL to the client that the WebView was given, the same way a page
     * load would, and returns the response the client builds, which the tests expect to come from
     * the assets.
     */
    private WebResourceResponse serve(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, pageRequest(url));
    }

    @Test
    public void signedInUserGetsTheOfflineLabPageFromTheAssets() throws Exception {
        launch();
        login();
        tap("آزمایشگاه");
        WebView web = first(WebView.class);
        // The page address carries the selected chapter and dark=0 for day mode.
        String url = "https://labs.riazi.local/labs/labs_offline.html?chapter=g7-ch5&dark=0";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = serve(web, url);
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // Each chapter in the curriculum that has a lab must show up in the page's table, keyed by
        // the chapter key and carrying that lab's title.
        for (JSONObject ch : new CurriculumRepo(activity, store()).getOrderedChapters()) {
            if (ch.has("lab")) assertTrue("a lab for " + ch.getString("key"), html.contains("'" + ch.getString("key") + "': { title: '" + ch.getJSONObject("lab").getString("title") + "'"));
        }

        // After a change of chapter and of theme, going back to the labs keeps the same WebView.
        // It does not reload; it only calls setLabChapter for the new chapter, and that call is
        // guarded in case the page has not defined it yet.
        tap("درسنامه");
        tap("نهم (");
        tap("تغییر حالت شب و روز");
        tap("آزمایشگاه");
        assertEquals(web, first(WebView.class));
        assertEquals("if(window.setLabChapter)window.setLabChapter(\"g9-ch1\");", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void guestGetsTheLabOnChapterOneAndTheLockElsewhere() {
        launch();
        tap("آزمایشگاه");
        // A guest on the starting chapter sees the lock card, and its button opens the login
        // screen.
        assertShows("🔒 آزمایشگاه این فصل مخصوص اعضای پروفایل");
        tap("ورود به پروفایل / فعال‌سازی اشتراک");
        assertShows("ورود به پروفایل دانش‌آموز");

        // The chapter is set in the store directly, so the guest is on a chapter 1 and the lab
        // page loads, with that chapter in its address.
        store().saveSelectedChapter("g8-ch1");
        tap("آزمایشگاه");
        WebView web = first(WebView.class);
        assertNotNull(web);
        assertEquals("https://labs.riazi.local/labs/labs_offline.html?chapter=g8-ch1&dark=0", shadowOf(web).getLastLoadedUrl());
    }
}
