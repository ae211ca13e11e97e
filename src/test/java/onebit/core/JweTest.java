/*
 * Checks the JWE key agreement helpers. Both ends of an ECDH pair must derive the same content key
 * through Jwe.derive, and that key must change with the algorithm name. A key from one side must
 * open an AES-GCM message sealed with the other side's key, and a tampered tag must be refused.
 */
package onebit.core;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class JweTest {
    @Test
    public void bothSidesDeriveOneKeyThatDecrypts() throws Exception {
        var alice = Docs.key("secp256r1");
        var bob = Docs.key("secp256r1#bob");
        byte[] apu = "Alice".getBytes(StandardCharsets.US_ASCII);
        byte[] k1 = Jwe.derive((ECPrivateKey) alice.getPrivate(), (ECPublicKey) bob.getPublic(), 256, "A256GCM", apu, null);
        // Bob passes an empty array where Alice passes null, so the equality below also shows that
        // the two derive alike.
        byte[] k2 = Jwe.derive((ECPrivateKey) bob.getPrivate(), (ECPublicKey) alice.getPublic(), 256, "A256GCM", apu, new byte[0]);
        assertArrayEquals(k1, k2);
        assertFalse(Arrays.equals(k1, Jwe.derive((ECPrivateKey) alice.getPrivate(), (ECPublicKey) bob.getPublic(), 256, "A128GCM", apu, null)));
        // Asking concatKdf for 384 bits must give 48 bytes back.
        assertEquals(48, Jwe.concatKdf(new byte[32], 384, "x", null, null).length);

        byte[] iv = new byte[12], aad = "hdr".getBytes(StandardCharsets.US_ASCII);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        byte[] sealed = c.doFinal("over 18".getBytes(StandardCharsets.UTF_8));
        // Java's GCM appends the 128-bit tag to the ciphertext, so the last 16 bytes are split off
        // and passed to gcmDecrypt on their own.
        byte[] ct = Arrays.copyOf(sealed, sealed.length - 16), tag = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        assertEquals("over 18", new String(Jwe.gcmDecrypt(k2, iv, ct, tag, aad), StandardCharsets.UTF_8));
        // Flipping one bit of the tag must make decryption fail with AEADBadTagException.
        tag[0] ^= 1;
        assertThrows(AEADBadTagException.class, () -> Jwe.gcmDecrypt(k2, iv, ct, tag, aad));
    }
}
