/*
 * The signed-in jobs against the school-server stand-in: login, the class-session workspace with
 * answers, uploads and the report, practice answers and study logs reaching the server (also after
 * an outage), the stopwatch, the sync button, a lapsed session, and logout.
 */
package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/**
 * Native graphics mode is needed so that Bitmap.compress writes real JPEG bytes for the camera
 * upload.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest extends AppTestBase {

    @Test
    public void loginRefusesBadInputLocallyAndShowsTheServersAnswer() {
        launch();
        // An empty school code is refused before any request is made.
        tap("ورود به حساب و شروع تمرین");
        assertShows("لطفاً کد مدرسه را وارد کنید.");
        // Persian digits are accepted as input. A national code of nine digits is refused locally,
        // and the login button stays enabled.
        input("کد مدرسه").setText("۵۶۷۸");
        input("کد ملی ۱۰ رقمی").setText("003456789");
        tap("ورود به حساب و شروع تمرین");
        assertShows("کد ملی باید دقیقاً ۱۰ رقم باشد.");
        assertTrue("no request was started", find("ورود به حساب و شروع تمرین").isEnabled());

        // A wrong code gets the server's refusal message.
        input("کد ملی ۱۰ رقمی").setText("0099999999");
        tap("ورود به حساب و شروع تمرین");
        waitForText("کد مدرسه یا کد ملی اشتباه است.");

        // The right code, typed in Persian digits, signs in as a grade-9 student. The selected
        // chapter becomes g9-ch4, following the account.
        input("کد ملی ۱۰ رقمی").setText("۰۰۳۴۵۶۷۸۹۰");
        tap("ورود به حساب و شروع تمرین");
        waitForText("پایه ۹ • کلاس ۹۰۱");
        assertShows("علی رضایی • کلاس ۹۰۱");
        assertShows("نمره تشویقی: +۰/۰  |  تست درست: ۰");
        assertShows("تمرین توان و ریشه");
        assertEquals("g9-ch4", store().getSelectedChapter());
    }

    @Test
    public void sessionWorkspaceSavesAnswersAndUploadsThenSubmitsForAReport() throws Exception {
        launch();
        login();
        // The first session has four questions and a 30:00 countdown, which comes from its
        // 1800-second limit.
        tap("شروع تمرین");
        waitForText("پیشرفت: ۰ از ۴ سوال پاسخ داده شده");
        assertShows("⏳ ۳۰:۰۰");
        // One chosen option and one text answer count as two answered questions. Advancing 700 ms
        // lets the delayed save of the text answer run.
        tap("ب) ۶");
        input("پاسخ متنی خود را اینجا بنویسید...").setText("چون فقط یک شمارنده دارد");
        assertShows("پیشرفت: ۲ از ۴");
        advance(Duration.ofMillis(700));

        // The camera: refused once, then allowed; the photo goes to AppFileProvider's URI.
        tap("📷 عکس با دوربین", 1);
        activity.onRequestPermissionsResult(3001, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("اجازه دسترسی به دوربین داده نشد.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap("📷 عکس با دوربین", 1);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the EXTRA_OUTPUT URI. The result therefore comes back with null
        // data, and the upload reads the file from that URI.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, MainActivity.RESULT_OK, null);
        waitForText("🖼️ مشاهده برگه ارسالی ۱ ↗");

        // A PDF from the gallery and files.
        byte[] pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Uri pdfUri = AppFileProvider.createCameraOutputUri(activity, "answer.pdf");
        try (OutputStream out = activity.getContentResolver().openOutputStream(pdfUri)) { out.write(pdf); }
        tap("🖼️ گالری / PDF", 1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(pdfUri));
        waitForText("🖼️ مشاهده برگه ارسالی ۲ ↗");
        // Opening the second sheet starts a view intent on a server link, and downloading that
        // link returns the same bytes.
        tap("🖼️ مشاهده برگه ارسالی ۲ ↗");
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        try (InputStream in = new URL(link).openStream()) { assertArrayEquals(pdf, in.readAllBytes()); }

        // What the server kept comes back when the session is opened again.
        tap("→ بازگشت");
        waitForText("در حال انجام (۳ از ۴)");
        tap("ادامه حل تمرین");
        waitForText("پیشرفت: ۳ از ۴");
        assertEquals("چون فقط یک شمارنده دارد", first(EditText.class).getText().toString());
        assertShows("🖼️ مشاهده برگه ارسالی ۲ ↗");

        // When the teacher cuts the exam to one second, which the server counts in real time, a
        // text answer it then refuses is reported.
        String sessions = Files.readString(data.resolve("sessions.json"));
        writeData("sessions.json", sessions.replace("\"time_limit_seconds\": 1800", "\"time_limit_seconds\": 1"));
        Thread.sleep(1000);
        first(EditText.class).append(".");
        advance(Duration.ofMillis(700));
        waitFor(() -> "زمان آزمون به پایان رسیده است.".equals(ShadowToast.getTextOfLatestToast()));
        writeData("sessions.json", sessions);

        // Another option is chosen, and settle lets its save finish before submitting.
        tap("الف) ۵۱");
        settle();
        // Submitting asks for confirmation first. The report counts one of two choice questions
        // right (50%, 10 of 20) and shows that the written part is waiting for the teacher.
        tap("✅ ثبت نهایی و مشاهده کارنامه");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("کارنامه تمرین شما");
        assertShows("تستی درست: ۱ از ۲ (۵۰٪) | نمره تستی: ۱۰ از ۲۰");
        assertShows("بخش تشریحی در انتظار تصحیح معلم است.");
        assertShows("✅ پاسخ شما درست بود");
        assertShows("❌ پاسخ درست: ۵۹");

        // The profile marks the session as sent, and its report can be opened again from there.
        tap("→ بازگشت به پروفایل من");
        waitForText("ارسال‌شده ✓");
        tap("مشاهده کارنامه و پاسخنامه");
        waitForText("تستی درست: ۱ از ۲ (۵۰٪)");
    }

    @Test
    public void aSubmittedSessionShowsTheTeachersScore() {
        launch();
        login();
        // The second session is in practice mode, so it shows free time instead of a countdown.
        // The server already holds the teacher's score and feedback for it, and the report shows
        // them.
        tap("شروع تمرین", 1);
        waitForText("پیشرفت: ۰ از ۲");
        assertTrue("no countdown outside an exam", screen().contains("زمان آزاد"));
        tap("الف) ۳۹");
        settle();
        tap("✅ ثبت نهایی و مشاهده کارنامه");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("نمره تشریحی معلم: ۱۸.۵ از ۲۰");
        assertShows("بازخورد معلم: راه‌حل مرتب و درست بود.");
        assertShows("نشان نظم و تمیزی برگه");
        // The phone's back key refetches the profile, as the report's own button does.
        activity.onBackPressed();
        waitForText("نمره معلم: ۱۸.۵ از ۲۰");
    }

    @Test
    public void aPracticeAnswerReachesTheServerAndItsRewardsTheProfile() {
        launch();
        login();
        // A correct practice answer is queued first. The queue empties once the server accepts it,
        // and the cached profile then counts one correct answer, which the profile and the ranking
        // show.
        tap("تمرین");
        tap("ج) ۵۹");
        assertShows("آفرین! پاسخ درست");
        waitFor(() -> store().getUnsyncedPracticeAnswers().length() == 0);
        waitFor(() -> store().getCachedProfileJson().contains("\"correct_count\":1"));
        tap("پروفایل");
        assertShows("تست درست: ۱");
        waitForText("۱. سارا احمدی: ۱ تست");

        tap("تمرین");
        // Once the server's completions for g7-ch5 include q1, the full question list marks that
        // question as recorded in the account.
        waitFor(() -> store().getServerCompletions("g7-ch5").containsKey("q1"));
        tap("همه (۱۸)");
        assertShows("✓ ثبت‌شده در حساب");
    }

    @Test
    public void workDoneWhileTheServerWasDownIsReplayedAfterA401DropsToLogin() throws Exception {
        launch();
        login();
        // With the server stopped, one practice answer and a one-minute study log stay in the
        // local queue.
        server.stop();
        tap("تمرین");
        tap("ج) ۵۹");
        tap("پروفایل");
        tap("ثبت مطالعه");
        settle();
        assertEquals(1, store().getUnsyncedPracticeAnswers().length());
        assertEquals(1, store().getUnsyncedStudyMinutes());

        // A new server knows nothing of the old sign-in: the sync button meets a 401.
        server = SchoolServer.start(data, PRIMARY_PORT);
        tap("بروزرسانی حساب");
        waitForText("ورود به پروفایل دانش‌آموز");
        assertEquals("", store().getAccountCookie());
        assertShows("پایه هفتم تا نهم");

        // Signing in again sends the queued work: the study minute and the correct answer show up,
        // and both queues are empty.
        login();
        waitForText("امروز: ۱ دقیقه • کل: ۱ دقیقه");
        assertShows("تست درست: ۱");
        assertEquals(0, store().getUnsyncedPracticeAnswers().length());
        assertEquals(0, store().getUnsyncedStudyMinutes());
    }

    @Test
    public void stopwatchStopsResumesAndSavesItsMinutes() {
        launch();
        login();
        tap("شروع");
        // Ninety seconds show as 1:30. While paused, the clock does not move; after resuming it
        // adds two more seconds.
        advance(Duration.ofSeconds(90));
        assertShows("۰۰:۰۱:۳۰");
        tap("توقف");
        advance(Duration.ofSeconds(10));
        assertShows("۰۰:۰۱:۳۰");
        tap("ادامه");
        advance(Duration.ofSeconds(2));
        assertShows("۰۰:۰۱:۳۲");
        // The monitor's queue flush, started while the clock ran, must not meet the new log.
        waitForBackgroundWork();
        // The 92 seconds are logged as two minutes, and the display resets to zero. Nothing is
        // left unsynced.
        tap("ثبت مطالعه");
        assertEquals("ثبت شد (۲ دقیقه) ✓", ShadowToast.getTextOfLatestToast());
        waitForText("امروز: ۲ دقیقه • کل: ۲ دقیقه");
        assertShows("۰۰:۰۰:۰۰");
        assertEquals(0, store().getUnsyncedStudyMinutes());
    }

    @Test
    public void syncButtonRefreshesAndLogoutAsksFirst() {
        launch();
        login();
        // The sync button refetches the account and shows the done toast.
        tap("بروزرسانی حساب");
        waitFor(() -> "بروزرسانی شد ✓".equals(ShadowToast.getTextOfLatestToast()));

        // Logout asks first. The negative answer keeps the profile; the positive one clears the
        // cookie and returns to the login screen.
        tap("خروج");
        assertEquals("آیا از حساب دانش‌آموزی خود خارج می‌شوید؟", shadowOf(dialog()).getMessage().toString());
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertShows("تکالیف و آزمون‌های کلاسی من");
        tap("خروج");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows("ورود به پروفایل دانش‌آموز");
        assertShows("پایه هفتم تا نهم");
        assertEquals("", store().getAccountCookie());
    }
}
