// Stand-in for androidx.core.content.FileProvider (androidx.core), only the static method the app
// calls. It names the file in a content Uri of the given authority; it does not serve the file.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {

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
                .encodedPath("/root" + Uri.encode(path, "/"))
                .build();
    }
}
