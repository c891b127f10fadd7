/*
 * Receives a status code and the current failed-attempt count.
 */
package com.prinenia.ezmobile.common.listener;

public interface BiometricStatusListener {
    void onStatusChanged(int code, int failedAttempts);
}
