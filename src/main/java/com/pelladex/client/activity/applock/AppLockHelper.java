/*
 * Wraps FingerprintManagerCompat to answer whether the device has a fingerprint sensor and whether
 * a finger can be used for unlock now.
 */
package com.pelladex.client.activity.applock;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.pelladex.client.PelladexApplication;

/**
 * Tells whether fingerprint unlock can be offered for the app lock.
 */
public class AppLockHelper {

    private FingerprintManagerCompat mFingerprintManager;

    public AppLockHelper(PelladexApplication application) {
        mFingerprintManager = FingerprintManagerCompat.from(application);
    }

    public boolean isFingerprintHardwareAvailable() {
        return mFingerprintManager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        // Hardware is checked first, so a device without a sensor reports false without asking for
        // enrolled fingerprints.
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }

}
