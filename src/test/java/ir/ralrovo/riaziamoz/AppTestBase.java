/*
 * Base of the app's tests: starts MainActivity under Robolectric as Android would, with the
 * school-server stand-in from stubs/ running on this machine for each test (its data copied to a
 * temporary folder, so a test may edit it), and offers small helpers to find and tap views by their
 * text, wait for background work, and read dialogs and toasts.
 */
package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SCHOOL = "1234";
    static final String STUDENT_ID = "0012345678";
    static final String STUDENT_NAME = "سارا احمدی";
    static final int PRIMARY_PORT;
    static final int FALLBACK_PORT;

    static {
        // The ports are chosen once per JVM and kept in the properties ApiClient reads.
        if (System.getProperty("riaziamoz.primaryBase") == null) {
            int p = freePort(), f = freePort();
            System.setProperty("riaziamoz.primaryBase", "http://127.0.0.1:" + p);
            System.setProperty("riaziamoz.fallbackBase", "http://127.0.0.1:" + f);
            System.setProperty("riaziamoz.voiceStateUrl", "http://127.0.0.1:" + p + "/api/live/state");
        }
        PRIMARY_PORT = portOf("riaziamoz.primaryBase");
        FALLBACK_PORT = portOf("riaziamoz.fallbackBase");
    }

    protected Path data;
    protected SchoolServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } catch (IOException e) { throw new RuntimeException(e); }
    }

    private static int portOf(String property) {
        String url = System.getProperty(property);
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    @Before
    public void startServer() throws IOException {
        data = Files.createTempDirectory("school-data");
        try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
        }
        server = SchoolServer.start(data, PRIMARY_PORT);
        // As on a phone where notifications were allowed before, so no request is left pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
        if (store != null) store.close();
    }

    private LocalStore store;

    /** The app's local store, as the activity sees it (one helper for the whole test). */
    protected LocalStore store() {
        if (store == null) store = new LocalStore(RuntimeEnvironment.getApplication());
        return store;
    }

    protected void writeData(String file, String json) throws IOException {
        Files.write(data.resolve(file), json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Starts the app and waits until its start-up sync has shown the site's title. */
    protected MainActivity launch() { return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("فهمیتو؛ ریاضی هفتم تا نهم"));
        // Both start-up syncs (onCreate's and onResume's) finish before the test goes on.
        waitForBackgroundWork();
        return activity;
    }

    /** Waits until no thread but this one runs the app's code. */
    protected void waitForBackgroundWork() {
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("ir.ralrovo.riaziamoz."))));
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out; screen:\n" + screen());
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected void assertShows(String text) {
        if (!screen().contains(text)) fail("«" + text + "» is not on:\n" + screen());
    }

    protected void waitForText(String text) { waitFor(() -> screen().contains(text)); }

    /** Moves the app's clock on, running what falls due on the main looper. */
    protected void advance(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /** How many visible texts match the pattern exactly. */
    protected int count(String regex) {
        int n = 0;
        for (View v : views(root())) if (v instanceof TextView && ((TextView) v).getText().toString().matches(regex)) n++;
        return n;
    }

    protected <T extends View> T first(Class<T> type) {
        for (View v : views(root())) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** The window whose views the helpers search: the newest showing dialog, else the activity. */
    protected View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    protected static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** All visible texts of the current window, one per line. */
    protected String screen() { return texts(root()); }

    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root)) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** The n-th view (from 0) whose text is the given one, or else contains it, or whose description it is. */
    protected View find(String text, int n) {
        List<View> exact = new ArrayList<>(), partial = new ArrayList<>();
        for (View v : views(root())) {
            String t = v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v.getContentDescription());
            if (t.equals(text) || text.equals(String.valueOf(v.getContentDescription()))) exact.add(v);
            else if (t.contains(text)) partial.add(v);
        }
        exact.addAll(partial);
        return exact.size() > n ? exact.get(n) : null;
    }

    protected TextView find(String text) {
        View v = find(text, 0);
        return v instanceof TextView ? (TextView) v : null;
    }

    protected void tap(String text) { tap(text, 0); }

    /** Taps the n-th view showing the text, or the nearest tappable view around it. */
    protected void tap(String text, int n) {
        View v = find(text, n);
        assertNotNull("no view with «" + text + "» on:\n" + screen(), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected EditText input(String hint) {
        for (View v : views(root())) {
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        }
        fail("no input «" + hint + "»");
        return null;
    }

    protected AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    protected void tapDialogButton(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the profile's form and waits for the dashboard. */
    protected void login() {
        input("کد مدرسه").setText(SCHOOL);
        input("کد ملی ۱۰ رقمی").setText(STUDENT_ID);
        tap("ورود به حساب و شروع تمرین");
        waitForText("تکالیف و آزمون‌های کلاسی من");
    }

    /** A WebView's GET request for the page itself. */
    protected static WebResourceRequest pageRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Idles the main looper for a moment of real time, letting background requests finish. */
    protected void settle() {
        long end = System.nanoTime() + 600_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
