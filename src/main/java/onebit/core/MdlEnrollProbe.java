package onebit.core;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Build a complete SYNTHETIC ISO 18013-5 mDL mdoc.
 *
 * <p>Self-generates an EC P-256 IACA root + an ES256 document-signer (DS) certified by it, then
 * builds an mdoc {@code IssuerSigned}: the mso + {@code digestID=1 birth_date} and {@code
 * digestID=2 expiry_date} IssuerSignedItems, the COSE_Sign1 {@code issuerAuth} (protected alg=ES256,
 * unprotected {@code x5chain}=DS), and the tagged-#24 item bstr bytes. mso {@code docType}
 * = {@code org.iso.18013.5.1.mDL}. Re-parses + verifies it with {@link Mdl}, anchored to the IACA,
 * then writes Prover.toml + fields.txt and, if requested, the assets (test_mdl.cbor +
 * test_iaca.der).
 *
 * <p>NOTE: the mdoc is synthetic, not captured from a real device.
 */
public final class MdlEnrollProbe {
  /**
   * Static so mdoc() can sign with the DS key that main generates; main must run first.
   */
  static KeyPair dsKeys;

  public static void main(String[] args) throws Exception {
    // Registers the provider so the "BC" name works for key generation, signing and certificate
    // building.
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());

    String dir = System.getProperty("dir", ".");
    var g = KeyPairGenerator.getInstance("EC", "BC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    var iacaKp = g.generateKeyPair();
    dsKeys = g.generateKeyPair();
    // Self-signed (issuer = subject). The DS issuer name below equals this subject, as anchorOf's
    // name match requires.
    var iaca = cert("CN=Demo IACA,C=US", "CN=Demo IACA,C=US", iacaKp.getPublic(), iacaKp.getPrivate());
    var ds = cert("CN=Demo IACA,C=US", "CN=Demo DS,C=US", dsKeys.getPublic(), iacaKp.getPrivate());

    // The verify that follows throws if the built bytes diverge from what Mdl checks. Nothing is
    // written before it succeeds.
    byte[] mdoc = mdoc(ds, "1980-01-01", "2030-01-01");

    // Self-consistency: the verifier must parse + verify the same bytes.
    var mdl = Mdl.verify(mdoc, List.of(iaca));

    // Optional: export the artifacts.
    String assets = System.getProperty("assets");
    if (assets != null) {
      Files.createDirectories(Path.of(assets));
      Files.write(Path.of(assets, "test_mdl.cbor"), mdoc);
      Files.write(Path.of(assets, "test_iaca.der"), iaca.getEncoded());
      System.out.println("wrote test_mdl.cbor (" + mdoc.length + "B) + test_iaca.der to " + assets);
    }

    // --- derive the prover inputs from this credential ---
    // Nullifier.P is the BN254 scalar modulus, so docHash fits one field element.
    var docHash =
        new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(mdl.msoBytes)).mod(Nullifier.P);
    var rnd = new SecureRandom();
    // 250-bit values are always below Nullifier.P (about 2^254), so no reduction is needed.
    var k = new BigInteger(250, rnd);
    var salt = new BigInteger(250, rnd);

    // doc_hash is written as 0x-prefixed hex, k and salt as decimal strings. fields.txt uses
    // decimal for all of them.
    var toml =
        "dob = "
            + mdl.dob
            + "\nexpiry = "
            + mdl.expiry
            + "\ndoc_hash = \"0x"
            + docHash.toString(16)
            + "\"\nk = \""
            + k
            + "\"\nsalt = \""
            + salt
            + "\"\n";
    Files.writeString(Path.of(dir, "Prover.toml"), toml);
    Files.writeString(
        Path.of(dir, "fields.txt"),
        mdl.dob + "\n" + mdl.expiry + "\n" + docHash + "\n" + k + "\n" + salt + "\n");

    System.out.println(
        "mDL verified: dob=" + mdl.dob + " expiry=" + mdl.expiry
            + " | wrote commit_fields witness (doc_hash from " + mdl.msoBytes.length + "B MSO)");
  }

  static X509Certificate cert(String issuer, String subject, PublicKey pub, PrivateKey signKey) throws Exception {
    long now = System.currentTimeMillis();
    // Serial comes from nanoTime. Validity runs from one day ago to 315,360,000,000 ms = 3650 days
    // ahead.
    var holder =
        new JcaX509v3CertificateBuilder(
                new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()),
                new Date(now - 86_400_000L),
                new Date(now + 315_360_000_000L),
                new X500Name(subject),
                pub)
            .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(signKey));
    return new JcaX509CertificateConverter().getCertificate(holder);
  }

  /** IssuerSignedItem = {digestID, random, elementIdentifier, elementValue}. */
  static byte[] itemMap(int digestId, String id, byte[] value) {
    // Deterministic distinct 16-byte nonces (test).
    var rnd = new byte[16];
    // digestId 1 gives bytes 7..22, and digestId 2 gives 14..29.
    for (int i = 0; i < 16; i++) rnd[i] = (byte) (digestId * 7 + i);
    return Cbor.map(
        Cbor.tstr("digestID"),
        Cbor.uint(digestId),
        Cbor.tstr("random"),
        Cbor.bstr(rnd),
        Cbor.tstr("elementIdentifier"),
        Cbor.tstr(id),
        Cbor.tstr("elementValue"),
        value);
  }

  /** CBOR IssuerSigned mdoc. */
  static byte[] mdoc(X509Certificate ds, String dob, String expiry) throws Exception {
    var md = MessageDigest.getInstance("SHA-256");
    // Tag 1004 full-date; Mdl.fullDate unwraps the tag.
    byte[] idDob = itemMap(1, "birth_date", Cbor.tag(1004, Cbor.tstr(dob)));
    byte[] idExp = itemMap(2, "expiry_date", Cbor.tag(1004, Cbor.tstr(expiry)));
    // The digests are taken over these exact tag-24 bytes, which Mdl re-encodes and hashes. Both
    // encodings must be identical.
    byte[] itemDob = Cbor.tag(24, Cbor.bstr(idDob));
    byte[] itemExp = Cbor.tag(24, Cbor.bstr(idExp));

    byte[] valueDigests =
        Cbor.map(
            Cbor.tstr(Mdl.NS),
            Cbor.map(
                Cbor.uint(1),
                Cbor.bstr(md.digest(itemDob)),
                Cbor.uint(2),
                Cbor.bstr(md.digest(itemExp))));
    byte[] mso =
        Cbor.map(
            Cbor.tstr("version"), Cbor.tstr("1.0"),
            Cbor.tstr("digestAlgorithm"), Cbor.tstr("SHA-256"),
            Cbor.tstr("valueDigests"), valueDigests,
            Cbor.tstr("docType"), Cbor.tstr("org.iso.18013.5.1.mDL"),
            Cbor.tstr("validityInfo"),
                Cbor.map(
                    Cbor.tstr("signed"), Cbor.tag(0, Cbor.tstr("2026-01-01T00:00:00Z")),
                    Cbor.tstr("validUntil"), Cbor.tag(0, Cbor.tstr("2030-01-01T00:00:00Z"))));

    // Major type 1 with value 6 encodes −7, i.e. ES256.
    byte[] protectedBytes = Cbor.map(Cbor.uint(1), Cbor.head(1, 6L)); // {1: -7 (ES256)}
    // Mdl requires the payload to be a tagged bstr.
    byte[] taggedMso = Cbor.tag(24, Cbor.bstr(mso));
    byte[] sigInput =
        Cbor.array(Cbor.tstr("Signature1"), Cbor.bstr(protectedBytes), Cbor.bstr(new byte[0]), Cbor.bstr(taggedMso));
    var sig = Signature.getInstance("SHA256withECDSA", "BC");
    sig.initSign(dsKeys.getPrivate());
    sig.update(sigInput);
    // r and s are each padded to 32 bytes, giving 64 bytes.
    byte[] sigRaw = derToRs(sig.sign()); // ES256 raw r||s (as Mdl expects)

    byte[] issuerAuth =
        Cbor.array(
            Cbor.bstr(protectedBytes),
            Cbor.map(Cbor.uint(33), Cbor.bstr(ds.getEncoded())),
            Cbor.bstr(taggedMso),
            Cbor.bstr(sigRaw));
    return Cbor.map(
        Cbor.tstr("nameSpaces"), Cbor.map(Cbor.tstr(Mdl.NS), Cbor.array(itemDob, itemExp)),
        Cbor.tstr("issuerAuth"), issuerAuth);
  }

  static byte[] derToRs(byte[] der) {
    var seq = ASN1Sequence.getInstance(der);
    var r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
    var s = ((ASN1Integer) seq.getObjectAt(1)).getValue();
    byte[] out = new byte[64];
    System.arraycopy(Witness.toBE(r, 32), 0, out, 0, 32);
    System.arraycopy(Witness.toBE(s, 32), 0, out, 32, 32);
    return out;
  }

  private MdlEnrollProbe() {}
}
