/*
 * Shows review flashcards for the chapter selected in LocalStore, in one scrolling column that is
 * cleared and refilled on every change: a back-home button, a header with the mastered count, the
 * grade and chapter picker, the position line, one card and two buttons. The deck holds every key
 * point and golden rule of the chapter's lessons, each card with its lesson title on the front and
 * the point on the back. Tapping the card turns it over with a 3D turn about its vertical axis;
 * «بلد شدم» counts one mastered card in the store and moves on, «کارت بعدی» only moves on. The
 * position and the side shown live in fields, so a rebuild comes back to the same card.
 */
package ir.ralrovo.riaziamoz;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlashcardsView {
    private final Activity activity;
    private final CurriculumRepo repo;
    private final LocalStore store;
    private final Runnable onBack;

    /** Position in the deck; taken modulo the deck size, so it wraps to the first card. */
    private int index = 0;
    /** True while the card shows its back, the point itself. */
    private boolean showBack = false;

    public FlashcardsView(Activity activity, CurriculumRepo repo, LocalStore store, Runnable onBack) {
        this.activity = activity;
        this.repo = repo;
        this.store = store;
        this.onBack = onBack;
    }

    public View build() {
        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(Fa.C_BG);
        sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(activity, 14);
        root.setPadding(pad, pad, pad, Fa.dp(activity, 28));
        sv.addView(root);
        render(root);
        return sv;
    }

    /** Each card is {lesson title, point}: key points first, then the golden rule, lesson by lesson. */
    private List<String[]> buildDeck(JSONObject chapter) {
        List<String[]> deck = new ArrayList<>();
        JSONArray lessons = chapter != null ? chapter.optJSONArray("lessons") : null;
        if (lessons == null) return deck;
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject l = lessons.optJSONObject(i);
            if (l == null) continue;
            JSONArray points = l.optJSONArray("keyPoints");
            if (points != null) {
                for (int k = 0; k < points.length(); k++) deck.add(new String[]{ l.optString("title"), points.optString(k) });
            }
            if (!l.optString("goldenRule").isEmpty()) deck.add(new String[]{ l.optString("title"), "⭐ " + l.optString("goldenRule") });
        }
        return deck;
    }

    private void render(LinearLayout root) {
        root.removeAllViews();

        Button backHomeBtn = Fa.makeOutlineBtn(activity, "بازگشت به خانه");
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(-2, -2);
        backLp.bottomMargin = Fa.dp(activity, 12);
        backHomeBtn.setLayoutParams(backLp);
        backHomeBtn.setOnClickListener(v -> onBack.run());
        root.addView(backHomeBtn);

        LinearLayout hero = Fa.makeGradientCard(activity, Color.parseColor("#4F46E5"), Color.parseColor("#4338CA"));
        hero.addView(Fa.makeText(activity, "فلش‌کارت‌های مرور فرمول و نکات", 18f, Color.WHITE, true));
        hero.addView(Fa.makeChip(activity, "کارت‌های بلدشده: " + Fa.fa(store.getFlashcardMasteredCount()), Color.WHITE, Color.parseColor("#4338CA")));
        root.addView(hero);

        String selected = store.getSelectedChapter();
        root.addView(Fa.buildGradeChapterPicker(activity, repo, selected, false, key -> {
            store.saveSelectedChapter(key);
            index = 0;
            showBack = false;
            render(root);
        }));

        final List<String[]> deck = buildDeck(repo.getChapter(selected));
        if (deck.isEmpty()) {
            LinearLayout empty = Fa.makeCard(activity);
            empty.addView(Fa.makeText(activity, "برای این فصل هنوز کارتی ثبت نشده است؛ فصل دیگری را انتخاب کنید.", 14f, Fa.C_MUTED, false));
            root.addView(empty);
            return;
        }
        index = index % deck.size();
        final String[] current = deck.get(index);

        TextView pos = Fa.makeText(activity, "کارت " + Fa.fa(index + 1) + " از " + Fa.fa(deck.size()), 13f, Fa.C_INDIGO, true);
        pos.setGravity(Gravity.CENTER);
        pos.setPadding(0, 0, 0, Fa.dp(activity, 8));
        root.addView(pos);

        final LinearLayout card = Fa.makeTintedCard(activity, Fa.C_SURFACE, Fa.C_INDIGO);
        card.setGravity(Gravity.CENTER);
        card.setMinimumHeight(Fa.dp(activity, 200));
        card.setCameraDistance(8000 * activity.getResources().getDisplayMetrics().density);
        final TextView side = Fa.makeText(activity, "", 12f, Fa.C_MUTED, true);
        side.setGravity(Gravity.CENTER);
        final TextView face = Fa.makeText(activity, "", 16f, Fa.C_TEXT, true);
        face.setGravity(Gravity.CENTER);
        face.setPadding(0, Fa.dp(activity, 10), 0, 0);
        card.addView(side);
        card.addView(face);
        final Runnable fill = () -> {
            side.setText(showBack ? "پشت کارت • " + current[0] : "روی کارت • برای دیدن نکته بزنید");
            face.setText(showBack ? current[1] : current[0]);
            face.setTextColor(showBack ? Fa.C_EMERALD : Fa.C_TEXT);
        };
        fill.run();
        // The card turns to edge-on, changes side there, and turns on from the other edge.
        card.setOnClickListener(v -> card.animate().rotationY(90f).setDuration(160).withEndAction(() -> {
            showBack = !showBack;
            fill.run();
            card.setRotationY(-90f);
            card.animate().rotationY(0f).setDuration(160).start();
        }).start());
        root.addView(card);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button known = Fa.makeEmeraldBtn(activity, "بلد شدم");
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, -2, 1f);
        kp.setMarginEnd(Fa.dp(activity, 6));
        known.setLayoutParams(kp);
        known.setOnClickListener(v -> {
            store.incrementFlashcardMastered();
            next(root);
        });
        Button nextBtn = Fa.makeOutlineBtn(activity, "کارت بعدی");
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, -2, 1f);
        np.setMarginStart(Fa.dp(activity, 6));
        nextBtn.setLayoutParams(np);
        nextBtn.setOnClickListener(v -> next(root));
        row.addView(known);
        row.addView(nextBtn);
        root.addView(row);
    }

    private void next(LinearLayout root) {
        index++;
        showBack = false;
        render(root);
    }
}
