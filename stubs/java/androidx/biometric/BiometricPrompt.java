// Stand-in for androidx.biometric.BiometricPrompt (androidx.biometric), handing on to
// android.hardware.biometrics.BiometricPrompt and relaying its callbacks to the app's callback.
package androidx.biometric;

import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricPrompt {

    private final FragmentActivity activity;
    private final AuthenticationCallback callback;
    private CancellationSignal cancellationSignal;

    public BiometricPrompt(FragmentActivity activity, AuthenticationCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * This uses the platform prompt, added in API 28, where androidx falls back to its own
     * fingerprint dialog on older versions.
     */
    public void authenticate(PromptInfo info) {
        Executor executor = activity.getMainExecutor();
        android.hardware.biometrics.BiometricPrompt.Builder builder =
                new android.hardware.biometrics.BiometricPrompt.Builder(activity)
                        .setTitle(info.title);
        if (info.subtitle != null) {
            builder.setSubtitle(info.subtitle);
        }
        CharSequence negativeText = info.negativeButtonText;
        builder.setNegativeButton(negativeText, executor, (dialog, which) ->
                callback.onAuthenticationError(
                        android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON,
                        negativeText));

        cancellationSignal = new CancellationSignal();
        builder.build().authenticate(cancellationSignal, executor,
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        // The platform result is dropped, so this AuthenticationResult carries no
                        // CryptoObject or authentication type, unlike androidx.
                        callback.onAuthenticationSucceeded(new AuthenticationResult());
                    }
                });
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    public abstract static class AuthenticationCallback {

        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class AuthenticationResult {

        AuthenticationResult() {
        }
    }

    public static class PromptInfo {

        private final CharSequence title;
        private final CharSequence subtitle;
        private final CharSequence negativeButtonText;

        PromptInfo(CharSequence title, CharSequence subtitle, CharSequence negativeButtonText) {
            this.title = title;
            this.subtitle = subtitle;
            this.negativeButtonText = negativeButtonText;
        }

        public static class Builder {

            private CharSequence title;
            private CharSequence subtitle;
            private CharSequence negativeButtonText;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence negativeButtonText) {
                this.negativeButtonText = negativeButtonText;
                return this;
            }

            /**
             * No check is made here, unlike androidx, which throws IllegalArgumentException when
             * the title or negative button text is empty.
             */
            public PromptInfo build() {
                return new PromptInfo(title, subtitle, negativeButtonText);
            }
        }
    }
}
