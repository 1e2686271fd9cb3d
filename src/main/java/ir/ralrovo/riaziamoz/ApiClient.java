/*
 * Sends the app's JSON and file-upload requests over HttpURLConnection, carries session cookies
 * through LocalStore, and wraps each outcome in an ApiResult. Each public call builds a request,
 * then goes through requestJson or uploadDocumentOrImage, which try the last working base URL
 * first and then the other one. The low-level sender attaches the stored cookies, writes the body,
 * saves any Set-Cookie values from the reply and parses the body as JSON. Some calls then write
 * profile, settings or catalog data back into the store. flushOfflineQueues replays practice
 * answers and study logs that were queued while offline.
 */
package ir.ralrovo.riaziamoz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    // Each address can be pointed elsewhere (a test server on this machine) by a system property.
    public static final String PRIMARY_BASE = System.getProperty("riaziamoz.primaryBase", "https://api.example");
    public static final String FALLBACK_BASE = System.getProperty("riaziamoz.fallbackBase", "https://backup.example");
    public static final String VOICE_STATE_URL = System.getProperty("riaziamoz.voiceStateUrl", "https://live.api.example/api/state");

    /**
     * Outcome of one request. A status of 0 is used throughout this class to mean no HTTP response
     * arrived, such as a network failure or bad input, and error then holds a user-facing message.
     */
    public static class ApiResult {
        public final int status;
        public final JSONObject json;
        public final String error;

        public ApiResult(int status, JSONObject json, String error) {
            this.status = status;
            this.json = json;
            this.error = error;
        }

        /**
         * A 2xx reply whose body was empty or not a JSON object still counts as not ok, because
         * json stays null. For example, a 204 with no body fails this check.
         */
        public boolean ok() {
            return status >= 200 && status < 300 && json != null;
        }
    }

    private final Context ctx;
    private final LocalStore store;

    public ApiClient(Context context, LocalStore store) {
        // The application context is kept so the client can outlive the Activity that created it
        // while still reaching the content resolver.
        this.ctx = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Joins the two stored cookies in the Cookie header format. For example,
     * "madar_account_token=abc" and "student_session=xyz" give "madar_account_token=abc;
     * student_session=xyz", and if either is empty no separator is added. isEmpty is called
     * directly, so the store must return non-null strings.
     */
    private String buildCookieHeader() {
        String account = store.getAccountCookie();
        String student = store.getStudentSessionCookie();
        StringBuilder sb = new StringBuilder();
        if (!account.isEmpty()) sb.append(account);
        if (!student.isEmpty()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(student);
        }
        return sb.toString();
    }

    /**
     * Only the name=value part before the first ';' of each Set-Cookie is kept; attributes such as
     * Path or Expires are dropped. A header name can be null (the status line), which is why the
     * key is checked before equalsIgnoreCase.
     */
    private void saveCookiesFromHeaders(Map<String, List<String>> headers) {
        if (headers == null) return;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String cookie : entry.getValue()) {
                String first = cookie.split(";", 2)[0].trim();
                if (first.startsWith("madar_account_token=")) {
                    String value = first.substring("madar_account_token=".length());
                    // A cookie with an empty value, e.g. "madar_account_token=; Max-Age=0", stores
                    // "" and so clears the saved cookie, so later requests send no account cookie.
                    store.setAccountCookie(value.isEmpty() ? "" : first);
                } else if (first.startsWith("student_token=") || first.startsWith("student_session=")) {
                    // Either student cookie name goes into the same store slot, so whichever
                    // arrives last wins.
                    String value = first.substring(first.indexOf('=') >= 0 ? first.indexOf('=') + 1 : 0);
                    store.setStudentSessionCookie(value.isEmpty() ? "" : first);
                }
            }
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. A null stream, which
     * getErrorStream can return when there is no error body, yields "".
     */
    static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            baos.write(buffer, 0, n);
        }
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Fallback happens only when singleJsonRequest throws (DNS, connect, timeout or I/O failure).
     * Any HTTP reply, even 500, is returned at once and makes its base the active one. So if the
     * fallback answered last time, it is tried first next time.
     */
    public ApiResult requestJson(String path, String method, JSONObject body) {
        String[] bases;
        String current = store.getActiveBaseUrl();
        if (current.equals(FALLBACK_BASE)) {
            bases = new String[]{FALLBACK_BASE, PRIMARY_BASE};
        } else {
            bases = new String[]{PRIMARY_BASE, FALLBACK_BASE};
        }

        for (String base : bases) {
            String urlStr = base + path;
            try {
                ApiResult result = singleJsonRequest(urlStr, method, body);
                store.saveActiveBaseUrl(base);
                return result;
            } catch (Exception e) {
                // Continue to next fallback
            }
        }
        // Reached only when both bases threw. Callers test for status 0 to tell a network failure
        // from an HTTP error.
        return new ApiResult(0, null, "اتصال به اینترنت یا سرور برقرار نشد. در حالت آفلاین می‌توانید از درسنامه، آزمایشگاه و بانک تمرین استفاده کنید.");
    }

    /**
     * Throws on transport failures so requestJson can try the other base. Every HTTP status,
     * including errors, comes back as an ApiResult.
     */
    private ApiResult singleJsonRequest(String urlStr, String method, JSONObject body) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(18000);
        // Redirects are not followed, so a 3xx comes back as a non-ok result with the generic
        // status message.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");

        String cookieHeader = buildCookieHeader();
        if (!cookieHeader.isEmpty()) {
            conn.setRequestProperty("Cookie", cookieHeader);
        }

        if (body != null) {
            byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count. Non-ASCII text such as
            // Persian takes two bytes per letter, so using String.length would cut the body short.
            conn.setFixedLengthStreamingMode(bodyBytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
            }
        }

        int status = conn.getResponseCode();
        // Cookies are saved from every response, error replies included, after getResponseCode has
        // made the headers available.
        saveCookiesFromHeaders(conn.getHeaderFields());

        // HttpURLConnection throws from getInputStream when the status is 400 or higher, so the
        // error stream is read instead.
        InputStream stream = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
        String responseText = readAll(stream);
        conn.disconnect();

        JSONObject json = null;
        try {
            // A body that is not a JSON object (HTML error page, JSON array) is ignored silently
            // and json stays null.
            if (!responseText.isEmpty()) {
                json = new JSONObject(responseText);
            }
        } catch (Exception ignored) {}

        String error = "";
        // A server-supplied "error" field wins over the fixed status message, so a 403 with
        // {"error":"..."} shows the server text.
        if (status < 200 || status >= 300) {
            if (json != null && json.has("error")) {
                error = json.optString("error", "");
            } else {
                error = translateHttpStatus(status);
            }
        }

        return new ApiResult(status, json, error);
    }

    /**
     * Maps a status to a fixed user-facing message. For example, 503 gets the server-unavailable
     * text and 418 gets the generic message.
     */
    public static String translateHttpStatus(int status) {
        switch (status) {
            case 400: return "اطلاعات ارسالی نامعتبر است.";
            case 401: return "نشست شما منقضی شده است؛ لطفاً دوباره وارد شوید.";
            case 403: return "دسترسی مجاز نیست یا مهلت تمرین تمام شده است.";
            case 404: return "مورد درخواستی یافت نشد.";
            case 429: return "تعداد درخواست‌ها زیاد است؛ چند دقیقه بعد تلاش کنید.";
            default:
                if (status >= 500) return "سرور موقتاً در دسترس نیست؛ لطفاً لحظاتی دیگر تلاش کنید.";
                return "خطا در ارتباط با سرور.";
        }
    }

    /**
     * On success the profile is cached and the server's practice completions replace the local
     * ones. The catch covers JSONException from put and returns status 0.
     */
    public ApiResult login(String schoolCode, String nationalId) {
        try {
            JSONObject body = new JSONObject();
            body.put("school_code", Fa.toLatinDigits(schoolCode).trim());
            body.put("national_id", Fa.toLatinDigits(nationalId).trim());
            ApiResult result = requestJson("/api/auth/student-login", "POST", body);
            if (result.ok() && result.json.has("profile")) {
                JSONObject profile = result.json.optJSONObject("profile");
                if (profile != null) {
                    store.saveProfileJson(profile.toString());
                    store.replaceServerCompletions(profile.optJSONArray("practice_completions"));
                }
            }
            return result;
        } catch (Exception e) {
            return new ApiResult(0, null, "خطا در آماده‌سازی اطلاعات ورود.");
        }
    }

    public ApiResult fetchProfile() {
        ApiResult result = requestJson("/api/student/profile", "GET", null);
        if (result.ok() && result.json.has("profile")) {
            JSONObject profile = result.json.optJSONObject("profile");
            if (profile != null) {
                store.saveProfileJson(profile.toString());
                store.replaceServerCompletions(profile.optJSONArray("practice_completions"));
            }
        } else if (result.status == 401) {
            store.clearAuth();
        }
        return result;
    }

    /**
     * Caches the "settings" object only when it is present and is an object; otherwise the store
     * keeps its previous copy.
     */
    public ApiResult fetchSiteSettings() {
        ApiResult result = requestJson("/api/public/settings", "GET", null);
        if (result.ok() && result.json.has("settings")) {
            JSONObject settings = result.json.optJSONObject("settings");
            if (settings != null) {
                store.saveSettingsJson(settings.toString());
            }
        }
        return result;
    }

    /**
     * The chapter list and the selected chapter's bank are fetched independently, so one can
     * succeed while the other fails. Returns true if either was saved, and the repo reloads once
     * at most.
     */
    public boolean syncCatalogAndBanks(CurriculumRepo repo) {
        boolean updated = false;
        // Sync all chapters list
        ApiResult chResult = requestJson("/api/public/chapters", "GET", null);
        if (chResult.ok() && chResult.json.has("chapters")) {
            JSONObject chapters = chResult.json.optJSONObject("chapters");
            if (chapters != null) {
                store.saveLiveChaptersJson(chapters.toString());
                updated = true;
            }
        }

        // Sync the currently selected chapter question banks
        String currentChapter = store.getSelectedChapter();
        if (currentChapter != null && !currentChapter.isEmpty()) {
            // The chapter key is appended to the path as-is. The whole response object, not one
            // field, is cached for that chapter.
            ApiResult pracResult = requestJson("/api/public/practice/" + currentChapter, "GET", null);
            if (pracResult.ok() && pracResult.json != null) {
                store.saveLivePracticeJson(currentChapter, pracResult.json.toString());
                updated = true;
            }
        }

        if (updated && repo != null) {
            repo.reload();
        }
        return updated;
    }

    /**
     * Local auth is cleared whether or not the server call worked, so logout also works offline.
     */
    public void logout() {
        try {
            requestJson("/api/auth/student-logout", "POST", new JSONObject());
        } catch (Exception ignored) {}
        store.clearAuth();
    }

    public ApiResult enterSession(int sessionId) {
        try {
            JSONObject body = new JSONObject();
            body.put("session_id", sessionId);
            return requestJson("/api/student/session/enter", "POST", body);
        } catch (Exception e) {
            return new ApiResult(0, null, "خطا در باز کردن تمرین.");
        }
    }

    /**
     * Each field is sent under both a camelCase and a snake_case key. A null option or text is
     * left out of the body entirely rather than sent as null.
     */
    public ApiResult saveAnswer(int questionId, Integer selectedOption, String textAnswer) {
        try {
            JSONObject body = new JSONObject();
            body.put("questionId", questionId);
            body.put("question_id", questionId);
            if (selectedOption != null) {
                body.put("selectedOption", selectedOption);
                body.put("selected_option", selectedOption);
            }
            if (textAnswer != null) {
                body.put("textAnswer", textAnswer);
                body.put("text_answer", textAnswer);
            }
            return requestJson("/api/student/answer", "POST", body);
        } catch (Exception e) {
            return new ApiResult(0, null, "خطا در ذخیره پاسخ.");
        }
    }

    /**
     * Sends an empty JSON object so the request still carries a JSON body and Content-Type.
     */
    public ApiResult finalizeSession() {
        return requestJson("/api/student/submit", "POST", new JSONObject());
    }

    public ApiResult syncPracticeAnswer(String chapterKey, String questionKey, boolean isCorrect) {
        try {
            JSONObject body = new JSONObject();
            body.put("chapter_key", chapterKey);
            body.put("question_key", questionKey);
            body.put("is_correct", isCorrect);
            return requestJson("/api/student/practice-answer", "POST", body);
        } catch (Exception e) {
            return new ApiResult(0, null, "خطا در ثبت تمرین.");
        }
    }

    public ApiResult submitStudyLog(int minutes, String topic) {
        try {
            JSONObject body = new JSONObject();
            body.put("minutes", minutes);
            body.put("topic", topic);
            return requestJson("/api/student/study-log", "POST", body);
        } catch (Exception e) {
            return new ApiResult(0, null, "خطا در ثبت ساعت مطالعه.");
        }
    }

    /**
     * Needs a stored account cookie, otherwise nothing is sent. Each queued item is sent on its
     * own and marked synced only on an ok reply. An item rejected with an HTTP error stays queued,
     * and the loop moves on to the next one.
     */
    public void flushOfflineQueues() {
        if (store.getAccountCookie().isEmpty()) return;
        // 1. Push pending practices
        JSONArray pending = store.getUnsyncedPracticeAnswers();
        for (int i = 0; i < pending.length(); i++) {
            try {
                JSONObject obj = pending.getJSONObject(i);
                ApiResult res = syncPracticeAnswer(
                    obj.getString("chapter_key"),
                    obj.getString("question_id"),
                    obj.getBoolean("is_correct")
                );
                if (res.ok()) {
                    store.markPracticeSynced(obj.getString("chapter_key"), obj.getString("question_id"));
                } else if (res.status == 0) {
                    break; // Stop on network inaccessibility
                }
            } catch (Exception ignored) {}
        }

        // 2. Push pending study logs
        JSONArray pendingLogs = store.getUnsyncedStudyLogs();
        for (int i = 0; i < pendingLogs.length(); i++) {
            try {
                JSONObject obj = pendingLogs.getJSONObject(i);
                ApiResult res = submitStudyLog(obj.getInt("minutes"), obj.getString("topic"));
                if (res.ok()) {
                    store.markStudyLogSynced(obj.getLong("id"));
                } else if (res.status == 0) {
                    break;
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Reads the chosen file as a PDF or as an image recompressed to JPEG, then posts it as
     * multipart with the same two-base fallback as requestJson. Errors before upload return status
     * 0 with a message.
     */
    public ApiResult uploadDocumentOrImage(int questionId, Uri uri) {
        String type = ctx.getContentResolver().getType(uri);
        // Any MIME type containing "pdf" counts as a PDF. Anything else, including an unknown
        // type, goes down the image path.
        boolean isPdf = type != null && type.toLowerCase().contains("pdf");

        byte[] fileBytes = null;
        String fileName = "sheet.jpg";
        String contentType = "image/jpeg";

        if (isPdf) {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) return new ApiResult(0, null, "امکان خواندن فایل PDF وجود ندارد.");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                long totalRead = 0;
                while ((n = in.read(buffer)) != -1) {
                    totalRead += n;
                    // The limit is 12 × 1024 × 1024 = 12,582,912 bytes. It is checked before the
                    // chunk that goes past it is buffered, so an oversized file is never held in
                    // memory.
                    if (totalRead > 12 * 1024 * 1024) {
                        return new ApiResult(0, null, "حجم فایل PDF نباید بیش از ۱۲ مگابایت باشد.");
                    }
                    baos.write(buffer, 0, n);
                }
                fileBytes = baos.toByteArray();
                fileName = "sheet.pdf";
                contentType = "application/pdf";
            } catch (Exception e) {
                return new ApiResult(0, null, "خطا در خواندن فایل PDF انتخاب‌شده.");
            }
        } else {
            try {
                fileBytes = compressImageUri(uri);
            } catch (Exception e) {
                return new ApiResult(0, null, "امکان خواندن یا فشرده‌سازی تصویر انتخاب‌شده وجود ندارد.");
            }
        }

        // compressImageUri returns null when the stream cannot be opened or the data cannot be
        // decoded as an image, and that ends here too.
        if (fileBytes == null || fileBytes.length == 0) {
            return new ApiResult(0, null, "فایل انتخاب‌شده خالی یا نامعتبر است.");
        }

        // The question id goes into the query string, and the body carries only the file.
        String path = "/api/student/upload?questionId=" + questionId + "&append=1";
        String[] bases;
        String current = store.getActiveBaseUrl();
        if (current.equals(FALLBACK_BASE)) {
            bases = new String[]{FALLBACK_BASE, PRIMARY_BASE};
        } else {
            bases = new String[]{PRIMARY_BASE, FALLBACK_BASE};
        }

        for (String base : bases) {
            String urlStr = base + path;
            try {
                ApiResult result = singleMultipartUpload(urlStr, fileBytes, fileName, contentType);
                store.saveActiveBaseUrl(base);
                return result;
            } catch (Exception e) {
                // Try fallback
            }
        }
        return new ApiResult(0, null, "آپلود فایل ناموفق بود؛ لطفاً اتصال اینترنت را بررسی کنید.");
    }

    /**
     * The URI is opened three times because each decode uses up its stream: once for the bounds,
     * once for the pixels, once for EXIF.
     */
    private byte[] compressImageUri(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the width and height, without allocating pixels, so the sample size can be
        // picked first.
        options.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, options);
        }

        int maxDimension = 2000;
        int scale = 1;
        int maxOriginal = Math.max(options.outWidth, options.outHeight);
        // Doubles the sample size until the longest side fits 2000. For example, 5000 px goes 5000
        // → 2500 → 1250, giving inSampleSize 4. If the bounds could not be read, outWidth and
        // outHeight are negative and scale stays 1.
        while (maxOriginal / scale > maxDimension) {
            scale *= 2;
        }

        BitmapFactory.Options outOptions = new BitmapFactory.Options();
        outOptions.inSampleSize = scale;
        Bitmap bitmap;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            bitmap = BitmapFactory.decodeStream(in, null, outOptions);
        }
        if (bitmap == null) return null;

        // Extract orientation using ExifInterface so rotated photos end up upright
        int rotation = 0;
        // The InputStream constructor of ExifInterface needs API 24, so older devices skip
        // rotation. Any EXIF read failure also leaves rotation at 0.
        try (InputStream exifIn = ctx.getContentResolver().openInputStream(uri)) {
            if (exifIn != null && Build.VERSION.SDK_INT >= 24) {
                ExifInterface exif = new ExifInterface(exifIn);
                int orientationExif = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientationExif == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if (orientationExif == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if (orientationExif == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            }
        } catch (Exception ignored) {}

        // Perform a scale/rotate if needed
        int targetW = bitmap.getWidth();
        int targetH = bitmap.getHeight();
        // Sampling only gets the longest side to 2000, so a second exact pass brings it to 1400.
        // For example, a 3800 px side is sampled to 1900, then scaled by 1400/1900 ≈ 0.737.
        if (targetW > 1400 || targetH > 1400 || rotation != 0) {
            Matrix matrix = new Matrix();
            if (targetW > 1400 || targetH > 1400) {
                float ratio = 1400f / Math.max(targetW, targetH);
                matrix.postScale(ratio, ratio);
            }
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }
            // Scale is applied before rotation, and filter=true smooths the resampling.
            Bitmap processed = Bitmap.createBitmap(bitmap, 0, 0, targetW, targetH, matrix, true);
            // The source is recycled only when a new bitmap was returned, so the bitmap still in
            // use is never freed.
            if (processed != bitmap) {
                bitmap.recycle();
                bitmap = processed;
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 78. The bitmap is then recycled, since only the bytes are
        // returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 78, baos);
        bitmap.recycle();
        return baos.toByteArray();
    }

    /**
     * Builds a single-part multipart/form-data body named "file" by hand. It has longer timeouts
     * than JSON requests and follows the same throw-on-transport-failure rule so the caller can
     * fall back.
     */
    private ApiResult singleMultipartUpload(String urlStr, byte[] fileBytes, String fileName, String contentType) throws Exception {
        // The timestamp makes the boundary unlikely to match bytes inside the file.
        String boundary = "----MadarBoundary" + System.currentTimeMillis();
        String fieldHeader = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n";
        String footer = "\r\n--" + boundary + "--\r\n";

        byte[] headerBytes = fieldHeader.getBytes(StandardCharsets.UTF_8);
        byte[] footerBytes = footer.getBytes(StandardCharsets.UTF_8);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(45000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        String cookieHeader = buildCookieHeader();
        if (!cookieHeader.isEmpty()) {
            conn.setRequestProperty("Cookie", cookieHeader);
        }

        // Content length is exactly header + file + footer bytes. Writing a different number of
        // bytes would make the stream fail.
        conn.setFixedLengthStreamingMode(headerBytes.length + fileBytes.length + footerBytes.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(headerBytes);
            os.write(fileBytes);
            os.write(footerBytes);
        }

        int status = conn.getResponseCode();
        saveCookiesFromHeaders(conn.getHeaderFields());

        InputStream stream = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
        String responseText = readAll(stream);
        conn.disconnect();

        JSONObject json = null;
        try {
            if (!responseText.isEmpty()) {
                json = new JSONObject(responseText);
            }
        } catch (Exception ignored) {}

        String error = "";
        if (status < 200 || status >= 300) {
            if (json != null && json.has("error")) {
                error = json.optString("error", "");
            } else {
                error = translateHttpStatus(status);
            }
        }
        return new ApiResult(status, json, error);
    }

    /**
     * Polls a separate fixed URL with short timeouts and no cookies. Returns the parsed object
     * only for status 200, and null for any other status, network error or non-object body.
     */
    public JSONObject fetchLiveRoomState() {
        try {
            URL url = new URL(VOICE_STATE_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() == 200) {
                String text = readAll(conn.getInputStream());
                conn.disconnect();
                return new JSONObject(text);
            }
            conn.disconnect();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Absolute URLs, including https ones since they start with "http", pass through unchanged. A
     * relative path is joined to the active base without a separator, so it must begin with "/". A
     * null path gives "".
     */
    public String getAbsoluteUploadUrl(String path) {
        if (path == null) return "";
        if (path.startsWith("http")) return path;
        String active = store.getActiveBaseUrl();
        return active + path;
    }
}
