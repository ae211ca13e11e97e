/*
 * Issues one SHA256withRSA certificate from a fresh 6144-bit RSA key to a fresh 2048-bit RSA key
 * and writes its parts to enroll_rsa6144.toml under the dir system property. The TBS bytes go out
 * zero-filled to 2048 with their length, followed by random Merkle path values. The signature,
 * issuer modulus and a Barrett quotient go out as LIMBS limbs of 120 bits each. The subject
 * modulus goes out as 18 limbs along with its offset in the TBS. The pad, bytes and limbs helpers
 * repeat P384Probe's line for line.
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

/**
 * RSA-6144 CSCA probe: generates a fresh SYNTHETIC RSA-6144 "CSCA" keypair,
 * signs a SYNTHETIC RSA-2048 "DSC" certificate with it, and emits
 * enroll_rsa6144.toml.
 *
 * Synthetic only: no real/private PKI -- mirrors {@link P384Probe}, swapping
 * the ECC-384 CSCA for RSA-6144.
 */
public final class Rsa6144Probe {

    // 6144-bit modulus as 52 x 120-bit limbs.
    static final int LIMBS = 52;

    public static void main(String[] args) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        String outDir = System.getProperty("dir", ".");

        // --- CSCA: RSA-6144 synthetic keypair ---
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // One generator makes both keys; it is re-initialized to 2048 before the second call, so
        // each key gets its own size.
        kpg.initialize(6144);
        KeyPair csca = kpg.generateKeyPair();

        // --- DSC: RSA-2048 synthetic leaf keypair ---
        kpg.initialize(2048);
        KeyPair dsc = kpg.generateKeyPair();

        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name("CN=CSCA,C=US"), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 315_360_000_000L),
                new X500Name("CN=DSC,C=US"), dsc.getPublic());
        // No provider is named for this signer, so the JCA default that handles SHA256withRSA does
        // the signing.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA")
                        .build(csca.getPrivate())));

        byte[] tbs = cert.getTBSCertificate();
        // Signum 1 reads the big-endian signature bytes as a non-negative integer even when the
        // first byte has its high bit set.
        BigInteger sig = new BigInteger(1, cert.getSignature());
        BigInteger cscaModulus = ((RSAPublicKey) csca.getPublic()).getModulus();
        BigInteger dscModulus = ((RSAPublicKey) dsc.getPublic()).getModulus();

        // The Merkle path is filled as in P384Probe: ten 250-bit random values reduced below Nullifier.P.
        SecureRandom sr = new SecureRandom();
        StringBuilder merklePath = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            if (i > 0) merklePath.append(", ");
            merklePath.append("\"").append(new BigInteger(250, sr).mod(Nullifier.P)).append("\"");
        }
        merklePath.append("]");

        StringBuilder t = new StringBuilder();
        t.append("dsc_tbs = ").append(bytes(pad(tbs, 2048))).append("\n");
        t.append("dsc_tbs_len = ").append(tbs.length).append("\n");
        // 52 limbs hold 6240 bits, enough for a 6144-bit signature and modulus.
        t.append("csca_sig = ").append(limbs(sig, LIMBS)).append("\n");
        // The Barrett quotient on the next line also fits: for a 6144-bit modulus, floor(2^12294 /
        // n) lies between 2^6150 and 2^6151.
        t.append("csca_modulus = ").append(limbs(cscaModulus, LIMBS)).append("\n");
        // Barrett constant floor(2^12294 / n)
        t.append("csca_redc = ").append(limbs(BigInteger.ONE.shiftLeft(12294).divide(cscaModulus), LIMBS)).append("\n");
        t.append("merkle_path = ").append(merklePath).append("\n");
        t.append("merkle_dirs = 341\n");
        // 18 limbs (2160 bits) hold the 2048-bit DSC modulus.
        t.append("dsc_modulus = ").append(limbs(dscModulus, 18)).append("\n");
        // The offset is what Witness.indexOf reports for Witness.be256(dscModulus) inside the
        // unpadded TBS.
        t.append("dsc_modulus_off = ").append(Witness.indexOf(tbs, Witness.be256(dscModulus))).append("\n");

        Files.writeString(Path.of(outDir, "enroll_rsa6144.toml"), t.toString());
        System.out.println("CSCA RSA-" + cscaModulus.bitLength() + " signs DSC RSA-" + dscModulus.bitLength()
                + ", TBS " + tbs.length + "B -> wrote enroll_rsa6144.toml");
    }

    /**
     * The input must not be longer than len, or System.arraycopy throws; shorter input is followed
     * by zeros.
     */
    static byte[] pad(byte[] in, int len) {
        byte[] out = new byte[len];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    /**
     * Each byte is masked to 0..255, so 0xF0 prints as 240.
     */
    static String bytes(byte[] buf) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < buf.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(buf[i] & 0xFF);
        }
        return sb.append("]").toString();
    }

    /**
     * Limbs are 120 bits each, least significant first. For example, v = 2^120 + 5 with n = 3
     * gives ["0x5", "0x1", "0x0"]; bits beyond n·120 are dropped.
     */
    static String limbs(BigInteger v, int n) {
        BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(", ");
            sb.append("\"0x").append(v.shiftRight(i * 120).and(mask).toString(16)).append("\"");
        }
        return sb.append("]").toString();
    }

    private Rsa6144Probe() {}
}
