package com.brilanex.mobile.branch;

import android.app.Application;

import javax.crypto.Cipher;

/**
 * Process-wide holder: these fields live as long as the Application object, so they outlast any
 * single activity.
 */
public class ApplicationGlobals extends Application {
    public boolean SuppressCoverView;
    public boolean isBiometricAuthVisible;

    public EncryptionDirection encryptionDirection;

    private Cipher cipher;

    public Cipher getCipher() {
        return cipher;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public enum EncryptionDirection {
        ENCRYPT,
        DECRYPT
    }
}
