/*
 * Prints the byte sizes of an encoded DG1 and of the SOD eContent built around it, with the number
 * of 64-byte SHA-256 blocks each needs. It also prints fixed 1200- and 1000-byte figures for
 * comparison. main builds the MRZ, a fresh RSA-2048 key certified by selfSigned and a SODFile over
 * DG1 plus four synthetic entries. It then gets eContent back through Witness.extract. selfSigned
 * is also what PssProbe uses to certify its DSC.
 */
package onebit.core;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * Measures the DG1 + SOD eContent sizes and their SHA-256 block counts. Runs
 * fully offline (no keys/data needed), using a 2048-bit RSA self-signed DSC.
 */
public final class SodSizes {

    public static void main(String[] args) throws Exception {
        MRZInfo mrz = new MRZInfo("P", "UTO", "DOE", "JOHN",
                "123456789", "UTO", "800101", Gender.MALE, "301231", "");
        byte[] dg1 = new DG1File(mrz).getEncoded();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair dsc = kpg.generateKeyPair();
        X509Certificate cert = selfSigned(dsc);

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new LinkedHashMap<>();
        hashes.put(1, sha.digest(dg1));
        // DG3 is listed here but not in PssProbe, so this eContent carries one more hash entry
        // than the one PssProbe writes.
        for (int dg : new int[]{2, 3, 14, 15}) {
            hashes.put(dg, sha.digest(new byte[]{(byte) dg})); // synthetic, just for sizing
        }

        SODFile sod = new SODFile("SHA-256", "SHA256withRSA", hashes, dsc.getPrivate(), cert);
        byte[] eContent = Witness.extract(dg1, sod.getEncoded()).eContent;

        System.out.println("DG1 bytes:        " + dg1.length
                + "  (" + blocks(dg1.length) + " SHA blocks)");
        System.out.println("eContent bytes:   " + eContent.length
                + "  (" + blocks(eContent.length) + " SHA blocks)");
        System.out.println("RSA-2048 modulus: 256  (as 18 field limbs, hashed by Poseidon not SHA)");
        System.out.println("--- vs bench padding: econtent 1200 (" + blocks(1200)
                + " blocks), dsc_cert 1000 (" + blocks(1000) + " blocks) ---");
    }

    /** SHA-256 message blocks after padding (64-byte blocks, 9 bytes reserved). */
    static int blocks(int len) {
        // Computes ceil((len + 9) / 64), since one 0x80 byte and an 8-byte length follow the
        // message. For example, 55 fits one block, 56 needs two, 1000 needs 16 and 1200 needs 19.
        return (len + 9 + 63) / 64;
    }

    /** Minimal self-signed X.509 v3 cert (SHA256withRSA), valid from one day ago to one day ahead. */
    static X509Certificate selfSigned(KeyPair kp) throws Exception {
        // The same name is used as issuer and subject, and the key signs its own certificate; the
        // serial is the current time in milliseconds.
        X500Name name = new X500Name("CN=Test DSC,C=UT");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L),
                new Date(now + 86_400_000L),
                name, kp.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                .build(kp.getPrivate());
        return new JcaX509CertificateConverter()
                .getCertificate(b.build(signer));
    }

    private SodSizes() {}
}
