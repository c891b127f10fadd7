// Stand-in for androidx.biometric.BiometricManager (androidx.biometric), handing on to
// android.hardware.biometrics.BiometricManager with the same constant values.
package androidx.biometric;

import android.content.Context;

/**
 * Only the weak-biometric authenticator constant and three error codes are given here; androidx
 * also defines BIOMETRIC_SUCCESS and other results.
 */
public class BiometricManager {

    public static final int BIOMETRIC_ERROR_HW_UNAVAILABLE =
            android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED =
            android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE =
            android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;

    public interface Authenticators {
        int BIOMETRIC_WEAK = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK;
    }

    private final android.hardware.biometrics.BiometricManager manager;

    private BiometricManager(android.hardware.biometrics.BiometricManager manager) {
        this.manager = manager;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    /**
     * This calls the platform's canAuthenticate(int), which exists only from API 30, while
     * androidx also answers on older Android versions.
     */
    public int canAuthenticate(int authenticators) {
        if (manager == null) {
            return BIOMETRIC_ERROR_NO_HARDWARE;
        }
        return manager.canAuthenticate(authenticators);
    }
}
