/*
 * Builds the profile screen as a right-to-left scrolling view, with one of two layouts chosen from
 * the cached profile JSON. When no profile is cached it shows a login form over a hero header,
 * followed by shared feature tiles, a daily tip and a footer. When a profile is cached it shows a
 * student dashboard with live-class notice, summary, class sessions, stopwatch, mastery chart and
 * leaderboard. Every network call (login, sync, entering a session, submitting a study log,
 * probing the live room) runs on a plain background thread and posts its UI work back through a
 * main-looper Handler. Most completed actions then call render again, which clears and rebuilds
 * the whole list. Navigation is handed to the host through the Actions callbacks, while stopwatch
 * and tip state live in fields that survive those rebuilds.
 */
package ir.ralrovo.riaziamoz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileView {

    /**
     * Callbacks the host implements; onProfileChanged receives the parsed profile after a
     * successful login and null after logout, and onOpenSessionWorkspace receives the JSON body
     * returned by enterSession.
     */
    public interface Actions {
        void onProfileChanged(JSONObject profileOrNull);
        void onOpenLessons();
        void onOpenLabs();
        void onOpenSpeedGame();
        void onOpenFlashcards();
        void onOpenPractice();
        void onOpenLiveClass();
        void onOpenSessionWorkspace(JSONObject session);
    }

    private final Activity activity;
    private final LocalStore store;
    private final ApiClient api;
    private final CurriculumRepo repo;
    private final Actions actions;
    /**
     * All background threads post their UI updates through this main-looper handler, and the
     * stopwatch tick is scheduled on it too, which is what lets stopStopwatch cancel a pending
     * tick with removeCallbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Interactive Stopwatch local states
    private int swSeconds = 0;
    /**
     * True only between a start press and the next stop, save or logout; the tick checks it on
     * every run, so clearing it ends the loop even if a tick is already queued.
     */
    private boolean swRunning = false;
    /**
     * Holds the self-reposting tick so it can be removed later; null whenever the stopwatch is
     * stopped.
     */
    private Runnable swTick;
    /**
     * Reassigned on every dashboard render, so a running tick always writes into the newest timer
     * text view rather than one removed by removeAllViews.
     */
    private TextView swTimerTv;
    /**
     * Kept across renders so the guest tip card resumes at the same tip; readers always take it
     * modulo the tip count.
     */
    private int tipIndex = 0;

    /**
     * Clears the running flag before removing the callback so any tick already dequeued returns
     * without counting; swSeconds is left untouched, so a later start resumes from the same count.
     */
    public void stopStopwatch() {
        swRunning = false;
        if (swTick != null) {
            mainHandler.removeCallbacks(swTick);
            swTick = null;
        }
    }

    /**
     * Only stores collaborators; nothing is built until build is called.
     */
    public ProfileView(Activity activity, LocalStore store, ApiClient api, CurriculumRepo repo, Actions actions) {
        this.activity = activity;
        this.store = store;
        this.api = api;
        this.repo = repo;
        this.actions = actions;
    }

    /**
     * Creates the scroll view and its single vertical list once; every later render reuses these
     * same two views and only swaps the list's children.
     */
    public View build() {
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Fa.C_BG);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        list.setPadding(0, 0, 0, Fa.dp(activity, 24));
        scroll.addView(list);

        // The first render decides between login form and dashboard; later renders are triggered
        // from click handlers and thread callbacks with the same list and scroll.
        render(list, scroll);
        return scroll;
    }

    /**
     * Chooses the layout purely from the cached profile string: empty means guest, anything else
     * is parsed as JSON and drawn as the dashboard.
     */
    private void render(LinearLayout list, ScrollView scroll) {
        // Clearing first keeps repeated renders from stacking a second copy of the screen under
        // the first.
        list.removeAllViews();
        String cachedProfileJson = store.getCachedProfileJson();
        if (cachedProfileJson.isEmpty()) {
            renderGuestAndLogin(list, scroll);
        } else {
            // The whole dashboard build sits inside the try, so a parse error or any exception
            // thrown while building the dashboard lands in the catch below.
            try {
                renderStudentDashboard(list, scroll, new JSONObject(cachedProfileJson));
            } catch (Exception e) {
                // A cached profile that cannot be shown clears auth and falls back to the login
                // form instead of leaving a blank screen.
                store.clearAuth();
                renderGuestAndLogin(list, scroll);
            }
        }
    }

    /**
     * Guest layout: a hero header inside a FrameLayout with the login card laid over it, then the
     * shared feature block, the daily tip and the footer.
     */
    private void renderGuestAndLogin(LinearLayout root, ScrollView scroll) {
        // A FrameLayout so the login card can overlap the hero: the hero keeps 56dp of bottom
        // padding while the card starts 78dp from the top, so the card sits over the lower part of
        // the gradient.
        FrameLayout heroWrap = new FrameLayout(activity);
        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        hero.setBackground(Fa.makeMathBackdrop(activity, Color.parseColor("#4F46E5"), Color.parseColor("#047857"), 28f));
        hero.setPadding(Fa.dp(activity, 18), Fa.dp(activity, 16), Fa.dp(activity, 18), Fa.dp(activity, 56));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, used in that meaning throughout this class.
        hero.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

        TextView t1 = Fa.makeText(activity, "سلام به کلاس ریاضی!", 18.5f, Color.WHITE, true);
        hero.addView(t1);
        // Headline counts come from the curriculum repo, so they follow the bundled content rather
        // than the server profile.
        TextView t2 = Fa.makeText(activity, Fa.fa(repo.getTotalChapterCount()) + " فصل • " + Fa.faNum(repo.getTotalQuestionCount()) + " سوال • " + Fa.fa(repo.getTotalLabCount()) + " آزمایشگاه تعاملی", 12.5f, Color.parseColor("#EEF2FF"), false);
        t2.setPadding(0, Fa.dp(activity, 4), 0, 0);
        hero.addView(t2);
        heroWrap.addView(hero);

        LinearLayout cardWrap = new LinearLayout(activity);
        cardWrap.setOrientation(LinearLayout.VERTICAL);
        cardWrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        FrameLayout.LayoutParams cwParams = new FrameLayout.LayoutParams(-1, -2);
        cwParams.topMargin = Fa.dp(activity, 78);
        cwParams.leftMargin = Fa.dp(activity, 14);
        cwParams.rightMargin = Fa.dp(activity, 14);
        cardWrap.setLayoutParams(cwParams);

        LinearLayout card = Fa.makeCard(activity);
        card.setElevation(Fa.dp(activity, 4));
        ((LinearLayout.LayoutParams) card.getLayoutParams()).bottomMargin = Fa.dp(activity, 14);

        card.addView(Fa.makeText(activity, "ورود به پروفایل دانش‌آموز", 15.2f, Fa.C_TEXT, true));
        TextView info = Fa.makeText(activity, "فقط کد مدرسه و کد ملی ۱۰ رقمی را وارد کنید", 12.0f, Fa.C_MUTED, false);
        info.setPadding(0, Fa.dp(activity, 2), 0, Fa.dp(activity, 10));
        card.addView(info);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(-1, -2);
        rowP.bottomMargin = Fa.dp(activity, 12);
        row.setLayoutParams(rowP);

        final EditText schoolIn = Fa.makeInput(activity, "کد مدرسه", InputType.TYPE_CLASS_NUMBER);
        schoolIn.setGravity(Gravity.CENTER);
        schoolIn.setMinimumHeight(Fa.dp(activity, 48));
        schoolIn.setBackground(Fa.roundBg(Fa.C_SLATE_SOFT, Fa.C_BORDER, Fa.dp(activity, 1), Fa.dp(activity, 13)));
        // Width 0 with weights 0.38 and 0.62 splits the row so the national-code field gets the
        // larger share.
        LinearLayout.LayoutParams sIn = new LinearLayout.LayoutParams(0, -2, 0.38f);
        sIn.setMarginEnd(Fa.dp(activity, 8));
        schoolIn.setLayoutParams(sIn);

        final EditText natIn = Fa.makeInput(activity, "کد ملی ۱۰ رقمی", InputType.TYPE_CLASS_NUMBER);
        natIn.setGravity(Gravity.CENTER);
        natIn.setMinimumHeight(Fa.dp(activity, 48));
        natIn.setBackground(Fa.roundBg(Fa.C_SLATE_SOFT, Fa.C_BORDER, Fa.dp(activity, 1), Fa.dp(activity, 13)));
        natIn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 0.62f));

        row.addView(schoolIn);
        row.addView(natIn);
        card.addView(row);

        final TextView err = Fa.makeText(activity, "", 12.4f, Fa.C_ROSE, true);
        err.setVisibility(View.GONE);
        err.setPadding(0, 0, 0, Fa.dp(activity, 8));
        card.addView(err);

        final Button loginBtn = Fa.makeAccentBtn(activity, "ورود به حساب و شروع تمرین");
        loginBtn.setMinimumHeight(Fa.dp(activity, 48));
        loginBtn.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Validates locally before any network call, showing the first failing rule in err and
        // returning early.
        loginBtn.setOnClickListener(v -> {
            // Both inputs pass through Fa.toLatinDigits and trim, so the checks below run on that
            // output rather than the raw text.
            String sc = Fa.toLatinDigits(schoolIn.getText().toString()).trim();
            String nat = Fa.toLatinDigits(natIn.getText().toString()).trim();

            if (sc.isEmpty()) {
                err.setText("لطفاً کد مدرسه را وارد کنید."); err.setVisibility(View.VISIBLE);
                return;
            }
            // Only the length is checked here; for example a 9-character entry is rejected, while
            // any 10-character entry passes to the server.
            if (nat.length() != 10) {
                err.setText("کد ملی باید دقیقاً ۱۰ رقم باشد."); err.setVisibility(View.VISIBLE);
                return;
            }
            err.setVisibility(View.GONE);
            // The button stays disabled until the thread posts back, which keeps a second tap from
            // starting a parallel login.
            loginBtn.setEnabled(false);
            loginBtn.setText("در حال ورود...");
            new Thread(() -> {
                ApiClient.ApiResult login = api.login(sc, nat);
                // Queue flushing and the profile fetch run only after a successful login and on
                // the same background thread, before control returns to the UI. A failed fetch
                // then stands for the result, so its error is shown instead of a welcome.
                if (login.ok()) api.flushOfflineQueues();
                ApiClient.ApiResult res = login.ok() ? api.fetchProfile() : login;
                // Button state and messages are changed on the main thread because this runnable
                // is posted through mainHandler.
                mainHandler.post(() -> {
                    loginBtn.setEnabled(true);
                    loginBtn.setText("ورود به حساب و شروع تمرین");
                    if (res.ok()) {
                        Fa.toast(activity, "خوش آمدید! ورود با موفقیت انجام شد ✓");
                        try {
                            JSONObject p = new JSONObject(store.getCachedProfileJson());
                            // Grade falls back to 7 when the account object or its grade is
                            // missing.
                            int grade = p.optJSONObject("account") != null ? p.optJSONObject("account").optInt("grade", 7) : 7;
                            // Maps grade to a starting chapter key: 9 gives g9-ch4, 8 gives
                            // g8-ch4, and every other value, including 7 or an unexpected 10,
                            // gives g7-ch5.
                            store.saveSelectedChapter(grade == 9 ? "g9-ch4" : grade == 8 ? "g8-ch4" : "g7-ch5");
                            actions.onProfileChanged(p);
                        } catch (Exception e) { /* ignore */ }
                        // Re-rendering reads the cache again, so if a profile is now stored the
                        // login form is replaced by the dashboard.
                        render(root, scroll);
                    } else {
                        // On failure the server's error text is shown in the same label used for
                        // the local validation messages.
                        err.setText(res.error); err.setVisibility(View.VISIBLE);
                    }
                });
            }).start();
        });
        card.addView(loginBtn);
        cardWrap.addView(card);
        heroWrap.addView(cardWrap);
        root.addView(heroWrap);

        // Content below the hero; the side padding matches the dashboard's 14dp so shared blocks
        // line up in both layouts.
        LinearLayout guestCont = new LinearLayout(activity);
        guestCont.setOrientation(LinearLayout.VERTICAL);
        guestCont.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        guestCont.setPadding(Fa.dp(activity, 14), Fa.dp(activity, 2), Fa.dp(activity, 14), 0);

        addSpeedGameAndTiles(guestCont);
        addDailyTipCard(guestCont);
        
        addFooterCard(guestCont);

        root.addView(guestCont);
    }

    /**
     * Dashboard layout built from one profile JSON; every section reads its object with opt
     * methods and treats a missing key as empty or default rather than failing.
     */
    private void renderStudentDashboard(LinearLayout root, ScrollView scroll, JSONObject profile) {
        JSONObject acc = profile.optJSONObject("account");
        JSONObject rewards = profile.optJSONObject("rewards");
        JSONObject mathStats = profile.optJSONObject("study_stats");
        JSONArray questionnaires = profile.optJSONArray("sessions");
        JSONArray leaderboard = profile.optJSONArray("classmates_leaderboard");

        LinearLayout dash = new LinearLayout(activity);
        dash.setOrientation(LinearLayout.VERTICAL);
        dash.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(activity, 14);
        dash.setPadding(pad, pad, pad, 0);

        // Live Class Beacon Card (hidden by default, presented dynamically via background probe)
        LinearLayout liveBanner = Fa.makeTintedCard(activity, Fa.C_ROSE_SOFT, Color.parseColor("#FDA4AF"));
        // Hidden until the background live-room probe at the end of this method reports an open
        // room.
        liveBanner.setVisibility(View.GONE);
        TextView liveTv = Fa.makeText(activity, "کلاس زنده استاد هم‌اکنون در حال برگزاری است!", 14.0f, Fa.C_ROSE, true);
        Button liveBtn = Fa.makeRoseBtn(activity, "ورود سریع به کلاس زنده");
        LinearLayout.LayoutParams lbP = new LinearLayout.LayoutParams(-1, -2);
        lbP.topMargin = Fa.dp(activity, 8);
        liveBtn.setLayoutParams(lbP);
        liveBtn.setOnClickListener(v -> actions.onOpenLiveClass());
        liveBanner.addView(liveTv);
        liveBanner.addView(liveBtn);
        dash.addView(liveBanner);

        // Header Summary Card
        LinearLayout headCard = Fa.makeCard(activity);
        // The header card reuses the hero's gradient backdrop at a smaller corner radius.
        headCard.setBackground(Fa.makeMathBackdrop(activity, Color.parseColor("#4F46E5"), Color.parseColor("#047857"), 20f));
        headCard.setElevation(Fa.dp(activity, 4));
        
        LinearLayout headRow = new LinearLayout(activity);
        headRow.setOrientation(LinearLayout.HORIZONTAL);
        headRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        headRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout nameStack = new LinearLayout(activity);
        nameStack.setOrientation(LinearLayout.VERTICAL);
        nameStack.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        // With no account object the name column stays empty and only the ring occupies the header
        // row.
        if (acc != null) {
            // School name prefers school_short_name, then school_name, then an empty string.
            nameStack.addView(Fa.makeText(activity, acc.optString("school_short_name", acc.optString("school_name", "")), 11.8f, Color.parseColor("#ECFDF5"), false));
            nameStack.addView(Fa.makeText(activity, acc.optString("full_name", "دانش‌آموز"), 17.5f, Color.WHITE, true));
            nameStack.addView(Fa.makeText(activity, "پایه " + Fa.fa(acc.optInt("grade", 7)) + " • کلاس " + Fa.fa(acc.optString("class_code")), 12.2f, Color.parseColor("#EEF2FF"), false));
        }

        // Reward defaults of a step count of 10 with 0 progress give an empty ring labelled 0/10
        // when rewards are missing.
        int curStep = rewards != null ? rewards.optInt("step_count", 10) : 10;
        int stepProg = rewards != null ? rewards.optInt("progress_in_step", 0) : 0;
        double bonus = rewards != null ? rewards.optDouble("bonus_grade", 0) : 0;
        int corrMcqs = rewards != null ? rewards.optInt("correct_count", 0) : 0;

        Fa.ProgressRingView ring = new Fa.ProgressRingView(activity, Color.WHITE, Color.argb(65, 255, 255, 255), Color.WHITE);
        // Fill fraction is progress over step count, for example 3 of 10 gives 0.3; a step count
        // of 0 is guarded so the ring gets 0 instead of a division by zero.
        ring.setData(curStep > 0 ? (float) stepProg / curStep : 0f, Fa.fa(stepProg) + "/" + Fa.fa(curStep));
        int ringSize = Fa.dp(activity, 68);
        LinearLayout.LayoutParams ringP = new LinearLayout.LayoutParams(ringSize, ringSize);
        ringP.setMarginStart(Fa.dp(activity, 10));
        ring.setLayoutParams(ringP);

        headRow.addView(nameStack);
        headRow.addView(ring);
        headCard.addView(headRow);

        // Bonus metrics strip
        TextView bonusTv = Fa.makeText(activity, "نمره تشویقی: +" + Fa.fa(String.valueOf(bonus).replace('.', '/')) + "  |  تست درست: " + Fa.fa(corrMcqs) + "  |  زنجیره: " + Fa.fa(store.getDailyStreak()) + " روز", 12.0f, Color.WHITE, true);
        // The text built just before this formats bonus with String.valueOf and replaces '.' with
        // '/', so 1.5 becomes "1/5" and 2.0 becomes "2/0" before Fa.fa.
        bonusTv.setPadding(0, Fa.dp(activity, 10), 0, Fa.dp(activity, 10));
        headCard.addView(bonusTv);

        LinearLayout controlStrip = new LinearLayout(activity);
        controlStrip.setOrientation(LinearLayout.HORIZONTAL);
        controlStrip.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button sync = Fa.makeButton(activity, "بروزرسانی حساب", Color.argb(48, 255, 255, 255), Color.WHITE, 0);
        LinearLayout.LayoutParams syP = new LinearLayout.LayoutParams(0, -2, 1f);
        syP.setMarginEnd(Fa.dp(activity, 6));
        sync.setLayoutParams(syP);
        // Sync flushes offline queues, refreshes site settings and refetches the profile on a
        // background thread, then reports on the main thread.
        sync.setOnClickListener(v -> {
            Fa.toast(activity, "در حال همگام‌سازی...");
            new Thread(() -> {
                api.flushOfflineQueues();
                api.fetchSiteSettings();
                ApiClient.ApiResult r = api.fetchProfile();
                mainHandler.post(() -> {
                    if (r.ok()) {
                        Fa.toast(activity, "بروزرسانی شد ✓");
                        // A successful sync rebuilds the whole screen from the refreshed cache,
                        // which also starts a fresh live-room probe.
                        render(root, scroll);
                    } else {
                        Fa.toast(activity, r.error);
                        // On 401 the host is told the sign-in is gone and the screen is rebuilt,
                        // so whatever the store holds after the failed fetch decides between
                        // dashboard and login form.
                        if (r.status == 401) {
                            actions.onProfileChanged(null);
                            render(root, scroll);
                        }
                    }
                });
            }).start();
        });

        Button out = Fa.makeButton(activity, "خروج", Color.argb(36, 0, 0, 0), Color.WHITE, 0);
        out.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // Logout goes through a confirmation dialog; nothing changes until the positive action
        // runs.
        out.setOnClickListener(v -> {
            Fa.confirm(activity, "خروج از حساب", "آیا از حساب دانش‌آموزی خود خارج می‌شوید؟", "خروج", () -> {
                // The stopwatch is stopped first so its tick does not keep running against views
                // that the render below removes.
                stopStopwatch();
                // The server logout is fired on its own thread and not awaited; local auth is
                // cleared right away, so the UI never waits on the network.
                new Thread(api::logout).start();
                store.clearAuth();
                // Passing null tells the host there is no signed-in profile anymore.
                actions.onProfileChanged(null);
                render(root, scroll);
            });
        });
        controlStrip.addView(sync);
        controlStrip.addView(out);
        headCard.addView(controlStrip);
        dash.addView(headCard);

        // Active Questionnaire Session Cards
        LinearLayout questCard = Fa.makeCard(activity);
        questCard.addView(Fa.makeText(activity, "تکالیف و آزمون‌های کلاسی من", 15.0f, Fa.C_TEXT, true));

        // A missing or empty sessions array shows a hint inside the header card instead of session
        // cards.
        if (questionnaires == null || questionnaires.length() == 0) {
            questCard.addView(Fa.makeText(activity, "تمرین باز جدیدی برای کلاس ثبت نشده؛ می‌توانید در چالش ۶۰ ثانیه یا بانک تمرین تمرین کنید.", 12.5f, Fa.C_MUTED, false));
            dash.addView(questCard);
        } else {
            // With sessions present the header card holds only its title, and each session below
            // gets its own card.
            dash.addView(questCard);
            for (int i = 0; i < questionnaires.length(); i++) {
                JSONObject sess = questionnaires.optJSONObject(i);
                if (sess == null) continue;
                // The isNull check is needed because optString turns an explicit JSON null into
                // non-empty text; both checks together treat null and "" as not set.
                boolean sub = !sess.isNull("submitted_at") && !sess.optString("submitted_at", "").isEmpty();
                boolean ent = !sess.isNull("entered_at") && !sess.optString("entered_at", "").isEmpty();
                LinearLayout qCard = Fa.makeCard(activity);
                TextView badge;
                // Submitted wins over entered, so a session with both timestamps shows the sent
                // badge and the review button.
                if (sub) {
                    badge = Fa.makeChip(activity, "ارسال‌شده ✓", Fa.C_EMERALD_SOFT, Fa.C_EMERALD);
                } else if (ent) {
                    // The in-progress chip shows answered over total, for example 3 of 12, with
                    // missing counts shown as 0.
                    badge = Fa.makeChip(activity, "در حال انجام (" + Fa.fa(sess.optInt("answered_count")) + " از " + Fa.fa(sess.optInt("total_questions")) + ")", Fa.C_AMBER_SOFT, Fa.C_AMBER);
                } else {
                    badge = Fa.makeChip(activity, "جدید • آماده شروع", Fa.C_INDIGO_SOFT, Fa.C_INDIGO);
                }
                qCard.addView(badge);
                TextView title = Fa.makeText(activity, sess.optString("title"), 15.0f, Fa.C_TEXT, true);
                title.setPadding(0, Fa.dp(activity, 8), 0, Fa.dp(activity, 4));
                qCard.addView(title);

                String desc = sess.optString("description", "");
                if (!desc.isEmpty()) qCard.addView(Fa.makeText(activity, desc, 12.5f, Fa.C_MUTED, false));

                // The teacher's score appears only for submitted sessions with a non-null
                // descriptive_score; the maximum defaults to 20.
                if (sub && !sess.isNull("descriptive_score")) {
                    qCard.addView(Fa.makeText(activity, "نمره معلم: " + Fa.fa(sess.opt("descriptive_score")) + " از " + Fa.fa(sess.optInt("descriptive_max", 20)), 13.2f, Fa.C_EMERALD, true));
                }

                Button actionBtn;
                if (sub) actionBtn = Fa.makeOutlineBtn(activity, "مشاهده کارنامه و پاسخنامه");
                else actionBtn = Fa.makePrimaryBtn(activity, ent ? "ادامه حل تمرین" : "شروع تمرین");

                LinearLayout.LayoutParams bPp = new LinearLayout.LayoutParams(-1, -2);
                bPp.topMargin = Fa.dp(activity, 10);
                actionBtn.setLayoutParams(bPp);
                // Captured once per card; a missing id becomes 0 and is still sent to
                // enterSession.
                int sid = sess.optInt("id");
                // All three button states make the same enterSession call; the button is disabled
                // until the result is posted back.
                actionBtn.setOnClickListener(v -> {
                    actionBtn.setEnabled(false);
                    actionBtn.setText("در حال باز کردن...");
                    new Thread(() -> {
                        ApiClient.ApiResult r = api.enterSession(sid);
                        mainHandler.post(() -> {
                            actionBtn.setEnabled(true);
                            // After the call returns the label becomes a generic open text instead
                            // of the state-specific label the card started with.
                            actionBtn.setText("باز کردن تمرین");
                            if (r.ok() && r.json != null) actions.onOpenSessionWorkspace(r.json);
                            else Fa.toast(activity, r.error);
                        });
                    }).start();
                });
                qCard.addView(actionBtn);
                dash.addView(qCard);
            }
        }

        // The shared speed-game banner and tiles follow the session cards here, while in the guest
        // layout they sit right under the login card.
        addSpeedGameAndTiles(dash);

        // Stopwatch Registration Card
        LinearLayout mathCard = Fa.makeCard(activity);
        // Study minutes default to 0 when study_stats is absent.
        int todayMins = mathStats != null ? mathStats.optInt("today_minutes", 0) : 0;
        int totalMins = mathStats != null ? mathStats.optInt("total_minutes", 0) : 0;

        mathCard.addView(Fa.makeText(activity, "کرنومتر مطالعه ریاضی", 14.5f, Fa.C_TEXT, true));
        mathCard.addView(Fa.makeText(activity, "امروز: " + Fa.fa(todayMins) + " دقیقه • کل: " + Fa.fa(totalMins) + " دقیقه", 12.0f, Fa.C_MUTED, false));

        // Built from the current swSeconds, so a stopwatch that kept running through a re-render
        // shows its running count, and the tick updates this new view.
        swTimerTv = Fa.makeText(activity, formatSec(swSeconds), 24.0f, Fa.C_INDIGO, true);
        swTimerTv.setGravity(Gravity.CENTER);
        swTimerTv.setPadding(0, Fa.dp(activity, 6), 0, Fa.dp(activity, 8));
        mathCard.addView(swTimerTv);

        EditText topicIn = Fa.makeInput(activity, "موضوع مطالعه (مثلاً: فصل ۵)", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams topP = new LinearLayout.LayoutParams(-1, -2);
        topP.bottomMargin = Fa.dp(activity, 8);
        topicIn.setLayoutParams(topP);
        mathCard.addView(topicIn);

        LinearLayout sRow = new LinearLayout(activity);
        sRow.setOrientation(LinearLayout.HORIZONTAL);
        sRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The label reflects swRunning at render time, so a running stopwatch shows the stop label
        // after a rebuild.
        Button sBtn = Fa.makePrimaryBtn(activity, swRunning ? "توقف" : "شروع");
        LinearLayout.LayoutParams bT = new LinearLayout.LayoutParams(0, -2, 1f);
        bT.setMarginEnd(Fa.dp(activity, 6));
        sBtn.setLayoutParams(bT);
        // Toggles the stopwatch; stopping keeps the seconds, so the label switches to a resume
        // text instead of start.
        sBtn.setOnClickListener(v -> {
            if (swRunning) {
                stopStopwatch();
                sBtn.setText("ادامه");
            } else {
                swRunning = true;
                sBtn.setText("توقف");
                // The tick increments once per second and reposts itself with a 1000 ms delay; the
                // swRunning check ends the loop even if a post was already queued.
                swTick = new Runnable() {
                    @Override
                    public void run() {
                        if (!swRunning) return;
                        swSeconds++;
                        if (swTimerTv != null) swTimerTv.setText(formatSec(swSeconds));
                        mainHandler.postDelayed(this, 1000);
                    }
                };
                // The first increment happens one second after the press, not immediately.
                mainHandler.postDelayed(swTick, 1000);
            }
        });

        Button saveBtn = Fa.makeEmeraldBtn(activity, "ثبت مطالعه");
        LinearLayout.LayoutParams bSv = new LinearLayout.LayoutParams(0, -2, 1f);
        bSv.setMarginStart(Fa.dp(activity, 6));
        saveBtn.setLayoutParams(bSv);
        saveBtn.setOnClickListener(v -> {
            // Seconds become whole minutes with a floor of 1: 89 s is 1.48 and rounds to 1, 90 s
            // is 1.5 and rounds to 2, and 0 s still records 1.
            int dur = Math.max(1, Math.round(swSeconds / 60f));
            // An empty or blank topic is replaced by a default topic text.
            String topic = topicIn.getText().toString().trim().isEmpty() ? "مطالعه و تمرین ریاضی" : topicIn.getText().toString().trim();
            
            // The stopwatch is stopped and reset before logging, so the timer, label and counter
            // all return to zero whether or not the upload succeeds.
            stopStopwatch();
            swSeconds = 0;
            if (swTimerTv != null) swTimerTv.setText(formatSec(0));
            sBtn.setText("شروع");

            // Locale.US keeps the date digits ASCII in yyyy-MM-dd form whatever the device locale
            // is.
            String dt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // The log is stored locally first as unsynced; the returned id is what the thread
            // below uses to mark that same entry synced.
            long localId = store.addLocalStudyLog(dur, topic, dt, false);
            Fa.toast(activity, "ثبت شد (" + Fa.fa(dur) + " دقیقه) ✓");

            new Thread(() -> {
                // Only a successful upload marks the local entry synced and refetches the profile;
                // on failure the entry stays unsynced in the store.
                if (api.submitStudyLog(dur, topic).ok()) {
                    store.markStudyLogSynced(localId);
                    api.fetchProfile();
                }
                // The screen is rebuilt after the attempt either way, so the minute totals reflect
                // whatever the cache now holds.
                mainHandler.post(() -> render(root, scroll));
            }).start();
        });

        sRow.addView(sBtn);
        sRow.addView(saveBtn);
        mathCard.addView(sRow);
        dash.addView(mathCard);

        addMasteryChartCard(dash);

        // Classmates Performance Card
        if (leaderboard != null && leaderboard.length() > 0) {
            LinearLayout lbC = Fa.makeCard(activity);
            lbC.addView(Fa.makeText(activity, "رتبه‌بندی برترهای کلاس", 14.5f, Fa.C_TEXT, true));
            // Rank numbers come from the array index, so with 12 entries only ranks 1 to 8 show,
            // and a null entry is skipped but still uses up its rank number.
            for (int i = 0; i < Math.min(8, leaderboard.length()); i++) {
                JSONObject c = leaderboard.optJSONObject(i);
                if (c == null) continue;
                // The row flagged is_self is drawn in indigo and bold; all other rows are muted
                // and regular weight.
                TextView rk = Fa.makeText(activity, Fa.fa(i + 1) + ". " + c.optString("full_name") + ": " + Fa.fa(c.optInt("correct_count", 0)) + " تست • " + Fa.fa(c.optInt("total_minutes", 0)) + " دقیقه", 12.8f, c.optBoolean("is_self", false) ? Fa.C_INDIGO : Fa.C_MUTED, c.optBoolean("is_self", false));
                rk.setPadding(0, Fa.dp(activity, 5), 0, 0);
                lbC.addView(rk);
            }
            dash.addView(lbC);
        }

        // Footer & Branding Attribution Card
        addFooterCard(dash);

        root.addView(dash);

        // Background Probe Live Class Beacon fetch
        new Thread(() -> {
            JSONObject st = api.fetchLiveRoomState();
            if (st != null && st.optBoolean("teacherPresent", false) && "open".equals(st.optString("roomStatus"))) {
                JSONObject counts = st.optJSONObject("counts");
                // The attendee count falls back to 1 when the counts object is missing.
                int attendees = counts != null ? counts.optInt("total", 1) : 1;
                mainHandler.post(() -> {
                    liveBanner.setVisibility(View.VISIBLE);
                    liveTv.setText("کلاس زنده استاد هم‌اکنون در حال برگزاری است! (" + Fa.fa(attendees) + " نفر حاضر)");
                });
            }
        }).start();
    }

    /**
     * Shared block used by both layouts: a full-width speed-game banner followed by a two-tile row
     * for flashcards and the practice bank.
     */
    private void addSpeedGameAndTiles(LinearLayout parent) {
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(Fa.dp(activity, 14), Fa.dp(activity, 14), Fa.dp(activity, 14), Fa.dp(activity, 14));
        banner.setMinimumHeight(Fa.dp(activity, 64));
        
        // Gradient runs right to left between two indigo shades with an 18dp corner radius.
        GradientDrawable grd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.parseColor("#4F46E5"), Color.parseColor("#4338CA")});
        grd.setCornerRadius(Fa.dp(activity, 18));
        banner.setBackground(grd);

        LinearLayout.LayoutParams bannerW = new LinearLayout.LayoutParams(-1, -2);
        bannerW.bottomMargin = Fa.dp(activity, 10);
        banner.setLayoutParams(bannerW);

        ImageView bIcon = new ImageView(activity);
        bIcon.setImageDrawable(Icons.of(activity, Icons.BOLT, Color.parseColor("#4F46E5"), 20));
        bIcon.setScaleType(ImageView.ScaleType.CENTER);
        bIcon.setBackground(Fa.roundBg(Color.parseColor("#EEF2FF"), 0, 0, Fa.dp(activity, 12)));
        LinearLayout.LayoutParams iPar = new LinearLayout.LayoutParams(Fa.dp(activity, 44), Fa.dp(activity, 44));
        iPar.setMarginEnd(Fa.dp(activity, 12));
        bIcon.setLayoutParams(iPar);

        LinearLayout txtStack = new LinearLayout(activity);
        txtStack.setOrientation(LinearLayout.VERTICAL);
        txtStack.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        TextView bt = Fa.makeText(activity, "چالش ۶۰ ثانیه ریاضی", 14.5f, Color.WHITE, true);
        // Shows the best speed score held in the local store, so it reflects this device only.
        TextView bs = Fa.makeText(activity, "بهترین رکورد ثبت‌شده: " + Fa.fa(store.getBestSpeedScore()) + " امتیاز", 11.8f, Color.parseColor("#E0E7FF"), false);
        txtStack.addView(bt);
        txtStack.addView(bs);

        TextView chip = Fa.makeChip(activity, "شروع رقابت", Color.parseColor("#047857"), Color.WHITE);
        chip.setPadding(Fa.dp(activity, 12), Fa.dp(activity, 8), Fa.dp(activity, 12), Fa.dp(activity, 8));
        banner.addView(bIcon);
        banner.addView(txtStack);
        banner.addView(chip);

        // The listener sits on the whole banner; the chip has none of its own, so a tap anywhere
        // on the banner opens the game.
        banner.setOnClickListener(v -> actions.onOpenSpeedGame());
        parent.addView(banner);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        grid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams gP = new LinearLayout.LayoutParams(-1, -2);
        gP.bottomMargin = Fa.dp(activity, 12);
        grid.setLayoutParams(gP);

        // Both tiles use width 0 and weight 1, splitting the row equally, with 5dp margins forming
        // a 10dp gap between them.
        View f1 = makeFlatUtilityTile(Icons.CARDS, "فلش‌کارت ۳بعدی", "مرور فرمول و نکات", Fa.C_SURFACE, Fa.C_BORDER, Fa.C_INDIGO, Fa.C_INDIGO_SOFT, v -> actions.onOpenFlashcards());
        LinearLayout.LayoutParams f1P = new LinearLayout.LayoutParams(0, -2, 1f);
        f1P.setMarginEnd(Fa.dp(activity, 5));
        f1.setLayoutParams(f1P);

        // The second tile swaps the first tile's background and icon colours, and its labels
        // repeat the repo's question, chapter and lab totals.
        View f2 = makeFlatUtilityTile(Icons.TARGET, "بانک " + Fa.faNum(repo.getTotalQuestionCount()) + " سوال", Fa.fa(repo.getTotalChapterCount()) + " فصل • " + Fa.fa(repo.getTotalLabCount()) + " آزمایشگاه", Fa.C_INDIGO_SOFT, Fa.C_BORDER, Fa.C_INDIGO, Fa.C_SURFACE, v -> actions.onOpenPractice());
        LinearLayout.LayoutParams f2P = new LinearLayout.LayoutParams(0, -2, 1f);
        f2P.setMarginStart(Fa.dp(activity, 5));
        f2.setLayoutParams(f2P);

        grid.addView(f1);
        grid.addView(f2);
        parent.addView(grid);
    }

    /**
     * Builds a clickable horizontal tile with an icon box and a two-line text column; the text
     * column takes the remaining width through weight 1.
     */
    private View makeFlatUtilityTile(int glyph, String titleTxt, String descTxt, int bgColor, int strokeColor, int iconFg, int iconBg, View.OnClickListener click) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setMinimumHeight(Fa.dp(activity, 58));
        tile.setPadding(Fa.dp(activity, 11), Fa.dp(activity, 11), Fa.dp(activity, 11), Fa.dp(activity, 11));
        tile.setBackground(Fa.rippleBg(bgColor, strokeColor, Fa.dp(activity, 1), Fa.dp(activity, 16)));

        ImageView i = new ImageView(activity);
        i.setImageDrawable(Icons.of(activity, glyph, iconFg, 19));
        i.setScaleType(ImageView.ScaleType.CENTER);
        i.setBackground(Fa.roundBg(iconBg, 0, 0, Fa.dp(activity, 11)));
        LinearLayout.LayoutParams iP = new LinearLayout.LayoutParams(Fa.dp(activity, 38), Fa.dp(activity, 38));
        iP.setMarginEnd(Fa.dp(activity, 9));
        i.setLayoutParams(iP);

        LinearLayout st = new LinearLayout(activity);
        st.setOrientation(LinearLayout.VERTICAL);
        st.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        st.addView(Fa.makeText(activity, titleTxt, 12.8f, Fa.C_TEXT, true));
        st.addView(Fa.makeText(activity, descTxt, 11.0f, Fa.C_MUTED, false));
        
        tile.addView(i);
        tile.addView(st);
        tile.setOnClickListener(click);
        return tile;
    }

    /**
     * Collects every lesson with a non-empty goldenRule, in the repo's chapter order, as {chapter
     * key, chapter label and lesson title, rule}; the card is used only in the guest layout.
     */
    private void addDailyTipCard(LinearLayout parent) {
        final List<String[]> tips = new ArrayList<>();
        for (JSONObject chapter : repo.getOrderedChapters()) {
            String chKey = chapter.optString("key");
            String chLabel = repo.getShortChapterLabel(chKey);
            JSONArray lessons = chapter.optJSONArray("lessons");
            if (lessons == null) continue;
            for (int j = 0; j < lessons.length(); j++) {
                JSONObject l = lessons.optJSONObject(j);
                if (l == null) continue;
                String gr = l.optString("goldenRule", "");
                if (!gr.isEmpty()) {
                    tips.add(new String[]{chKey, chLabel + " • " + l.optString("title"), gr});
                }
            }
        }
        // With no golden rules at all, the card is not added.
        if (tips.isEmpty()) return;

        LinearLayout tipCard = Fa.makeTintedCard(activity, Fa.C_AMBER_SOFT, Color.parseColor("#FDE68A"));
        LinearLayout hRow = new LinearLayout(activity);
        hRow.setOrientation(LinearLayout.HORIZONTAL);
        hRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        hRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView hIcon = new ImageView(activity);
        hIcon.setImageDrawable(Icons.of(activity, Icons.IDEA, Fa.C_AMBER, 19));
        LinearLayout.LayoutParams hIcP = new LinearLayout.LayoutParams(Fa.dp(activity, 22), Fa.dp(activity, 22));
        hIcP.setMarginEnd(Fa.dp(activity, 6));
        hIcon.setLayoutParams(hIcP);

        TextView headerT = Fa.makeText(activity, "نکته طلایی امروز", 14.2f, Fa.C_AMBER, true);
        headerT.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        hRow.addView(hIcon);
        hRow.addView(headerT);
        tipCard.addView(hRow);

        final TextView subT = Fa.makeText(activity, "", 11.8f, Fa.C_MUTED, true);
        subT.setPadding(0, Fa.dp(activity, 6), 0, Fa.dp(activity, 4));
        final TextView bodyT = Fa.makeText(activity, "", 13.2f, Fa.C_TEXT, false);
        bodyT.setPadding(0, 0, 0, Fa.dp(activity, 10));
        tipCard.addView(subT);
        tipCard.addView(bodyT);

        LinearLayout ctrlRow = new LinearLayout(activity);
        ctrlRow.setOrientation(LinearLayout.HORIZONTAL);
        ctrlRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Button nextB = Fa.makeButton(activity, "نکته بعدی", Fa.C_SURFACE, Fa.C_AMBER, Color.parseColor("#FCD34D"));
        LinearLayout.LayoutParams nP = new LinearLayout.LayoutParams(0, -2, 1f);
        nP.setMarginEnd(Fa.dp(activity, 6));
        nextB.setLayoutParams(nP);

        Button goB = Fa.makeButton(activity, "مرور درس مربوطه", Fa.C_INDIGO_SOFT, Fa.C_INDIGO, 0);
        LinearLayout.LayoutParams gP = new LinearLayout.LayoutParams(0, -2, 1f);
        gP.setMarginStart(Fa.dp(activity, 6));
        goB.setLayoutParams(gP);

        // Shared by the initial fill and the next button; the modulo keeps a persisted tipIndex in
        // range, for example index 7 with 5 tips shows tip 2.
        final Runnable updateFn = () -> {
            String[] current = tips.get(tipIndex % tips.size());
            subT.setText(current[1]);
            bodyT.setText(current[2]);
        };
        updateFn.run();

        nextB.setOnClickListener(v -> {
            // Advances with wrap-around, so with 5 tips index 4 moves to 0.
            tipIndex = (tipIndex + 1) % tips.size();
            // The body drops to 0.2 alpha, its text is swapped, and it then fades back to full
            // over 180 ms.
            bodyT.setAlpha(0.2f);
            updateFn.run();
            bodyT.animate().alpha(1f).setDuration(180).start();
        });

        // Stores the current tip's chapter key as the selected chapter before asking the host to
        // open lessons, so lessons opens on that chapter.
        goB.setOnClickListener(v -> {
            String[] tData = tips.get(tipIndex % tips.size());
            store.saveSelectedChapter(tData[0]);
            actions.onOpenLessons();
        });

        ctrlRow.addView(nextB);
        ctrlRow.addView(goB);
        tipCard.addView(ctrlRow);
        parent.addView(tipCard);
    }

    /**
     * Draws one bar per grade 7, 8 and 9, each showing solved practice over the total number of
     * open-practice items in that grade's chapters.
     */
    private void addMasteryChartCard(LinearLayout parent) {
        LinearLayout card = Fa.makeCard(activity);
        card.addView(Fa.makeText(activity, "پیشرفت حل تمرین به تفکیک پایه (" + Fa.fa(repo.getTotalChapterCount()) + " فصل)", 14.5f, Fa.C_TEXT, true));
        
        int[] grades = {7, 8, 9};
        String[] labels = {"پایه هفتم", "پایه هشتم", "پایه نهم"};
        float[] values = new float[3];
        String[] countStrings = new String[3];

        for (int g = 0; g < 3; g++) {
            int correct = 0, totalQ = 0;
            for (JSONObject ch : repo.getChaptersByGrade(grades[g])) {
                String chk = ch.optString("key");
                totalQ += (ch.optJSONArray("openPractice") != null ? ch.optJSONArray("openPractice").length() : 0);
                // Per chapter, the larger of local practice selections and server completions
                // counts as solved, so the two sources are never added together.
                correct += Math.max(store.getPracticeSelections(chk).size(), store.getServerCompletions(chk).size());
            }
            // The fraction is capped at 1 and divides by at least 1: 12 solved of 40 gives 0.3,
            // while a grade with no items gives 0 or is capped at 1.
            values[g] = Math.min(1f, (float) correct / Math.max(1, totalQ));
            // The bar label shows the raw solved count, not the percentage.
            countStrings[g] = Fa.fa(correct);
        }

        Fa.ChapterBarChartView chartV = new Fa.ChapterBarChartView(activity, labels, values, countStrings);
        LinearLayout.LayoutParams cP = new LinearLayout.LayoutParams(-1, Fa.dp(activity, 125));
        cP.topMargin = Fa.dp(activity, 8);
        chartV.setLayoutParams(cP);
        card.addView(chartV);
        parent.addView(card);
    }

    /**
     * Draws the app-update row from cached update info only; this method never checks the network
     * itself.
     */
    private void addUpdateBar(LinearLayout parent) {
        // Read cached update info from local storage
        final AppUpdater.UpdateInfo info = AppUpdater.readCachedUpdateInfo(activity, store);

        // An available update switches the card to the tinted indigo style and the button to a
        // primary download action.
        LinearLayout updCard = info.hasUpdate
                ? Fa.makeTintedCard(activity, Fa.C_INDIGO_SOFT, Fa.C_INDIGO)
                : Fa.makeCard(activity);
        updCard.setPadding(Fa.dp(activity, 12), Fa.dp(activity, 10), Fa.dp(activity, 12), Fa.dp(activity, 10));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(Icons.of(activity, Icons.DOWNLOAD, Fa.C_INDIGO, 18));
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setBackground(Fa.roundBg(info.hasUpdate ? Fa.C_SURFACE : Fa.C_INDIGO_SOFT, 0, 0, Fa.dp(activity, 10)));
        LinearLayout.LayoutParams iconP = new LinearLayout.LayoutParams(Fa.dp(activity, 36), Fa.dp(activity, 36));
        iconP.setMarginEnd(Fa.dp(activity, 10));
        icon.setLayoutParams(iconP);

        LinearLayout textCol = new LinearLayout(activity);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        if (info.hasUpdate) {
            textCol.addView(Fa.makeText(activity, "نسخه جدید " + Fa.fa(info.remoteName) + " آماده نصب است", 12.8f, Fa.C_TEXT, true));
            textCol.addView(Fa.makeText(activity, "نسخه فعلی: " + Fa.fa(info.currentName), 11.2f, Fa.C_MUTED, false));
        } else {
            textCol.addView(Fa.makeText(activity, "بروزرسانی برنامه", 12.8f, Fa.C_TEXT, true));
            textCol.addView(Fa.makeText(activity, "نسخه فعلی: " + Fa.fa(info.currentName), 11.2f, Fa.C_MUTED, false));
        }

        final Button actionBtn;
        if (info.hasUpdate) {
            actionBtn = Fa.makePrimaryBtn(activity, "دریافت و نصب");
        } else {
            actionBtn = Fa.makeOutlineBtn(activity, "بررسی نسخه جدید");
        }
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(-2, -2);
        btnP.setMarginStart(Fa.dp(activity, 8));
        actionBtn.setLayoutParams(btnP);
        // With a known update the button opens the update dialog; otherwise it runs a manual check
        // and stays disabled until the check's callback restores it.
        actionBtn.setOnClickListener(v -> {
            if (info.hasUpdate) {
                AppUpdater.showUpdateAvailableDialog(activity, info);
            } else {
                actionBtn.setEnabled(false);
                actionBtn.setText("در حال بررسی...");
                AppUpdater.checkManually(activity, api, store, () -> {
                    actionBtn.setEnabled(true);
                    actionBtn.setText("بررسی نسخه جدید");
                });
            }
        });

        row.addView(icon);
        row.addView(textCol);
        row.addView(actionBtn);
        updCard.addView(row);
        parent.addView(updCard);
    }

    /**
     * Footer shared by both layouts; the update bar is always added above it, so both screens show
     * update status.
     */
    private void addFooterCard(LinearLayout parent) {
        // Update bar always shown at top of footer
        addUpdateBar(parent);
        
        JSONObject cfg = readCfg();
        // These defaults are used unless the cached settings provide a non-empty footer_text.
        String branding = "طراحی و پشتیبانی: نمونه (پیام‌رسان شاد و تماس)";
        String teacher = "0900 123 4567";
        
        if (cfg != null && !cfg.optString("footer_text").isEmpty()) {
            branding = cfg.optString("footer_text");
            // Matches a phone-like run: "09", then two, three and four digits, Latin or Persian,
            // with an optional space or hyphen between groups.
            Pattern pattern = Pattern.compile("(09[0-9۰-۹]{2}[\\s\\-]?[0-9۰-۹]{3}[\\s\\-]?[0-9۰-۹]{4})");
            Matcher matcher = pattern.matcher(branding);
            // A found number moves into the dial chip; it and any em dashes are removed from the
            // branding text.
            if (matcher.find()) {
                teacher = Fa.toLatinDigits(matcher.group(1)).replaceAll("\\s+", " ").trim();
                branding = branding.replace(matcher.group(1), "").replace("—", "").trim();
                // One trailing "-" or ":" left by the removal is trimmed, so "Support: " followed
                // by a number becomes "Support".
                if (branding.endsWith("-") || branding.endsWith(":")) {
                    branding = branding.substring(0, branding.length() - 1).trim();
                }
            } else {
                // Without a match the default contact stays in the chip and only em dashes are
                // removed from the footer text.
                branding = branding.replace("—", "").trim();
            }
        }

        LinearLayout card = Fa.makeCard(activity);
        card.setPadding(Fa.dp(activity, 12), Fa.dp(activity, 10), Fa.dp(activity, 12), Fa.dp(activity, 10));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView bt = Fa.makeText(activity, branding, 11.6f, Fa.C_MUTED, false);
        bt.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        LinearLayout chip = new LinearLayout(activity);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        // The chip is forced left-to-right so the icon and number are not reversed inside the
        // right-to-left row.
        chip.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setMinimumHeight(Fa.dp(activity, 44));
        chip.setPadding(Fa.dp(activity, 12), Fa.dp(activity, 6), Fa.dp(activity, 12), Fa.dp(activity, 6));
        chip.setBackground(Fa.rippleBg(Fa.C_EMERALD_SOFT, 0, 0, Fa.dp(activity, 99)));
        LinearLayout.LayoutParams chP = new LinearLayout.LayoutParams(-2, -2);
        chP.setMarginStart(Fa.dp(activity, 8));
        chip.setLayoutParams(chP);

        ImageView phIcon = new ImageView(activity);
        phIcon.setImageDrawable(Icons.of(activity, Icons.PHONE, Fa.C_EMERALD, 15));
        LinearLayout.LayoutParams phIconP = new LinearLayout.LayoutParams(Fa.dp(activity, 16), Fa.dp(activity, 16));
        phIconP.setMarginEnd(Fa.dp(activity, 6));
        phIcon.setLayoutParams(phIconP);

        TextView ph = new TextView(activity);
        ph.setText(teacher);
        ph.setTextDirection(View.TEXT_DIRECTION_LTR);
        ph.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ph.setTextColor(Fa.C_EMERALD);
        ph.setTextSize(12.2f);
        ph.setTypeface(Fa.font(activity, true));

        chip.addView(phIcon);
        chip.addView(ph);

        // Everything except ASCII digits is stripped after Fa.toLatinDigits, so spaces and hyphens
        // never reach the tel: URI.
        final String tUri = Fa.toLatinDigits(teacher).replaceAll("[^0-9]", "");
        chip.setOnClickListener(v -> {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; the catch swallows
                // the failure when no app can handle it.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tUri)));
            } catch (Exception e) { /* ignore */ }
        });

        row.addView(bt);
        row.addView(chip);
        card.addView(row);
        parent.addView(card);
    }

    /**
     * Returns the cached site settings as JSON, or null when the cache is empty or cannot be
     * parsed, so callers only need a null check.
     */
    private JSONObject readCfg() {
        try {
            String json = store.getCachedSettingsJson();
            return json.isEmpty() ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Formats seconds as HH:MM:SS; for example 3725 gives 1 hour, 2 minutes and 5 seconds, which
     * is "01:02:05". Hours are not wrapped, so 100 hours prints three digits.
     */
    private String formatSec(int s) {
        int sec = s % 60;
        int min = (s % 3600) / 60;
        int hr = s / 3600;
        // Locale.US keeps the formatted digits ASCII before the string is passed to Fa.fa.
        return Fa.fa(String.format(Locale.US, "%02d:%02d:%02d", hr, min, sec));
    }
}
