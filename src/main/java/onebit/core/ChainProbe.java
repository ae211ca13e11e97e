/*
 * Generates a throwaway two-level RSA chain and writes two witness input files for it into the
 * directory named by the dir system property, defaulting to the working directory. A 4096-bit CSCA
 * key signs an X.509 certificate for a 2048-bit DSC key, and enroll.toml receives that
 * certificate's TBS bytes, the CSCA signature and modulus in limb form, and the DSC modulus with
 * its byte offset inside the TBS. The same DSC private key then signs an SOD over a sample MRZ,
 * and present.toml receives the values Witness extracts from that DG1 and SOD plus four trailing
 * scalars, so the DSC modulus is common to both files.
 */
package onebit.core;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * Writes enroll.toml and present.toml for one chain: a CSCA-signed DSC certificate and an SOD signed by that same DSC
 * key, so both witnesses carry the same DSC modulus.
 */
public final class ChainProbe {
  public static void main(String[] args) throws Exception {
    // Registers Bouncy Castle under the name BC unless a provider of that name is already
    // installed.
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    String dir = System.getProperty("dir", ".");
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(4096);
    KeyPair cscaKp = kpg.generateKeyPair();
    // Re-initializing the same generator makes the next key 2048 bits; the CSCA key generated
    // above keeps 4096.
    kpg.initialize(2048);
    KeyPair dscKp = kpg.generateKeyPair();
    BigInteger sharedN = ((RSAPublicKey) dscKp.getPublic()).getModulus();  // one DSC key, in both witnesses
    var cscaN = ((RSAPublicKey) cscaKp.getPublic()).getModulus();

    long now = System.currentTimeMillis();
    // The certificate is signed by the CSCA private key with SHA256withRSA; its serial is the
    // current time in milliseconds, and it is valid from one day (86,400,000 ms) before now to
    // 3650 days after.
    X509Certificate dscCert = new JcaX509CertificateConverter()
        .getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=CSCA,C=US"),
                BigInteger.valueOf(now), new Date(now - 86_400_000L),
                new Date(now + 10L * 365 * 86_400_000L),
                new X500Name("CN=DSC,C=US"), dscKp.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(cscaKp.getPrivate())));
    // The TBS part is the exact DER that the CSCA signature covers, which is why it is the byte
    // sequence written as dsc_tbs.
    byte[] tbs = dscCert.getTBSCertificate();
    var r = new SecureRandom();
    var pathSb = new StringBuilder("[");
    for (int i = 0; i < 10; i++) {
      if (i > 0) pathSb.append(", ");
      // Each entry is a random 250-bit integer reduced modulo Nullifier.P, written as a quoted
      // decimal string.
      pathSb.append("\"").append(new BigInteger(250, r).mod(Nullifier.P)).append("\"");
    }
    pathSb.append("]");
    // tbs is zero-padded to 2048 bytes with its true length written alongside. The limb counts
    // cover the key sizes: 35 limbs of 120 bits give 4200 bits for the 4096-bit CSCA values, and
    // 18 give 2160 bits for the 2048-bit DSC modulus. csca_redc is floor(2^8198 / cscaN).
    Files.writeString(Path.of(dir, "enroll.toml"),
        "dsc_tbs = " + bytes(pad(tbs, 2048)) + "\n"
        + "dsc_tbs_len = " + tbs.length + "\n"
        + "csca_sig = " + limbs(new BigInteger(1, dscCert.getSignature()), 35) + "\n"
        + "csca_modulus = " + limbs(cscaN, 35) + "\n"
        + "csca_redc = " + limbs(BigInteger.ONE.shiftLeft(8198).divide(cscaN), 35) + "\n"
        + "merkle_path = " + pathSb + "\n"
        + "merkle_dirs = 349525\n"
        + "dsc_modulus = " + limbs(sharedN, 18) + "\n"
        + "dsc_modulus_off = " + Witness.indexOf(tbs, Witness.be256(sharedN)) + "\n");

    // SOD signed by the same dscKp whose certificate the CSCA signed above.
    var mrz = new MRZInfo("P", "USA", "DOE", "JOHN", "123456789", "USA", "800101", Gender.MALE, "301231", "");
    // DG1 holds the encoded MRZ, and its SHA-256 is stored as the hash for data group 1.
    byte[] dg1 = new DG1File(mrz).getEncoded();
    var md = MessageDigest.getInstance("SHA-256");
    Map<Integer, byte[]> dghm = new LinkedHashMap<>();
    dghm.put(1, md.digest(dg1));
    // Data groups 2, 14 and 15 each get the SHA-256 of a single byte equal to their number, so the
    // SOD lists four hashes.
    for (int tag : new int[] {2, 14, 15}) dghm.put(tag, md.digest(new byte[] {(byte) tag}));
    byte[] sod = new SODFile("SHA-256", "SHA256withRSA", dghm, dscKp.getPrivate(),
        SodSizes.selfSigned(dscKp)).getEncoded();

    List<String> w = Witness.monoFaithful(Witness.extract(dg1, sod), 256, 128);
    // Four extra values follow the extracted ones: two random elements below Nullifier.P, then two
    // fixed decimal strings.
    w.add(new BigInteger(250, r).mod(Nullifier.P).toString());
    w.add(new BigInteger(250, r).mod(Nullifier.P).toString());
    w.add("20260718");
    w.add("18");
    // name:count pairs; values are taken from w in order, count 1 gives a scalar, more gives an array
    String[] fields = {"dg1:93", "econtent:256", "econtent_len:1", "signed_attrs:128", "signed_attrs_len:1",
        "dg1_hash_off:1", "econtent_hash_off:1", "sig:18", "modulus:18", "redc:18", "k:1", "ctx:1", "current:1",
        "age_min:1"};
    var present = new StringBuilder();
    // next indexes w. The counts sum to 539, so w needs at least 539 entries or get throws. k,
    // ctx, current and age_min take the four values appended above only when the extracted list
    // holds exactly 535.
    int next = 0;
    for (String field : fields) {
      String[] parts = field.split(":");
      int count = Integer.parseInt(parts[1]);
      if (count == 1) {
        present.append(parts[0]).append(" = \"").append(w.get(next)).append("\"\n");
        next++;
      } else {
        present.append(parts[0]).append(" = [");
        for (int j = 0; j < count; j++) {
          if (j > 0) present.append(", ");
          present.append("\"").append(w.get(next)).append("\"");
          next++;
        }
        present.append("]\n");
      }
    }
    Files.writeString(Path.of(dir, "present.toml"), present.toString());
    System.out.println("chain: CSCA-" + cscaN.bitLength() + " -> DSC-" + sharedN.bitLength()
        + " -> SOD | shared dsc_modulus -> matching dsc_commit expected");
  }

  /**
   * Copies b into the start of a zeroed array of length n; if b is longer than n, arraycopy
   * throws.
   */
  static byte[] pad(byte[] b, int n) { var o = new byte[n]; System.arraycopy(b, 0, o, 0, b.length); return o; }
  /**
   * Renders bytes as unsigned decimals in a TOML array, so the bytes -1 and 16 become [255, 16].
   */
  static String bytes(byte[] b) {
    var sb = new StringBuilder("[");
    for (int i = 0; i < b.length; i++) { if (i > 0) sb.append(", "); sb.append(b[i] & 0xff); }
    return sb.append("]").toString();
  }
  /** Splits v into n 120-bit limbs, least significant first, as hex strings. */
  static String limbs(BigInteger v, int n) {
    // mask is 2^120 - 1, and limb i holds bits 120i to 120i+119. For example, v = 2^120 + 5 with n
    // = 2 gives ["0x5", "0x1"]. Bits above 120n are dropped.
    BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
    var sb = new StringBuilder("[");
    for (int i = 0; i < n; i++) {
      if (i > 0) sb.append(", ");
      sb.append("\"0x").append(v.shiftRight(120 * i).and(mask).toString(16)).append("\"");
    }
    return sb.append("]").toString();
  }

  private ChainProbe() {}
}
