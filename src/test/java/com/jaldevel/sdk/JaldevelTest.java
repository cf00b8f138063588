package com.jaldevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class JaldevelTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keyFromTheServerIsKeptUntilItsExpiryTime() throws Exception {
        assertTrue(EncryptionKeyManager.isKeyExpired(app));
        EncryptionKeyManager.getEncryptionKey(app, "543", "NOT_SET");
        for (int i = 0; i < 50 && EncryptionKeyManager.isKeyExpired(app); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the stand-in hands out keys valid for an hour: the expiry is that time, not now + it * 1000
        long expiry = app.getSharedPreferences("encryption_key", 0).getLong("keyExpirationTime", 0);
        assertEquals(System.currentTimeMillis() + 3600 * 1000L, expiry, 5000);
        assertEquals(16, EncryptionKeyManager.getEncryptionKey(app, "543", "NOT_SET").length());

        EncryptionKeyManager.storeEncryptionKey(app, "543", System.currentTimeMillis() / 1000 - 1, "old");
        assertTrue(EncryptionKeyManager.isKeyExpired(app));
    }
}
