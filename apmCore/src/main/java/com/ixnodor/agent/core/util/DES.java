package com.ixnodor.agent.core.util;

/**
 * Decrypts the licence key (LicenseKey). The key material is not part of this build, so
 * decryption always fails and the licence check (ConfigBasicModel.parseAccountId) stays unpassed.
 */
public class DES {

    public String decrypt(String encrypted) {
        throw new IllegalStateException("licence key material is not available");
    }
}
