/*
 * Builds the right-to-left lesson screen for the chapter currently selected in LocalStore: a
 * chapter picker, a colored banner with labs and practice shortcuts, then either a locked card for
 * guests or the tabs and content of one lesson or the chapter's video list. build() must run
 * first, because it creates the ScrollView and root pair that renderContent and every click
 * handler capture. The picker, the tabs and the next-lesson button change activeLessonId and call
 * renderContent again, which wipes root and redraws it from the chapter JSON. Answer-reveal state
 * lives in revealedTryIts so it survives these redraws, and leaving the screen always goes through
 * the Navigator callbacks.
 */
package ir.ralrovo.riaziamoz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one lesson screen; a new instance starts on lesson id "l1" with every
 * practice answer hidden.
 */
public class LessonView {

    /**
     * Callbacks the host supplies for leaving this screen; the chapter key they receive comes from
     * the chapter JSON's "key" field, or the stored selection when that field is absent.
     */
    public interface Navigator {
        void openLabsForChapter(String chapterKey);
        void openPracticeForChapter(String chapterKey);
        void openProfileLogin();
    }

    private final Context ctx;
    private final CurriculumRepo repo;
    private final LocalStore store;
    private final Navigator nav;

    /**
     * Holds either an id from the chapter's "lessons" array or the sentinel "videos"; picking a
     * chapter resets it to "l1". When no lesson has this id, renderContent shows the first lesson
     * but leaves this field unchanged.
     */
    private String activeLessonId = "l1";
    /**
     * Keys have the form chapterKey:lessonId:index and values record whether that answer is shown;
     * entries are never removed, so a revealed answer stays revealed after switching tabs, lessons
     * or chapters and back.
     */
    private final Map<String, Boolean> revealedTryIts = new HashMap<>();

    public LessonView(Context ctx, CurriculumRepo repo, LocalStore store, Navigator nav) {
        this.ctx = ctx; this.repo = repo; this.store = store; this.nav = nav;
    }

    /**
     * Called once per screen; the returned ScrollView is what the caller attaches, and all later
     * redraws reuse the same root inside it.
     */
    public View build() {
        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(Fa.C_BG);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = Fa.dp(ctx, 14);
        root.setPadding(p, p, p, Fa.dp(ctx, 24));
        // The root layout must be the ScrollView's only child, since a ScrollView accepts just
        // one.
        scroll.addView(root);
        renderContent(root, scroll);
        return scroll;
    }

    /**
     * Rebuilds the whole screen on every call, returning early in this order: no chapter, guest on
     * a locked chapter, guest on the videos tab, the videos tab, and a chapter with no lessons.
     */
    private void renderContent(LinearLayout root, ScrollView scroll) {
        // Needed because every handler calls back into this method on the same root; without
        // clearing, each tap would append a second copy of the screen.
        root.removeAllViews();
        String selectedChapter = store.getSelectedChapter();
        JSONObject chapter = repo.getChapter(selectedChapter);
        // A null chapter, for example before the repository has data, shows only a waiting message
        // with no picker, so the user cannot change chapter from this state.
        if (chapter == null) {
            root.addView(Fa.makeText(ctx, "در حال آماده‌سازی درسنامه‌ها...", 15, Fa.C_MUTED, false));
            return;
        }
        // Falls back to the stored selection when the JSON has no "key", so labs, practice and
        // reveal keys still get a usable chapter key.
        String chapterKey = chapter.optString("key", selectedChapter);

        // The pick handler stores the new chapter and resets the lesson to "l1" before redrawing,
        // so the first tab of the new chapter is targeted rather than an id left from the old one.
        root.addView(Fa.buildGradeChapterPicker(ctx, repo, chapterKey, false, new Fa.OnChapterPick() {
            @Override public void onPick(String key) {
                store.saveSelectedChapter(key);
                activeLessonId = "l1";
                renderContent(root, scroll);
            }
        }));

        // The grade picks a default banner gradient, then two specific chapter keys override it.
        // Example: "g9-ch4" in grade 9 first gets the grade-9 pair, then the later check replaces
        // it; a grade other than 7, 8 or 9 keeps the initial pair.
        int gradeB = repo.getGradeForChapter(chapterKey);
        int bannerStart = Color.parseColor("#4F46E5");
        int bannerEnd = Color.parseColor("#4338CA");
        if (gradeB == 7) {
            bannerStart = Color.parseColor("#0369A1"); bannerEnd = Color.parseColor("#075985");
        } else if (gradeB == 8) {
            bannerStart = Color.parseColor("#4F46E5"); bannerEnd = Color.parseColor("#4338CA");
        } else if (gradeB == 9) {
            bannerStart = Color.parseColor("#047857"); bannerEnd = Color.parseColor("#065F46");
        }
        if ("g7-ch5".equals(chapterKey)) {
            bannerStart = Color.parseColor("#047857"); bannerEnd = Color.parseColor("#065F46");
        } else if ("g9-ch4".equals(chapterKey)) {
            bannerStart = Color.parseColor("#B45309"); bannerEnd = Color.parseColor("#92400E");
        }

        LinearLayout banner = Fa.makeCard(ctx);
        banner.setBackground(Fa.makeMathBackdrop(ctx, bannerStart, bannerEnd, 18));
        banner.setElevation(Fa.dp(ctx, 4));
        TextView bTitle = Fa.makeText(ctx, chapter.optString("title"), 16, Color.WHITE, true);
        TextView bSub = Fa.makeText(ctx, chapter.optString("subtitle"), 12, Color.parseColor("#F1F5F9"), false);
        bSub.setPadding(0, Fa.dp(ctx, 4), 0, Fa.dp(ctx, 10));
        banner.addView(bTitle); banner.addView(bSub);

        LinearLayout rowBtns = new LinearLayout(ctx);
        rowBtns.setOrientation(LinearLayout.HORIZONTAL); rowBtns.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button btnLabs = Fa.makeButton(ctx, "آزمایشگاه این فصل", Color.argb(46, 255, 255, 255), Color.WHITE, 0);
        LinearLayout.LayoutParams pL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pL.setMarginEnd(Fa.dp(ctx, 6)); btnLabs.setLayoutParams(pL);
        btnLabs.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { nav.openLabsForChapter(chapterKey); }
        });

        // Counts both practice arrays, treating a missing one as empty; four open and three
        // descriptive items give a label count of seven.
        int pCount = (chapter.optJSONArray("openPractice") != null ? chapter.optJSONArray("openPractice").length() : 0)
                + (chapter.optJSONArray("descriptivePractice") != null ? chapter.optJSONArray("descriptivePractice").length() : 0);
        // Uses bannerStart as the text color, so this button follows whatever gradient was chosen
        // above.
        Button btnPracNav = Fa.makeButton(ctx, "بانک تمرین (" + Fa.fa(pCount) + ")", Color.WHITE, bannerStart, 0);
        LinearLayout.LayoutParams pP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pP.setMarginStart(Fa.dp(ctx, 6)); btnPracNav.setLayoutParams(pP);
        btnPracNav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { nav.openPracticeForChapter(chapterKey); }
        });
        rowBtns.addView(btnLabs); rowBtns.addView(btnPracNav);
        banner.addView(rowBtns);

        root.addView(banner);

        // Guests may only preview the first chapter
        boolean isLoggedIn = !store.getAccountCookie().isEmpty();
        // A chapter without "chapterNum" defaults to 1, so guests can open it.
        int chapterNum = chapter.optInt("chapterNum", 1);
        // Guests on any chapter other than number 1 get only a sign-in card; returning here means
        // no tabs, lessons or videos are built.
        if (!isLoggedIn && chapterNum != 1) {
            LinearLayout promoCard = Fa.makeTintedCard(ctx, Fa.C_SURFACE, Fa.C_BORDER);
            promoCard.addView(Fa.makeText(ctx, "🔒 این فصل ویژه اعضای پروفایل و مشترکین آموزینو است", 15, Fa.C_TEXT, true));
            TextView pBody = Fa.makeText(ctx, "در حالت مهمان فقط فصل اول برای پیش‌نمایش باز است. برای دسترسی کامل به تمام ۶۹ فصل و پودمان، ۵٬۲۷۴ سوال استاندارد، ویدئوهای آموزشی و آزمایشگاه‌ها، وارد پروفایل مدرسه شوید یا اشتراک آموزینو را فعال کنید.", 13, Fa.C_MUTED, false);
            pBody.setPadding(0, Fa.dp(ctx, 8), 0, Fa.dp(ctx, 14));
            promoCard.addView(pBody);
            Button btnGoLogin = Fa.makePrimaryBtn(ctx, "ورود به پروفایل / فعال‌سازی اشتراک");
            btnGoLogin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { nav.openProfileLogin(); }
            });
            promoCard.addView(btnGoLogin);
            Button btnBuyFahmito = Fa.makeOutlineBtn(ctx, "خرید اشتراک در سایت amoozino.example");
            LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(-1, -2); pbp.topMargin = Fa.dp(ctx, 8); btnBuyFahmito.setLayoutParams(pbp);
            btnBuyFahmito.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when ctx is not an
                    // Activity; any failure, such as no app able to open the link, is swallowed
                    // and the tap does nothing.
                    try { Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://amoozino.example/")); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); } catch (Exception ig) {}
                }
            });
            promoCard.addView(btnBuyFahmito);
            root.addView(promoCard);
            return;
        }

        JSONArray lessons = chapter.optJSONArray("lessons");
        JSONArray videos = chapter.optJSONArray("videos");
        // Horizontal tab strip: one tab per lesson, followed by a videos tab when the chapter has
        // videos.
        HorizontalScrollView tabSc = new HorizontalScrollView(ctx);
        tabSc.setHorizontalScrollBarEnabled(false); tabSc.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout tabRow = new LinearLayout(ctx);
        tabRow.setOrientation(LinearLayout.HORIZONTAL); tabRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        if (lessons != null) {
            for (int idx = 0; idx < lessons.length(); idx++) {
                JSONObject lObj = lessons.optJSONObject(idx);
                // Non-object entries are skipped, so the strip can have fewer tabs than the array
                // has entries.
                if (lObj == null) continue;
                String lid = lObj.optString("id");
                Button lTab;
                // The active lesson's tab gets the filled style; a lesson without "num" is labeled
                // with its position counted from one, e.g. index 2 becomes lesson 3.
                if (lid.equals(activeLessonId)) lTab = Fa.makePrimaryBtn(ctx, lObj.optString("num", "درس " + Fa.fa(idx + 1)));
                else lTab = Fa.makeOutlineBtn(ctx, lObj.optString("num", "درس " + Fa.fa(idx + 1)));
                LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(-2, -2);
                lP.setMarginStart(Fa.dp(ctx, 6)); lTab.setLayoutParams(lP);
                lTab.setOnClickListener(new View.OnClickListener() {
                    // Each listener captures its own lid, so a tap selects that lesson and redraws
                    // the screen.
                    @Override public void onClick(View v) { activeLessonId = lid; renderContent(root, scroll); }
                });
                tabRow.addView(lTab);
            }
        }
        // The videos tab appears only for a non-empty array, and its label shows the video count.
        if (videos != null && videos.length() > 0) {
            Button vTab;
            if ("videos".equals(activeLessonId)) vTab = Fa.makeEmeraldBtn(ctx, "🎬 ویدئوها (" + Fa.fa(videos.length()) + ")");
            else vTab = Fa.makeOutlineBtn(ctx, "🎬 ویدئوها (" + Fa.fa(videos.length()) + ")");
            vTab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { activeLessonId = "videos"; renderContent(root, scroll); }
            });
            tabRow.addView(vTab);
        }
        tabSc.addView(tabRow);
        LinearLayout.LayoutParams scP = new LinearLayout.LayoutParams(-1, -2); scP.bottomMargin = Fa.dp(ctx, 12);
        tabSc.setLayoutParams(scP);
        root.addView(tabSc);

        // Guests only reach this check on chapter 1, since other chapters returned earlier; they
        // see a sign-in card instead of the list. If activeLessonId is "videos" but the chapter
        // has no videos array, the lesson lookup below runs and finds nothing, so the first lesson
        // shows.
        if ("videos".equals(activeLessonId) && videos != null) {
            if (!isLoggedIn) {
                LinearLayout wCard = Fa.makeTintedCard(ctx, Fa.C_SURFACE, Fa.C_BORDER);
                wCard.addView(Fa.makeText(ctx, "🔒 ویدئوهای آموزشی مخصوص اعضای پروفایل و مشترکین آموزینو است", 14.5f, Fa.C_TEXT, true));
                TextView wB = Fa.makeText(ctx, "برای تماشای ویدئوهای تدریس با ترافیک نیم‌بها، وارد پروفایل شوید یا اشتراک خود را فعال کنید.", 13, Fa.C_MUTED, false);
                wB.setPadding(0, Fa.dp(ctx, 6), 0, Fa.dp(ctx, 12)); wCard.addView(wB);
                Button bLog = Fa.makePrimaryBtn(ctx, "ورود به پروفایل / فعال‌سازی اشتراک");
                bLog.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { nav.openProfileLogin(); }
                });
                wCard.addView(bLog); root.addView(wCard);
                return;
            }
            renderVideos(root, videos);
            return;
        }

        // Falls back to the first lesson when the active id is not found
        JSONObject activeLesson = null;
        // Index of the shown lesson, used at the end to pick the following lesson for the next
        // button.
        int currentIdx = 0;
        if (lessons != null) {
            for (int idx = 0; idx < lessons.length(); idx++) {
                JSONObject lObj = lessons.optJSONObject(idx);
                if (lObj != null && lObj.optString("id").equals(activeLessonId)) { activeLesson = lObj; currentIdx = idx; break; }
            }
            // Fallback example: with activeLessonId "l1" and lesson ids "a" and "b", lesson "a" is
            // shown with currentIdx 0. This also covers the first render of a chapter whose ids do
            // not start at "l1".
            if (activeLesson == null && lessons.length() > 0) { activeLesson = lessons.optJSONObject(0); currentIdx = 0; }
        }
        // A chapter with no usable lesson shows only the banner and tab strip.
        if (activeLesson == null) return;

        LinearLayout secCard = Fa.makeCard(ctx);
        TextView sNum = Fa.makeChip(ctx, activeLesson.optString("num") + " • مطالعه آفلاین", Fa.C_EMERALD_SOFT, Fa.C_EMERALD);
        secCard.addView(sNum);
        TextView sTitle = Fa.makeText(ctx, activeLesson.optString("title"), 16, Fa.C_TEXT, true);
        sTitle.setPadding(0, Fa.dp(ctx, 8), 0, Fa.dp(ctx, 4)); secCard.addView(sTitle);
        TextView sSum = Fa.makeText(ctx, activeLesson.optString("summary"), 13.5f, Fa.C_MUTED, false);
        secCard.addView(sSum); root.addView(secCard);

        JSONArray sections = activeLesson.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject sec = sections.optJSONObject(i);
                if (sec == null) continue;
                LinearLayout sCard = Fa.makeCard(ctx);
                sCard.addView(Fa.makeText(ctx, "📘 " + sec.optString("heading"), 14.5f, Fa.C_INDIGO, true));
                TextView b2 = Fa.makeText(ctx, sec.optString("body"), 13.8f, Fa.C_TEXT, false);
                b2.setPadding(0, Fa.dp(ctx, 6), 0, 0); sCard.addView(b2);
                // The note box appears only when "note" is present and non-empty.
                if (sec.has("note") && !sec.optString("note").isEmpty()) {
                    LinearLayout nCard = Fa.makeTintedCard(ctx, Fa.C_SLATE_SOFT, Fa.C_BORDER);
                    nCard.setPadding(Fa.dp(ctx, 10), Fa.dp(ctx, 8), Fa.dp(ctx, 10), Fa.dp(ctx, 8));
                    // Edits the margins on the layout params the card already carries rather than
                    // replacing them, so any other settings on those params are kept.
                    LinearLayout.LayoutParams nP = (LinearLayout.LayoutParams) nCard.getLayoutParams();
                    nP.topMargin = Fa.dp(ctx, 8); nP.bottomMargin = 0;
                    nCard.addView(Fa.makeText(ctx, "💡 " + sec.optString("note"), 12.8f, Fa.C_MUTED, false));
                    sCard.addView(nCard);
                }
                root.addView(sCard);
            }
        }

        // optString yields an empty string when "goldenRule" is missing, which skips the card.
        String gRule = activeLesson.optString("goldenRule");
        if (!gRule.isEmpty()) {
            LinearLayout gCard = Fa.makeTintedCard(ctx, Fa.C_AMBER_SOFT, Color.parseColor("#FDE68A"));
            gCard.addView(Fa.makeText(ctx, "⭐ نکته طلایی درس", 14.5f, Fa.C_AMBER, true));
            TextView gB = Fa.makeText(ctx, gRule, 13.8f, Fa.C_TEXT, false);
            gB.setPadding(0, Fa.dp(ctx, 6), 0, 0); gCard.addView(gB); root.addView(gCard);
        }

        JSONArray kPoints = activeLesson.optJSONArray("keyPoints");
        // One card lists every key point as a bullet; an empty or missing array adds nothing.
        if (kPoints != null && kPoints.length() > 0) {
            LinearLayout kCard = Fa.makeCard(ctx);
            kCard.addView(Fa.makeText(ctx, "📌 نکات کلیدی و امتحانی", 14.5f, Fa.C_TEXT, true));
            for (int i = 0; i < kPoints.length(); i++) {
                TextView kp = Fa.makeText(ctx, "• " + kPoints.optString(i), 13.4f, Fa.C_MUTED, false);
                kp.setPadding(0, Fa.dp(ctx, 5), 0, 0); kCard.addView(kp);
            }
            root.addView(kCard);
        }

        JSONArray examples = activeLesson.optJSONArray("examples");
        if (examples != null) {
            // Worked examples are numbered from one in the heading, and their steps are numbered
            // from one inside each card.
            for (int i = 0; i < examples.length(); i++) {
                JSONObject ex = examples.optJSONObject(i);
                if (ex == null) continue;
                LinearLayout eCard = Fa.makeTintedCard(ctx, Color.parseColor("#F0F9FF"), Color.parseColor("#BAE6FD"));
                eCard.addView(Fa.makeText(ctx, "✏️ مثال حل‌شده " + Fa.fa(i + 1) + ": " + ex.optString("q"), 14.2f, Color.parseColor("#0369A1"), true));
                JSONArray st = ex.optJSONArray("steps");
                if (st != null) {
                    for (int k = 0; k < st.length(); k++) {
                        TextView stT = Fa.makeText(ctx, Fa.fa(k + 1) + ". " + st.optString(k), 13.4f, Fa.C_TEXT, false);
                        stT.setPadding(0, Fa.dp(ctx, 5), 0, 0); eCard.addView(stT);
                    }
                }
                root.addView(eCard);
            }
        }

        JSONArray tryIts = activeLesson.optJSONArray("tryIt");
        if (tryIts != null && tryIts.length() > 0) {
            for (int i = 0; i < tryIts.length(); i++) {
                JSONObject ti = tryIts.optJSONObject(i);
                if (ti == null) continue;
                // Reveal state is remembered per chapter, lesson and exercise index
                final String tryKey = chapterKey + ":" + activeLesson.optString("id") + ":" + i;
                // A missing key counts as hidden, so answers start collapsed until the user
                // reveals them.
                final boolean isRev = Boolean.TRUE.equals(revealedTryIts.get(tryKey));
                LinearLayout tCard = Fa.makeTintedCard(ctx, Fa.C_EMERALD_SOFT, Color.parseColor("#A7F3D0"));
                tCard.addView(Fa.makeText(ctx, "🧠 خودت امتحان کن " + Fa.fa(i + 1) + ": " + ti.optString("q"), 14.0f, Fa.C_TEXT, true));
                TextView ans = Fa.makeText(ctx, "✅ پاسخ و راه‌حل: " + ti.optString("a"), 13.4f, Fa.C_EMERALD, true);
                ans.setPadding(0, Fa.dp(ctx, 8), 0, 0); ans.setVisibility(isRev ? View.VISIBLE : View.GONE);
                Button bTog = Fa.makeOutlineBtn(ctx, isRev ? "🙈 مخفی کردن پاسخ" : "👁️ نمایش پاسخ و راه‌حل");
                LinearLayout.LayoutParams bTp = new LinearLayout.LayoutParams(-2, -2); bTp.topMargin = Fa.dp(ctx, 8); bTog.setLayoutParams(bTp);
                bTog.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Reads the answer's current visibility instead of isRev, because isRev
                        // was fixed when the card was built and would be wrong after the first
                        // tap.
                        boolean nowShow = ans.getVisibility() != View.VISIBLE;
                        // Recording the new state lets a later redraw show the answer the same
                        // way.
                        revealedTryIts.put(tryKey, nowShow);
                        ans.setVisibility(nowShow ? View.VISIBLE : View.GONE);
                        ((Button) v).setText(nowShow ? "🙈 مخفی کردن پاسخ" : "👁️ نمایش پاسخ و راه‌حل");
                    }
                });
                tCard.addView(bTog); tCard.addView(ans); root.addView(tCard);
            }
        }

        JSONArray traps = activeLesson.optJSONArray("traps");
        if (traps != null && traps.length() > 0) {
            LinearLayout trCard = Fa.makeTintedCard(ctx, Fa.C_ROSE_SOFT, Color.parseColor("#FECDD3"));
            trCard.addView(Fa.makeText(ctx, "⚠️ تله‌های امتحانی مهم", 14.2f, Fa.C_ROSE, true));
            for (int i = 0; i < traps.length(); i++) {
                TextView tp = Fa.makeText(ctx, "• " + traps.optString(i), 13.3f, Fa.C_TEXT, false);
                tp.setPadding(0, Fa.dp(ctx, 5), 0, 0); trCard.addView(tp);
            }
            root.addView(trCard);
        }

        // With three lessons and currentIdx 1 the button targets index 2; at index 2 there is no
        // next lesson, so the end button opens the practice bank instead.
        if (lessons != null && (currentIdx + 1 < lessons.length())) {
            final String nextL = lessons.optJSONObject(currentIdx + 1).optString("id");
            Button bNext = Fa.makePrimaryBtn(ctx, "درس بعدی (" + lessons.optJSONObject(currentIdx + 1).optString("num") + ") ←");
            bNext.setOnClickListener(new View.OnClickListener() {
                // The redraw keeps the old scroll position, so the view is scrolled back to the
                // top to show the start of the next lesson.
                @Override public void onClick(View v) { activeLessonId = nextL; renderContent(root, scroll); scroll.smoothScrollTo(0, 0); }
            });
            root.addView(bNext);
        } else {
            Button bEnd = Fa.makeEmeraldBtn(ctx, "پایان درس‌های این فصل: رفتن به بانک تمرین");
            bEnd.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { nav.openPracticeForChapter(chapterKey); }
            });
            root.addView(bEnd);
        }
    }

    /**
     * Adds an info card, then one card per video with an empty slot, a play button and an
     * open-externally button; no WebView exists until play is tapped.
     */
    private void renderVideos(LinearLayout root, JSONArray videos) {
        LinearLayout wCard = Fa.makeTintedCard(ctx, Fa.C_INDIGO_SOFT, Fa.C_BORDER);
        wCard.addView(Fa.makeText(ctx, "ویدئوهای آموزشی (آپارات، ترافیک نیم‌بها)", 14.5f, Fa.C_INDIGO, true));
        wCard.addView(Fa.makeText(ctx, "برای تماشای هر ویدئو داخل برنامه روی «پخش ویدئو» بزنید (نیازمند اتصال اینترنت).", 12.5f, Fa.C_MUTED, false));
        root.addView(wCard);

        for (int i = 0; i < videos.length(); i++) {
            JSONObject vid = videos.optJSONObject(i);
            if (vid == null) continue;
            // The same uid feeds both the embed URL and the external URL, each time passed through
            // Uri.encode so special characters cannot break the path.
            final String uid = vid.optString("uid");
            LinearLayout vCard = Fa.makeCard(ctx);
            vCard.addView(Fa.makeChip(ctx, vid.optString("tag") + " • " + vid.optString("duration"), Fa.C_SLATE_SOFT, Fa.C_MUTED));
            TextView vT = Fa.makeText(ctx, vid.optString("title"), 14.5f, Fa.C_TEXT, true);
            vT.setPadding(0, Fa.dp(ctx, 8), 0, Fa.dp(ctx, 8)); vCard.addView(vT);

            final LinearLayout slot = new LinearLayout(ctx); slot.setOrientation(LinearLayout.VERTICAL);
            Button bPlay = Fa.makePrimaryBtn(ctx, "▶ پخش ویدئو در برنامه");
            bPlay.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clearing the slot first makes repeated taps replace the player instead of
                    // stacking several WebViews.
                    slot.removeAllViews();
                    WebView wv = new WebView(ctx);
                    // JavaScript and DOM storage are switched on for the embedded player page.
                    WebSettings ws = wv.getSettings(); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
                    // With a plain WebViewClient, links followed from the player load inside this
                    // WebView rather than being handed to an outside app.
                    wv.setWebViewClient(new WebViewClient());
                    // The player gets the full width and a fixed height of 210 dp inside the card.
                    wv.setLayoutParams(new LinearLayout.LayoutParams(-1, Fa.dp(ctx, 210)));
                    wv.loadUrl("https://www.aparat.com/video/video/embed/videohash/" + android.net.Uri.encode(uid) + "/vt/frame");
                    slot.addView(wv);
                }
            });
            Button bExt = Fa.makeOutlineBtn(ctx, "باز کردن در مرورگر / آپارات ↗");
            LinearLayout.LayoutParams peP = new LinearLayout.LayoutParams(-1, -2); peP.topMargin = Fa.dp(ctx, 8); bExt.setLayoutParams(peP);
            bExt.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens the video's page in an outside app; as with the other external link,
                    // any launch failure is ignored.
                    try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.aparat.com/v/" + android.net.Uri.encode(uid))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ig) {}
                }
            });
            vCard.addView(slot); vCard.addView(bPlay); vCard.addView(bExt); root.addView(vCard);
        }
    }
}
