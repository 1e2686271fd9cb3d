/*
 * Holds the curriculum the lesson, practice, speed-game, flashcard and profile screens read: the
 * chapters bundled in assets/curriculum.json (an object keyed by chapter key), overlaid with the
 * website's live catalogue that ApiClient.syncCatalogAndBanks caches in LocalStore. A chapter of
 * the live catalogue is added or replaces the bundled one of the same key, and a chapter's cached
 * live practice bank replaces its openPractice and descriptivePractice. Each load builds a new
 * immutable snapshot and swaps it in at once, so views reading on the main thread never see a
 * half-built list while the sync thread reloads.
 */
package ir.ralrovo.riaziamoz;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurriculumRepo {
    private static final String ASSET = "curriculum.json";
    private static final String[] GRADE_NAMES = { "هفتم", "هشتم", "نهم" };

    /** One loaded state: chapters by key, and the same chapters in grade and chapter order. */
    private static final class Snapshot {
        final Map<String, JSONObject> byKey;
        final List<JSONObject> ordered;
        Snapshot(Map<String, JSONObject> byKey, List<JSONObject> ordered) { this.byKey = byKey; this.ordered = ordered; }
    }

    private final Context ctx;
    private final LocalStore store;
    private volatile Snapshot snap;

    public CurriculumRepo(Context ctx, LocalStore store) {
        this.ctx = ctx.getApplicationContext();
        this.store = store;
    }

    /** Loads once; later calls return at once. */
    public void ensureLoaded() { snapshot(); }

    /** Loads again, for a live catalogue or bank that the sync has just cached. */
    public synchronized void reload() { snap = load(); }

    /** The first reader, on whichever thread, loads the data. */
    private Snapshot snapshot() {
        Snapshot s = snap;
        if (s != null) return s;
        synchronized (this) {
            if (snap == null) snap = load();
            return snap;
        }
    }

    private Snapshot load() {
        Map<String, JSONObject> byKey = new LinkedHashMap<>();
        putAll(byKey, readAsset());
        String live = store.getLiveChaptersJson();
        if (!live.isEmpty()) {
            try { putAll(byKey, new JSONObject(live)); } catch (Exception ignored) {}
        }
        for (Map.Entry<String, JSONObject> e : byKey.entrySet()) {
            String bank = store.getLivePracticeJson(e.getKey());
            if (bank.isEmpty()) continue;
            try {
                JSONObject b = new JSONObject(bank);
                for (String field : new String[]{ "openPractice", "descriptivePractice" }) {
                    if (b.optJSONArray(field) != null) e.getValue().put(field, b.optJSONArray(field));
                }
            } catch (Exception ignored) {}
        }
        List<JSONObject> ordered = new ArrayList<>(byKey.values());
        Collections.sort(ordered, (a, b) -> a.optInt("grade") != b.optInt("grade")
                ? Integer.compare(a.optInt("grade"), b.optInt("grade"))
                : Integer.compare(a.optInt("chapterNum"), b.optInt("chapterNum")));
        return new Snapshot(Collections.unmodifiableMap(byKey), Collections.unmodifiableList(ordered));
    }

    /** Adds each chapter under its key, giving the object that key when it has none. */
    private static void putAll(Map<String, JSONObject> into, JSONObject chapters) {
        Iterator<String> keys = chapters.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject ch = chapters.optJSONObject(k);
            if (ch == null) continue;
            try {
                if (ch.optString("key").isEmpty()) ch.put("key", k);
                into.put(k, ch);
            } catch (Exception ignored) {}
        }
    }

    private JSONObject readAsset() {
        try (InputStream in = ctx.getAssets().open(ASSET)) {
            return new JSONObject(ApiClient.readAll(in));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public List<JSONObject> getOrderedChapters() { return snapshot().ordered; }

    public JSONObject getChapter(String key) { return key == null ? null : snapshot().byKey.get(key); }

    public List<JSONObject> getChaptersByGrade(int grade) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ch : snapshot().ordered) if (ch.optInt("grade") == grade) list.add(ch);
        return list;
    }

    /** An unknown chapter counts as grade 7, the first grade of the picker. */
    public int getGradeForChapter(String key) {
        JSONObject ch = getChapter(key);
        return ch != null ? ch.optInt("grade", 7) : 7;
    }

    /** "فصل ۵ • title", for the chapter buttons of the picker. */
    public String getCompactChapterLabel(String key) {
        JSONObject ch = getChapter(key);
        if (ch == null) return key;
        return "فصل " + Fa.fa(ch.optInt("chapterNum")) + " • " + ch.optString("title");
    }

    /** "هفتم • فصل ۵": grade and chapter only. */
    public String getShortChapterLabel(String key) {
        JSONObject ch = getChapter(key);
        if (ch == null) return key;
        int g = ch.optInt("grade", 7);
        String grade = g >= 7 && g <= 9 ? GRADE_NAMES[g - 7] : Fa.fa(g);
        return grade + " • فصل " + Fa.fa(ch.optInt("chapterNum"));
    }

    public int getTotalChapterCount() { return snapshot().ordered.size(); }

    public int getTotalQuestionCount() {
        int n = 0;
        for (JSONObject ch : snapshot().ordered) {
            JSONArray open = ch.optJSONArray("openPractice");
            JSONArray desc = ch.optJSONArray("descriptivePractice");
            n += (open != null ? open.length() : 0) + (desc != null ? desc.length() : 0);
        }
        return n;
    }

    public int getTotalLabCount() {
        int n = 0;
        for (JSONObject ch : snapshot().ordered) if (ch.optJSONObject("lab") != null) n++;
        return n;
    }
}
