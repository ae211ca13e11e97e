/*
 * Issues one X.509 certificate from a fresh P-384 EC issuer key to a fresh RSA-2048 subject key,
 * signed with SHA384withECDSA, and writes the pieces of that certificate to enroll_p384.toml in
 * the directory named by the dir system property. main takes the TBS bytes, the signature's r and
 * s, the issuer's public point and the subject modulus out of the certificate. It then turns each
 * into fixed-width fields with the small static helpers and appends ten random Merkle path values.
 * Nothing is read from input, so every run writes different numbers.
 */
package onebit.core;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Chain v2 probe: build an ECC P-384 CSCA and an RSA-2048 DSC, sign the DSC's
 * TBSCertificate with the CSCA, and emit the chain witness.
 */
public final class P384Probe {

    public static void main(String[] args) throws Exception {
        // The EC generator and the content signer below ask for the provider by the name "BC", so
        // it must be registered first; the null check avoids adding it twice.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        String outDir = System.getProperty("dir", ".");

        // --- CSCA: secp384r1 (NIST P-384) ---
        KeyPairGenerator ecGen = KeyPairGenerator.getInstance("EC", "BC");
        ecGen.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair csca = ecGen.generateKeyPair();

        // --- DSC: RSA-2048 leaf ---
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        KeyPair dsc = rsaGen.generateKeyPair();

        long now = System.currentTimeMillis();
        // Issuer and subject names differ, so the certificate goes from the CSCA key to the DSC
        // key rather than being self-signed. The serial is the current millisecond count. Validity
        // runs from one day (86,400,000 ms) before now to 3,650 days (315,360,000,000 ms) after.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name("CN=CSCA,C=US"), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 315_360_000_000L),
                new X500Name("CN=DSC,C=US"), dsc.getPublic());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA384withECDSA").setProvider("BC").build(csca.getPrivate())));

        byte[] tbs = cert.getTBSCertificate();
        // An ECDSA signature value is a DER SEQUENCE of two INTEGERs, r then s; the casts would
        // throw ClassCastException on any other shape.
        ASN1Sequence sigSeq = ASN1Sequence.getInstance(cert.getSignature());
        BigInteger r = ((ASN1Integer) sigSeq.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) sigSeq.getObjectAt(1)).getValue();
        BigInteger p384n = new BigInteger(
                "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973", 16);
        // When s is above half of p384n it becomes p384n − s, so the emitted s never exceeds that
        // half; r is left as is.
        if (s.compareTo(p384n.shiftRight(1)) > 0) {
            s = p384n.subtract(s); // low-s normalize
        }

        ECPublicKey cscaPub = (ECPublicKey) csca.getPublic();
        BigInteger qx = cscaPub.getW().getAffineX();
        BigInteger qy = cscaPub.getW().getAffineY();
        BigInteger modulus = ((RSAPublicKey) dsc.getPublic()).getModulus();

        // Each path element is a 250-bit random value reduced below Nullifier.P. They are random
        // fill, not hashes of real siblings.
        SecureRandom sr = new SecureRandom();
        StringBuilder merklePath = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            if (i > 0) {
                merklePath.append(", ");
            }
            merklePath.append("\"").append(new BigInteger(250, sr).mod(Nullifier.P)).append("\"");
        }
        merklePath.append("]");

        StringBuilder t = new StringBuilder();
        // The TBS is zero-filled to 2048 bytes, so its true length is written next to mark where
        // the fill starts; pad throws if the TBS is longer.
        t.append("dsc_tbs = ").append(bytes(pad(tbs, 2048))).append("\n");
        t.append("dsc_tbs_len = ").append(tbs.length).append("\n");
        t.append("csca_pubkey_x = ").append(bytes(to48(qx))).append("\n");
        t.append("csca_pubkey_y = ").append(bytes(to48(qy))).append("\n");
        t.append("csca_sig_r = ").append(bytes(to48(r))).append("\n");
        t.append("csca_sig_s = ").append(bytes(to48(s))).append("\n");
        t.append("merkle_path = ").append(merklePath).append("\n");
        t.append("merkle_dirs = 341\n");
        // 18 limbs of 120 bits cover 2160 bits, enough for the 2048-bit modulus.
        t.append("dsc_modulus = ").append(limbs(modulus, 18)).append("\n");
        // The offset is what Witness.indexOf reports for Witness.be256(modulus) inside the
        // unpadded TBS.
        t.append("dsc_modulus_off = ").append(Witness.indexOf(tbs, Witness.be256(modulus))).append("\n");

        Files.writeString(Path.of(outDir, "enroll_p384.toml"), t.toString());
        System.out.println("secp384r1 CSCA -> RSA-" + modulus.bitLength() + " DSC, TBS " + tbs.length + "B -> wrote witness");
    }

    /**
     * Right-aligns the low-order bytes of v's two's-complement form into 48 bytes. A 49-byte
     * encoding with a leading zero sign byte loses just that byte, and a 47-byte value gets one
     * leading zero.
     */
    static byte[] to48(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[48];
        int n = Math.min(raw.length, 48);
        System.arraycopy(raw, raw.length - n, out, 48 - n, n);
        return out;
    }

    /**
     * Returns a zero-filled copy of length len with in at the front; in must not be longer than
     * len, or System.arraycopy throws IndexOutOfBoundsException.
     */
    static byte[] pad(byte[] in, int len) {
        byte[] out = new byte[len];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    /**
     * Writes each byte as an unsigned decimal, so (byte) 0xF0 prints as 240 rather than -16.
     */
    static String bytes(byte[] buf) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < buf.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(buf[i] & 0xFF);
        }
        return sb.append("]").toString();
    }

    /**
     * Emits exactly n quoted hex limbs of 120 bits, least significant first, with no zero padding
     * inside a limb. For example, v = 2^120 + 5 with n = 3 gives ["0x5", "0x1", "0x0"]; bits above
     * n·120 are dropped.
     */
    static String limbs(BigInteger v, int n) {
        BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("\"0x").append(v.shiftRight(i * 120).and(mask).toString(16)).append("\"");
        }
        return sb.append("]").toString();
    }

    private P384Probe() {}
}
