package onebit.core;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPublicKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;

/**
 * The mDL / mdoc verification core (ISO 18013-5): parse CBOR → validate the MSO signature (issuer
 * DS) → validate the DS chain to a trusted IACA → bind value digests to the MSO → return the
 * disclosed attributes.
 */
public final class Mdl {
  /**
   * One shared Bouncy Castle provider instance, so certificate and COSE signature checks use it
   * whatever providers are installed.
   */
  static final Provider BC = new BouncyCastleProvider();

  /** Unchecked cast of a decoded CBOR map. */
  @SuppressWarnings("unchecked")
  static Map<Object, Object> asMap(Object o) {
    return (Map<Object, Object>) o;
  }

  /** Trust anchor: does the issuer DS chain to one of the configured IACA roots. */
  @FunctionalInterface
  public interface Anchor {
    boolean trusts(X509Certificate ds);
  }

  public static final String NS = "org.iso.18013.5.1";

  /** Verified, attested mDL view. */
  public static final class MdlData {
    public final Map<String, Object> elements = new LinkedHashMap<>();
    public byte[] msoBytes;
    public X509Certificate ds;
    public int dob; // YYYYMMDD
    public int expiry; // YYYYMMDD

    public boolean ageOver(int age) {
      return Boolean.TRUE.equals(elements.get("age_over_" + age));
    }
  }

  public static final class MdlException extends RuntimeException {
    public MdlException(String m) {
      super(m);
    }
  }

  /** An anchor that trusts a certificate iff it chains (one link) to one of {@code iacas}. */
  public static Anchor anchorOf(Collection<X509Certificate> iacas) {
    // Only direct issuance counts: the DS issuer name must equal an IACA subject, that IACA must
    // be within its validity period, and its key must verify the DS signature. An empty collection
    // trusts nothing.
    return ds -> {
      for (var iaca : iacas) {
        if (ds.getIssuerX500Principal().equals(iaca.getSubjectX500Principal())
            && isCurrent(iaca)
            && verifies(ds, iaca.getPublicKey())) return true;
      }
      return false;
    };
  }

  /** Raw IssuerSigned CBOR → verify against {@code iacas}. */
  public static MdlData verify(byte[] issuerSignedCbor, Collection<X509Certificate> iacas) {
    return verifyIssuerSigned(asMap(Cbor.decode(issuerSignedCbor)), anchorOf(iacas));
  }

  /** DeviceResponse CBOR → verify its first document against {@code iacas}. */
  public static MdlData verifyDeviceResponse(
      byte[] deviceResponseCbor, Collection<X509Certificate> iacas) {
    return verifyDeviceResponse(deviceResponseCbor, anchorOf(iacas));
  }

  /** DeviceResponse CBOR → verify its first document against an arbitrary {@link Anchor}. */
  public static MdlData verifyDeviceResponse(byte[] deviceResponseCbor, Anchor anchor) {
    var resp = asMap(Cbor.decode(deviceResponseCbor));
    // Only the first document is verified; any later ones are ignored.
    var docs = (List<Object>) resp.get("documents");
    if (docs == null || docs.isEmpty()) throw new MdlException("DeviceResponse has no documents");
    var doc = asMap(docs.get(0));
    return verifyIssuerSigned(asMap(doc.get("issuerSigned")), anchor);
  }

  // --- IACA certificate cross-validation -----------

  static boolean verifies(X509Certificate cert, PublicKey signerKey) {
    try {
      // Any failure (wrong key, bad encoding, unsupported algorithm) is reported as false, not
      // thrown.
      cert.verify(signerKey, BC);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static boolean isCurrent(X509Certificate cert) {
    try {
      cert.checkValidity();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static Instant tdate(Object v) {
    // Accepts a tagged date (its content is used) or a bare string with an offset, e.g.
    // "2030-01-01T00:00:00Z".
    Object s = v instanceof Cbor.Tag t ? t.v : v;
    return OffsetDateTime.parse((String) s).toInstant();
  }

  /**
   * Returns a key recovered from {@code iaca}'s signature that verifies {@code iaca} itself and
   * also verifies some {@code roots} certificate with the same issuer, or throws if none does.
   */
  public static PublicKey crossValidatedRootKey(
      X509Certificate iaca, Collection<X509Certificate> roots) {
    // A candidate must verify the IACA itself before it is tried on roots. Only roots with the
    // same issuer name are tried, and the first match wins.
    for (PublicKey key : recoverEcPublicKeys(iaca)) {
      if (!verifies(iaca, key)) continue; // key does not verify the IACA certificate
      for (var root : roots) {
        if (root.getIssuerX500Principal().equals(iaca.getIssuerX500Principal())
            && verifies(root, key)) return key;
      }
    }
    throw new MdlException("IACA root key cross-validation failed");
  }

  /**
   * Recover the candidate P-256 public keys behind {@code cert}'s ECDSA signature over its
   * {@code tbsCertificate} (ECDSA public key recovery): r,s come from the DER SEQUENCE; the hash e
   * is over {@code tbsCertificate}; candidate R_j has x = r + j·n for j ∈ {0,1} and either parity;
   * candidate Q = r⁻¹·(s·R − e·G). Candidates that fail to decode or yield infinity are skipped.
   *
   * @throws MdlException on malformed input.
   */
  public static List<PublicKey> recoverEcPublicKeys(X509Certificate cert) {
    try {
      // ASN.1 DER ECDSA signature → (r, s).
      var seq = ASN1Sequence.getInstance(cert.getSignature());
      var r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
      var s = ((ASN1Integer) seq.getObjectAt(1)).getValue();

      // e = H(tbsCertificate), truncated to the group bit length. The hash function is taken from
      // the signature algorithm name.
      var sigAlg = cert.getSigAlgName().toUpperCase();
      // Any algorithm name mentioning neither SHA384 nor SHA512 falls back to SHA-256.
      String hashName =
          sigAlg.contains("SHA384") ? "SHA-384" : sigAlg.contains("SHA512") ? "SHA-512" : "SHA-256";
      var tbs = MessageDigest.getInstance(hashName).digest(cert.getTBSCertificate());

      var spec = NISTNamedCurves.getByName("P-256");
      var curve = spec.getCurve();
      var n = spec.getN();
      var p = ((ECCurve.Fp) curve).getQ();
      var g = spec.getG();
      // For a 256-bit n and SHA-384, 384 − 256 = 128 low bits are dropped.
      var e = truncate(tbs, n);

      // Curve parameters of the certificate's own key, used for the recovered key specs.
      var ecParams = ((ECPublicKey) cert.getPublicKey()).getParams();
      var kpf = KeyFactory.getInstance("EC");

      var out = new ArrayList<PublicKey>();
      // Throws when r has no inverse mod n (e.g. r = 0), ending as MdlException.
      var rInv = r.modInverse(n);
      for (int j = 0; j <= 1; j++) {
        var x = r.add(BigInteger.valueOf(j).multiply(n)); // R.x = r + j·n
        // The j = 1 candidate exists only while r + n is still below p.
        if (x.compareTo(p) >= 0) continue;
        for (int odd = 0; odd <= 1; odd++) {
          // A failure here affects only this candidate (e.g. x not on the curve), which is
          // skipped.
          try {
            var comp = new byte[33];
            // 0x02 selects even y and 0x03 odd y. The 32-byte big-endian x follows.
            comp[0] = (byte) (0x02 | odd); // compressed-point prefix → parity bit
            System.arraycopy(to32(x), 0, comp, 1, 32);
            var rPt = curve.decodePoint(comp);
            if (!rPt.multiply(n).isInfinity()) continue; // R ∈ E and [n]·R = O (curve membership)
            // Q = r⁻¹·(s·R − e·G) = (s·r⁻¹)·R + ((n − e)·r⁻¹)·G
            var qPt =
                ECAlgorithms.sumOfTwoMultiplies(
                        rPt,
                        s.multiply(rInv).mod(n),
                        g,
                        n.subtract(e).multiply(rInv).mod(n))
                    .normalize();
            if (qPt.isInfinity()) continue;
            var w =
                new java.security.spec.ECPoint(
                    qPt.getAffineXCoord().toBigInteger(), qPt.getAffineYCoord().toBigInteger());
            out.add(kpf.generatePublic(new ECPublicKeySpec(w, ecParams)));
          } catch (Exception ignored) {
          }
        }
      }
      // Holds zero to four keys.
      return out;
    } catch (Exception ex) {
      throw new MdlException("EC key recovery failed: " + ex);
    }
  }

  private static BigInteger truncate(byte[] hash, BigInteger n) {
    var e = new BigInteger(1, hash);
    int shift = hash.length * 8 - n.bitLength();
    return (shift > 0) ? e.shiftRight(shift) : e;
  }

  private static byte[] to32(BigInteger v) {
    // toByteArray adds a sign byte when the top bit is set (33 bytes); leading bytes are dropped.
    // Shorter values are left-padded with zeros.
    var b = v.toByteArray();
    var out = new byte[32];
    if (b.length == 32) return b;
    if (b.length > 32) {
      System.arraycopy(b, b.length - 32, out, 0, 32);
      return out;
    }
    System.arraycopy(b, 0, out, 32 - b.length, b.length);
    return out;
  }

  /** Extract the x5chain (COSE label 33) of the first document in a DeviceResponse. */
  public static List<X509Certificate> x5chain(byte[] deviceResponseCbor) {
    try {
      var resp = asMap(Cbor.decode(deviceResponseCbor));
      var docs = (List<Object>) resp.get("documents");
      var ia = asMap(asMap(docs.get(0)).get("issuerSigned"));
      var issuerAuth = (List<Object>) ia.get("issuerAuth");
      var unprotected = asMap(issuerAuth.get(1));
      // The decoder yields integer keys as Long. x5chain is either one bstr or an array of them.
      var x5 = unprotected.get(33L);
      List<byte[]> ders = new ArrayList<>();
      if (x5 instanceof List<?> l) {
        for (Object o : l) ders.add((byte[]) o);
      } else ders.add((byte[]) x5);
      var cf = CertificateFactory.getInstance("X.509");
      var out = new ArrayList<X509Certificate>();
      for (var der : ders)
        out.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
      return out;
    } catch (Exception e) {
      throw new MdlException("x5chain extract failed: " + e);
    }
  }

  @SuppressWarnings("unchecked")
  static MdlData verifyIssuerSigned(Map<Object, Object> issuerSigned, Anchor anchor) {
    try {
      var issuerAuth = (List<Object>) issuerSigned.get("issuerAuth");
      var protectedHdrBytes = (byte[]) issuerAuth.get(0);
      var unprotected = asMap(issuerAuth.get(1));
      byte[] payloadBytes = (byte[]) issuerAuth.get(2);
      byte[] sigRaw = (byte[]) issuerAuth.get(3);

      var x5 = unprotected.get(33L); // x5chain (label 33)
      // Only the first x5chain certificate is used as the DS.
      byte[] dsDer = (byte[]) (x5 instanceof List ? ((List<Object>) x5).get(0) : x5);
      var ds = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(dsDer));

      // Sig_structure = ["Signature1", protected, h'', payload]; ES256 = P-256 raw r||s.
      byte[] sigStructure = Cbor.array(
          Cbor.tstr("Signature1"), Cbor.bstr(protectedHdrBytes), Cbor.bstr(new byte[0]), Cbor.bstr(payloadBytes));
      // ES256 uses SHA-256 over Sig_structure with empty external_aad. The signature is checked
      // before the DS validity and trust checks.
      var sig = Signature.getInstance("SHA256withECDSA", BC);
      sig.initVerify(ds.getPublicKey());
      sig.update(sigStructure);
      // COSE carries raw r||s, but JCA expects a DER SEQUENCE.
      if (!sig.verify(rsToDer(sigRaw))) throw new MdlException("IssuerAuth signature invalid");

      if (!isCurrent(ds)) throw new MdlException("DS certificate outside its validity period");
      // A valid signature alone is not accepted; the DS must also be current and anchored.
      if (!anchor.trusts(ds)) throw new MdlException("DS does not chain to a trusted IACA");

      // The payload must be a tagged bstr; its inner bytes become msoBytes and carry the value
      // digests.
      byte[] msoBytes = (byte[]) ((Cbor.Tag) Cbor.decode(payloadBytes)).v;
      var mso = asMap(Cbor.decode(msoBytes));
      var validityInfo = asMap(mso.get("validityInfo"));
      if (Instant.now().isAfter(tdate(validityInfo.get("validUntil"))))
        throw new MdlException("MSO validity expired");
      // validFrom is checked when the MSO carries it; a credential that is not yet valid is refused.
      Object validFrom = validityInfo.get("validFrom");
      if (validFrom != null && Instant.now().isBefore(tdate(validFrom)))
        throw new MdlException("MSO not yet valid");
      var valueDigests = asMap(asMap(mso.get("valueDigests")).get(NS));

      var nameSpaces = asMap(issuerSigned.get("nameSpaces"));
      var sha256 = MessageDigest.getInstance("SHA-256");
      var out = new MdlData();
      out.ds = ds;
      out.msoBytes = msoBytes;

      // A missing namespace yields null here, which ends as MdlException.
      for (var item : (List<Cbor.Tag>) nameSpaces.get(NS)) {
        byte[] itemBytes = (byte[]) item.v; // the IssuerSignedItem bstr content
        // The digest covers the re-encoded #6.24(bstr) wrapper, so this encoding must match the
        // issuer's byte for byte.
        byte[] taggedBstr = Cbor.tag(24, Cbor.bstr(itemBytes)); // #6.24(bstr)
        var m = asMap(Cbor.decode(itemBytes));
        // The lookup relies on valueDigests keys also decoding as Long. An absent digestID fails
        // below.
        byte[] expected = (byte[]) valueDigests.get(((Long) m.get("digestID")).longValue());
        if (expected == null || !MessageDigest.isEqual(expected, sha256.digest(taggedBstr)))
          throw new MdlException("value digest mismatch for element " + m.get("elementIdentifier"));
        String id = (String) m.get("elementIdentifier");
        Object v = m.get("elementValue");
        out.elements.put(id, v);
        // dob and expiry stay 0 when the element is not disclosed.
        if (id.equals("birth_date")) out.dob = fullDate(v);
        else if (id.equals("expiry_date")) out.expiry = fullDate(v);
      }
      if (out.elements.isEmpty()) throw new MdlException("mDL disclosed no elements");
      return out;
    } catch (MdlException e) {
      throw e;
    } catch (Exception e) {
      throw new MdlException("mdoc parse/verify failed: " + e);
    }
  }

  static int fullDate(Object v) {
    String s = v instanceof Cbor.Tag t ? (String) t.v : (String) v;
    // "1980-01-01" → 19800101. Needs at least 10 characters with separators at indexes 4 and 7.
    return Integer.parseInt(s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10));
  }

  static byte[] rsToDer(byte[] raw) throws Exception {
    // A 64-byte ES256 value splits into two unsigned 32-byte integers. With an odd length, the
    // last byte is ignored.
    int half = raw.length / 2;
    var r = new BigInteger(1, Arrays.copyOfRange(raw, 0, half));
    var s = new BigInteger(1, Arrays.copyOfRange(raw, half, half * 2));
    return new DERSequence(new ASN1Encodable[] {
          new ASN1Integer(r), new ASN1Integer(s)
        })
        .getEncoded();
  }

  private Mdl() {}
}
