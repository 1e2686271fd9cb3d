/*
 * Keeps the app's local state on the device in two stores: a SQLite database of per-question
 * practice answers, server-reported completions, bookmarks and study logs, and a private
 * SharedPreferences file of cookies, cached JSON, settings and counters. Answers and study logs
 * carry a synced flag. Callers fetch unsynced rows as JSON batches and then mark each row synced
 * by its key, so repeated fetch-and-mark rounds drain the backlog. Server completions are a
 * separate table that is wholly replaced from the server's array and cleared on sign-out.
 * Preference writes use apply(), so later reads in the same process see the new value at once.
 */
package ir.ralrovo.riaziamoz;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalStore extends SQLiteOpenHelper {
  private static final String DB_NAME = "riaziamoz_local.db";
  /**
   * Raising this version makes SQLiteOpenHelper call onUpgrade, which only reruns onCreate.
   * Missing tables get created, but columns of existing tables are never altered.
   */
  private static final int DB_VER = 3;
  private static final String PREF_NAME = "riaziamoz_prefs";
  private final SharedPreferences prefs;

  public LocalStore(Context c) {
    // Both the helper and the preferences take the application context, so neither keeps a
    // shorter-lived context alive.
    super(c.getApplicationContext(), DB_NAME, null, DB_VER);
    prefs = c.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // There is one row per chapter and question pair. Saving again overwrites the row, and synced
    // stays 0 until the row has been sent.
    db.execSQL("CREATE TABLE IF NOT EXISTS practice_answers (chapter_key TEXT NOT NULL, question_id TEXT NOT NULL, selected_option INTEGER NOT NULL, is_correct INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL, PRIMARY KEY (chapter_key, question_id))");
    db.execSQL("CREATE TABLE IF NOT EXISTS server_completions (chapter_key TEXT NOT NULL, question_id TEXT NOT NULL, is_correct INTEGER NOT NULL, PRIMARY KEY (chapter_key, question_id))");
    db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (chapter_key TEXT NOT NULL, question_id TEXT NOT NULL, saved_at INTEGER NOT NULL, PRIMARY KEY (chapter_key, question_id))");
    // The autoincrement id is the handle that getUnsyncedStudyLogs hands out and
    // markStudyLogSynced takes back.
    db.execSQL("CREATE TABLE IF NOT EXISTS study_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, minutes INTEGER NOT NULL, topic TEXT NOT NULL, study_date TEXT NOT NULL, synced INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Tables are created with IF NOT EXISTS, so this only adds missing ones.
    onCreate(db);
  }

  public String getAccountCookie() { return prefs.getString("account_cookie", ""); }
  /**
   * A null value is stored as the empty string, so the getter returns "" whether the value was
   * never set or was cleared.
   */
  public void setAccountCookie(String v) { prefs.edit().putString("account_cookie", v == null ? "" : v).apply(); }
  
  public String getStudentSessionCookie() { return prefs.getString("student_session_cookie", ""); }
  public void setStudentSessionCookie(String v) { prefs.edit().putString("student_session_cookie", v == null ? "" : v).apply(); }
  
  public void saveProfileJson(String json) { prefs.edit().putString("cached_profile_json", json == null ? "" : json).apply(); }
  public String getCachedProfileJson() { return prefs.getString("cached_profile_json", ""); }
  public void saveSettingsJson(String json) { prefs.edit().putString("cached_settings_json", json == null ? "" : json).apply(); }
  public String getCachedSettingsJson() { return prefs.getString("cached_settings_json", ""); }

  public boolean isDarkMode() { return prefs.getBoolean("dark_mode", false); }
  public void setDarkMode(boolean enabled) { prefs.edit().putBoolean("dark_mode", enabled).apply(); }

  public int getBestSpeedScore() { return prefs.getInt("best_speed_score", 0); }
  /**
   * The stored value only ever rises. With a best of 40, a score of 35 is ignored and a score of
   * 52 is stored.
   */
  public void updateBestSpeedScore(int score) {
    if (score > getBestSpeedScore()) {
      prefs.edit().putInt("best_speed_score", score).apply();
    }
  }

  public int getFlashcardMasteredCount() { return prefs.getInt("flashcard_mastered_count", 0); }
  /**
   * The count is read and then written back plus one in separate steps.
   */
  public void incrementFlashcardMastered() {
    prefs.edit().putInt("flashcard_mastered_count", getFlashcardMasteredCount() + 1).apply();
  }

  public int getDailyStreak() { return prefs.getInt("daily_streak", 1); }
  /**
   * Only equality with the last stored date string is checked. The calls A, A, B change the streak
   * by +1, +0, +1, and the streak never drops below 1.
   */
  public void recordDailyActivity(String dateStr) {
    String lastActiveDate = prefs.getString("last_active_date", "");
    if (dateStr.equals(lastActiveDate)) return;
    int currentStreak = prefs.getInt("daily_streak", 0);
    prefs.edit()
      .putString("last_active_date", dateStr)
      .putInt("daily_streak", Math.max(1, currentStreak + 1))
      .apply();
  }

  /**
   * Returns the new state: true means the question is now bookmarked, false means the bookmark was
   * removed. The existence check and the write are separate statements.
   */
  public boolean toggleBookmark(String chapter, String qId) {
    SQLiteDatabase db = getWritableDatabase();
    boolean exists = false;
    try (Cursor c = db.rawQuery("SELECT 1 FROM bookmarks WHERE chapter_key=? AND question_id=?", new String[]{chapter, qId})) {
      if (c.moveToFirst()) exists = true;
    }
    if (exists) {
      db.delete("bookmarks", "chapter_key=? AND question_id=?", new String[]{chapter, qId});
      return false;
    } else {
      ContentValues cv = new ContentValues();
      cv.put("chapter_key", chapter);
      cv.put("question_id", qId);
      cv.put("saved_at", System.currentTimeMillis());
      db.insertWithOnConflict("bookmarks", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
      return true;
    }
  }

  public Set<String> getBookmarkedIds(String chapter) {
    Set<String> ids = new HashSet<>();
    SQLiteDatabase db = getReadableDatabase();
    // Any query error is swallowed, so the caller gets whatever ids were collected so far,
    // possibly an empty set.
    try (Cursor c = db.rawQuery("SELECT question_id FROM bookmarks WHERE chapter_key=?", new String[]{chapter})) {
      while (c.moveToNext()) {
        ids.add(c.getString(0));
      }
    } catch (Exception e) {}
    return ids;
  }

  /**
   * Same as saveLiveChaptersJson. Both names write the same preference key.
   */
  public void setLiveChaptersJson(String json) { saveLiveChaptersJson(json); }
  
  public void saveLiveChaptersJson(String json) { prefs.edit().putString("live_chapters_json", json == null ? "" : json).apply(); }
  public String getLiveChaptersJson() { return prefs.getString("live_chapters_json", ""); }
  /**
   * The key is appended to a fixed prefix, so each practice key gets its own preference entry.
   */
  public void saveLivePracticeJson(String key, String json) { prefs.edit().putString("live_practice_" + key, json == null ? "" : json).apply(); }
  public String getLivePracticeJson(String key) { return prefs.getString("live_practice_" + key, ""); }
  
  /**
   * The delete and all the inserts run in one transaction. If anything throws, endTransaction runs
   * without success being set, the work rolls back and the old rows remain. A null array simply
   * empties the table.
   */
  public void replaceServerCompletions(JSONArray arr) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      db.delete("server_completions", null, null);
      if (arr != null) {
        for (int i = 0; i < arr.length(); i++) {
          JSONObject obj = arr.optJSONObject(i);
          // Non-object entries are skipped. A missing field becomes "" through optString.
          if (obj == null) continue;
          ContentValues cv = new ContentValues();
          cv.put("chapter_key", obj.optString("chapter_key"));
          // The server names the question id "question_key".
          cv.put("question_id", obj.optString("question_key"));
          // Only an exact 1 counts as correct, so 2 or a missing value stores 0.
          cv.put("is_correct", obj.optInt("is_correct", 0) == 1 ? 1 : 0);
          db.insertWithOnConflict("server_completions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Maps question id to 0 or 1 for a single chapter. Errors are swallowed and yield a partial or
   * empty map.
   */
  public Map<String, Integer> getServerCompletions(String key) {
    Map<String, Integer> ans = new HashMap<>();
    SQLiteDatabase db = getReadableDatabase();
    try (Cursor c = db.rawQuery("SELECT question_id, is_correct FROM server_completions WHERE chapter_key=?", new String[]{key})) {
      while (c.moveToNext()) ans.put(c.getString(0), c.getInt(1));
    } catch (Exception e) {}
    return ans;
  }
  
  public void saveSelectedChapter(String key) { prefs.edit().putString("selected_chapter", key).apply(); }
  public String getSelectedChapter() { return prefs.getString("selected_chapter", "g7-ch5"); }
  public void saveActiveBaseUrl(String url) { prefs.edit().putString("active_base_url", url).apply(); }
  public String getActiveBaseUrl() { return prefs.getString("active_base_url", "https://app.example"); }
  /**
   * The window is 10 × 60 × 1000 = 600000 ms. With the default of 0 it returns false.
   */
  public boolean wasLiveNotifiedRecently() { long last = prefs.getLong("last_live_notified_at", 0L); return System.currentTimeMillis() - last < 10 * 60 * 1000L; }
  public void markLiveNotifiedNow() { prefs.edit().putLong("last_live_notified_at", System.currentTimeMillis()).apply(); }
  /**
   * The set is copied because the instance that getStringSet returns must not be modified by
   * callers.
   */
  public Set<String> getKnownSessionIds() { return new HashSet<>(prefs.getStringSet("known_session_ids", new HashSet<>())); }
  public void saveKnownSessionIds(Set<String> ids) { prefs.edit().putStringSet("known_session_ids", ids).apply(); }
  
  /**
   * This drops the cookies and cached profile and clears server completions, ignoring any database
   * error. Settings, local answers, bookmarks and study logs are kept.
   */
  public void clearAuth() {
    prefs.edit()
      .remove("account_cookie")
      .remove("student_session_cookie")
      .remove("cached_profile_json")
      .apply();
    try {
      getWritableDatabase().delete("server_completions", null, null);
    } catch (Exception e) {}
  }

  public void savePracticeAnswer(String key, String id, int selected, boolean correct, boolean sync) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("chapter_key", key);
    cv.put("question_id", id);
    cv.put("selected_option", selected);
    cv.put("is_correct", correct ? 1 : 0);
    cv.put("synced", sync ? 1 : 0);
    cv.put("updated_at", System.currentTimeMillis());
    // Replacing the row also replaces its synced flag, so re-answering with sync=false marks an
    // already synced answer as pending again.
    db.insertWithOnConflict("practice_answers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public void markPracticeSynced(String key, String id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("synced", 1);
    // If the row does not exist, the update matches nothing and does nothing.
    db.update("practice_answers", cv, "chapter_key=? AND question_id=?", new String[]{key, id});
  }

  public Map<String, Integer> getPracticeSelections(String key) {
    Map<String, Integer> ans = new HashMap<>();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT question_id, selected_option FROM practice_answers WHERE chapter_key=?", new String[]{key})) {
      while (c.moveToNext()) ans.put(c.getString(0), c.getInt(1));
    }
    return ans;
  }

  /**
   * Counts correct local answers across every chapter, not only one.
   */
  public int getTotalOfflineCorrectCount() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM practice_answers WHERE is_correct=1", null)) {
      if (c.moveToFirst()) return c.getInt(0);
    }
    return 0;
  }

  public JSONArray getUnsyncedPracticeAnswers() {
    JSONArray arr = new JSONArray();
    // Rows come in batches of at most 30, in no set order. The selected option is not included,
    // and is_correct is sent as a boolean.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT chapter_key, question_id, is_correct FROM practice_answers WHERE synced=0 LIMIT 30", null)) {
      while (c.moveToNext()) {
        JSONObject obj = new JSONObject();
        try {
          obj.put("chapter_key", c.getString(0));
          obj.put("question_id", c.getString(1));
          obj.put("is_correct", c.getInt(2) == 1);
          arr.put(obj);
        } catch (Exception e) {}
      }
    }
    return arr;
  }

  public long addLocalStudyLog(int minutes, String topic, String date, boolean sync) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("minutes", minutes);
    cv.put("topic", topic);
    cv.put("study_date", date);
    cv.put("synced", sync ? 1 : 0);
    cv.put("created_at", System.currentTimeMillis());
    // Returns the new row id, or -1 if the insert fails.
    return db.insert("study_logs", null, cv);
  }

  public int getUnsyncedStudyMinutes() {
    // COALESCE turns the NULL sum of an empty result into 0.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(minutes), 0) FROM study_logs WHERE synced=0", null)) {
      if (c.moveToFirst()) return c.getInt(0);
    }
    return 0;
  }

  public JSONArray getUnsyncedStudyLogs() {
    JSONArray arr = new JSONArray();
    // Returns at most 20 rows, oldest id first. The ids are meant to be passed to
    // markStudyLogSynced after upload.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT id, minutes, topic FROM study_logs WHERE synced=0 ORDER BY id ASC LIMIT 20", null)) {
      while (c.moveToNext()) {
        JSONObject obj = new JSONObject();
        try {
          obj.put("id", c.getLong(0));
          obj.put("minutes", c.getInt(1));
          obj.put("topic", c.getString(2));
          arr.put(obj);
        } catch (Exception e) {}
      }
    }
    return arr;
  }

  public void markStudyLogSynced(long id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("synced", 1);
    db.update("study_logs", cv, "id=?", new String[]{String.valueOf(id)});
  }
}
