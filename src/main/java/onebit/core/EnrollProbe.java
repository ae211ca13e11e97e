/*
 * Generates an RSA-4096 CA key and an RSA-2048 key, then issues a certificate over the smaller key
 * that the CA signs with SHA256withRSA. It writes a TOML witness holding the TBS bytes, the
 * signature, the CA modulus, a precomputed reduction constant, random Merkle siblings and the
 * smaller modulus. Large numbers are written as 35 or 18 limbs of 120 bits, and the TBS is
 * zero-padded to 1024 bytes. The output path comes from the system property out.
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
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Build the enroll witness: an X.509 DSC (RSA-2048 subject key) signed by an RSA-4096 CSCA,
 *  written as 120-bit limbs and bytes to a Prover.toml file. */
public final class EnrollProbe {
    public static void main(String[] args) throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        // One generator serves both keys; the second initialize changes the size only for keys
        // generated after it, so ca stays 4096-bit.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(4096);
        KeyPair ca = g.generateKeyPair();
        g.initialize(2048);
        KeyPair dsc = g.generateKeyPair();

        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CSCA,C=US"),
                BigInteger.valueOf(now),
                new Date(now - 86_400_000L),
                new Date(now + 10L * 365 * 86_400_000L),
                new X500Name("CN=Test DSC,C=US"),
                dsc.getPublic());
        X509Certificate cert = new JcaX509CertificateConverter()
            .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));

        byte[] tbs = cert.getTBSCertificate();
        // Signum 1 reads the signature bytes as an unsigned big-endian integer, so a leading byte
        // of 0x80 or above is not taken as negative.
        BigInteger sig = new BigInteger(1, cert.getSignature());
        BigInteger n = ((RSAPublicKey) ca.getPublic()).getModulus();
        BigInteger dscModulus = ((RSAPublicKey) dsc.getPublic()).getModulus();
        // reduction constant: floor(2^8198 / N)
        BigInteger redc = BigInteger.ONE.shiftLeft(8198).divide(n);
        SecureRandom rnd = new SecureRandom();
        StringBuilder merklePath = new StringBuilder("[");
        // Twenty siblings here, against ten in the brainpool witness.
        for (int i = 0; i < 20; i++) {     // random sibling values, reduced into the field
            if (i > 0) merklePath.append(", ");
            BigInteger node = new BigInteger(250, rnd).mod(Nullifier.P);
            merklePath.append("\"").append(node).append("\"");
        }
        merklePath.append("]");
        String toml =
            "dsc_tbs = " + bytes(pad(tbs, 1024)) + "\n" +
            "dsc_tbs_len = " + tbs.length + "\n" +
            "csca_sig = " + limbs(sig, 35) + "\n" +
            "csca_modulus = " + limbs(n, 35) + "\n" +
            "csca_redc = " + limbs(redc, 35) + "\n" +
            "merkle_path = " + merklePath + "\n" +
            "merkle_dirs = 349525\n" +
            "dsc_modulus = " + limbs(dscModulus, 18) + "\n";
        Files.writeString(Path.of(System.getProperty("out", "Prover.toml")), toml);
        System.out.println("CSCA RSA-" + n.bitLength() + " signs DSC RSA-" + dscModulus.bitLength()
            + ", TBS " + tbs.length + "B -> wrote Prover.toml");
    }

    /**
     * The TBS must be at most 1024 bytes, or arraycopy throws IndexOutOfBoundsException.
     */
    static byte[] pad(byte[] d, int len) { byte[] b = new byte[len]; System.arraycopy(d, 0, b, 0, d.length); return b; }
    static String bytes(byte[] d) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < d.length; i++) { if (i > 0) sb.append(", "); sb.append(d[i] & 0xff); }
        sb.append("]"); return sb.toString();
    }
    /**
     * 35 limbs of 120 bits cover 4200 bits, enough for the 4096-bit signature and modulus; limbs
     * go least significant first, and higher bits are dropped.
     */
    static String limbs(BigInteger n, int count) {
        BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) { if (i > 0) sb.append(", ");
            sb.append("\"0x").append(n.shiftRight(120 * i).and(mask).toString(16)).append("\""); }
        sb.append("]"); return sb.toString();
    }
    private EnrollProbe() {}  // utility class
}
