/*
 * The jobs that need the website besides signing in: site settings, the live class and its
 * background monitor with notifications, the app update, and the fallback between the two bases.
 */
package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/**
 * Each test launches against the school server the base class starts. It rewrites that server's
 * data files with writeData or Files between steps to change what the app fetches next.
 */
public class OnlineJobsTest extends AppTestBase {

    @Test
    public void siteSettingsRetitleTheAppAndMoveThePhoneIntoTheDialChip() {
        launch();
        // Both the title and the footer text come from the site settings the server returns.
        assertEquals("فهمیتو؛ ریاضی هفتم تا نهم", find("فهمیتو؛ ریاضی هفتم تا نهم").getText().toString());
        assertEquals("طراحی و پشتیبانی: گروه ریاضی مدرسه", find("طراحی و پشتیبانی").getText().toString());
        // The phone chip gets its number from the settings. Tapping it drops the spaces from the
        // number and builds a tel: URI sent with ACTION_DIAL, so only the dialer opens and no call
        // is placed.
        tap("0912 345 6789");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09123456789", dial.getDataString());
    }

    @Test
    public void liveLobbyShowsTheRoomsState() throws Exception {
        launch();
        tap("کلاس زنده");
        // At first the room state the server holds is open, with twelve people and a teacher
        // present.
        waitForText("🟢 کلاس هم‌اکنون باز و در حال برگزاری است! (۱۲ نفر در اتاق)");
        // Each refresh tap fetches the room state again. A locked room shows its count, an ended
        // room shows the closed line, and an open room without a teacher shows the waiting line
        // with its count.
        writeData("live_state.json", "{\"teacherPresent\":true,\"roomStatus\":\"locked\",\"counts\":{\"total\":7}}");
        tap("🔄 بروزرسانی وضعیت کلاس");
        waitForText("🔒 ورود به کلاس توسط معلم قفل شده است (۷ نفر حاضر).");
        writeData("live_state.json", "{\"teacherPresent\":false,\"roomStatus\":\"ended\",\"counts\":{\"total\":0}}");
        tap("🔄 بروزرسانی وضعیت کلاس");
        waitForText("🔴 کلاس توسط استاد بسته شده است.");
        writeData("live_state.json", "{\"teacherPresent\":false,\"roomStatus\":\"open\",\"counts\":{\"total\":3}}");
        tap("🔄 بروزرسانی وضعیت کلاس");
        waitForText("🟡 اتاق آماده است؛ در انتظار ورود استاد (۳ نفر).");
        // With the state file deleted the fetch fails, and the lobby shows the unavailable line
        // instead of keeping the last state.
        Files.delete(data.resolve("live_state.json"));
        tap("🔄 بروزرسانی وضعیت کلاس");
        waitForText("⚠️ وضعیت کلاس قابل دریافت نیست");
    }

    @Test
    public void joiningLoadsTheClassroomWithTheNameAndThePagesRequestsGoThroughTheActivity() {
        launch();
        login();
        tap("کلاس زنده");
        // The quick-join button carries the signed-in student's name.
        tap("ورود سریع با نام «سارا احمدی» ←");
        WebView web = first(WebView.class);
        // The classroom address carries the name, encoded with Uri.encode, and autoJoin=1.
        assertEquals("https://voice-test.example/?studentName=" + Uri.encode(STUDENT_NAME) + "&autoJoin=1", shadowOf(web).getLastLoadedUrl());
        assertShows("🔴 متصل به کلاس زنده");

        // The page's file chooser starts an activity for a result. The URI that comes back in that
        // result is passed to the page's callback as a one-element array.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(web, uris -> picked[0] = uris, null);
        Uri file = Uri.parse("content://files/notes.pdf");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{ file }, picked[0]);

        String[][] granted = new String[1][];
        boolean[] denied = { false };
        // This subclass of PermissionRequest only records its calls. It writes them into
        // one-element arrays because a local class can read only effectively final variables.
        class Request extends PermissionRequest {
            final String origin;
            Request(String origin) { this.origin = origin; }
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{ RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE }; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { denied[0] = true; }
        }
        // A request from an origin other than the classroom's is refused at once.
        chrome.onPermissionRequest(new Request("https://elsewhere.example"));
        assertTrue(denied[0]);
        // While one request waits a second is refused, and a refused microphone refuses the first.
        denied[0] = false;
        // The first request from the classroom stays pending while the permission dialog is open,
        // so the second one is refused.
        chrome.onPermissionRequest(new Request("https://voice-test.example"));
        chrome.onPermissionRequest(new Request("https://voice-test.example"));
        assertTrue(denied[0]);
        denied[0] = false;
        // Denying the microphone also refuses the request that was waiting.
        answerMicrophone(PackageManager.PERMISSION_DENIED);
        assertTrue(denied[0]);
        // A new request asks Android for RECORD_AUDIO and grants nothing until the dialog is
        // answered.
        chrome.onPermissionRequest(new Request("https://voice-test.example"));
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(granted[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the microphone is allowed, only audio capture is granted, even though the request
        // asked for video too.
        answerMicrophone(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE }, granted[0]);

        // Leaving loads about:blank into the WebView and then fetches the lobby state again.
        tap("خروج به لابی");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        waitForText("🟢 کلاس هم‌اکنون باز");

        // On a later visit, a classroom page that fails returns to the lobby.
        tap("پروفایل");
        tap("کلاس زنده");
        tap("ورود سریع با نام «سارا احمدی» ←");
        // A load error from the classroom page, even with a null error, shows a toast and sends
        // the user back to the lobby. It also removes the connected banner.
        shadowOf(web).getWebViewClient().onReceivedError(web, pageRequest("https://voice-test.example/"), null);
        assertEquals("خطا در اتصال به سرور کلاس زنده.", ShadowToast.getTextOfLatestToast());
        waitForText("🟢 کلاس هم‌اکنون باز");
        assertFalse(screen().contains("🔴 متصل به کلاس زنده"));
    }

    /** Answers the open permission dialog as Android does, which also lets the next one open. */
    private void answerMicrophone(int result) {
        // The extras use the keys under which Android returns permission names and results for a
        // permission request.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, MainActivity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{ Manifest.permission.RECORD_AUDIO })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{ result }));
    }

    /**
     * The shadow of the real notification manager, so the tests can read posted notifications by
     * id.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void monitorShowsTheLiveChipAndNotifiesOnceInTenMinutes() throws Exception {
        launch();
        // No live chip shows before the monitor's first check.
        assertEquals(0, count("زنده"));
        // The monitor's first check runs within five seconds. With the room open it shows one live
        // chip and posts notification 101.
        advance(Duration.ofSeconds(5));
        waitFor(() -> count("زنده") == 1 && notifications().getNotification(101) != null);
        Notification live = notifications().getNotification(101);
        assertEquals("کلاس زنده ریاضی شروع شد!", live.extras.getString(Notification.EXTRA_TITLE));

        // The notifications are cleared and the clock moves on to the next check. The room is
        // still open, yet nothing is posted again, which shows the alert is held back between
        // checks.
        activity.getSystemService(NotificationManager.class).cancelAll();
        advance(Duration.ofSeconds(35));
        settle();
        assertEquals("no second alert inside ten minutes", 0, notifications().size());

        tap("درسنامه");
        // Delivering the notification's saved intent, as tapping it would, opens the live-class
        // screen even from the lesson tab.
        controller.newIntent(shadowOf(live.contentIntent).getSavedIntent());
        waitForText("🎙️ کلاس زنده و تخته سفید تعاملی");

        // Once the room has ended, the next check removes the live chip.
        writeData("live_state.json", "{\"teacherPresent\":false,\"roomStatus\":\"ended\",\"counts\":{\"total\":0}}");
        advance(Duration.ofSeconds(35));
        waitFor(() -> count("زنده") == 0);
    }

    @Test
    public void aSessionAddedOnTheServerGivesANotificationThatOpensTheProfile() throws Exception {
        launch();
        login();
        advance(Duration.ofSeconds(5));
        // The first check after login records the two sessions that already exist. It posts no
        // notification 102 for them.
        waitFor(() -> store().getKnownSessionIds().size() == 2);
        assertNull("sessions known at the first check are not new", notifications().getNotification(102));

        // A session with id 4 is added to the server's file.
        JSONObject sessions = new JSONObject(new String(Files.readAllBytes(data.resolve("sessions.json")), "UTF-8"));
        sessions.getJSONArray("sessions").put(new JSONObject().put("id", 4).put("class_code", "701")
                .put("title", "آزمونک فصل ۱").put("mode", "practice").put("questions", new JSONArray()));
        writeData("sessions.json", sessions.toString());
        // The lesson tab is opened so the profile is not on screen when the next check runs.
        tap("درسنامه");
        advance(Duration.ofSeconds(35));
        // The next check finds the unknown id and posts notification 102, with the new session's
        // title as its text.
        waitFor(() -> notifications().getNotification(102) != null);
        Notification added = notifications().getNotification(102);
        assertEquals("تمرین یا آزمون جدید ثبت شد!", added.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("آزمونک فصل ۱", added.extras.getString(Notification.EXTRA_TEXT));

        // The notification's intent opens the profile, where the new session is listed.
        controller.newIntent(shadowOf(added.contentIntent).getSavedIntent());
        waitForText("آزمونک فصل ۱");
        assertShows("تکالیف و آزمون‌های کلاسی من");
    }

    /**
     * Writes site settings that announce the given version code and name, release notes, and an
     * APK path relative to the server.
     */
    private void announce(int code, String name) throws Exception {
        writeData("settings.json", new JSONObject().put("site_title", "فهمیتو؛ ریاضی هفتم تا نهم").put("app_version_code", code)
                .put("app_version_name", name).put("app_release_notes", "نمودارهای تازه").put("app_apk_url", "/downloads/update.apk").toString());
    }

    @Test
    public void aNewerVersionOpensTheStartupDialogAndLaterPostponesItForTheSession() throws Exception {
        // Code 331 is newer than the installed version, so the update dialog opens at startup and
        // shows the version name in Persian digits along with the notes.
        announce(331, "3.4.0");
        launch();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("نسخه جدید آماده نصب: ۳.۴.۰\n\nتغییرات این نسخه:\nنمودارهای تازه"));
        // The negative button closes the dialog and leaves a banner that offers the update.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertNull(dialog());
        assertShows("نسخه جدید ۳.۴.۰ آماده نصب است");

        // The activity is destroyed and started again. The postponement still holds, so no dialog
        // opens, and the banner's button brings the update dialog back.
        controller.pause().stop().destroy();
        launch();
        settle();
        assertNull("postponed for this session", dialog());
        tap("دریافت و نصب");
        assertEquals("بروزرسانی جدید فهمیتو", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void theManualCheckSaysTheAppIsUpToDate() {
        // With the default settings, checking by hand shows the up-to-date dialog with the current
        // version, 3.3.0, in Persian digits.
        launch();
        tap("بررسی نسخه جدید");
        waitFor(() -> dialog() != null);
        assertEquals("برنامه به‌روز است", shadowOf(dialog()).getTitle().toString());
        assertEquals("نسخه فعلی شما (۳.۳.۰) جدیدترین نسخه منتشرشده است.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aDownloadThatIsNoApkEndsInTheErrorDialogWithTheBrowserButton() throws Exception {
        // The served update.apk is 2048 zero bytes, which is not an APK.
        announce(332, "3.5.0");
        Files.write(data.resolve("update.apk"), new byte[2048]);
        launch();
        // The dialog's positive button starts the download. It ends in the error dialog, whose
        // positive button opens the browser on the APK's full address, built from the base and the
        // relative path.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && "خطا در دریافت بروزرسانی".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("می‌توانید فایل را از مرورگر نیز دریافت کنید."));
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + PRIMARY_PORT + "/downloads/update.apk", browser.getDataString());
    }

    /**
     * Only the fallback base answers, so the launch records it as the active base, and login goes
     * there.
     */
    @Test
    public void aRequestFallsBackToTheOtherBaseWhichIsThenTriedFirst() throws Exception {
        server.stop();
        server = SchoolServer.start(data, FALLBACK_PORT);
        launch();
        assertEquals(System.getProperty("riaziamoz.fallbackBase"), store().getActiveBaseUrl());
        login();

        // A primary that answers again does not know this sign-in; the fallback, tried first, does.
        SchoolServer primary = SchoolServer.start(data, PRIMARY_PORT);
        try {
            tap("بروزرسانی حساب");
            waitFor(() -> "بروزرسانی شد ✓".equals(ShadowToast.getTextOfLatestToast()));
            assertShows("تکالیف و آزمون‌های کلاسی من");
        } finally {
            primary.stop();
        }
    }
}
