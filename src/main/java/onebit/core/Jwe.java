/*
 * Derives a symmetric key from an EC private key and a peer public key, then uses such a key to
 * open AES-GCM ciphertext. derive chains ecdh into concatKdf, and gcmDecrypt takes the resulting
 * key along with the IV, the ciphertext, a separate tag and the additional data. int32 and
 * lenPrefixed build the big-endian fields that the KDF hashes.
 */
package onebit.core;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** ECDH + Concat KDF (SHA-256) key derivation and AES-GCM decryption,
 *  implemented directly with JCA primitives. */
public final class Jwe {
    private Jwe() {}

    /** Shared secret Z from ECDH key agreement. */
    public static byte[] ecdh(ECPrivateKey priv, ECPublicKey peer) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(peer, true);
        // Returns the raw shared secret with no hashing; concatKdf does the hashing.
        return ka.generateSecret();
    }

    /** Concat KDF with SHA-256: per round H(counter || Z || AlgID || PartyUInfo || PartyVInfo
     *  || SuppPubInfo), each variable field length-prefixed; output truncated to keyBits / 8 bytes. */
    public static byte[] concatKdf(byte[] z, int keyBits, String algId, byte[] apu, byte[] apv)
            throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // For example, 128 bits takes 1 round and keeps the first 16 bytes; 256 takes 1 round and
        // keeps 32; 384 takes 2 rounds, hashes 64 bytes and keeps 48.
        int rounds = (keyBits + 255) / 256;   // each round yields one 256-bit block
        var out = new ByteArrayOutputStream();
        for (int round = 1; round <= rounds; round++) {
            // The counter starts at 1 and is written as 4 big-endian bytes.
            sha.update(int32(round));
            sha.update(z);
            sha.update(lenPrefixed(algId.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
            // Null party info is hashed as a zero-length field, which is just a length prefix of
            // 0.
            sha.update(lenPrefixed(apu != null ? apu : new byte[0]));
            sha.update(lenPrefixed(apv != null ? apv : new byte[0]));
            sha.update(int32(keyBits));       // SuppPubInfo
            // digest() resets sha, so each round hashes a fresh input.
            out.write(sha.digest());
        }
        byte[] all = out.toByteArray();
        // A keyBits value that is not a multiple of 8 is truncated to whole bytes.
        byte[] key = new byte[keyBits / 8];
        System.arraycopy(all, 0, key, 0, key.length);
        return key;
    }

    public static byte[] derive(ECPrivateKey priv, ECPublicKey peer, int keyBits,
                                String algId, byte[] apu, byte[] apv) throws Exception {
        return concatKdf(ecdh(priv, peer), keyBits, algId, apu, apv);
    }

    /** AES-GCM over ciphertext||tag. */
    public static byte[] gcmDecrypt(byte[] key, byte[] iv, byte[] ct, byte[] tag, byte[] aad)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length in bits comes from the tag array, so a 16-byte tag gives 128.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
               new GCMParameterSpec(tag.length * 8, iv));
        // The AAD must be supplied before doFinal; it is authenticated but not decrypted.
        c.updateAAD(aad);
        // The JCA GCM decryptor expects the tag appended to the ciphertext, so the two are joined
        // first.
        byte[] joined = new byte[ct.length + tag.length];
        System.arraycopy(ct, 0, joined, 0, ct.length);
        System.arraycopy(tag, 0, joined, ct.length, tag.length);
        // A tag that does not match makes doFinal throw AEADBadTagException, and no plaintext is
        // returned.
        return c.doFinal(joined);
    }

    /**
     * Big-endian, so 256 becomes the bytes 00 00 01 00.
     */
    static byte[] int32(int v) {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    /**
     * A four-byte big-endian length comes first, then the bytes, so a 7-byte id becomes 11 bytes
     * starting 00 00 00 07.
     */
    static byte[] lenPrefixed(byte[] b) {
        byte[] out = new byte[4 + b.length];
        System.arraycopy(int32(b.length), 0, out, 0, 4);
        System.arraycopy(b, 0, out, 4, b.length);
        return out;
    }
}
