/*
 * Checks KeyStoreCrypto under Robolectric. With the "AES" scheme a value round-trips through
 * encrypt and decrypt; with the key-store RSA scheme, which cannot initialise here, values pass
 * through unchanged.
 */
package app.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreCryptoTest {
    @Test
    public void aesRoundTripAndPlainTextWithoutKeyStore() {
        KeyStoreCrypto crypto = KeyStoreCrypto.getInstance();
        assertTrue(crypto.initKeys(RuntimeEnvironment.getApplication(), "AES"));
        // The sealed text must differ from the input yet decrypt back to it.
        String sealed = crypto.encrypt("AES", "s3cret-pass");
        assertNotEquals("s3cret-pass", sealed);
        assertEquals("s3cret-pass", crypto.decrypt("AES", sealed));
        // Empty input stays empty rather than becoming ciphertext.
        assertEquals("", crypto.encrypt("AES", ""));

        // no AndroidKeyStore here: the saved value stays plain text and reads back as it is
        assertFalse(crypto.initKeys(RuntimeEnvironment.getApplication(), "RSA_KEYINKEYSTORE"));
        assertEquals("s3cret-pass", crypto.encrypt("RSA_KEYINKEYSTORE", "s3cret-pass"));
        assertEquals("s3cret-pass", crypto.decrypt("RSA_KEYINKEYSTORE", "s3cret-pass"));
    }
}
