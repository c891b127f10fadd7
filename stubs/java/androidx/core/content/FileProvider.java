// Stand-in for androidx.core.content.FileProvider (androidx.core): the content provider that the
// manifest declares for the app's authority, with only the members the app and its viewers use.
// getUriForFile names a file as /root/<absolute path> (the root-path "root" of res/xml/file_paths);
// the provider opens that file for reading or writing and gives its MIME type from the extension.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    private static final String ROOT = "/root";

    /**
     * Any file is accepted, unlike androidx, which throws IllegalArgumentException for a file
     * outside its configured paths.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath(ROOT + Uri.encode(path, "/"))
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath().substring(ROOT.length())), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This gives null, where androidx answers with a cursor of the file's display name and
        // size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted here, unlike androidx, which deletes the file and returns 1.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
