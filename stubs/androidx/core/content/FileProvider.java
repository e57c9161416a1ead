/*
 * Stand-in for androidx.core's FileProvider, which no registry here serves. It is compiled with the
 * app and gives content URIs for files under the app's declared external-files-path roots; it serves
 * no content itself.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {

    /**
     * Returns content://authority/root name/path below that root, for the provider declared with
     * that authority in the manifest and its android.support.FILE_PROVIDER_PATHS paths.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo provider =
                packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider == null) throw new IllegalArgumentException("No provider for " + authority);
        XmlResourceParser paths =
                provider.loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS");
        if (paths == null) throw new IllegalArgumentException("No paths for " + authority);
        try {
            String path = file.getCanonicalPath();
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                if (type != XmlPullParser.START_TAG
                        || !"external-files-path".equals(paths.getName())) continue;
                File base = context.getExternalFilesDir(null);
                if (base == null) continue;
                String root = new File(base, paths.getAttributeValue(null, "path"))
                        .getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(paths.getAttributeValue(null, "name"))
                            .appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/"))
                            .build();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the paths of " + authority, e);
        } finally {
            paths.close();
        }
        throw new IllegalArgumentException("No root of " + authority + " holds " + file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
