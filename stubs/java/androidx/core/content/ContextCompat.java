// Stand-in for androidx.core.content.ContextCompat (androidx.core), only the member the app calls.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    private ContextCompat() {
    }

    /**
     * This needs API 23's Context.checkSelfPermission, where androidx also serves older versions.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
