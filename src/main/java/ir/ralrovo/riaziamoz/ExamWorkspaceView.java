/*
 * Builds the single-screen practice or exam workspace from a server JSON payload and shows either
 * the question list or the final score report, depending on its submitted flag. The container
 * calls build, supplies camera, gallery and close actions through Host, and must call stopTimer
 * when the screen goes away. In the active view, answers and uploads are kept in maps keyed by
 * question id; they are updated on the main thread and read by a progress counter. Saves, uploads
 * and final submission run on plain background threads and post their results back through
 * mainHandler. A successful submission swaps the same root layout over to the report.
 */
package ir.ralrovo.riaziamoz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * فضای تمرین تک‌صفحه‌ای: تایمر نزولی، ذخیرهٔ خودکار پاسخ‌ها،
 * ارسال برگه (دوربین یا گالری) و نمایش کارنامهٔ پایانی.
 */
public class ExamWorkspaceView {

    /**
     * Callbacks that the hosting screen must provide: picking a photo or file, which is handed
     * back through PhotoCallback, and closing the workspace. The view never opens the camera,
     * gallery or navigation itself.
     */
    public interface Host {
        /** گرفتن عکس جدید با دوربین */
        void requestCameraPhoto(PhotoCallback cb);

        /** انتخاب عکس/فایل از گالری */
        void requestGalleryPhoto(PhotoCallback cb);

        /** بستن فضای تمرین */
        void onCloseWorkspace(boolean navigateBackToDashboard);
    }

    /**
     * Receives the Uri the host picked. The handler built in renderActiveWorkspace assumes it is
     * called on the main thread, because it touches views before it starts its upload thread.
     */
    public interface PhotoCallback {
        void onPhotoUri(Uri uri);
    }

    private final Activity activity;
    private final ApiClient api;
    private final Host host;

    /**
     * Bound to the main looper so work finished on background threads can post toasts and view
     * changes back to the UI thread. It also holds the 700 ms debounced text saves.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one running countdown; build and stopTimer cancel it and set it to null before
     * anything new is created.
     */
    private CountDownTimer timer;

    public ExamWorkspaceView(Activity activity, ApiClient api, Host host) {
        this.activity = activity;
        this.api = api;
        this.host = host;
    }

    /**
     * Returns a fresh RTL ScrollView each call; nothing from an earlier build is reused except the
     * timer field, which is cleared first.
     */
    public View build(JSONObject data) {
        // Stops any earlier countdown before a new one may be stored in timer. Without this, the
        // old timer would lose its only reference and keep ticking into a chip that is no longer
        // shown.
        stopTimer();
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Fa.C_BG);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = Fa.dp(activity, 14);
        root.setPadding(p, p, p, Fa.dp(activity, 28));
        scroll.addView(root);

        // A missing "submitted" key counts as false, so the payload opens the question list unless
        // the server marks it as submitted.
        if (data.optBoolean("submitted", false)) {
            renderSubmittedResult(root, data);
        } else {
            renderActiveWorkspace(root, data);
        }
        return scroll;
    }

    /**
     * Safe to call repeatedly; the second call finds timer null and does nothing. The back button,
     * a successful submission and build all rely on it.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** فضای فعال سؤالات */
    private void renderActiveWorkspace(final LinearLayout root, JSONObject data) {
        // Clears the root so a rebuild with the same layout does not stack cards.
        root.removeAllViews();
        final JSONObject session = data.optJSONObject("session");
        final JSONArray questions = data.optJSONArray("questions");
        final JSONArray answers = data.optJSONArray("answers");
        final JSONArray uploads = data.optJSONArray("uploads");

        // نگاشت پاسخ‌ها: question_id -> {selected_option, text_answer}
        final Map<Integer, JSONObject> ansMap = new HashMap<>();
        if (answers != null) {
            for (int i = 0; i < answers.length(); i++) {
                JSONObject a = answers.optJSONObject(i);
                // Entries without question_id fall under key 0, and when two entries share an id
                // the later one replaces the earlier one.
                if (a != null) ansMap.put(a.optInt("question_id"), a);
            }
        }
        // نگاشت آپلودها: question_id -> file_url[]
        final Map<Integer, List<String>> uploadsMap = new HashMap<>();
        if (uploads != null) {
            for (int i = 0; i < uploads.length(); i++) {
                JSONObject u = uploads.optJSONObject(i);
                if (u == null) continue;
                int qid = u.optInt("question_id", 0);
                if (!uploadsMap.containsKey(qid)) uploadsMap.put(qid, new ArrayList<String>());
                uploadsMap.get(qid).add(u.optString("file_url"));
            }
        }

        // نوار بالا: بازگشت، عنوان + تایمر دینامیک
        LinearLayout topCard = Fa.makeTintedCard(activity, Fa.C_SURFACE, Color.parseColor("#C7D2FE"));
        LinearLayout rHead = new LinearLayout(activity);
        rHead.setOrientation(LinearLayout.HORIZONTAL);
        rHead.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rHead.setGravity(Gravity.CENTER_VERTICAL);

        Button btnClose = Fa.makeOutlineBtn(activity, "→ بازگشت");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                host.onCloseWorkspace(true);
            }
        });

        TextView tvTitle = Fa.makeText(activity, session != null ? session.optString("title", "تمرین") : "تمرین", 14.5f, Fa.C_TEXT, true);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tvTitle.setLayoutParams(lpTitle);
        tvTitle.setPadding(Fa.dp(activity, 8), 0, Fa.dp(activity, 8), 0);

        // Starts with the free-time label and keeps it when no countdown is set up below.
        final TextView timerTv = Fa.makeChip(activity, "زمان آزاد", Fa.C_EMERALD_SOFT, Fa.C_EMERALD);

        rHead.addView(btnClose);
        rHead.addView(tvTitle);
        rHead.addView(timerTv);
        topCard.addView(rHead);

        // شاخص پیشرفت پاسخ‌گویی
        final TextView progressTv = Fa.makeText(activity, "", 12.5f, Fa.C_INDIGO, true);
        progressTv.setPadding(0, Fa.dp(activity, 8), 0, 0);
        topCard.addView(progressTv);
        root.addView(topCard);

        // راه‌اندازی تایمر
        final int remaining = session != null ? session.optInt("remaining_seconds", -1) : -1;
        // A countdown runs only for mode "exam" with a positive remaining time; practice mode and
        // a time of zero or less leave the chip untouched.
        if (session != null && "exam".equals(session.optString("mode")) && remaining > 0) {
            // Ticks once per second. For remaining = 150 the first tick sees about 150000 ms, so
            // totalSec = 150, min = 2, sec = 30 and the chip reads 02:30 in amber. Once totalSec
            // drops below 120 the chip turns rose.
            timer = new CountDownTimer(remaining * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long totalSec = millisUntilFinished / 1000;
                    long min = totalSec / 60;
                    long sec = totalSec % 60;
                    String timeStr = String.format("%02d:%02d", min, sec);
                    timerTv.setText("⏳ " + Fa.fa(timeStr));
                    timerTv.setBackground(Fa.roundBg(totalSec < 120 ? Fa.C_ROSE_SOFT : Fa.C_AMBER_SOFT, 0, 0, Fa.dp(activity, 99)));
                    timerTv.setTextColor(totalSec < 120 ? Fa.C_ROSE : Fa.C_AMBER);
                }
                @Override
                public void onFinish() {
                    // Only the label changes when time runs out; the answers are not submitted
                    // here, and the inputs stay active.
                    timerTv.setText("پایان زمان");
                }
            }.start();
        }

        // شمارش سؤالات پاسخ‌داده‌شده
        final Runnable[] refreshProgress = new Runnable[1];
        // Recounts from scratch on every call by walking all questions, so edits, clears and new
        // uploads are always reflected without extra bookkeeping.
        refreshProgress[0] = new Runnable() {
            @Override
            public void run() {
                int total = questions != null ? questions.length() : 0;
                int answeredCount = 0;
                for (int i = 0; i < total; i++) {
                    JSONObject q = questions.optJSONObject(i);
                    if (q == null) continue;
                    int qid = q.optInt("id");
                    JSONObject saved = ansMap.get(qid);
                    List<String> up = uploadsMap.get(qid);
                    // A question counts as answered if it has a non-null selected option, a text
                    // answer that is not blank after trimming, a saved file_url, or at least one
                    // upload in uploadsMap. For example, a text answer of "   " alone does not
                    // count, but one upload does.
                    boolean hasAns = (saved != null && saved.has("selected_option") && !saved.isNull("selected_option")) 
                                        || (saved != null && !saved.optString("text_answer", "").trim().isEmpty()) 
                                        || (saved != null && !saved.optString("file_url", "").isEmpty()) 
                                        || (up != null && !up.isEmpty());
                    if (hasAns) answeredCount++;
                }
                progressTv.setText("پیشرفت: " + Fa.fa(answeredCount) + " از " + Fa.fa(total) + " سوال پاسخ داده شده (ذخیره خودکار)");
            }
        };
        // Runs once right away so the header shows the counts restored from the payload before any
        // input.
        refreshProgress[0].run();

        // رندر لیست سؤالات
        if (questions != null) {
            for (int qi = 0; qi < questions.length(); qi++) {
                JSONObject q = questions.optJSONObject(qi);
                if (q == null) continue;
                final int qid = q.optInt("id");
                // A missing type is treated as multiple choice. Any type other than "mcq" gets the
                // upload controls, and "text" adds a text box as well.
                final String qType = q.optString("type", "mcq");
                final JSONObject savedAns = ansMap.get(qid);

                LinearLayout card = Fa.makeCard(activity);
                
                // برچسب نوع سؤال
                TextView chip = "mcq".equals(qType) 
                    ? Fa.makeChip(activity, "سوال تستی " + Fa.fa(qi + 1), Fa.C_INDIGO_SOFT, Fa.C_INDIGO)
                    : Fa.makeChip(activity, "تشریحی / ارسال برگه " + Fa.fa(qi + 1), Fa.C_AMBER_SOFT, Fa.C_AMBER);
                card.addView(chip);

                TextView prompt = Fa.makeText(activity, q.optString("prompt"), 14.5f, Fa.C_TEXT, true);
                prompt.setPadding(0, Fa.dp(activity, 8), 0, Fa.dp(activity, 10));
                card.addView(prompt);

                if ("mcq".equals(qType)) {
                    final JSONArray options = q.optJSONArray("options");
                    final List<Button> optButtons = new ArrayList<>();
                    // isNull is also true when the key is missing, so both a null and an absent
                    // selected_option give -1 and no option is highlighted.
                    int initialSelected = savedAns != null && !savedAns.isNull("selected_option") ? savedAns.optInt("selected_option", -1) : -1;
                    // A mutable holder the click listeners can update. It records the current
                    // choice, but the highlight is redrawn from optIndex.
                    final int[] currentSel = new int[]{initialSelected};
                    if (options != null) {
                        for (int oi = 0; oi < options.length(); oi++) {
                            final int optIndex = oi;
                            boolean isSel = (oi == currentSel[0]);
                            // The letter index is capped at 3, so a fifth or later option reuses
                            // the fourth letter while its text still comes from its own index.
                            Button opt = Fa.makeButton(activity, Fa.OPT_LETTERS[Math.min(oi, 3)] + ") " + options.optString(oi), 
                                    isSel ? Fa.C_INDIGO_SOFT : Fa.C_SURFACE,
                                    isSel ? Fa.C_INDIGO : Fa.C_TEXT,
                                    isSel ? Fa.C_INDIGO : Fa.C_BORDER);
                            opt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            
                            LinearLayout.LayoutParams optLp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            optLp.bottomMargin = Fa.dp(activity, 6);
                            opt.setLayoutParams(optLp);

                            optButtons.add(opt);
                            opt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // تغییر جلوه ظاهری
                                    currentSel[0] = optIndex;
                                    // Every button in this question's list is restyled, so exactly
                                    // one remains highlighted no matter which one was set before.
                                    for (int i = 0; i < optButtons.size(); i++) {
                                        boolean sel = (i == optIndex);
                                        optButtons.get(i).setBackground(Fa.roundBg(sel ? Fa.C_INDIGO_SOFT : Fa.C_SURFACE, 
                                                                                  sel ? Fa.C_INDIGO : Fa.C_BORDER, 
                                                                                  Fa.dp(activity, sel ? 1.5f : 1f), Fa.dp(activity, 12)));
                                        optButtons.get(i).setTextColor(sel ? Fa.C_INDIGO : Fa.C_TEXT);
                                    }
                                    // ذخیرهٔ محلی و ارسال در ترد پس‌زمینه
                                    try {
                                        // Reuses the existing answer object when there is one, so
                                        // a text_answer or file_url already stored for this
                                        // question is kept next to the new selection.
                                        JSONObject a = ansMap.containsKey(qid) ? ansMap.get(qid) : new JSONObject();
                                        a.put("question_id", qid);
                                        a.put("selected_option", optIndex);
                                        ansMap.put(qid, a);
                                    } catch (Exception e) {}
                                    refreshProgress[0].run();

                                    // The request runs off the main thread. Only a failure comes
                                    // back, as a toast; on failure the local selection and
                                    // highlight stay as they are.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // One question's saves run one at a time, each with
                                            // the choice current when it runs, so after quick
                                            // repeated clicks the last save holds the last choice.
                                            final ApiClient.ApiResult res;
                                            synchronized (currentSel) { res = api.saveAnswer(qid, currentSel[0], null); }
                                            toastIfRefused(res);
                                        }
                                    }).start();
                                }
                            });
                            card.addView(opt);
                        }
                    }
                } else {
                    if ("text".equals(qType)) {
                        EditText etAnswer = Fa.makeInput(activity, "پاسخ متنی خود را اینجا بنویسید...", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        etAnswer.setMinLines(3);
                        etAnswer.setGravity(Gravity.TOP | Gravity.RIGHT);
                        if (savedAns != null) {
                            // The saved text is restored before the watcher is attached below, so
                            // restoring it triggers no save request.
                            etAnswer.setText(savedAns.optString("text_answer", ""));
                        }
                        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        etLp.bottomMargin = Fa.dp(activity, 10);
                        etAnswer.setLayoutParams(etLp);
                        etAnswer.addTextChangedListener(new TextWatcher() {
                            private Runnable pendingSend;
                            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                            // Updates the local map and progress on every keystroke, but the
                            // server call is debounced.
                            @Override public void afterTextChanged(Editable s) {
                                final String txt = s.toString();
                                try {
                                    JSONObject a = ansMap.containsKey(qid) ? ansMap.get(qid) : new JSONObject();
                                    a.put("question_id", qid);
                                    a.put("text_answer", txt);
                                    ansMap.put(qid, a);
                                } catch (Exception e) {}
                                refreshProgress[0].run();

                                // Each edit cancels the send still waiting from the previous edit.
                                // Typing "a", "b", "c" within 700 ms of each other therefore sends
                                // only "abc", 700 ms after the last key.
                                if (pendingSend != null) mainHandler.removeCallbacks(pendingSend);
                                pendingSend = new Runnable() {
                                    @Override
                                    public void run() {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Sends the text captured when that edit happened,
                                                // not the current field content. Because earlier
                                                // runnables are cancelled, this is the latest text
                                                // when the delay ends. A failure comes back as a
                                                // toast, as for the options.
                                                toastIfRefused(api.saveAnswer(qid, null, txt));
                                            }
                                        }).start();
                                    }
                                };
                                mainHandler.postDelayed(pendingSend, 700); // Debounce
                            }
                        });
                        card.addView(etAnswer);
                    }

                    // ---------- مدیریت دوربین / گالری / آپلود ----------
                    final LinearLayout uiList = new LinearLayout(activity);
                    uiList.setOrientation(LinearLayout.VERTICAL);

                    // Rebuilds every view-upload button from uploadsMap each time it runs, so
                    // adding a URL to the list and running it again is enough to show new uploads.
                    final Runnable renderUploadChips = new Runnable() {
                        @Override
                        public void run() {
                            uiList.removeAllViews();
                            List<String> links = uploadsMap.get(qid);
                            if (links != null && !links.isEmpty()) {
                                for (int li = 0; li < links.size(); li++) {
                                    final String rel = links.get(li);
                                    Button vb = Fa.makeOutlineBtn(activity, "🖼️ مشاهده برگه ارسالی " + Fa.fa(li + 1) + " ↗");
                                    LinearLayout.LayoutParams vbLp = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    vbLp.topMargin = Fa.dp(activity, 6);
                                    vb.setLayoutParams(vbLp);
                                    vb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // The stored link may be relative; it is turned into
                                                // an absolute URL on click and opened with whatever
                                                // app handles ACTION_VIEW. Failures to open it are
                                                // caught and ignored, so the screen stays as is.
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(api.getAbsoluteUploadUrl(rel))));
                                            } catch (Exception e) {}
                                        }
                                    });
                                    uiList.addView(vb);
                                }
                            }
                        }
                    };
                    renderUploadChips.run();

                    final TextView uploadStatus = Fa.makeText(activity, "", 12f, Fa.C_INDIGO, true);
                    uploadStatus.setVisibility(View.GONE);

                    // One handler serves both camera and gallery for this question, so both
                    // sources go through the same upload and refresh path.
                    final PhotoCallback uploadHandler = new PhotoCallback() {
                        @Override
                        public void onPhotoUri(final Uri uri) {
                            uploadStatus.setText("⏳ در حال فشرده‌سازی و ارسال فایل برگه...");
                            uploadStatus.setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the background thread; qid and uri are fixed for
                                    // this call, so several uploads in flight each land on the
                                    // right question.
                                    final ApiClient.ApiResult res = api.uploadDocumentOrImage(qid, uri);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hidden before the outcome is checked, so the status
                                            // line goes away on both success and failure.
                                            uploadStatus.setVisibility(View.GONE);
                                            if (res.ok() && res.json != null) {
                                                String fileUrl = res.json.optString("file_url");
                                                // A first upload for a question creates its list
                                                // here, in the same way as when the payload is read.
                                                if (!uploadsMap.containsKey(qid)) {
                                                    uploadsMap.put(qid, new ArrayList<String>());
                                                }
                                                uploadsMap.get(qid).add(fileUrl);

                                                // رندر مجدد و سریع لینک‌ها بدون رفرش کل صفحه
                                                renderUploadChips.run();
                                                refreshProgress[0].run();
                                                Fa.toast(activity, "عکس برگه با موفقیت ارسال شد ✓");
                                            } else {
                                                // Falls back to a generic message when the server
                                                // gives an empty error.
                                                Fa.toast(activity, res.error.isEmpty() ? "خطا در ارسال عکس." : res.error);
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    };

                    LinearLayout pickRow = new LinearLayout(activity);
                    pickRow.setOrientation(LinearLayout.HORIZONTAL);
                    pickRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                    Button camBtn = Fa.makePrimaryBtn(activity, "📷 عکس با دوربین");
                    LinearLayout.LayoutParams camLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    camLp.setMarginEnd(Fa.dp(activity, 6));
                    camBtn.setLayoutParams(camLp);
                    camBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { host.requestCameraPhoto(uploadHandler); }
                    });

                    Button galBtn = Fa.makeEmeraldBtn(activity, "🖼️ گالری / PDF");
                    LinearLayout.LayoutParams galLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    galLp.setMarginStart(Fa.dp(activity, 6));
                    galBtn.setLayoutParams(galLp);
                    galBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { host.requestGalleryPhoto(uploadHandler); }
                    });

                    pickRow.addView(camBtn);
                    pickRow.addView(galBtn);
                    card.addView(pickRow);
                    card.addView(uploadStatus);
                    card.addView(uiList);
                }

                String hint = q.optString("hint");
                // optString returns an empty string for a missing hint, so no hint line is added.
                if (!hint.isEmpty()) {
                    TextView ht = Fa.makeText(activity, "💡 راهنما: " + hint, 12.2f, Fa.C_MUTED, false);
                    ht.setPadding(0, Fa.dp(activity, 6), 0, 0);
                    card.addView(ht);
                }

                root.addView(card);
            }
        }

        // دکمه ثبت نهایی
        final Button submitBtn = Fa.makeEmeraldBtn(activity, "✅ ثبت نهایی و مشاهده کارنامه");
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = Fa.dp(activity, 8);
        submitBtn.setLayoutParams(slp);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission starts only after the user confirms in the dialog; cancelling leaves
                // everything unchanged.
                Fa.confirm(activity, "ثبت نهایی تمرین",
                        "پس از ثبت نهایی دیگر امکان تغییر پاسخ‌ها نیست. آیا مطمئن هستید؟",
                        "بله، ثبت نهایی شود",
                        new Runnable() {
                            @Override
                            public void run() {
                                // Disabled while the request runs, so repeated taps cannot send
                                // several finalize calls.
                                submitBtn.setEnabled(false);
                                submitBtn.setText("در حال ثبت نهایی...");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ApiClient.ApiResult res = api.finalizeSession();
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Re-enabled on every outcome; after a success the
                                                // button is removed from root by the re-render right
                                                // after.
                                                submitBtn.setEnabled(true);
                                                submitBtn.setText("✅ ثبت نهایی و مشاهده کارنامه");
                                                if (res.ok() && res.json != null) {
                                                    // The countdown must stop before the report replaces
                                                    // the questions; otherwise it would keep updating a
                                                    // chip that is no longer attached.
                                                    stopTimer();
                                                    // نمایش کارنامه به جای سؤالات
                                                    renderSubmittedResult(root, res.json);
                                                    Fa.toast(activity, "تمرین با موفقیت ثبت نهایی شد ✓");
                                                } else {
                                                    Fa.toast(activity, res.error);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
            }
        });
        root.addView(submitBtn);
    }

    /**
     * Shows a refused answer save's error as a toast. The save threads call it, so the toast is
     * posted to the main thread.
     */
    private void toastIfRefused(final ApiClient.ApiResult res) {
        if (!res.ok()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Fa.toast(activity, res.error);
                }
            });
        }
    }

    /** کارنامهٔ نمره‌ها پس از ثبت نهایی */
    private void renderSubmittedResult(LinearLayout root, JSONObject data) {
        // Clears root first, whether this is called from build or after submission, so no question
        // card or submit button remains.
        root.removeAllViews();
        JSONObject res = data.optJSONObject("result");
        // Without a result object the screen stays blank and shows no back button.
        if (res == null) return;

        Button back = Fa.makeOutlineBtn(activity, "→ بازگشت به پروفایل من");
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.bottomMargin = Fa.dp(activity, 12);
        back.setLayoutParams(blp);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { host.onCloseWorkspace(true); }
        });
        root.addView(back);

        LinearLayout sc = Fa.makeTintedCard(activity, Fa.C_EMERALD_SOFT, Fa.C_BORDER);
        sc.addView(Fa.makeText(activity, "کارنامه تمرین شما", 17f, Fa.C_EMERALD, true));
        
        // نتیجهٔ بخش تستی
        TextView stInfo = Fa.makeText(activity, 
                "تستی درست: " + Fa.fa(res.optInt("mcq_correct")) + " از " + Fa.fa(res.optInt("mcq_total")) + 
                " (" + Fa.fa(res.optInt("percentage")) + "٪) | نمره تستی: " + Fa.fa(res.opt("mcq_score_20")) + " از ۲۰", 
                14f, Fa.C_TEXT, true);
        sc.addView(stInfo);

        // isNull is true for both a missing and a null score, so either case shows the
        // pending-review message. The maximum defaults to 20 when absent.
        if (!res.isNull("descriptive_score")) {
            TextView descScore = Fa.makeText(activity, 
                    "نمره تشریحی معلم: " + Fa.fa(res.opt("descriptive_score")) + " از " + Fa.fa(res.optInt("descriptive_max", 20)), 
                    14f, Fa.C_INDIGO, true);
            sc.addView(descScore);
        } else {
            sc.addView(Fa.makeText(activity, "بخش تشریحی در انتظار تصحیح معلم است.", 13f, Fa.C_AMBER, false));
        }

        String fb = res.optString("teacher_feedback", "");
        if (!fb.isEmpty()) {
            sc.addView(Fa.makeText(activity, "بازخورد معلم: " + fb, 13.5f, Fa.C_TEXT, false));
        }

        // نمایش نشان تمیزی و نظم
        boolean neatness = res.optBoolean("neatness_badge", false) || res.optInt("neatness_badge", 0) == 1;
        if (neatness) {
            sc.addView(Fa.makeChip(activity, "نشان نظم و تمیزی برگه", Fa.C_INDIGO_SOFT, Fa.C_INDIGO));
        }

        // دکمه پخش صوت بازخورد معلم
        final String audioUrl = res.optString("teacher_audio_url", "");
        if (!audioUrl.isEmpty()) {
            Button playBtn = Fa.makePrimaryBtn(activity, "🔊 پخش / دانلود ویس بازخورد معلم ↗");
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.topMargin = Fa.dp(activity, 8);
            playBtn.setLayoutParams(plp);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the audio link the same way as uploaded sheets, through the
                        // absolute URL and ACTION_VIEW, and ignores any failure.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(api.getAbsoluteUploadUrl(audioUrl))));
                    } catch (Exception e) {}
                }
            });
            sc.addView(playBtn);
        }
        root.addView(sc);

        // مرور جزئیات سؤالات
        JSONArray review = res.optJSONArray("review");
        if (review != null) {
            for (int i = 0; i < review.length(); i++) {
                JSONObject item = review.optJSONObject(i);
                if (item == null) continue;
                LinearLayout card = Fa.makeCard(activity);
                card.addView(Fa.makeText(activity, Fa.fa(i + 1) + ". " + item.optString("prompt"), 14f, Fa.C_TEXT, true));
                
                if ("mcq".equals(item.optString("type"))) {
                    boolean ok = item.optBoolean("is_correct", false);
                    JSONArray opts = item.optJSONArray("options");
                    // A missing correct_option falls back to index 0. If the index is outside the
                    // options array, optString gives an empty answer text.
                    int corrIdx = item.optInt("correct_option", 0);
                    String corrAnswer = opts != null ? opts.optString(corrIdx) : "";
                    // Only the correct option is shown on a wrong answer, not the one the student
                    // chose.
                    card.addView(Fa.makeText(activity, ok ? "✅ پاسخ شما درست بود" : ("❌ پاسخ درست: " + corrAnswer), 13.2f,
                            ok ? Fa.C_EMERALD : Fa.C_ROSE, true));
                }
                // The solution line is shown for every question type, not only MCQ, whenever
                // correct_answer is present and not empty.
                String ans = item.optString("correct_answer", "");
                if (!ans.isEmpty()) {
                    card.addView(Fa.makeText(activity, "راه‌حل: " + ans, 12.8f, Fa.C_MUTED, false));
                }
                root.addView(card);
            }
        }
    }
}
