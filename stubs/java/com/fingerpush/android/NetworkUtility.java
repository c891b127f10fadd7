// Stand-in for FingerPush's NetworkUtility (com.fingerpush.android), a push service that can't be
// reached here. Only the answer listener FingerPushManager calls back is kept.
package com.fingerpush.android;

import org.json.JSONObject;

public final class NetworkUtility {

    private NetworkUtility() {
    }

    public interface ObjectListener {

        void onComplete(String code, String message, JSONObject data);

        void onError(String code, String message);
    }
}
