/*
 * Checks the Utils crypto helpers against fixed answers: a single-block AES known-answer vector,
 * then the 16-character auth value and the keys derived from codes of several lengths, with and
 * without a MAC id and the card_user role.
 */
package com.lansarix.wesko;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String MAIL_HASH = "4a6f686e536d6974"; // "JohnSmit"

    @Test
    public void aesMatchesFips197KnownAnswer() {
        String key = Utils.convertMailHashToString("000102030405060708090a0b0c0d0e0f");
        String plain = Utils.convertMailHashToString("00112233445566778899aabbccddeeff");
        String cipher = Utils.convertMailHashToString("69c4e0d86a7b0430d8cdb78070b4c55a");

        // encrypt must return exactly the 16 cipher bytes, so no padding or IV is added to the
        // block.
        assertEquals(cipher, latin1(Utils.encrypt(plain, key)));
        assertEquals(plain, latin1(Utils.decrypt(cipher.getBytes(StandardCharsets.ISO_8859_1), key)));
    }

    @Test
    public void authValueIsOneBlockForEachKindOfCode() {
        // Each result is one 16-character block; with a six-digit code the first eight places are
        // zeros and no newline ends it.
        assertEquals("JohnSmitU1234P \n", Utils.getAuthValue("1234", MAIL_HASH));
        assertEquals("JohnSmitM12345P\n", Utils.getAuthValue("12345", MAIL_HASH));
        assertEquals("00000000M123456P", Utils.getAuthValue("123456", MAIL_HASH));
        assertEquals("JohnSmitCLock1P\n", Utils.getAuthValue("4c6f636b31", MAIL_HASH));
    }

    @Test
    public void keysAreOneBlockForEachLengthAndForCardUsers() {
        // The code is repeated up to 16 characters, e.g. 12345 gives 12345 three times plus its
        // first digit; with a MAC id, code and MAC are repeated together the same way.
        assertEquals("1234123412341234", Utils.getKey("1234", ""));
        assertEquals("1234512345123451", Utils.getKey("12345", ""));
        assertEquals("1234561234561234", Utils.getKey("123456", ""));
        assertEquals("LockLockLockLock", Utils.getKey("4c6f636b", "card_user"));

        assertEquals("1234A1B2C31234A1", Utils.getKeyWithMacId("1234", "A1B2C3", ""));
        assertEquals("12345A1B2C312345", Utils.getKeyWithMacId("12345", "A1B2C3", ""));
        assertEquals("123456A1B2C31234", Utils.getKeyWithMacId("123456", "A1B2C3", ""));
        assertEquals("LockA1B2C3LockA1", Utils.getKeyWithMacId("4c6f636b", "A1B2C3", "card_user"));
    }

    /**
     * ISO-8859-1 maps each byte to one character and back, so binary blocks compare exactly as
     * strings.
     */
    private static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
