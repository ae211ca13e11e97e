/*
 * Stand-in for the e-passport chip (a device): a Robolectric shadow of IsoDep that answers APDUs
 * as an ICAO eMRTD applet built from an MRZ. EF.CardAccess is absent, so readers fall back to BAC;
 * BAC runs with the keys derived from the MRZ (6300 when the reader's keys do not match); then
 * 3DES secure messaging with a retail MAC and a send sequence counter serves SELECT FILE and READ
 * BINARY of EF.DG1 and EF.SOD. DG1 is the MRZ's; the SOD is signed by a fresh DSC (RSA-2048, or
 * EC on a given curve) that the test CSCA in stubs/ certifies.
 */
package onebit.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class PassportChip extends ShadowIsoDep {
    public static final Path CSCA_CERT = Path.of("stubs/assets/masterlist/test_csca.pem");
    public static final Path CSCA_KEY = Path.of("stubs/keys/test_csca.pk8");
    static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile Applet applet;

    /** Puts a passport with this MRZ on the reader. */
    public static void insert(MRZInfo mrz) throws Exception { insert(mrz, null); }

    /** Puts a passport with this MRZ on the reader, its DSC key on this EC curve (RSA-2048 when null). */
    public static void insert(MRZInfo mrz, String curve) throws Exception { applet = new Applet(mrz, curve); }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        Applet a = applet;
        if (a == null) throw new TagLostException("no passport on the reader");
        try {
            synchronized (a) { return a.process(apdu); }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** DG1 and an SOD over its hash, signed by a new DSC (RSA-2048, or EC on curve) under the test CSCA. */
    static byte[][] documents(MRZInfo mrz, String curve) throws Exception {
        X509Certificate csca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(CSCA_CERT));
        PrivateKey cscaKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(CSCA_KEY)));
        KeyPairGenerator g = KeyPairGenerator.getInstance(curve == null ? "RSA" : "EC");
        if (curve == null) g.initialize(2048); else g.initialize(new ECGenParameterSpec(curve));
        KeyPair dsc = g.generateKeyPair();
        long now = System.currentTimeMillis();
        X509Certificate dscCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                X500Name.getInstance(csca.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 3_650L * 86_400_000L),
                new X500Name("CN=Test DSC,C=UT"), dsc.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(cscaKey)));
        byte[] dg1 = new DG1File(mrz).getEncoded();
        Map<Integer, byte[]> hashes = new LinkedHashMap<>();
        hashes.put(1, MessageDigest.getInstance("SHA-256").digest(dg1));
        // An LDS security object lists at least two groups: DG2 (the face, not served here) stands beside DG1.
        hashes.put(2, MessageDigest.getInstance("SHA-256").digest(new byte[] {2}));
        byte[] sod = new SODFile("SHA-256", curve == null ? "SHA256withRSA" : "SHA256withECDSA", hashes, dsc.getPrivate(), dscCert).getEncoded();
        return new byte[][] {dg1, sod};
    }

    static final class Applet {
        private final byte[] dg1, sod;
        private final SecretKey kEnc, kMac;
        private boolean selected;
        private byte[] rndIc;
        private SecretKey ksEnc, ksMac;   // set once BAC succeeds
        private long ssc;
        private byte[] file;

        Applet(MRZInfo mrz, String curve) throws Exception {
            byte[][] docs = documents(mrz, curve);
            dg1 = docs[0];
            sod = docs[1];
            byte[] seed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(),
                    "SHA-1", true);
            kEnc = Util.deriveKey(seed, Util.ENC_MODE);
            kMac = Util.deriveKey(seed, Util.MAC_MODE);
        }

        byte[] process(byte[] apdu) throws GeneralSecurityException {
            if ((apdu[0] & 0x0C) == 0x0C) return secure(apdu);
            int ins = apdu[1] & 0xff;
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
            if (ins == 0xA4) {
                // Only the applet is selectable in the clear; EF.CardAccess is absent.
                if ((apdu[2] & 0xff) != 0x04 || !Arrays.equals(data, AID)) return sw(0x6A82);
                selected = true;
                ksEnc = ksMac = null;
                return sw(0x9000);
            }
            if (!selected) return sw(0x6985);
            if (ins == 0x84) {
                rndIc = new byte[8];
                RANDOM.nextBytes(rndIc);
                return cat(rndIc, sw(0x9000));
            }
            if (ins == 0x82) return externalAuthenticate(data);
            return sw(0x6982);
        }

        private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
            if (rndIc == null || data.length != 40) return sw(0x6700);
            byte[] eIfd = Arrays.copyOf(data, 32);
            if (!MessageDigest.isEqual(mac(kMac, Util.pad(eIfd, 8)), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
            byte[] s = des(Cipher.DECRYPT_MODE, kEnc, eIfd);
            if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIc)) return sw(0x6300);
            byte[] rndIfd = Arrays.copyOf(s, 8), kIfd = Arrays.copyOfRange(s, 16, 32), kIc = new byte[16];
            RANDOM.nextBytes(kIc);
            byte[] eIc = des(Cipher.ENCRYPT_MODE, kEnc, cat(rndIc, rndIfd, kIc));
            byte[] seed = new byte[16];
            for (int i = 0; i < 16; i++) seed[i] = (byte) (kIfd[i] ^ kIc[i]);
            ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
            ksMac = Util.deriveKey(seed, Util.MAC_MODE);
            ssc = new BigInteger(1, cat(Arrays.copyOfRange(rndIc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).longValue();
            rndIc = null;
            return cat(eIc, mac(kMac, Util.pad(eIc, 8)), sw(0x9000));
        }

        /** A secure-messaging command: check its MAC, decrypt it, run it and wrap the answer. */
        private byte[] secure(byte[] apdu) throws GeneralSecurityException {
            if (ksMac == null) return sw(0x6882);
            byte[] body = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
            byte[] do87 = new byte[0], do97 = new byte[0], cc = null;
            for (int p = 0; p < body.length; ) {
                int tag = body[p] & 0xff, start = p;
                int[] len = length(body, p + 1);
                p = len[1] + len[0];
                byte[] whole = Arrays.copyOfRange(body, start, p);
                if (tag == 0x87) do87 = whole;
                else if (tag == 0x97) do97 = whole;
                else if (tag == 0x8E) cc = Arrays.copyOfRange(body, len[1], p);
            }
            ssc++;
            byte[] header = Util.pad(Arrays.copyOf(apdu, 4), 8);
            if (cc == null || !MessageDigest.isEqual(cc, mac(ksMac, Util.pad(cat(counter(), header, do87, do97), 8)))) {
                ksEnc = ksMac = null;
                return sw(0x6988);
            }
            byte[] data = new byte[0];
            if (do87.length > 0) {
                int[] len = length(do87, 1);
                data = Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87, len[1] + 1, do87.length)));
            }
            int le = do97.length > 2 ? (do97[2] & 0xff) : 0;
            if (le == 0) le = 256;
            byte[] out = new byte[0];
            int status = 0x9000;
            int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
            if (ins == 0xA4) {
                int fid = data.length == 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : -1;
                // Only EF.DG1 and EF.SOD can be selected; any other file answers 6A82, including
                // EF.COM, which an ICAO eMRTD carries.
                file = fid == 0x0101 ? dg1 : fid == 0x011D ? sod : null;
                if (file == null) status = 0x6A82;
            } else if (ins == 0xB0) {
                if ((p1 & 0x80) != 0) file = (p1 & 0x1F) == 0x01 ? dg1 : (p1 & 0x1F) == 0x1D ? sod : null;
                int offset = (p1 & 0x80) != 0 ? p2 : ((p1 << 8) | p2);
                if (file == null) status = 0x6986;
                else if (offset > file.length) status = 0x6B00;
                else out = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + le));
            } else {
                status = 0x6D00;
            }
            return respond(out, status);
        }

        private byte[] respond(byte[] data, int status) throws GeneralSecurityException {
            ssc++;
            byte[] do87 = new byte[0];
            if (data.length > 0) {
                byte[] enc = cat(new byte[] {1}, des(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(data, 8)));
                do87 = cat(new byte[] {(byte) 0x87}, encodeLength(enc.length), enc);
            }
            byte[] do99 = cat(new byte[] {(byte) 0x99, 2}, sw(status));
            byte[] cc = mac(ksMac, Util.pad(cat(counter(), do87, do99), 8));
            return cat(do87, do99, new byte[] {(byte) 0x8E, 8}, cc, sw(status));
        }

        private byte[] counter() { return ByteBuffer.allocate(8).putLong(ssc).array(); }
    }

    /** {value length, value offset} of the BER length at p. */
    private static int[] length(byte[] b, int p) {
        int first = b[p] & 0xff;
        if (first < 0x80) return new int[] {first, p + 1};
        int n = first & 0x7f, v = 0;
        for (int i = 1; i <= n; i++) v = (v << 8) | (b[p + i] & 0xff);
        return new int[] {v, p + 1 + n};
    }

    private static byte[] encodeLength(int n) {
        return n < 0x80 ? new byte[] {(byte) n} : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(mode, key, new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) over already padded data. */
    private static byte[] mac(SecretKey key, byte[] padded) throws GeneralSecurityException {
        Mac m = Mac.getInstance("ISO9797Alg3Mac", BC);
        m.init(key);
        return m.doFinal(padded);
    }

    private static byte[] sw(int sw) { return new byte[] {(byte) (sw >> 8), (byte) sw}; }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
}
