/*
 * Builds the scrollable practice-bank screen for the chapter the store reports as selected. The
 * screen has a chapter picker, three filter rows, a page of question cards and pager bars. All
 * screen state lives in the filter fields, the page number and the open-solution map. Every
 * chapter, filter, page or answer click changes that state and calls renderContent again, which
 * clears the root and rebuilds everything from the repository and the local store. Multiple-choice
 * answers are saved locally, redrawn at once, then sent to the server on a background thread when
 * an account cookie exists. Guests see only chapter 1, and at most five of its matching questions.
 */
package ir.ralrovo.riaziamoz;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * نمای بانک تمرین: سؤالات تستی تعاملی و تشریحی بازشونده، فیلترهای نوع/درس/سطح (از جمله حالت نشان‌شده)
 * و صفحه‌بندی.
 */
public class PracticeView {

    /**
     * Used both for the page-count ceiling and for the slice bounds of each page, so changing it
     * keeps the two consistent.
     */
    private static final int PAGE_SIZE = 12; // ۱۲ سؤال در هر صفحه

    /**
     * Optional; both login buttons check it for null, so a tap does nothing if it was never set.
     */
    private Runnable onOpenProfile;

    private final Context ctx;
    private final CurriculumRepo repo;
    private final LocalStore store;
    private final ApiClient api;   // هماهنگ‌سازی پاسخ‌ها با سرور
    /**
     * Optional and null-checked; it is run only after a server sync succeeds, whether or not the
     * reply carried rewards.
     */
    private final Runnable onRewardUpdated; // پس از ثبت پاسخ در سرور فراخوانی می‌شود

    public void setOnOpenProfile(Runnable r) { this.onOpenProfile = r; }

    public PracticeView(Context ctx, CurriculumRepo repo, LocalStore store,
                        ApiClient api, Runnable onRewardUpdated) {
        this.ctx = ctx;
        this.repo = repo;
        this.store = store;
        this.api = api;
        this.onRewardUpdated = onRewardUpdated;
    }

    /**
     * These fields outlive each render, so a rebuild keeps the user's choices. The value saved is
     * not a question kind of its own: it turns on both kinds and then keeps only bookmarked ids.
     */
    private String typeFilter = "all";   // all | mcq | desc | saved
    private String lessonFilter = "all"; // all | شناسه درس
    /**
     * Compared exactly against each question's level string, where a question with no level counts
     * as the default level.
     */
    private String levelFilter = "all";  // all | ساده/متوسط/پیشرفته/امتحانی
    /**
     * Page numbers start at 1. Every filter or chapter change resets this to 1, and renderContent
     * clamps it into the valid range on each render.
     */
    private int page = 1;                      // صفحه جاری

    // وضعیت باز یا بسته بودن پاسخنامه هر سؤال تشریحی
    private final Map<String, Boolean> openDescSolutions = new HashMap<>();

    /**
     * Call once to get the outer view. The returned ScrollView and its inner root are captured by
     * every listener, so later renders replace the root's children in place instead of creating a
     * new screen.
     */
    public View build() {
        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(Fa.C_BG);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(ctx, 14);
        root.setPadding(pad, pad, pad, Fa.dp(ctx, 24));
        scroll.addView(root);
        renderContent(root, scroll);
        return scroll;
    }

    /**
     * Rebuilds the whole screen from scratch and is re-entered from listeners after each state
     * change. Order matters: picker, filters, access check, collection, guest cap, pagination,
     * then cards.
     */
    private void renderContent(LinearLayout root, ScrollView scroll) {
        root.removeAllViews();
        String chapterVal = store.getSelectedChapter();
        JSONObject chapter = repo.getChapter(chapterVal);
        // The children were already removed above, so an unknown chapter leaves the screen
        // completely empty, with no picker either.
        if (chapter == null) return;
        // Falls back to the stored selection when the chapter has no key. This key is used for
        // every store lookup below: bookmarks, selections and server completions.
        String chapterKey = chapter.optString("key", chapterVal);

        // انتخابگر پایه/فصل
        root.addView(Fa.buildGradeChapterPicker(ctx, repo, chapterKey, false, new Fa.OnChapterPick() {
            @Override public void onPick(String key) {
                store.saveSelectedChapter(key);
                // Only the lesson filter is reset, because lesson ids belong to the previous
                // chapter; the type and level filters carry over to the new chapter.
                lessonFilter = "all"; page = 1;
                renderContent(root, scroll);
            }
        }));

        JSONArray open = chapter.optJSONArray("openPractice");
        JSONArray desc = chapter.optJSONArray("descriptivePractice");
        // Missing arrays count as zero questions, so the collection loops below never touch a null
        // array.
        int openCount = open != null ? open.length() : 0;
        int descCount = desc != null ? desc.length() : 0;

        // پنل فیلتر
        LinearLayout filter = Fa.makeTintedCard(ctx, Fa.C_SURFACE, Fa.C_BORDER);
        filter.addView(Fa.makeText(ctx, "بانک تمرین " + chapter.optString("title") + " (" + Fa.fa(openCount + descCount) + " سوال آفلاین و آنلاین)",
                14.8f, Fa.C_TEXT, true));
        TextView bankHint = Fa.makeText(ctx,
                "سوالات استاندارد کتاب درسی و آزمون‌های آزمایشی، قابل استفاده حتی بدون اینترنت. با اتصال اینترنت پاسخ‌های درست روی جایزه +۰/۲۵ ذخیره می‌شوند.",
                12.3f, Fa.C_MUTED, false);
        bankHint.setPadding(0, Fa.dp(ctx, 4), 0, Fa.dp(ctx, 10));
        filter.addView(bankHint);

        // فیلتر نوع سؤال
        Set<String> bookmarked = store.getBookmarkedIds(chapterKey);
        // Each option is a {value, label} pair. The saved count comes from the bookmark set read
        // once per render, so toggling a bookmark updates its chip immediately but updates this
        // count only on the next render.
        filter.addView(makeFilterRow(new String[][]{
                {"all", "همه (" + Fa.fa(openCount + descCount) + ")"},
                {"mcq", "تستی (" + Fa.fa(openCount) + ")"},
                {"desc", "تشریحی (" + Fa.fa(descCount) + ")"},
                {"saved", "نشان‌شده (" + Fa.fa(bookmarked.size()) + ")"}
        }, typeFilter, new OnPick() {
            @Override public void pick(String v) { typeFilter = v; page = 1; renderContent(root, scroll); }
        }));

        // فیلتر درس؛ بدون فهرست درس‌ها چهار درس پیش‌فرض ساخته می‌شود
        JSONArray lessons = chapter.optJSONArray("lessons");
        // A chapter with no lessons array, or an empty one, gets four placeholder lessons. For
        // example, a null lessons array gives topicCount 4 and five choices in total, including
        // the all option.
        int topicCount = lessons != null && lessons.length() > 0 ? lessons.length() : 4;
        String[][] lessonChoices = new String[topicCount + 1][2];
        // درس‌ها از فهرست فصل (id/num) — فیلد cat سؤال‌ها با همین id ها مقایسه می‌شود
        lessonChoices[0] = new String[]{"all", "همه درس‌ها"};
        for (int i = 0; i < topicCount; i++) {
            JSONObject les = lessons != null ? lessons.optJSONObject(i) : null;
            // An entry missing id or num, or having it empty, falls back to l1, l2 and so on with
            // a numbered label. For example, a third entry with no id becomes l3, which is one of
            // the ids lessonName knows.
            String idv = les != null && !(les.optString("id")).isEmpty() ? les.optString("id") : ("l" + (i + 1));
            String numv = les != null && !(les.optString("num")).isEmpty() ? les.optString("num") : ("درس " + Fa.fa(i + 1));
            lessonChoices[i + 1] = new String[]{idv, numv};
        }
        filter.addView(makeFilterRow(lessonChoices, lessonFilter, new OnPick() {
            @Override public void pick(String v) { lessonFilter = v; page = 1; renderContent(root, scroll); }
        }));

        // فیلتر سطح (ساده/متوسط/پیشرفته/امتحانی)
        filter.addView(makeFilterRow(new String[][]{
                {"all", "همه سطوح"}, {"ساده", "ساده"}, {"متوسط", "متوسط"},
                {"پیشرفته", "پیشرفته"}, {"امتحانی", "امتحانی"}
        }, levelFilter, new OnPick() {
            @Override public void pick(String v) { levelFilter = v; page = 1; renderContent(root, scroll); }
        }));
        root.addView(filter);

        // کاربر وارد‌شده با وجود کوکی حساب تشخیص داده می‌شود
        // An empty cookie is treated as guest; any non-empty value counts as signed in, and no
        // further check is made here.
        boolean hasAccount = !store.getAccountCookie().isEmpty();

        // مهمان فقط به فصل ۱ دسترسی دارد
        int chapterNum = chapter.optInt("chapterNum", 1);
        // The filters are already added at this point, so a guest on a locked chapter still sees
        // them above the lock card. The return skips the questions and pagers entirely.
        if (!hasAccount && chapterNum != 1) {
            LinearLayout hiddenCard = Fa.makeTintedCard(ctx, Fa.C_SURFACE, Fa.C_BORDER);
            hiddenCard.addView(Fa.makeText(ctx, "🔒 بانک سوال این فصل مخصوص اعضای پروفایل و مشترکین ریاضی‌آموز است",
                    14.8f, Fa.C_TEXT, true));
            TextView hiddenHint = Fa.makeText(ctx,
                    "در حالت مهمان فقط ۵ سوال اول فصل ۱ برای پیش‌نمایش باز است. برای دسترسی به تمام ۵٬۲۷۴ سوال استاندارد وارد پروفایل شوید یا اشتراک فعال کنید.",
                    13f, Fa.C_MUTED, false);
            hiddenHint.setPadding(0, Fa.dp(ctx, 6), 0, Fa.dp(ctx, 12));
            hiddenCard.addView(hiddenHint);
            Button loginBtn = Fa.makePrimaryBtn(ctx, "ورود به پروفایل / فعال‌سازی اشتراک");
            loginBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (onOpenProfile != null) onOpenProfile.run(); } });
            hiddenCard.addView(loginBtn);
            root.addView(hiddenCard);
            return;
        }

        // گردآوری سؤال‌های منطبق با فیلترها
        List<ItemWrap> all = new ArrayList<>();
        // The saved choice enables both kinds; the bookmark check inside each loop then narrows
        // the result.
        boolean wantMcq = "all".equals(typeFilter) || "mcq".equals(typeFilter) || "saved".equals(typeFilter);
        boolean wantDesc = "all".equals(typeFilter) || "desc".equals(typeFilter) || "saved".equals(typeFilter);
        // All multiple-choice questions are collected before all descriptive ones, so the
        // displayed numbering always lists multiple-choice questions first.
        if (wantMcq) for (int i = 0; i < openCount; i++) {
            JSONObject q = open.optJSONObject(i);
            if (q == null || !matchesFilter(q)) continue;
            if ("saved".equals(typeFilter) && !bookmarked.contains(q.optString("id"))) continue;
            all.add(new ItemWrap("mcq", q));
        }
        if (wantDesc) for (int i = 0; i < descCount; i++) {
            JSONObject q = desc.optJSONObject(i);
            if (q == null || !matchesFilter(q)) continue;
            if ("saved".equals(typeFilter) && !bookmarked.contains(q.optString("id"))) continue;
            all.add(new ItemWrap("desc", q));
        }

        // محدودیت نمایش برای مهمان‌ها — فقط ۵ سؤال
        if (!hasAccount && all.size() > 5) {
            // Copies the slice into a new list so that it no longer depends on the list it was cut
            // from.
            all = new ArrayList<>(all.subList(0, 5));
            // پیام باز کردن دسترسی کامل
            LinearLayout guestCta = Fa.makeTintedCard(ctx, Fa.C_INDIGO_SOFT, Fa.C_BORDER);
            guestCta.addView(Fa.makeText(ctx, "پیش‌نمایش مهمان: نمایش ۵ سوال اول این فصل • برای باز شدن تمام سوالات وارد پروفایل شوید یا اشتراک فعال کنید.",
                    12.6f, Fa.C_INDIGO, true));
            Button loginBtn = Fa.makePrimaryBtn(ctx, "ورود به پروفایل / فعال‌سازی اشتراک");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Fa.dp(ctx, 8);
            loginBtn.setLayoutParams(lp);
            loginBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (onOpenProfile != null) onOpenProfile.run(); } });
            guestCta.addView(loginBtn);
            root.addView(guestCta);
        }

        // صفحه‌بندی (PAGE_SIZE=12)
        int total = all.size();
        // For example, 30 matches give ceil(30/12) = 3 pages. Zero matches still give 1 page, so
        // the clamping below never produces page 0.
        int maxPage = Math.max(1, (int) Math.ceil((double) total / PAGE_SIZE));
        // Clamps a page left over from a larger result. For example, being on page 3 and then
        // filtering down to 13 items gives maxPage 2, so the view moves to page 2.
        if (page > maxPage) page = maxPage;
        if (page < 1) page = 1;
        // On page 3 of 30 items, from is 24 and to is min(36, 30) = 30, so the last page shows six
        // cards.
        int from = (page - 1) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, total);

        // An empty result always has maxPage 1, so the pager never appears together with the
        // empty-result card below.
        if (maxPage > 1) root.addView(buildPager(root, scroll, from, to, total, maxPage));

        if (all.isEmpty()) {
            LinearLayout empty = Fa.makeCard(ctx);
            empty.addView(Fa.makeText(ctx, "با این فیلترها سوالی یافت نشد. فیلترها را روی «همه» بگذارید.", 14f, Fa.C_MUTED, false));
            root.addView(empty);
            return;
        }

        // پاسخ‌های ذخیره‌شده محلی و وضعیت ثبت پاسخ سؤالات تستی در سرور
        Map<String, Integer> practiceSelections = store.getPracticeSelections(chapterKey);
        Map<String, Integer> srvDone = store.getServerCompletions(chapterKey);
        for (int idx = from; idx < to; idx++) {
            JSONObject q = all.get(idx).q;
            // qn is the position in the filtered list, not an id. The same question can therefore
            // show a different number under different filters.
            int qn = idx + 1;
            LinearLayout card = Fa.makeCard(ctx);

            // نوار برچسب‌ها
            LinearLayout meta = new LinearLayout(ctx);
            meta.setOrientation(LinearLayout.HORIZONTAL);
            meta.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            meta.setPadding(0, 0, 0, Fa.dp(ctx, 8));
            // برچسب تستی/تشریحی همراه شماره سؤال
            if ("mcq".equals(all.get(idx).kind)) {
                meta.addView(Fa.makeChip(ctx, "تستی " + Fa.fa(qn), Fa.C_INDIGO_SOFT, Fa.C_INDIGO));
            } else {
                meta.addView(Fa.makeChip(ctx, "تشریحی " + Fa.fa(qn), Fa.C_AMBER_SOFT, Fa.C_AMBER));
            }
            // Only the ids l1 to l4 give a chip; a question with any other cat value shows no
            // lesson chip.
            String lessonName = lessonName(q.optString("cat"));
            if (!lessonName.isEmpty()) {
                TextView lessonChip = Fa.makeChip(ctx, lessonName, Fa.C_SLATE_SOFT, Fa.C_MUTED);
                LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(-2, -2);
                lcp.setMarginStart(Fa.dp(ctx, 6));
                lessonChip.setLayoutParams(lcp);
                meta.addView(lessonChip);
            }
            // Uses the same default level as matchesFilter, so the chip and the filtering agree
            // for questions without a level.
            TextView levelChip = Fa.makeChip(ctx, q.optString("level", "متوسط"), Fa.C_EMERALD_SOFT, Fa.C_EMERALD);
            LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(-2, -2);
            lvp.setMarginStart(Fa.dp(ctx, 6));
            levelChip.setLayoutParams(lvp);
            meta.addView(levelChip);
            // وضعیت ثبت پاسخ در سرور (سبز: پاسخ درست ثبت‌شده، خاکستری: مرورشده)
            boolean isMcq = "mcq".equals(all.get(idx).kind);
            // Only multiple-choice questions get a server chip. A stored value of 1 means answered
            // correctly; any other stored value shows as reviewed.
            if (isMcq && srvDone.containsKey(q.optString("id"))) {
                boolean srvCorrect = (Integer.valueOf(1).equals(srvDone.get(q.optString("id"))));
                TextView srvChip = Fa.makeChip(ctx, srvCorrect ? "✓ ثبت‌شده در حساب" : "مرورشده در حساب",
                        srvCorrect ? Fa.C_EMERALD_SOFT : Fa.C_SLATE_SOFT,
                        srvCorrect ? Fa.C_EMERALD : Fa.C_MUTED);
                LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(-2, -2);
                scp.setMarginStart(Fa.dp(ctx, 6));
                srvChip.setLayoutParams(scp);
                meta.addView(srvChip);
            }

            // نشان‌گذاری سؤال
            String qId = q.optString("id");
            boolean marked = bookmarked.contains(qId);
            TextView bookmarkChip = Fa.makeChip(ctx, marked ? "نشان‌شده" : "نشان کردن",
                    marked ? Fa.C_AMBER_SOFT : Fa.C_SLATE_SOFT,
                    marked ? Fa.C_AMBER : Fa.C_MUTED);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.setMarginStart(Fa.dp(ctx, 6));
            bookmarkChip.setLayoutParams(bp);
            // Updates only this chip in place, without re-rendering, so the scroll position is
            // kept. toggleBookmark returns the new state, and that state drives the text,
            // background and colour.
            bookmarkChip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    boolean now = store.toggleBookmark(chapterKey, qId);
                    if (now) bookmarked.add(qId); else bookmarked.remove(qId);
                    bookmarkChip.setText(now ? "نشان‌شده" : "نشان کردن");
                    bookmarkChip.setBackground(Fa.roundBg(now ? Fa.C_AMBER_SOFT : Fa.C_SLATE_SOFT, 0, 0, Fa.dp(ctx, 99)));
                    bookmarkChip.setTextColor(now ? Fa.C_AMBER : Fa.C_MUTED);
                }
            });
            meta.addView(bookmarkChip);
            // Wraps the chip row so a card with many chips scrolls sideways instead of squeezing
            // them.
            HorizontalScrollView metaScroll = new HorizontalScrollView(ctx);
            metaScroll.setHorizontalScrollBarEnabled(false);
            metaScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            metaScroll.addView(meta);
            card.addView(metaScroll);

            TextView prompt = Fa.makeText(ctx, q.optString("prompt"), 14.5f, Fa.C_TEXT, true);
            prompt.setPadding(0, 0, 0, Fa.dp(ctx, 10));
            card.addView(prompt);

            if ("mcq".equals(all.get(idx).kind)) {
                // تست تعاملی
                int correctIdx = q.optInt("correct", 0);
                JSONArray opts = q.optJSONArray("options");
                // گزینه‌ای که کاربر قبلاً انتخاب کرده
                Integer prev = practiceSelections.get(q.optString("id"));
                boolean answered = prev != null;
                int selected = prev != null ? prev : -1;
                if (opts != null) for (int oi = 0; oi < opts.length(); oi++) {
                    // The letter index is capped at 3, so a fifth or later option reuses the
                    // fourth letter.
                    String label = Fa.OPT_LETTERS[Math.min(oi, 3)] + ") " + opts.optString(oi);
                    int bg = Fa.C_SURFACE, fg = Fa.C_TEXT, stroke = Fa.C_BORDER;
                    // The correct option is always green once answered. The user's choice is red
                    // only when it differs from the correct one, and other options stay neutral.
                    if (answered) {
                        if (oi == correctIdx) { bg = Fa.C_EMERALD_SOFT; fg = Fa.C_EMERALD; stroke = Fa.C_EMERALD; }
                        else if (oi == selected) { bg = Fa.C_ROSE_SOFT; fg = Fa.C_ROSE; stroke = Fa.C_ROSE; }
                    }
                    Button opt = Fa.makeButton(ctx, label, bg, fg, stroke);
                    opt.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                    lp.bottomMargin = Fa.dp(ctx, 6);
                    opt.setLayoutParams(lp);
                    final int pickIdx = oi;
                    opt.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            boolean isCorrect = pickIdx == correctIdx;
                            // ثبت محلی پاسخ و فعالیت روزانه
                            store.savePracticeAnswer(chapterKey, qId, pickIdx, isCorrect, false);
                            // Locale.US keeps the date key in ASCII digits whatever the device
                            // locale is.
                            store.recordDailyActivity(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                            // The redraw happens on the UI thread right away; the network call
                            // follows separately, so the feedback does not wait for the server.
                            renderContent(root, scroll); // نمایش فوری پاسخ صحیح/غلط
                            // ارسال پاسخ به سرور در پس‌زمینه
                            new Thread(new Runnable() { @Override public void run() {
                                String cookie = store.getAccountCookie();
                                // The cookie is re-read inside the thread. Without an account the
                                // answer stays only in the local store.
                                if (cookie.isEmpty()) return; // بدون حساب، تمرین محلی است
                                ApiClient.ApiResult ar = api.syncPracticeAnswer(chapterKey, qId, isCorrect);
                                // On failure nothing is marked as synced, so the local record
                                // keeps its unsynced state.
                                if (ar.ok()) {
                                    store.markPracticeSynced(chapterKey, qId);
                                    // اگر پاسخ سرور جوایز را داشت، کش پروفایل به‌روز می‌شود.
                                    if (ar.json != null && ar.json.has("rewards")) {
                                        try {
                                            String cachedProfileJson = store.getCachedProfileJson();
                                            if (!cachedProfileJson.isEmpty()) {
                                                org.json.JSONObject profileCache = new org.json.JSONObject(cachedProfileJson);
                                                profileCache.put("rewards", ar.json.getJSONObject("rewards"));
                                                store.saveProfileJson(profileCache.toString());
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                    // Runs on this background thread, after any cache write has
                                    // finished.
                                    if (onRewardUpdated != null) onRewardUpdated.run();
                                }
                            }}).start();
                        }
                    });
                    card.addView(opt);
                }
                // جعبه نتیجه و راه‌حل تستی
                if (answered) {
                    // The result box is built from the stored selection, not from the click, so it
                    // appears again after any re-render.
                    boolean correct = selected == correctIdx;
                    LinearLayout result = Fa.makeTintedCard(ctx, correct ? Fa.C_EMERALD_SOFT : Fa.C_ROSE_SOFT,
                            correct ? Fa.C_EMERALD : Fa.C_ROSE);
                    // Adjusts the box's existing layout margins so it sits right below the options
                    // with no trailing gap.
                    LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) result.getLayoutParams();
                    rp.topMargin = Fa.dp(ctx, 6);
                    rp.bottomMargin = 0;
                    result.addView(Fa.makeText(ctx,
                            (correct ? "آفرین! پاسخ درست: " : "راه‌حل درست: ") + q.optString("solution"), 13.2f, Fa.C_TEXT, false));
                    card.addView(result);
                }
            } else {
                // تشریحی — پاسخنامه قابل بازشدن
                String solutionKey = q.optString("id");
                // A missing entry counts as closed. The map is a field, so open solutions stay
                // open across re-renders and page changes, but they are not stored.
                boolean solutionOpen = Boolean.TRUE.equals(openDescSolutions.get(solutionKey));
                LinearLayout solution = Fa.makeTintedCard(ctx, Fa.C_SLATE_SOFT, Fa.C_BORDER);
                LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams) solution.getLayoutParams();
                sp.topMargin = Fa.dp(ctx, 8);
                sp.bottomMargin = 0;
                solution.addView(Fa.makeText(ctx, "پاسخنامه تشریحی:\n" + q.optString("solution"), 13.3f, Fa.C_TEXT, false));
                solution.setVisibility(solutionOpen ? View.VISIBLE : View.GONE);
                Button toggle = Fa.makeOutlineBtn(ctx, solutionOpen ? "🙈 پنهان کردن پاسخنامه" : "👁️ مشاهده پاسخنامه تشریحی");
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Reads the view's current visibility rather than the map, so the toggle
                        // works without a re-render, and then records the new state for later
                        // renders.
                        boolean next = solution.getVisibility() != View.VISIBLE;
                        openDescSolutions.put(solutionKey, next);
                        solution.setVisibility(next ? View.VISIBLE : View.GONE);
                        toggle.setText(next ? "🙈 پنهان کردن پاسخنامه" : "👁️ مشاهده پاسخنامه تشریحی");
                    }
                });
                card.addView(toggle);
                card.addView(solution);
            }
            root.addView(card);
        }

        // نوار صفحه‌بندی زیرین
        if (maxPage > 1) root.addView(buildPager(root, scroll, from, to, total, maxPage));
    }

    // نوار صفحه‌بندی — «قبلی | صفحه x از y | بعدی»
    private LinearLayout buildPager(final LinearLayout root, final ScrollView scroll,
                                    int from, int to, int total, final int maxPage) {
        LinearLayout box = Fa.makeCard(ctx);
        box.setPadding(Fa.dp(ctx, 12), Fa.dp(ctx, 10), Fa.dp(ctx, 12), Fa.dp(ctx, 10));
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        Button prev = Fa.makeOutlineBtn(ctx, "◀ قبلی");
        // Disabled on the first page; the next button below is likewise disabled on the last page.
        prev.setEnabled(page > 1);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (page > 1) { page--; renderContent(root, scroll); scroll.smoothScrollTo(0, 0); }
            }
        });
        TextView info = Fa.makeText(ctx,
                "صفحه " + Fa.fa(page) + " از " + Fa.fa(maxPage) + " (" + Fa.fa(from + 1) + "-" + Fa.fa(to) + " از " + Fa.fa(total) + ")",
                12.5f, Fa.C_INDIGO, true);
        info.setGravity(android.view.Gravity.CENTER);
        // A weight of 1 with zero width lets the info text take all the space between the two
        // buttons.
        info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        Button next = Fa.makeOutlineBtn(ctx, "بعدی ▶");
        next.setEnabled(page < maxPage);
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (page < maxPage) { page++; renderContent(root, scroll); scroll.smoothScrollTo(0, 0); }
            }
        });
        row.addView(prev);
        row.addView(info);
        row.addView(next);
        box.addView(row);
        return box;
    }

    private interface OnPick { void pick(String value); }

    /**
     * Builds one scrolling row of option buttons. The option whose value equals the current value
     * gets the primary style. A tap passes that option's value to the callback, which is expected
     * to store it and re-render.
     */
    private HorizontalScrollView makeFilterRow(String[][] options, String current, final OnPick onPick) {
        HorizontalScrollView scroll = new HorizontalScrollView(ctx);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (final String[] opt : options) {
            Button btn = opt[0].equals(current) ? Fa.makePrimaryBtn(ctx, opt[1]) : Fa.makeOutlineBtn(ctx, opt[1]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(Fa.dp(ctx, 6));
            btn.setLayoutParams(lp);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onPick.pick(opt[0]); }
            });
            row.addView(btn);
        }
        scroll.addView(row);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.bottomMargin = Fa.dp(ctx, 8);
        scroll.setLayoutParams(slp);
        return scroll;
    }

    private boolean matchesFilter(JSONObject q) {
        // The lesson filter is compared exactly with the question's cat. A question without cat
        // has an empty cat, so any specific lesson filter excludes it.
        if (!"all".equals(lessonFilter) && !lessonFilter.equals(q.optString("cat"))) return false;
        // سطح پیش‌فرض سؤال «متوسط» است
        String lv = q.optString("level", "متوسط");
        if (!"all".equals(levelFilter) && !levelFilter.equals(lv)) return false;
        return true;
    }

    // نام نمایشی شناسه درس
    private String lessonName(String lessonVal) {
        // Maps only four fixed ids; every other value, including an empty one, returns empty and
        // so gives no chip.
        switch (lessonVal) {
            case "l1": return "درس ۱"; case "l2": return "درس ۲";
            case "l3": return "درس ۳"; case "l4": return "درس ۴";
            default: return "";
        }
    }

    // آیتم سؤال (تستی یا تشریحی)
    private static class ItemWrap { final String kind; final JSONObject q; ItemWrap(String k, JSONObject j){kind=k;q=j;} }
}
