/*
 * Stand-in for the school's website API, the live-class state service and the update download,
 * which this project cannot have. A small working server on the JDK's com.sun.net.httpserver: it
 * reads its data from the JSON files in one folder (students, class sessions with their answer
 * keys and teacher grades, site settings, the live catalogue and banks, the live-room state, and
 * an optional update.apk), checks logins and cookies, stores practice answers, study logs, exam
 * answers and uploads in memory, and computes rewards, study totals, the leaderboard, the exam's
 * remaining time and its grade. Data files are read on each request, so editing one (a new session,
 * the room state, a newer version) shows at once. JSON in and out; errors are a status with
 * {"error": "..."}.
 *
 * Start: java stubs/java/schoolserver/SchoolServer.java stubs/data 8080
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SchoolServer {
    private static final String ACCOUNT_COOKIE = "madar_account_token";
    private static final String SESSION_COOKIE = "student_session";
    /** Correct practice answers per reward step; each completed step adds 0.25 to the bonus. */
    private static final int STEP = 10;

    /** What one student has done, kept in memory for the server's life. */
    private static final class Student {
        final Map<String, Boolean> completions = new LinkedHashMap<>(); // "chapter|question" -> correct
        final List<Object[]> studyLogs = new ArrayList<>();             // {date, minutes, topic}
        final Map<Long, Work> work = new HashMap<>();                   // session id -> work
    }

    /** One student's work in one class session. */
    private static final class Work {
        long enteredAt;
        Long submittedAt;
        final Map<Long, Map<String, Object>> answers = new LinkedHashMap<>();
        final Map<Long, List<String>> uploads = new LinkedHashMap<>();
    }

    private static final class Reply extends Exception {
        final int status;
        Reply(int status, String message) { super(message); this.status = status; }
    }

    private final Path data;
    private final Path uploadDir;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> accountTokens = new HashMap<>();   // token -> national id
    private final Map<String, Object[]> sessionTokens = new HashMap<>(); // token -> {national id, session id}
    private final Map<String, Student> students = new HashMap<>();

    private SchoolServer(Path data, int port) throws IOException {
        this.data = data;
        this.uploadDir = Files.createTempDirectory("school-uploads");
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SchoolServer start(Path dataDir, int port) throws IOException { return new SchoolServer(dataDir, port); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        SchoolServer s = start(Paths.get(args.length > 0 ? args[0] : "stubs/data"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("School server stand-in on http://127.0.0.1:" + s.port() + " (data: " + s.data + ")");
    }

    // ---------------------------------------------------------------- requests

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (method.equals("GET") && path.startsWith("/uploads/")) {
                sendFile(ex, uploadDir.resolve(path.substring("/uploads/".length()).replace("/", "")));
            } else if (method.equals("GET") && path.equals("/downloads/update.apk")) {
                sendFile(ex, data.resolve("update.apk"));
            } else {
                send(ex, 200, route(ex, method, path));
            }
        } catch (Reply r) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", r.getMessage());
            send(ex, r.status, err);
        } catch (RuntimeException e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "خطای داخلی سرور");
            send(ex, 500, err);
        }
    }

    private Object route(HttpExchange ex, String method, String path) throws IOException, Reply {
        if (method.equals("GET")) {
            switch (path) {
                case "/api/public/settings": return obj("settings", settings(ex));
                case "/api/public/chapters": return obj("chapters", read("chapters.json"));
                case "/api/live/state": return read("live_state.json");
                case "/api/student/profile": return obj("profile", profile(account(ex)));
                default:
                    if (path.startsWith("/api/public/practice/")) {
                        Object bank = map(read("practice.json")).get(path.substring("/api/public/practice/".length()));
                        if (bank == null) throw new Reply(404, "بانک سوال این فصل یافت نشد.");
                        return bank;
                    }
            }
        } else if (method.equals("POST")) {
            switch (path) {
                case "/api/auth/student-login": return login(ex, body(ex));
                case "/api/auth/student-logout":
                    accountTokens.remove(cookie(ex, ACCOUNT_COOKIE));
                    ex.getResponseHeaders().add("Set-Cookie", ACCOUNT_COOKIE + "=; Max-Age=0; Path=/");
                    return obj("ok", true);
                case "/api/student/practice-answer": return practiceAnswer(account(ex), body(ex));
                case "/api/student/study-log": return studyLog(account(ex), body(ex));
                case "/api/student/session/enter": return enter(ex, account(ex), body(ex));
                case "/api/student/answer": return answer(ex, body(ex));
                case "/api/student/upload": return upload(ex);
                case "/api/student/submit": return submit(ex);
                default: break;
            }
        }
        throw new Reply(404, "مسیر یافت نشد.");
    }

    private Map<String, Object> settings(HttpExchange ex) throws IOException {
        Map<String, Object> s = map(read("settings.json"));
        // A relative update link points at this server, under the address the app used.
        String apk = str(s.get("app_apk_url"));
        if (apk.startsWith("/")) s.put("app_apk_url", "http://" + ex.getRequestHeaders().getFirst("Host") + apk);
        return s;
    }

    private Object login(HttpExchange ex, Map<String, Object> body) throws IOException, Reply {
        String school = str(body.get("school_code")).trim();
        String nid = str(body.get("national_id")).trim();
        if (school.isEmpty() || nid.isEmpty()) throw new Reply(400, "کد مدرسه و کد ملی لازم است.");
        Map<String, Object> acc = findStudent(nid);
        if (acc == null || !school.equals(str(acc.get("school_code")))) throw new Reply(403, "کد مدرسه یا کد ملی اشتباه است.");
        String token = token();
        accountTokens.put(token, nid);
        ex.getResponseHeaders().add("Set-Cookie", ACCOUNT_COOKIE + "=" + token + "; Path=/; HttpOnly");
        return obj("profile", profile(nid));
    }

    private Object practiceAnswer(String nid, Map<String, Object> body) throws Reply {
        String chapter = str(body.get("chapter_key"));
        String question = str(body.get("question_key"));
        if (chapter.isEmpty() || question.isEmpty() || !(body.get("is_correct") instanceof Boolean)) {
            throw new Reply(400, "اطلاعات پاسخ ناقص است.");
        }
        state(nid).completions.put(chapter + "|" + question, (Boolean) body.get("is_correct"));
        Map<String, Object> out = obj("ok", true);
        out.put("rewards", rewards(state(nid)));
        return out;
    }

    private Object studyLog(String nid, Map<String, Object> body) throws Reply {
        long minutes = num(body.get("minutes"));
        if (minutes < 1 || minutes > 600) throw new Reply(400, "مدت مطالعه باید بین ۱ تا ۶۰۰ دقیقه باشد.");
        state(nid).studyLogs.add(new Object[]{ LocalDate.now().toString(), minutes, str(body.get("topic")) });
        Map<String, Object> out = obj("ok", true);
        out.put("study_stats", studyStats(state(nid)));
        return out;
    }

    private Object enter(HttpExchange ex, String nid, Map<String, Object> body) throws IOException, Reply {
        long id = num(body.get("session_id"));
        Map<String, Object> session = classSession(nid, id);
        Work w = state(nid).work.computeIfAbsent(id, k -> new Work());
        if (w.enteredAt == 0) w.enteredAt = System.currentTimeMillis();
        String token = token();
        sessionTokens.put(token, new Object[]{ nid, id });
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
        return workspace(nid, session, w);
    }

    private Object answer(HttpExchange ex, Map<String, Object> body) throws IOException, Reply {
        Open o = openSession(ex);
        long qid = num(first(body, "questionId", "question_id"));
        Map<String, Object> q = question(o.session, qid);
        Map<String, Object> a = o.work.answers.computeIfAbsent(qid, k -> new LinkedHashMap<>());
        Object sel = first(body, "selectedOption", "selected_option");
        if (sel != null) {
            if (!"mcq".equals(q.get("type")) || num(sel) < 0 || num(sel) >= list(q.get("options")).size()) {
                throw new Reply(400, "گزینه انتخاب‌شده معتبر نیست.");
            }
            a.put("selected_option", num(sel));
        }
        Object text = first(body, "textAnswer", "text_answer");
        if (text != null) a.put("text_answer", str(text));
        return obj("ok", true);
    }

    private Object upload(HttpExchange ex) throws IOException, Reply {
        Open o = openSession(ex);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        long qid = num(query.get("questionId"));
        if ("mcq".equals(question(o.session, qid).get("type"))) throw new Reply(400, "این سوال برگه نمی‌پذیرد.");
        byte[][] file = multipartFile(ex);
        if (file == null || file[1].length == 0) throw new Reply(400, "فایلی ارسال نشده است.");
        String fileName = new String(file[0], StandardCharsets.UTF_8);
        String ext = fileName.toLowerCase().endsWith(".pdf") ? ".pdf" : ".jpg";
        List<String> list = o.work.uploads.computeIfAbsent(qid, k -> new ArrayList<>());
        if (!"1".equals(query.get("append"))) list.clear();
        String name = o.session.get("id") + "-" + qid + "-" + token() + ext;
        Files.write(uploadDir.resolve(name), file[1]);
        list.add("/uploads/" + name);
        return obj("file_url", "/uploads/" + name);
    }

    private Object submit(HttpExchange ex) throws IOException, Reply {
        Open o = openSession(ex);
        o.work.submittedAt = System.currentTimeMillis();
        return obj("result", result(o.nid, o.session, o.work));
    }

    // ---------------------------------------------------------------- rules

    /** The signed-in student's national id, from the account cookie. */
    private String account(HttpExchange ex) throws Reply {
        String nid = accountTokens.get(cookie(ex, ACCOUNT_COOKIE));
        if (nid == null) throw new Reply(401, "نشست شما منقضی شده است؛ لطفاً دوباره وارد شوید.");
        return nid;
    }

    /** A student's entered session, with its data and the student's work in it. */
    private static final class Open {
        final String nid;
        final Map<String, Object> session;
        final Work work;
        Open(String nid, Map<String, Object> session, Work work) { this.nid = nid; this.session = session; this.work = work; }
    }

    /** The entered session of the student_session cookie, while it still takes answers. */
    private Open openSession(HttpExchange ex) throws IOException, Reply {
        Object[] s = sessionTokens.get(cookie(ex, SESSION_COOKIE));
        if (s == null) throw new Reply(401, "ابتدا وارد تمرین شوید.");
        Open o = new Open((String) s[0], classSession((String) s[0], (Long) s[1]), state((String) s[0]).work.get((Long) s[1]));
        if (o.work.submittedAt != null) throw new Reply(403, "این تمرین ثبت نهایی شده و دیگر قابل تغییر نیست.");
        if (remainingSeconds(o.session, o.work) == 0) throw new Reply(403, "زمان آزمون به پایان رسیده است.");
        return o;
    }

    /** -1 for a session without a time limit, else the seconds left, never below 0. */
    private static long remainingSeconds(Map<String, Object> session, Work w) {
        long limit = num(session.get("time_limit_seconds"));
        if (!"exam".equals(session.get("mode")) || limit <= 0) return -1;
        return Math.max(0, limit - (System.currentTimeMillis() - w.enteredAt) / 1000);
    }

    private Map<String, Object> classSession(String nid, long id) throws IOException, Reply {
        String classCode = str(findStudent(nid).get("class_code"));
        for (Object o : list(map(read("sessions.json")).get("sessions"))) {
            Map<String, Object> s = map(o);
            if (num(s.get("id")) == id && classCode.equals(str(s.get("class_code")))) return s;
        }
        throw new Reply(404, "تمرین یافت نشد.");
    }

    private static Map<String, Object> question(Map<String, Object> session, long qid) throws Reply {
        for (Object o : list(session.get("questions"))) if (num(map(o).get("id")) == qid) return map(o);
        throw new Reply(400, "سوال در این تمرین نیست.");
    }

    private Map<String, Object> workspace(String nid, Map<String, Object> session, Work w) throws IOException {
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("id", session.get("id"));
        head.put("title", session.get("title"));
        head.put("mode", session.get("mode"));
        head.put("remaining_seconds", remainingSeconds(session, w));
        List<Object> questions = new ArrayList<>();
        for (Object o : list(session.get("questions"))) {
            Map<String, Object> q = new LinkedHashMap<>(map(o));
            q.remove("correct_option");
            q.remove("correct_answer");
            questions.add(q);
        }
        List<Object> answers = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> a : w.answers.entrySet()) {
            Map<String, Object> item = obj("question_id", a.getKey());
            item.putAll(a.getValue());
            answers.add(item);
        }
        List<Object> uploads = new ArrayList<>();
        for (Map.Entry<Long, List<String>> u : w.uploads.entrySet()) {
            for (String url : u.getValue()) {
                Map<String, Object> item = obj("question_id", u.getKey());
                item.put("file_url", url);
                uploads.add(item);
            }
        }
        Map<String, Object> out = obj("session", head);
        out.put("questions", questions);
        out.put("answers", answers);
        out.put("uploads", uploads);
        out.put("submitted", w.submittedAt != null);
        out.put("result", w.submittedAt != null ? result(nid, session, w) : null);
        return out;
    }

    /** Grades the mcq answers against the key; the descriptive part comes from the teacher's grade. */
    private static Map<String, Object> result(String nid, Map<String, Object> session, Work w) {
        int mcqTotal = 0, mcqCorrect = 0;
        List<Object> review = new ArrayList<>();
        for (Object o : list(session.get("questions"))) {
            Map<String, Object> q = map(o);
            Map<String, Object> item = obj("prompt", q.get("prompt"));
            item.put("type", q.get("type"));
            item.put("options", q.get("options"));
            if ("mcq".equals(q.get("type"))) {
                Map<String, Object> a = w.answers.get(num(q.get("id")));
                boolean ok = a != null && a.get("selected_option") != null && num(a.get("selected_option")) == num(q.get("correct_option"));
                mcqTotal++;
                if (ok) mcqCorrect++;
                item.put("is_correct", ok);
                item.put("correct_option", q.get("correct_option"));
            }
            item.put("correct_answer", q.containsKey("correct_answer") ? q.get("correct_answer") : "");
            review.add(item);
        }
        Map<String, Object> grade = map(map(session.get("grades")).get(nid));
        Map<String, Object> r = obj("mcq_correct", mcqCorrect);
        r.put("mcq_total", mcqTotal);
        r.put("percentage", mcqTotal == 0 ? 0 : Math.round(100.0 * mcqCorrect / mcqTotal));
        r.put("mcq_score_20", mcqTotal == 0 ? 0 : Math.round(2000.0 * mcqCorrect / mcqTotal) / 100.0);
        r.put("descriptive_score", grade.get("descriptive_score"));
        r.put("descriptive_max", grade.containsKey("descriptive_max") ? grade.get("descriptive_max") : 20);
        r.put("teacher_feedback", str(grade.get("teacher_feedback")));
        r.put("neatness_badge", Boolean.TRUE.equals(grade.get("neatness_badge")));
        r.put("teacher_audio_url", str(grade.get("teacher_audio_url")));
        r.put("review", review);
        return r;
    }

    private Map<String, Object> profile(String nid) throws IOException {
        Map<String, Object> acc = findStudent(nid);
        Student st = state(nid);
        Map<String, Object> account = new LinkedHashMap<>();
        for (String k : new String[]{ "full_name", "class_code", "grade", "school_name", "school_short_name" }) account.put(k, acc.get(k));

        List<Object> sessions = new ArrayList<>();
        for (Object o : list(map(read("sessions.json")).get("sessions"))) {
            Map<String, Object> s = map(o);
            if (!str(acc.get("class_code")).equals(str(s.get("class_code")))) continue;
            Work w = st.work.get(num(s.get("id")));
            Map<String, Object> grade = map(map(s.get("grades")).get(nid));
            boolean submitted = w != null && w.submittedAt != null;
            Map<String, Object> item = obj("id", s.get("id"));
            item.put("title", s.get("title"));
            item.put("description", str(s.get("description")));
            item.put("entered_at", w != null ? String.valueOf(w.enteredAt) : null);
            item.put("submitted_at", submitted ? String.valueOf(w.submittedAt) : null);
            item.put("answered_count", w != null ? answeredCount(w) : 0);
            item.put("total_questions", list(s.get("questions")).size());
            item.put("descriptive_score", submitted ? grade.get("descriptive_score") : null);
            item.put("descriptive_max", grade.containsKey("descriptive_max") ? grade.get("descriptive_max") : 20);
            sessions.add(item);
        }

        List<Map<String, Object>> board = new ArrayList<>();
        for (Object o : list(map(read("students.json")).get("students"))) {
            Map<String, Object> mate = map(o);
            if (!str(acc.get("class_code")).equals(str(mate.get("class_code")))) continue;
            Student ms = state(str(mate.get("national_id")));
            Map<String, Object> row = obj("full_name", mate.get("full_name"));
            row.put("correct_count", correctCount(ms));
            row.put("total_minutes", studyStats(ms).get("total_minutes"));
            row.put("is_self", nid.equals(str(mate.get("national_id"))));
            board.add(row);
        }
        board.sort((a, b) -> num(b.get("correct_count")) != num(a.get("correct_count"))
                ? Long.compare(num(b.get("correct_count")), num(a.get("correct_count")))
                : Long.compare(num(b.get("total_minutes")), num(a.get("total_minutes"))));

        List<Object> completions = new ArrayList<>();
        for (Map.Entry<String, Boolean> c : st.completions.entrySet()) {
            String[] k = c.getKey().split("\\|", 2);
            Map<String, Object> item = obj("chapter_key", k[0]);
            item.put("question_key", k[1]);
            item.put("is_correct", c.getValue() ? 1 : 0);
            completions.add(item);
        }

        Map<String, Object> p = obj("account", account);
        p.put("rewards", rewards(st));
        p.put("study_stats", studyStats(st));
        p.put("sessions", sessions);
        p.put("classmates_leaderboard", board);
        p.put("practice_completions", completions);
        return p;
    }

    /** Questions with a choice, a non-blank text or an upload. */
    private static int answeredCount(Work w) {
        Set<Long> done = new HashSet<>();
        for (Map.Entry<Long, Map<String, Object>> a : w.answers.entrySet()) {
            if (a.getValue().get("selected_option") != null || !str(a.getValue().get("text_answer")).trim().isEmpty()) done.add(a.getKey());
        }
        for (Map.Entry<Long, List<String>> u : w.uploads.entrySet()) if (!u.getValue().isEmpty()) done.add(u.getKey());
        return done.size();
    }

    private static int correctCount(Student st) {
        int n = 0;
        for (Boolean ok : st.completions.values()) if (ok) n++;
        return n;
    }

    private static Map<String, Object> rewards(Student st) {
        int correct = correctCount(st);
        Map<String, Object> r = obj("step_count", STEP);
        r.put("progress_in_step", correct % STEP);
        r.put("bonus_grade", 0.25 * (correct / STEP));
        r.put("correct_count", correct);
        return r;
    }

    private static Map<String, Object> studyStats(Student st) {
        String today = LocalDate.now().toString();
        long todayMinutes = 0, total = 0;
        for (Object[] log : st.studyLogs) {
            total += (Long) log[1];
            if (today.equals(log[0])) todayMinutes += (Long) log[1];
        }
        Map<String, Object> s = obj("today_minutes", todayMinutes);
        s.put("total_minutes", total);
        return s;
    }

    private Map<String, Object> findStudent(String nid) throws IOException {
        for (Object o : list(map(read("students.json")).get("students"))) {
            if (nid.equals(str(map(o).get("national_id")))) return map(o);
        }
        return null;
    }

    private Student state(String nid) { return students.computeIfAbsent(nid, k -> new Student()); }

    private String token() { return Long.toHexString(random.nextLong() & Long.MAX_VALUE); }

    // ---------------------------------------------------------------- HTTP plumbing

    private Object read(String file) throws IOException {
        Path p = data.resolve(file);
        if (!Files.exists(p)) return null;
        return new Json(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)).value();
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException, Reply {
        try {
            Object v = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            if (v instanceof Map) return map(v);
        } catch (RuntimeException ignored) {}
        throw new Reply(400, "اطلاعات ارسالی نامعتبر است.");
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(kv[0], kv.length == 2 ? kv[1] : "");
        }
        return q;
    }

    /** The part named "file" of a multipart body, as {file name, content}; null when there is none. */
    private static byte[][] multipartFile(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + "boundary=".length()).replace("\"", "");
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (next < 0) break;
            int headEnd = text.indexOf("\r\n\r\n", start);
            if (headEnd > 0 && headEnd < next) {
                String head = text.substring(start, headEnd);
                if (head.contains("name=\"file\"")) {
                    int f = head.indexOf("filename=\"");
                    String fileName = f < 0 ? "" : head.substring(f + 10, head.indexOf('"', f + 10));
                    byte[] content = new byte[next - headEnd - 4];
                    System.arraycopy(body, headEnd + 4, content, 0, content.length);
                    return new byte[][]{ fileName.getBytes(StandardCharsets.UTF_8), content };
                }
            }
            start = next + 2;
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        if (json == null) {
            status = 404;
            json = obj("error", "مورد درخواستی یافت نشد.");
        }
        byte[] out = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, null);
            return;
        }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg");
        byte[] out = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    // ---------------------------------------------------------------- JSON values

    private static Map<String, Object> obj(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /** A JSON number or a string of digits; anything else is -1. */
    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(str(o).trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static Object first(Map<String, Object> m, String a, String b) { return m.get(a) != null ? m.get(a) : m.get(b); }

    /** A small JSON reader (objects to LinkedHashMap, arrays to ArrayList) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = next();
            skip();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object next() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = (String) next();
                    skip();
                    expect(':');
                    m.put(k, next());
                    skip();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(next());
                    skip();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            for (String word : new String[]{ "true", "false", "null" }) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        private void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean firstItem = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!firstItem) sb.append(',');
                    firstItem = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) o).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(((List<?>) o).get(k), sb);
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (o instanceof Double && (Double) o == Math.rint((Double) o) && !Double.isInfinite((Double) o)) {
                sb.append(((Double) o).longValue());
            } else {
                sb.append(o);
            }
        }
    }
}
