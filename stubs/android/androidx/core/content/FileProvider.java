// Stand-in for androidx.core.content.FileProvider (androidx is not served to this build): a small
// working provider that shares files under the roots named in its android.support.FILE_PROVIDER_PATHS
// XML as content://<authority>/<name>/<relative path>. Only cache-path and files-path roots are read.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private Map<String, File> roots;

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String base = root.getValue().getCanonicalPath();
                if (path.startsWith(base + "/")) return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(base.length() + 1), "/")).build();
            }
        } catch (IOException ignored) { }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            for (int type = xml.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                if (type != XmlResourceParser.START_TAG) continue;
                File base = "cache-path".equals(xml.getName()) ? context.getCacheDir() : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                String name = xml.getAttributeValue(null, "name"), path = xml.getAttributeValue(null, "path");
                if (base != null && name != null) roots.put(name, path == null ? base : new File(base, path));
            }
        } catch (Exception e) { throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e); }
        return roots;
    }

    private File file(Uri uri) throws FileNotFoundException {
        if (roots == null) roots = roots(getContext(), uri.getAuthority());
        String root = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        File base = roots.get(root);
        if (base == null) throw new FileNotFoundException(uri.toString());
        File file = new File(base, uri.getPath().substring(root.length() + 2));
        // A path that leaves its root throws FileNotFoundException here, which query turns into
        // null; androidx throws SecurityException for such a path.
        try { if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + "/")) throw new FileNotFoundException(uri.toString()); }
        catch (IOException e) { throw new FileNotFoundException(uri.toString()); }
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file always opens read-only, unlike androidx, which
        // opens it in the mode asked for, such as "w" or "rw".
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The projection is ignored and both the name and size columns always come back, while
     * androidx returns only the requested openable columns.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment(), extension = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("No external updates"); }
    @Override public int delete(Uri uri, String selection, String[] args) { try { return file(uri).delete() ? 1 : 0; } catch (FileNotFoundException e) { return 0; } }
}
