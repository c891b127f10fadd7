/*
 * Shows a biometric prompt over a FragmentActivity and turns its callbacks into numeric status
 * codes, which go to a BiometricStatusListener together with a failed-attempt count.
 * startFingerAuth must run before any callback can arrive, because it creates the prompt that
 * later failures cancel. The context given to the constructor has to be a FragmentActivity, or the
 * cast in startFingerAuth throws ClassCastException. The count grows by one on each failed match
 * and drops back to zero on success or error.
 */
package com.prinenia.ezmobile.common.biometric;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.prinenia.ezmobile.common.listener.BiometricStatusListener;

public class BiometricAuthHelper extends BiometricPrompt.AuthenticationCallback {

    BiometricPrompt prompt;

    /**
     * Counts consecutive failed matches. A success or an error resets it to zero, so only three
     * failures in a row within one prompt lead to cancellation.
     */
    private int failedAttempts = 0;
    private Context context;
    private BiometricStatusListener listener;

    private AlertDialog alertDialog;

    public BiometricAuthHelper(Context context, BiometricStatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    //생체인증 오류
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        // An error goes as 901 with a fixed count of 5 and resets the count.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        failedAttempts = 0;
        listener.onStatusChanged(901, 5);
    }

    //지문인식 실패
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();

        Log.d("bioauth", "onAuthenticationFailed : " + (failedAttempts + 1));

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        ++failedAttempts;
        // The first and second failures are only reported. The third cancels the prompt, and the
        // listener still gets 900 with a count of 3.
        if (failedAttempts == 3) {
            prompt.cancelAuthentication();
        }

        Log.e("bioauth", "===> onAuthenticationFailed ===> 900 ===> failed");

        listener.onStatusChanged(900, failedAttempts);
    }

    //지문인식 성공
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        failedAttempts = 0;
        Log.d("bioauth", "===> onAuthenticationSucceeded ===> 100 ===> succeeded");

        listener.onStatusChanged(100, failedAttempts);
    }

    public void startFingerAuth() {
        Log.d("bioauth", "===> startFingerAuth");
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle("지문인증");
        builder.setSubtitle("");
        builder.setNegativeButtonText("취소");
        BiometricPrompt.PromptInfo promptInfo = builder.build();

        // Each call builds a new prompt and keeps it in the field, so that a later failure cancels
        // the current one.
        prompt = new BiometricPrompt((FragmentActivity) context, this);
        prompt.authenticate(promptInfo);
    }
}
