/*
 * Runs a 60-second multiple-choice speed quiz inside a single scrolling column that is cleared and
 * refilled for each phase: a lobby, the play screen and the results. build creates the container
 * and shows the lobby. The lobby's start button calls startGame, which builds a shuffled deck from
 * the chosen chapter or all chapters, starts a CountDownTimer and shows one question at a time
 * through a self-scheduling Runnable. The game ends when the timer finishes or all three lives are
 * lost, and renderResult then stores the best score. The shared timer field must be cancelled
 * through stopTimer before any phase replaces the screen, so that an old countdown cannot render
 * results over a newer screen.
 */
package ir.ralrovo.riaziamoz;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedGameView {
    private final Activity activity;
    private final CurriculumRepo repo;
    private final LocalStore store;
    private final ApiClient api;
    private final Runnable onBack;

    /**
     * Holds at most one running countdown. It is null whenever no game is active, because
     * stopTimer nulls it after cancelling.
     */
    private CountDownTimer timer;
    /**
     * Bound to the main looper so that the delayed next-question posts run on the UI thread and
     * can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The field initializer is only a default, because the constructor replaces it with the stored
     * chapter. The value "all" is matched specially in startGame to include every chapter.
     */
    private String selectedScope = "g7-ch5";

    public SpeedGameView(Activity activity, CurriculumRepo repo, LocalStore store, ApiClient api, Runnable onBack) {
        this.activity = activity;
        this.repo = repo;
        this.store = store;
        this.api = api;
        this.onBack = onBack;
        this.selectedScope = store.getSelectedChapter();
    }

    /**
     * Can be called any number of times. Besides cancelling the countdown, it drops the next
     * question still queued on handler, so it cannot draw over the screen that follows.
     */
    public void stopTimer() {
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Cancels any countdown left from an earlier build before creating a fresh RTL container. The
     * inner root LinearLayout is the one view that every later phase clears and reuses.
     */
    public View build() {
        stopTimer();
        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(Fa.C_BG);
        sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(activity, 14);
        root.setPadding(pad, pad, pad, Fa.dp(activity, 28));
        sv.addView(root);

        renderLobby(root);
        return sv;
    }

    /**
     * Rebuilds the lobby from scratch on every call, including after each chapter pick. The
     * best-score chip therefore always shows the value currently in store.
     */
    private void renderLobby(LinearLayout root) {
        stopTimer();
        root.removeAllViews();

        Button backHomeBtn = Fa.makeOutlineBtn(activity, "بازگشت به خانه");
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(-2, -2);
        backLp.bottomMargin = Fa.dp(activity, 12);
        backHomeBtn.setLayoutParams(backLp);
        backHomeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onBack.run(); } });
        root.addView(backHomeBtn);

        LinearLayout heroCard = Fa.makeGradientCard(activity, Color.parseColor("#4F46E5"), Color.parseColor("#4338CA"));
        heroCard.addView(Fa.makeText(activity, "چالش ۶۰ ثانیه‌ای سرعت ریاضی", 18.5f, Color.WHITE, true));
        TextView heroDesc = Fa.makeText(activity, "در ۶۰ ثانیه بیشترین تعداد تست را درست بزن! با پاسخ‌های پشت‌سرهم امتیاز ضریب‌دار (×۲ و ×۳) می‌گیری و پاسخ‌های درست روی نمره تشویقی حساب می‌شوند.", 13.2f, Color.parseColor("#E0E7FF"), false);
        heroDesc.setPadding(0, Fa.dp(activity, 6), 0, Fa.dp(activity, 10));
        heroCard.addView(heroDesc);

        int bestScore = store.getBestSpeedScore();
        heroCard.addView(Fa.makeChip(activity, "بهترین رکورد شما: " + Fa.fa(bestScore) + " امتیاز", Color.WHITE, Color.parseColor("#4338CA")));
        root.addView(heroCard);

        LinearLayout c = Fa.makeCard(activity);
        c.addView(Fa.makeText(activity, "انتخاب فصل چالش:", 14.5f, Fa.C_TEXT, true));

        // The pick callback only changes the in-memory scope and redraws. It does not write the
        // choice back to store, so the next construction reads whatever store returns again.
        LinearLayout chapSpinner = Fa.buildGradeChapterPicker(activity, repo, selectedScope, true, new Fa.OnChapterPick() {
            @Override public void onPick(String newK) {
                selectedScope = newK;
                renderLobby(root);
            }
        });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = Fa.dp(activity, 10);
        clp.bottomMargin = Fa.dp(activity, 14);
        chapSpinner.setLayoutParams(clp);
        c.addView(chapSpinner);

        Button startBtn = Fa.makeAccentBtn(activity, "شروع چالش ۶۰ ثانیه");
        startBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startGame(root); } });
        c.addView(startBtn);
        root.addView(c);
    }

    /**
     * Keeps each question paired with the chapter it came from. With scope "all" the chip label
     * and the saved or synced answer still point to the question's own chapter.
     */
    private static class ChallengeQ {
        final String chapterKey;
        final JSONObject q;
        ChallengeQ(String chap, JSONObject qq) { this.chapterKey = chap; this.q = qq; }
    }

    /**
     * Every call builds a new deck and new counters, so "play again" always starts from zero score
     * and three lives with the same scope.
     */
    private void startGame(LinearLayout root) {
        List<ChallengeQ> deck = new ArrayList<>();
        for (JSONObject ch : repo.getOrderedChapters()) {
            String ck = ch.optString("key");
            // With "all", chapters are taken in repo order; otherwise only the chapter whose key
            // equals the scope is used. Null question arrays and null entries are skipped.
            if ("all".equals(selectedScope) || selectedScope.equals(ck)) {
                JSONArray questions = ch.optJSONArray("openPractice");
                if (questions != null) {
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject q = questions.optJSONObject(i);
                        if (q != null) deck.add(new ChallengeQ(ck, q));
                    }
                }
            }
        }

        // No timer is started and the current screen stays as it is; only a toast is shown.
        if (deck.isEmpty()) {
            Fa.toast(activity, "سوالی برای شروع چالش یافت نشد.");
            return;
        }

        Collections.shuffle(deck);

        // Locale.US keeps the date digits ASCII and the pattern fixed whatever the device locale,
        // so the recorded day key has a stable form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = sdf.format(new Date());
        store.recordDailyActivity(today);

        // Single-element arrays hold game state mutated from the inner classes below
        final int[] currentIndex = {0};
        final int[] score = {0};
        final int[] combo = {0};
        // The game ends at the next question once this reaches zero, so three wrong answers end
        // the round.
        final int[] lives = {3};
        final int[] correctCount = {0};
        // Incremented when a question is shown, not when it is answered. A question still on
        // screen at timeout therefore counts in the "x of total" figure.
        final int[] totalAnswered = {0};

        root.removeAllViews();

        LinearLayout playHero = Fa.makeTintedCard(activity, Fa.C_SURFACE, Fa.C_INDIGO);
        LinearLayout tRow = new LinearLayout(activity);
        tRow.setOrientation(LinearLayout.HORIZONTAL);
        tRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView livesChip = Fa.makeText(activity, "❤️❤️❤️", 15f, Fa.C_ROSE, true);
        TextView scoreChip = Fa.makeText(activity, "امتیاز: ۰", 15f, Fa.C_EMERALD, true);
        scoreChip.setGravity(Gravity.CENTER);
        scoreChip.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView timeChip = Fa.makeChip(activity, "زمان: ۶۰ ثانیه", Fa.C_INDIGO_SOFT, Fa.C_INDIGO);

        tRow.addView(livesChip);
        tRow.addView(scoreChip);
        tRow.addView(timeChip);
        playHero.addView(tRow);

        TextView streakTip = Fa.makeText(activity, "آماده شو!", 12.5f, Fa.C_AMBER, true);
        streakTip.setPadding(0, Fa.dp(activity, 6), 0, Fa.dp(activity, 6));
        playHero.addView(streakTip);

        ProgressBar pBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum matches the 60 seconds so that onTick can set the bar directly to the
        // remaining whole seconds.
        pBar.setMax(60);
        pBar.setProgress(60);
        playHero.addView(pBar);
        root.addView(playHero);

        final LinearLayout qStage = Fa.makeCard(activity);
        root.addView(qStage);

        Button stopBtn = Fa.makeOutlineBtn(activity, "توقف چالش");
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                stopTimer();
                renderLobby(root);
            }
        });
        root.addView(stopBtn);

        // A one-element array lets the Runnable refer to itself when answer handlers reschedule it
        // through the handler.
        final Runnable[] showNext = new Runnable[1];
        showNext[0] = new Runnable() {
            @Override
            public void run() {
                // Lives are checked before drawing, so after the third wrong answer the result
                // screen appears once the 850 ms feedback delay has passed.
                if (lives[0] <= 0) {
                    stopTimer();
                    renderResult(root, score[0], correctCount[0], totalAnswered[0], "تمام شدن جان‌ها");
                    return;
                }
                // When every card has been used, the deck is reshuffled and restarted, so
                // questions repeat for as long as the timer runs.
                if (currentIndex[0] >= deck.size()) {
                    Collections.shuffle(deck);
                    currentIndex[0] = 0;
                }
                final ChallengeQ activeChallenge = deck.get(currentIndex[0]++);
                final JSONObject q = activeChallenge.q;
                // A question without a "correct" field treats the first option as the right one.
                final int ci = q.optInt("correct", 0);
                final JSONArray arr = q.optJSONArray("options");
                totalAnswered[0]++;

                qStage.removeAllViews();
                qStage.addView(Fa.makeChip(activity, repo.getShortChapterLabel(activeChallenge.chapterKey), Fa.C_SLATE_SOFT, Fa.C_MUTED));
                TextView pt = Fa.makeText(activity, q.optString("prompt"), 15.5f, Fa.C_TEXT, true);
                pt.setPadding(0, Fa.dp(activity, 8), 0, Fa.dp(activity, 12));
                qStage.addView(pt);

                // Created fresh for each question. The first tap locks it, so one question changes
                // the score or lives once and posts only one follow-up.
                final boolean[] isAnswering = {false};
                // Without an options array no buttons are added and nothing schedules another
                // question. That prompt stays until the timer ends or the player stops.
                if (arr == null) return;
                for (int i = 0; i < arr.length(); i++) {
                    // The letter index is capped at 3, so a fifth or later option reuses the
                    // letter at index 3.
                    final Button btn = Fa.makeOutlineBtn(activity, Fa.OPT_LETTERS[Math.min(i, 3)] + ") " + arr.optString(i));
                    btn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                    lp.bottomMargin = Fa.dp(activity, 8);
                    btn.setLayoutParams(lp);
                    final int pick = i;
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (isAnswering[0]) return;
                            isAnswering[0] = true;
                            boolean isCorrect = (pick == ci);
                            if (isCorrect) {
                                combo[0]++;
                                correctCount[0]++;
                                // Worked example: combo 1–2 gives ×1 (10 points), combo 3–5 gives
                                // ×2 (20 points) and combo 6 or more gives ×3 (30 points). Five
                                // correct answers in a row give 10+10+20+20+20 = 80.
                                int multiplier = 1;
                                if(combo[0] >= 6) multiplier = 3;
                                else if(combo[0] >= 3) multiplier = 2;
                                int add = 10 * multiplier;
                                score[0] += add;
                                btn.setBackground(Fa.roundBg(Fa.C_EMERALD_SOFT, Fa.C_EMERALD, Fa.dp(activity, 2), Fa.dp(activity, 12)));
                                btn.setTextColor(Fa.C_EMERALD);
                                streakTip.setText("🔥 زنجیره " + Fa.fa(combo[0]) + " (ضریب ×" + Fa.fa(multiplier) + ") • +" + Fa.fa(add) + " امتیاز!");
                                // The answer is saved locally first. The network sync runs off the
                                // UI thread and marks the answer synced only when an account
                                // cookie exists and the API reports ok. Wrong answers are neither
                                // saved nor synced here.
                                store.savePracticeAnswer(activeChallenge.chapterKey, q.optString("id"), pick, true, false);
                                new Thread(new Runnable() {
                                    @Override public void run() {
                                        if (!store.getAccountCookie().isEmpty() && api.syncPracticeAnswer(activeChallenge.chapterKey, q.optString("id"), true).ok()) {
                                            store.markPracticeSynced(activeChallenge.chapterKey, q.optString("id"));
                                        }
                                    }
                                }).start();
                            } else {
                                // Any wrong answer resets the combo, so the next correct answer
                                // scores at ×1 again.
                                combo[0] = 0;
                                lives[0]--;
                                btn.setBackground(Fa.roundBg(Fa.C_ROSE_SOFT, Fa.C_ROSE, Fa.dp(activity, 2), Fa.dp(activity, 12)));
                                btn.setTextColor(Fa.C_ROSE);
                                streakTip.setText("❌ اشتباه بود! پاسخ درست: " + arr.optString(ci));
                                StringBuilder hBuilder = new StringBuilder();
                                // Draws filled hearts for the remaining lives and empty ones up to
                                // three. Math.max keeps the loops valid if lives ever drop below
                                // zero; for example, lives 1 gives one filled heart and two empty
                                // ones.
                                for(int h=0; h<Math.max(0, lives[0]); h++) hBuilder.append("❤️");
                                for(int h=Math.max(0, lives[0]); h<3; h++) hBuilder.append("🤍");
                                livesChip.setText(hBuilder.toString());
                            }
                            scoreChip.setText("امتیاز: " + Fa.fa(score[0]));
                            // A wrong answer waits longer, 850 ms against 380 ms, which leaves the
                            // revealed correct answer on screen before the next question replaces
                            // it.
                            handler.postDelayed(showNext[0], isCorrect ? 380 : 850);
                        }
                    });
                    qStage.addView(btn);
                }
            }
        };

        // Counts down 60000 ms in 1000 ms ticks. Integer division floors the remaining time, so
        // 59980 ms shows as 59. From 10 seconds down the chip turns rose and stays rose for the
        // rest of the round.
        timer = new CountDownTimer(60000, 1000) {
            @Override public void onTick(long millisUntilFinished) {
                int sec = (int)(millisUntilFinished/1000);
                timeChip.setText("⏱️ " + Fa.fa(sec) + " ثانیه");
                pBar.setProgress(sec);
                if (sec <= 10) {
                    timeChip.setBackground(Fa.roundBg(Fa.C_ROSE_SOFT, 0, 0, Fa.dp(activity, 99)));
                    timeChip.setTextColor(Fa.C_ROSE);
                }
            }
            @Override public void onFinish() {
                // Ends the round even in the middle of a question, using the counters as they
                // stand at that moment.
                renderResult(root, score[0], correctCount[0], totalAnswered[0], "پایان ۶۰ ثانیه");
            }
        }.start();

        // Shows the first question at once rather than after a delay.
        showNext[0].run();
    }

    /**
     * The previous best is read before updateBestSpeedScore runs, so the record title appears only
     * when the score strictly beats it; an equal score does not count. The best shown in the
     * summary is read again after the update.
     */
    private void renderResult(LinearLayout root, int finalScore, int correct, int total, String reason) {
        stopTimer();
        boolean isNewRecord = false;
        int best = store.getBestSpeedScore();
        if (finalScore > best) {
            isNewRecord = true;
        }
        store.updateBestSpeedScore(finalScore);

        root.removeAllViews();
        LinearLayout resCard = Fa.makeGradientCard(activity, Color.parseColor("#059669"), Color.parseColor("#0D9488"));
        String title = isNewRecord ? "🏆 رکورد جدید ثبت شد!" : "⏱️ پایان چالش (" + reason + ")";
        resCard.addView(Fa.makeText(activity, title, 18.5f, Color.WHITE, true));
        TextView scoreTitle = Fa.makeText(activity, "امتیاز نهایی شما: " + Fa.fa(finalScore), 22f, Color.WHITE, true);
        scoreTitle.setPadding(0, Fa.dp(activity, 8), 0, Fa.dp(activity, 4));
        resCard.addView(scoreTitle);
        resCard.addView(Fa.makeText(activity, "تعداد پاسخ درست: " + Fa.fa(correct) + " از " + Fa.fa(total) + " سوال • بهترین رکورد: " + Fa.fa(store.getBestSpeedScore()), 13.5f, Color.parseColor("#CCFBF1"), false));
        root.addView(resCard);

        Button replay = Fa.makePrimaryBtn(activity, "🔁 بازی دوباره");
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2);
        rLp.bottomMargin = Fa.dp(activity, 8);
        replay.setLayoutParams(rLp);
        // Replays with the current selectedScope, building a new deck and a new timer through
        // startGame.
        replay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startGame(root); } });
        Button backLobby = Fa.makeOutlineBtn(activity, "بازگشت به انتخاب فصل / خانه");
        // Runs the same onBack callback as the lobby's home button.
        backLobby.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onBack.run(); } });
        root.addView(replay);
        root.addView(backLobby);
    }
}
