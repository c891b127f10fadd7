// Stand-in for FingerPush's FingerPushManager (com.fingerpush.android), a push service that can't
// be reached here. It keeps what the server would keep, the device's registration and the identity
// bound to it, in SharedPreferences of its own, and answers on the main looper as a server reply
// would arrive: "200" for success, "504" for a device already registered.
package com.fingerpush.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

public class FingerPushManager {

    private static final String PREFS = "fingerpush_stand_in";
    private static final String KEY_REGISTERED = "device_registered";
    private static final String KEY_IDENTITY = "unique_identity";

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FingerPushManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** All state lives in the preferences, so a fresh manager per call sees the same device. */
    public static FingerPushManager getInstance(Context context) {
        return new FingerPushManager(context);
    }

    /** Reports a push message as opened. There is nothing to report without a message tag. */
    public void checkPush(String msgTag, String mode, String lCode, NetworkUtility.ObjectListener listener) {
        if (TextUtils.isEmpty(msgTag)) {
            answerError(listener, "400", "no push message");
        } else {
            answer(listener, "200", "success");
        }
    }

    /** Registers this device; a device registered before gets "504". */
    public void setDevice(NetworkUtility.ObjectListener listener) {
        if (prefs.getBoolean(KEY_REGISTERED, false)) {
            answerError(listener, "504", "already registered device");
            return;
        }
        prefs.edit().putBoolean(KEY_REGISTERED, true).apply();
        answer(listener, "200", "success");
    }

    /** Binds identity to this device, replacing any identity bound before. */
    public void setUniqueIdentity(String identity, boolean option, String memo,
            NetworkUtility.ObjectListener listener) {
        if (!prefs.getBoolean(KEY_REGISTERED, false)) {
            answerError(listener, "404", "device not registered");
            return;
        }
        if (TextUtils.isEmpty(identity)) {
            answerError(listener, "400", "empty identity");
            return;
        }
        prefs.edit().putString(KEY_IDENTITY, identity).apply();
        answer(listener, "200", "success");
    }

    private void answer(NetworkUtility.ObjectListener listener, String code, String message) {
        if (listener != null) {
            handler.post(() -> listener.onComplete(code, message, new JSONObject()));
        }
    }

    private void answerError(NetworkUtility.ObjectListener listener, String code, String message) {
        if (listener != null) {
            handler.post(() -> listener.onError(code, message));
        }
    }
}
