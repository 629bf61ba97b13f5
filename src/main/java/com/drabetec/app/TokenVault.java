package com.drabetec.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Keeps the access token and the installation secret in the app's private storage. clear() forgets
 * the token only, so the guest identity comes back with the same secret.
 */
final class TokenVault {
    private final SharedPreferences store;

    TokenVault(Context context) {
        store = context.getSharedPreferences("token-vault", Context.MODE_PRIVATE);
    }

    String get() { return store.getString("token", ""); }

    void put(String token) { store.edit().putString("token", token).apply(); }

    void clear() { store.edit().remove("token").apply(); }

    /** Made once at random and kept. */
    synchronized String installationSecret() {
        String secret = store.getString("installation-secret", "");
        if (secret.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte value : bytes) hex.append(String.format("%02x", value));
            secret = hex.toString();
            store.edit().putString("installation-secret", secret).apply();
        }
        return secret;
    }
}
