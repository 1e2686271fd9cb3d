/*
 * Keeps the installed app current by comparing its version code with a newer one stored in the
 * cached site-settings JSON and offering the user an update. Startup and manual checks both go
 * through readCachedUpdateInfo and then showUpdateAvailableDialog. The direct path runs
 * downloadAndInstall, which fetches the APK on a worker thread, checks its size, header, package
 * name and signatures, and then hands it to triggerInstall. If Android 8+ has not granted
 * permission to install packages, the file name is parked in static state, and a later
 * resumePendingInstallIfAllowed call finishes the install once permission exists. All dialogs and
 * UI updates run on the main thread.
 */
package ir.ralrovo.riaziamoz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Static-only helper; the private constructor prevents instances, and all shared state lives in
 * the two static fields below.
 */
public final class AppUpdater {

    private AppUpdater() {}

    /**
     * The same name is used for both the final file and its ".part" temporary file, so each new
     * download replaces the previous one.
     */
    private static final String UPDATE_FILE_NAME = "riaziamoz-update.apk";
    /**
     * Holds the remote version code the user postponed with the negative button, or -1 for none;
     * being static, it lasts only as long as the process and is checked only by the startup check.
     */
    private static int sessionDismissedVersion = -1;
    /**
     * Non-null only between a missing-permission prompt in triggerInstall and the moment it is
     * consumed by resumePendingInstallIfAllowed, or cleared by cancel or a settings-launch
     * failure.
     */
    private static String pendingInstallFileName = null;

    /**
     * Immutable snapshot of one comparison; hasUpdate is true only when remoteCode is strictly
     * greater than currentCode, and apkUrl is never empty because readCachedUpdateInfo always
     * fills in a fallback.
     */
    public static class UpdateInfo {
        public final boolean hasUpdate;
        public final int currentCode;
        public final String currentName;
        public final int remoteCode;
        public final String remoteName;
        public final String notes;
        public final String apkUrl;

        public UpdateInfo(boolean hasUpdate, int currentCode, String currentName,
                          int remoteCode, String remoteName, String notes, String apkUrl) {
            this.hasUpdate = hasUpdate;
            this.currentCode = currentCode;
            this.currentName = currentName;
            this.remoteCode = remoteCode;
            this.remoteName = remoteName;
            this.notes = notes;
            this.apkUrl = apkUrl;
        }
    }

    /**
     * On any lookup failure this returns 0, which makes any positive remote code count as newer.
     */
    public static int getInstalledVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int; older releases only
            // expose the int field.
            if (Build.VERSION.SDK_INT >= 28) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Falls back to a fixed name when the package lookup fails or versionName is null, so callers
     * never get null.
     */
    public static String getInstalledVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "3.3.0";
        } catch (Exception e) {
            return "3.3.0";
        }
    }

    /**
     * Never throws: a missing cache, empty JSON or parse error all produce hasUpdate=false with
     * remote code 0 and the fallback URL.
     */
    public static UpdateInfo readCachedUpdateInfo(Context context, LocalStore store) {
        int currentCode = getInstalledVersionCode(context);
        String currentName = getInstalledVersionName(context);
        try {
            String json = store.getCachedSettingsJson();
            if (json == null || json.isEmpty()) {
                return new UpdateInfo(false, currentCode, currentName, 0, "", "", "https://downloads.example/app/update.apk");
            }

            JSONObject settings = new JSONObject(json);
            // The version code is read as a string and parsed leniently, so a value such as " 12 "
            // yields 12 and anything unparsable yields 0, which can never beat a real installed
            // code.
            int remoteCode = parseSafeInt(settings.optString("app_version_code", "0"));
            String remoteName = settings.optString("app_version_name", "");
            String notes = settings.optString("app_release_notes", "");
            String apkUrl = settings.optString("app_apk_url", "https://downloads.example/app/update.apk");
            // optString returns the default only when the key is absent, so an empty value stored
            // under the key needs this separate check.
            if (apkUrl.isEmpty()) {
                apkUrl = "https://downloads.example/app/update.apk";
            }

            // Example: installed 11, remote 12 gives an update; remote 11 or 0 does not.
            boolean hasUpdate = remoteCode > currentCode;
            return new UpdateInfo(hasUpdate, currentCode, currentName, remoteCode, remoteName, notes, apkUrl);
        } catch (Exception e) {
            return new UpdateInfo(false, currentCode, currentName, 0, "", "", "https://downloads.example/app/update.apk");
        }
    }

    /**
     * Offers the dialog only if the cached settings announce a newer version that was not
     * postponed earlier in this process.
     */
    public static void handleStartupCheck(final Activity activity, final LocalStore store) {
        if (activity == null || activity.isFinishing()) return;

        UpdateInfo info = readCachedUpdateInfo(activity, store);
        if (info.hasUpdate && info.remoteCode != sessionDismissedVersion) {
            showUpdateAvailableDialog(activity, info);
        }
    }

    /**
     * Runs the network request off the main thread and then posts the result back through a
     * main-looper Handler, because dialogs and toasts must be created on the UI thread.
     */
    public static void checkManually(final Activity activity, final ApiClient api, final LocalStore store, final Runnable onDone) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiClient.ApiResult res = api.fetchSiteSettings();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDone runs before the finishing check, so the caller's callback fires
                        // even when no dialog can be shown.
                        if (onDone != null) onDone.run();
                        if (activity.isFinishing()) return;

                        if (!res.ok()) {
                            Fa.toast(activity, "خطا در ارتباط با سرور برای بررسی نسخه جدید.");
                            return;
                        }

                        // The version data is read from the store, not from res, so this path only
                        // sees whatever settings the store holds after the fetch.
                        UpdateInfo info = readCachedUpdateInfo(activity, store);
                        // Unlike the startup check, this ignores sessionDismissedVersion, so a
                        // postponed version is offered again when the user asks.
                        if (info.hasUpdate) {
                            showUpdateAvailableDialog(activity, info);
                        } else {
                            new AlertDialog.Builder(activity)
                                    .setTitle("برنامه به‌روز است")
                                    .setMessage("نسخه فعلی شما (" + Fa.fa(info.currentName) + ") جدیدترین نسخه منتشرشده است.")
                                    .setPositiveButton("باشه", null)
                                    .show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The dialog offers three actions: download and install in-app, open the APK URL in a browser,
     * or postpone this remote version for the session.
     */
    public static void showUpdateAvailableDialog(final Activity activity, final UpdateInfo info) {
        if (activity == null || activity.isFinishing()) return;

        StringBuilder msg = new StringBuilder();
        msg.append("نسخه فعلی شما: ").append(Fa.fa(info.currentName));
        msg.append("\nنسخه جدید آماده نصب: ").append(Fa.fa(info.remoteName));

        // Release notes are added only when they contain something other than whitespace.
        if (info.notes != null && !info.notes.trim().isEmpty()) {
            msg.append("\n\nتغییرات این نسخه:\n").append(info.notes.trim());
        }

        new AlertDialog.Builder(activity)
                .setTitle("بروزرسانی جدید فهمیتو")
                .setMessage(msg.toString())
                .setPositiveButton("دانلود و نصب مستقیم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndInstall(activity, info.apkUrl);
                    }
                })
                .setNeutralButton("دانلود از مرورگر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A missing browser makes startActivity throw, which is caught here
                            // and reported with a toast instead of crashing.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)));
                        } catch (Exception e) {
                            Fa.toast(activity, "مرورگر برای باز کردن لینک پیدا نشد.");
                        }
                    }
                })
                .setNegativeButton("بعداً", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this exact remote code is suppressed; a later, higher remote code
                        // will prompt again at the next startup check.
                        sessionDismissedVersion = info.remoteCode;
                    }
                })
                .show();
    }

    /**
     * Does nothing unless an install was parked earlier and, on Android 8+, the install permission
     * is now granted.
     */
    public static void resumePendingInstallIfAllowed(Activity activity) {
        if (pendingInstallFileName == null || activity == null || activity.isFinishing()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }

        // The pending name is cleared before the checks, so each parked install is attempted at
        // most once even if validation fails.
        String fileName = pendingInstallFileName;
        pendingInstallFileName = null;
        File file = AppFileProvider.resolveUpdateFile(activity, fileName);
        // The file is validated again because it may have changed or been removed since it was
        // downloaded.
        if (file.exists() && isValidApk(file) && matchesInstalledPackage(activity, file)) {
            launchPackageInstaller(activity, file);
        }
    }

    /**
     * Builds a right-to-left progress dialog, downloads on a worker thread while posting progress
     * to the main thread, then installs or shows an error dialog offering the browser.
     */
    private static void downloadAndInstall(final Activity activity, final String primaryUrl) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        int pad = Fa.dp(activity, 20);
        content.setPadding(pad, Fa.dp(activity, 14), pad, pad);

        final TextView info = Fa.makeText(activity, "در حال اتصال و دانلود نسخه جدید...", 13.5f, Fa.C_TEXT, false);
        info.setPadding(0, 0, 0, Fa.dp(activity, 12));

        final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(true);
        progress.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Fa.dp(activity, 12)));

        final TextView percent = Fa.makeText(activity, "۰٪", 13f, Fa.C_INDIGO, true);
        percent.setGravity(Gravity.CENTER);
        percent.setPadding(0, Fa.dp(activity, 8), 0, 0);

        content.addView(info);
        content.addView(progress);
        content.addView(percent);

        // A one-element array lets the dialog's button listener and the worker thread share a
        // mutable flag from anonymous classes; the worker only reads it between URLs and between
        // chunks.
        final boolean[] cancelled = {false};
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("دریافت بروزرسانی")
                .setView(content)
                .setCancelable(false)
                .setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled[0] = true;
                    }
                })
                .show();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String errorMsg = "دانلود نسخه جدید با خطا مواجه شد.";
                File destFile = AppFileProvider.resolveUpdateFile(activity, UPDATE_FILE_NAME);

                // URLs are tried in order, first the given one and then a fixed mirror; the loop
                // stops at the first valid download, and errorMsg keeps the last failure's text.
                String[] urlsToTry = new String[]{
                    primaryUrl,
                    "https://mirror.example/app/update.apk"
                };

                for (String urlStr : urlsToTry) {
                    if (cancelled[0]) break;
                    // A null or empty primary URL is skipped rather than passed to URL, so the
                    // mirror can still be tried.
                    if (urlStr == null || urlStr.isEmpty()) continue;

                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(urlStr);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(true);
                        
                        int status = conn.getResponseCode();
                        if (status >= 200 && status < 300) {
                            // getContentLength returns -1 when the server sends no length, which
                            // selects the kilobytes-only display below.
                            final int total = conn.getContentLength();
                            // Writing to a separate ".part" file keeps a half-written download
                            // from ever sitting under the final name that the installer and resume
                            // path read.
                            File tempFile = new File(destFile.getParentFile(), UPDATE_FILE_NAME + ".part");
                            
                            try (InputStream in = conn.getInputStream();
                                 FileOutputStream out = new FileOutputStream(tempFile)) {
                                byte[] buf = new byte[16384];
                                int n;
                                long sum = 0;
                                while ((n = in.read(buf)) != -1) {
                                    // On cancel the loop stops writing; the partial file is left
                                    // as is and is never renamed.
                                    if (cancelled[0]) break;
                                    out.write(buf, 0, n);
                                    sum += n;
                                    // sum keeps changing on this thread, so each posted update
                                    // captures its own final copy.
                                    final long snapshot = sum;
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (total > 0) {
                                                // Example: total 2,000,000 bytes and snapshot
                                                // 500,000 gives 500,000*100/2,000,000 = 25 percent
                                                // and 500,000/1024 = 488 kilobytes; min caps the
                                                // value at 100 if the server sends more than it
                                                // announced.
                                                int pct = (int) Math.min(100, snapshot * 100 / total);
                                                progress.setIndeterminate(false);
                                                progress.setProgress(pct);
                                                percent.setText(Fa.fa(pct) + "٪ (" + Fa.fa(snapshot / 1024) + " کیلوبایت)");
                                            } else {
                                                percent.setText(Fa.fa(snapshot / 1024) + " کیلوبایت دریافت شد");
                                            }
                                        }
                                    });
                                }
                            }

                            if (!cancelled[0]) {
                                // renameTo is not guaranteed to replace an existing file, so the
                                // old one is deleted first.
                                if (destFile.exists()) destFile.delete();
                                // Success requires the rename, a plausible APK header and size,
                                // and the same package name and signing certificates as the
                                // installed app.
                                if (tempFile.renameTo(destFile) && isValidApk(destFile)
                                        && matchesInstalledPackage(activity, destFile)) {
                                    success = true;
                                    break;
                                }
                                // A failed check falls through to the next URL in the list, with
                                // this message kept in case none succeeds.
                                errorMsg = "فایل دریافت‌شده معتبر نیست.";
                            }
                        } else {
                            errorMsg = "سرور کد وضعیت " + Fa.fa(status) + " برگرداند.";
                        }
                    } catch (Exception e) {
                        errorMsg = "خطا در ارتباط با سرور هنگام دانلود.";
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }

                // Copies into final locals so the main-thread Runnable can capture them.
                final String finalErr = errorMsg;
                final boolean succeeded = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Dismissing can throw if the activity's window has already gone, so
                            // the error is ignored.
                            if (dialog.isShowing()) dialog.dismiss();
                        } catch (Exception ignored) {}

                        // Cancelled or closing activities get no further dialog and no install.
                        if (cancelled[0] || activity.isFinishing()) return;

                        if (!succeeded) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("خطا در دریافت بروزرسانی")
                                    .setMessage(finalErr + "\nمی‌توانید فایل را از مرورگر نیز دریافت کنید.")
                                    .setPositiveButton("دانلود از مرورگر", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The browser fallback always uses the primary URL,
                                                // even if only the mirror had been tried
                                                // successfully.
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)));
                                            } catch (Exception ignored) {}
                                        }
                                    })
                                    .setNegativeButton("بستن", null)
                                    .show();
                            return;
                        }
                        triggerInstall(activity, destFile);
                    }
                });
            }
        }).start();
    }

    /**
     * On Android 8+ an app needs the user's unknown-sources permission before it can start a
     * package install, so without it the file is parked and the settings screen is offered
     * instead.
     */
    private static void triggerInstall(final Activity activity, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.getPackageManager().canRequestPackageInstalls()) {
            // Only the file name is stored; resumePendingInstallIfAllowed resolves it again
            // through AppFileProvider.
            pendingInstallFileName = file.getName();
            new AlertDialog.Builder(activity)
                    .setTitle("اجازه نصب بروزرسانی")
                    .setMessage("برای نصب مستقیم بروزرسانی‌ها، در صفحه بعدی گزینه «اجازه از این منبع» را برای فهمیتو فعال کنید و سپس به برنامه برگردید.")
                    .setPositiveButton("باز کردن تنظیمات", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                android.content.Intent intent = new android.content.Intent(
                                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                // If the settings screen cannot be opened, nothing can grant the
                                // permission from here, so the parked install is dropped.
                                pendingInstallFileName = null;
                                Fa.toast(activity, "باز کردن تنظیمات نصب انجام نشد.");
                            }
                        }
                    })
                    .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pendingInstallFileName = null;
                        }
                    })
                    .show();
            return;
        }
        launchPackageInstaller(activity, file);
    }

    /**
     * Any failure, including a missing installer activity, ends in a toast instead of an
     * exception.
     */
    private static void launchPackageInstaller(Activity activity, File file) {
        try {
            Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? AppFileProvider.createUpdateOutputUri(activity, file.getName())
                    : Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the installer temporary read access to the content URI; without it the
            // installer cannot open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Fa.toast(activity, "باز کردن نصب‌کننده اندروید با خطا مواجه شد.");
        }
    }

    /**
     * Cheap sanity check before the costlier signature comparison, not a full parse of the
     * archive.
     */
    private static boolean isValidApk(File file) {
        // Files under 100*1024 = 102,400 bytes are rejected, which catches truncated downloads and
        // small error pages saved as the file.
        if (file == null || !file.exists() || file.length() < 100 * 1024) return false;
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[2];
            if (fis.read(header) != 2) return false;
            // An APK is a ZIP archive, so its first two bytes must match the fixed ZIP header
            // bytes checked here.
            return header[0] == 0x50 && header[1] == 0x4B;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false on any error, so the file must prove it has the same package name as this app
     * before it is accepted.
     */
    private static boolean matchesInstalledPackage(Context context, File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A null result means the package manager could not parse the archive.
            if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = installed.signatures;
            // Empty or unequal-length signature arrays are rejected before the set comparison, so
            // an archive cannot match with fewer certificates.
            if (a == null || b == null || a.length == 0 || a.length != b.length) return false;
            // Comparing as sets ignores order; example: installed {A, B} and archive {B, A} match,
            // while {A, C} does not.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Digits are first passed through Fa.toLatinDigits and trimmed; null, empty or non-numeric
     * input, or any exception, yields 0.
     */
    private static int parseSafeInt(String value) {
        try {
            return Integer.parseInt(Fa.toLatinDigits(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
