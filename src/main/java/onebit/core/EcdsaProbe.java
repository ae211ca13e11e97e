/*
 * Generates a brainpoolP256r1 CA key pair and an RSA-2048 key pair, then issues a certificate over
 * the RSA key that the CA signs with SHA256withECDSA. It writes a TOML witness holding the signed
 * TBS bytes, the CA point, the signature pair, random Merkle siblings and the RSA modulus. The TBS
 * is zero-padded to 2048 bytes and written with its real length, each 32-byte field is fixed-width
 * big-endian, and the RSA modulus is split into 120-bit limbs. The output directory comes from the
 * system property dir and defaults to the working directory.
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

/** Produces the brainpoolP256r1 enroll witness: a brainpoolP256r1 CSCA signs (SHA256withECDSA)
 *  a DSC whose subject key is RSA-2048; the result is written to enroll_ecdsa.toml. */
public final class EcdsaProbe {
    public static void main(String[] args) throws Exception {
        // BC is registered only when it is absent; the brainpool key generator and the signer
        // below ask for it by name and would fail without it.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        String outDir = System.getProperty("dir", ".");

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "BC");
        ec.initialize(new ECGenParameterSpec("brainpoolP256r1"));
        KeyPair ca = ec.generateKeyPair();
        // The RSA generator uses the default provider, not BC.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair dsc = rsa.generateKeyPair();

        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds; validity runs from one day
        // (86,400,000 ms) before now to 3650 days (315,360,000,000 ms) after.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name("CN=CSCA,C=DE"), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 315_360_000_000L),
                new X500Name("CN=DSC,C=DE"), dsc.getPublic());
        X509Certificate cert = new JcaX509CertificateConverter()
            .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC")
                .build(ca.getPrivate())));

        // The TBS encoding is the data the ECDSA signature was computed over.
        byte[] tbs = cert.getTBSCertificate();
        // An ECDSA signature is DER-encoded as a SEQUENCE of two INTEGERs, r first and then s.
        var sig = ASN1Sequence.getInstance(cert.getSignature());
        BigInteger r = ((ASN1Integer) sig.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) sig.getObjectAt(1)).getValue();
        // For ECDSA, s and order minus s both verify with the same r, so swapping them keeps the
        // signature valid while capping s at half the order.
        BigInteger bpOrder = new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16);
        if (s.compareTo(bpOrder.shiftRight(1)) > 0) s = bpOrder.subtract(s);   // normalize s to the low half of the group order

        var pub = (ECPublicKey) ca.getPublic();
        // The CA public key as affine coordinates, each later written as 32 bytes.
        BigInteger qx = pub.getW().getAffineX(), qy = pub.getW().getAffineY();
        BigInteger dscN = ((RSAPublicKey) dsc.getPublic()).getModulus();

        // random sibling values, reduced into the field
        var rnd = new SecureRandom();
        StringBuilder path = new StringBuilder("[");
        // Ten random 250-bit values, each reduced modulo Nullifier.P and quoted as a decimal
        // string.
        for (int i = 0; i < 10; i++) {
            if (i > 0) path.append(", ");
            path.append("\"").append(new BigInteger(250, rnd).mod(Nullifier.P)).append("\"");
        }
        path.append("]");

        // dsc_modulus_off is whatever Witness.indexOf returns when given the TBS and Witness.be256
        // of the RSA modulus.
        String toml =
            "dsc_tbs = " + bytes(pad(tbs, 2048)) + "\n" +
            "dsc_tbs_len = " + tbs.length + "\n" +
            "csca_pubkey_x = " + bytes(to32(qx)) + "\n" +
            "csca_pubkey_y = " + bytes(to32(qy)) + "\n" +
            "csca_sig_r = " + bytes(to32(r)) + "\n" +
            "csca_sig_s = " + bytes(to32(s)) + "\n" +
            "merkle_path = " + path + "\n" +
            "merkle_dirs = 349525\n" +
            "dsc_modulus = " + limbs(dscN, 18) + "\n" +
            "dsc_modulus_off = " + Witness.indexOf(tbs, Witness.be256(dscN)) + "\n";
        Files.writeString(Path.of(outDir, "enroll_ecdsa.toml"), toml);
        System.out.println("brainpoolP256r1 CSCA -> RSA-" + dscN.bitLength() + " DSC, TBS "
            + tbs.length + "B -> wrote witness");
    }

    /**
     * Keeps the low 32 bytes of the two's-complement encoding and right-aligns them in a zeroed
     * array. A 256-bit value with its top bit set encodes as 33 bytes with a leading zero, so
     * from=1 and n=32. A 2-byte value lands in out[30..31]. Any bytes above the low 32 are
     * dropped.
     */
    static byte[] to32(BigInteger x) {
        byte[] raw = x.toByteArray(), out = new byte[32];
        int from = Math.max(0, raw.length - 32), n = raw.length - from;
        System.arraycopy(raw, from, out, 32 - n, n);
        return out;
    }
    /**
     * Bytes past the data stay zero; an input longer than len makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    static byte[] pad(byte[] d, int len) { byte[] b = new byte[len]; System.arraycopy(d, 0, b, 0, d.length); return b; }
    /**
     * The & 0xff turns Java's signed bytes into 0–255, so 0xFF prints as 255 rather than -1.
     */
    static String bytes(byte[] d) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < d.length; i++) { if (i > 0) sb.append(", "); sb.append(d[i] & 0xff); }
        return sb.append("]").toString();
    }
    /**
     * Splits n into count limbs of 120 bits, least significant first, each a quoted lowercase hex
     * string without leading zeros. 18 limbs cover 2160 bits, enough for a 2048-bit modulus; bits
     * above 120*count are dropped.
     */
    static String limbs(BigInteger n, int count) {
        BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(", ");
            sb.append("\"0x").append(n.shiftRight(120 * i).and(mask).toString(16)).append("\"");
        }
        return sb.append("]").toString();
    }
    private EcdsaProbe() {}
}
