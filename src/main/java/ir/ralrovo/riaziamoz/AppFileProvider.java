/*
 * Shares the app's own files with other apps through content URIs: the camera writes the photo of
 * an answer sheet into a file made here, and the package installer reads the downloaded update
 * from here. Files live in two folders of the app's private storage, "camera" and "updates", and a
 * URI names its folder and file: content://ir.ralrovo.riaziamoz.files/camera/sheet_1.jpg. The
 * provider opens those files and reports their type from the extension, so ApiClient can read a
 * photo back as an image or a PDF.
 */
package ir.ralrovo.riaziamoz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class AppFileProvider extends ContentProvider {
    private static final String AUTHORITY = "ir.ralrovo.riaziamoz.files";
    private static final String CAMERA_DIR = "camera";
    private static final String UPDATE_DIR = "updates";

    /**
     * Creates an empty file for the camera to write into and returns its content URI.
     */
    public static Uri createCameraOutputUri(Context ctx, String name) throws IOException {
        File file = new File(folder(ctx, CAMERA_DIR), name);
        file.createNewFile();
        return uriOf(CAMERA_DIR, name);
    }

    /**
     * The file the update is downloaded to; its folder exists, the file itself may not yet.
     */
    public static File resolveUpdateFile(Context ctx, String name) {
        return new File(folder(ctx, UPDATE_DIR), name);
    }

    public static Uri createUpdateOutputUri(Context ctx, String name) {
        return uriOf(UPDATE_DIR, name);
    }

    private static File folder(Context ctx, String dir) {
        File f = new File(ctx.getFilesDir(), dir);
        f.mkdirs();
        return f;
    }

    private static Uri uriOf(String dir, String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(dir).appendPath(name).build();
    }

    /**
     * Only the two folders above are served; any other path is not found.
     */
    private File fileOf(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 2 || !(CAMERA_DIR.equals(seg.get(0)) || UPDATE_DIR.equals(seg.get(0)))) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(folder(getContext(), seg.get(0)), seg.get(1));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = String.valueOf(uri.getLastPathSegment()).toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
