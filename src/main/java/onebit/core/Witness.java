/*
 * Builds the ordered string lists that serve as circuit witnesses from a passport's DG1 and SOD.
 * extract unwraps the SOD into CMS signed data, locates hash offsets and reads the signer's key
 * into a Doc, whose presCircuit picks the serializer that presentationWitness calls. enroll and
 * enrollRouted find the CSCA that signed the embedded DSC. They serialize the DSC's TBS bytes, the
 * CSCA key and signature, a ten-node tree path keyed by the CSCA's SPKI SHA-256, and the DSC key
 * with its offset in the TBS. The order of entries each method appends is the witness layout.
 */
package onebit.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.sf.scuba.tlv.TLVInputStream;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Witness extraction from a passport SOD and circuit witness serializers. */
public final class Witness {
    /**
     * Filled by extract: the RSA route sets sig and modulus, the ECDSA route sets ecX to ecS
     * instead, and presCircuit names the serializer. The hash offsets are -1 when a digest was not
     * found.
     */
    public static final class Doc {
        public byte[] dg1, eContent, signedAttrs;
        public int dg1HashOff, eContentHashOff;
        public BigInteger sig, modulus;          // RSA route
        public byte[] ecX, ecY, ecR, ecS;        // ECDSA route (mono_faithful_ecdsa)
        public String presCircuit = "mono_faithful";
    }

    static final String ID_EC_PUBKEY = "1.2.840.10045.2.1";
    /**
     * Group order passed to ecSig on the presentation ECDSA route to bring s into the lower half.
     */
    static final BigInteger SECP256_ORDER = new BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    /** Signature algorithm OIDs routed to the PSS presentation circuit. */
    static final Set<String> OID_PSS = Set.of("1.2.840.113549.1.1.10", "1.2.840.113549.1.1.8");

    /** Parses the SOD and collects the presentation inputs for its DSC key type. */
    public static Doc extract(byte[] dg1, byte[] sod) throws Exception {
        TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sod));
        // skip the outer SOD tag and length
        tlv.readTag();
        tlv.readLength();
        // After the outer tag and length, readValue yields the wrapped CMS bytes.
        CMSSignedData sd = new CMSSignedData(tlv.readValue());
        // Only the first signer is used, and its SID selects the DSC certificate below.
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        Doc d = new Doc();
        d.dg1 = dg1;
        d.eContent = (byte[]) sd.getSignedContent().getContent();
        d.signedAttrs = si.getEncodedSignedAttributes();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // dg1HashOff is where SHA-256(dg1) sits in eContent, and eContentHashOff is where
        // SHA-256(eContent) sits in signedAttrs. digest() resets the instance, so one
        // MessageDigest serves both.
        d.dg1HashOff = indexOf(d.eContent, sha.digest(dg1));
        d.eContentHashOff = indexOf(d.signedAttrs, sha.digest(d.eContent));
        // The first certificate matching the signer ID is taken as the DSC.
        @SuppressWarnings("unchecked")
        var cert = (X509CertificateHolder)
                sd.getCertificates().getMatches(si.getSID()).iterator().next();
        SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
        // EC keys take the ECDSA route and return early; every other key is read as RSA below.
        if (spki.getAlgorithm().getAlgorithm().getId().equals(ID_EC_PUBKEY)) {
            // Only uncompressed secp256r1 points are supported.
            byte[] pt = spki.getPublicKeyData().getBytes();        // 0x04 || X || Y (uncompressed)
            // Decoded through the BC provider instance only to read the curve's field prime for
            // the check below.
            ECPublicKey ek = (ECPublicKey) KeyFactory.getInstance("EC", BC)
                    .generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
            // 65 bytes is the 0x04 prefix plus two 32-byte coordinates. The field prime tells
            // secp256r1 apart from other 256-bit curves such as brainpoolP256r1.
            if (pt.length != 65 || pt[0] != 0x04
                    || !((ECFieldFp) ek.getParams().getCurve().getField()).getP().equals(SECP256_PRIME))
                throw new IllegalStateException("unsupported EC DSC (want secp256r1 uncompressed point)");
            // Byte 0 is the 0x04 prefix, bytes 1 to 32 are X and bytes 33 to 64 are Y.
            d.ecX = Arrays.copyOfRange(pt, 1, 33);
            d.ecY = Arrays.copyOfRange(pt, 33, 65);
            // r and s are written as 32-byte big-endian values after s is normalized to low-s.
            BigInteger[] rs = ecSig(si.getSignature(), SECP256_ORDER);
            d.ecR = toBE(rs[0], 32); d.ecS = toBE(rs[1], 32);
            d.presCircuit = "mono_faithful_ecdsa";
            return d;
        }
        // The signature octets are read as an unsigned big-endian integer.
        d.sig = new BigInteger(1, si.getSignature());
        d.modulus = RSAPublicKey.getInstance(spki.parsePublicKey()).getModulus();
        // PSS signers get the PSS presentation circuit; the witness layout is the same.
        d.presCircuit = OID_PSS.contains(si.getEncryptionAlgOID()) ? "mono_faithful_pss" : "mono_faithful";
        return d;
    }

    /** Presentation witness dispatched by presCircuit. */
    public static List<String> presentationWitness(Doc d, int eContentCap, int signedAttrsCap) {
        // Any other presCircuit, including mono_faithful_pss, uses the RSA layout, since that
        // layout is shared.
        return d.presCircuit.equals("mono_faithful_ecdsa") ? monoFaithfulEcdsa(d, eContentCap, signedAttrsCap)
                : monoFaithful(d, eContentCap, signedAttrsCap);
    }

    /** mono_faithful_ecdsa: dg1/eContent/signedAttrs, their offsets, the DSC point and the signature. */
    public static List<String> monoFaithfulEcdsa(Doc d, int eContentCap, int signedAttrsCap) {
        // The list has dg1.length + eContentCap + signedAttrsCap + 132 entries: two lengths, two
        // offsets and four 32-byte values. Padding to the caps fixes the layout for a given dg1
        // length.
        int E = d.eContent.length, S = d.signedAttrs.length;
        // Checked first because pad cannot shrink an input longer than its cap.
        if (E > eContentCap || S > signedAttrsCap)
            throw new IllegalArgumentException("eContent/signedAttrs exceed caps");
        List<String> w = new ArrayList<>();
        bytes(w, d.dg1);
        bytes(w, pad(d.eContent, eContentCap));
        w.add(String.valueOf(E));
        bytes(w, pad(d.signedAttrs, signedAttrsCap));
        w.add(String.valueOf(S));
        w.add(String.valueOf(d.dg1HashOff));
        w.add(String.valueOf(d.eContentHashOff));
        bytes(w, d.ecX); bytes(w, d.ecY); bytes(w, d.ecR); bytes(w, d.ecS);
        return w;
    }

    /** mono_faithful[_pss]: as above, followed by the signature, modulus and reciprocal as 18 decimal limbs. */
    public static List<String> monoFaithful(Doc d, int eContentCap, int signedAttrsCap) {
        // The explicit cap checks run before pad, which cannot shrink its input.
        if (d.eContent.length > eContentCap) throw new IllegalArgumentException(
                "eContent " + d.eContent.length + " > cap " + eContentCap);
        if (d.signedAttrs.length > signedAttrsCap) throw new IllegalArgumentException(
                "signedAttrs " + d.signedAttrs.length + " > cap " + signedAttrsCap);
        BigInteger n = d.modulus;
        // The 18 limbs below hold a modulus and signature of at most 2048 bits.
        if (n.bitLength() > 2048) throw new IllegalArgumentException(
                "modulus " + n.bitLength() + " bits > 2048");
        // The shift is 2 * 2048 + 6 = 4102. For a 2048-bit n, which is at least 2^2047, nu is at
        // most 2^2055, so it fits in 18 limbs of 120 bits (2160 bits).
        BigInteger nu = BigInteger.ONE.shiftLeft(4102).divide(n);   // floor(2^4102 / n)
        List<String> w = new ArrayList<>();
        bytes(w, d.dg1);
        bytes(w, pad(d.eContent, eContentCap));
        w.add(String.valueOf(d.eContent.length));              // eContentLen
        bytes(w, pad(d.signedAttrs, signedAttrsCap));
        w.add(String.valueOf(d.signedAttrs.length));           // signedAttrsLen
        w.add(String.valueOf(d.dg1HashOff));
        w.add(String.valueOf(d.eContentHashOff));
        // The list has dg1.length + eContentCap + signedAttrsCap + 58 entries: four numbers plus 3
        // x 18 limbs.
        limbs(w, d.sig); limbs(w, n); limbs(w, nu);
        return w;
    }

    /** Enroll circuit module per routing key. */
    public static final Map<String, String> CIRCUIT = Map.ofEntries(Map.entry("rsa4096", "enroll"),
            Map.entry("rsa6144", "enroll_rsa6144"), Map.entry("brainpool256", "enroll_ecdsa"),
            Map.entry("p384", "enroll_p384"), Map.entry("secp256", "enroll_secp256"),
            Map.entry("bp384", "enroll_bp384"), Map.entry("secp521", "enroll_secp521"),
            Map.entry("bp512", "enroll_bp512"), Map.entry("dsc_ecdsa", "enroll_dsc_ecdsa"));

    /**
     * Result of enrollRouted: alg is the circuit key and treeAlg the CSCA route key. For example,
     * alg dsc_ecdsa with treeAlg rsa4096 gives zk/enroll_dsc_ecdsa.json and
     * zk/cscatree_rsa4096.json.
     */
    public static final class EnrollPlan {
        public final String alg, treeAlg, circuitAsset, treeAsset;
        public final List<String> witness;

        EnrollPlan(String alg, String treeAlg, List<String> w) {
            this.alg = alg;
            this.treeAlg = treeAlg;
            // Every alg that enrollRouted passes is a CIRCUIT key.
            circuitAsset = "zk/" + CIRCUIT.get(alg) + ".json";
            treeAsset = "zk/cscatree_" + treeAlg + ".json";
            witness = w;
        }
    }

    /**
     * Provider instance handed directly to KeyFactory and verify; it is not registered with
     * Security.
     */
    static final Provider BC = new BouncyCastleProvider();

    /** Writes the signature, modulus and floor(2^(2*bits+6) / modulus) as hex limbs. */
    static void rsaFields(List<String> w, BigInteger sig, BigInteger modulus, int limbs, int bits) {
        limbsHex(w, sig, limbs);
        limbsHex(w, modulus, limbs);
        // With bits 4096 the shift is 8198, and with 6144 it is 12294. 35 limbs (4200 bits) and 52
        // limbs (6240 bits) hold operands of those sizes.
        limbsHex(w, BigInteger.ONE.shiftLeft(bits * 2 + 6).divide(modulus), limbs);
    }

    /**
     * Enroll witness for an RSA CSCA (up to 4096 bits) signing an RSA DSC. Returns null when the
     * matched CSCA key is not RSA or the tree JSON has no path for its SPKI hash.
     */
    public static List<String> enroll(
            byte[] dg1, byte[] sod, Collection<X509Certificate> csca, String treeJson) throws Exception {
        // Same SOD unwrapping and first-signer lookup as extract.
        TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sod));
        tlv.readTag();
        tlv.readLength();
        CMSSignedData sd = new CMSSignedData(tlv.readValue());
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        var holder = (X509CertificateHolder)
                sd.getCertificates().getMatches(si.getSID()).iterator().next();
        X509Certificate dsc = new JcaX509CertificateConverter().getCertificate(holder);
        X509Certificate matched = null;
        // A CSCA matches when its subject equals the DSC issuer and the DSC signature verifies
        // with its key. Verification failures are swallowed, so a same-named CSCA with another key
        // is skipped, and the first match wins.
        for (X509Certificate c : csca) {
            if (!dsc.getIssuerX500Principal().equals(c.getSubjectX500Principal())) continue;
            try { dsc.verify(c.getPublicKey()); matched = c; break; }
            catch (Exception ignored) {}
        }
        if (matched == null) throw new IllegalStateException("CSCA not found for DSC");
        // Non-RSA CSCAs yield null here; enrollRouted routes them.
        if (!(matched.getPublicKey() instanceof java.security.interfaces.RSAPublicKey)) return null;
        BigInteger mod = ((java.security.interfaces.RSAPublicKey) matched.getPublicKey()).getModulus();
        BigInteger dmod = ((java.security.interfaces.RSAPublicKey) dsc.getPublicKey()).getModulus();
        // The DSC modulus goes in as 18 limbs and a 256-byte needle, so at most 2048 bits.
        if (dmod.bitLength() > 2048) throw new IllegalStateException("DSC " + dmod.bitLength() + "bit exceeds enroll caps");
        BigInteger sig = new BigInteger(1, dsc.getSignature());
        byte[] tbs = dsc.getTBSCertificate();
        if (mod.bitLength() > 4096 || tbs.length > 2048) throw new IllegalStateException(
                "CSCA " + mod.bitLength() + "bit / TBS " + tbs.length + "B exceeds enroll caps");
        // Lowercase hex of the SHA-256 of the CSCA's encoded SPKI, looked up as a key under paths
        // in the tree JSON.
        String sha256Hex = hex(MessageDigest.getInstance("SHA-256").digest(matched.getPublicKey().getEncoded()));
        JsonObject paths = JsonParser.parseString(treeJson).getAsJsonObject().getAsJsonObject("paths");
        if (!paths.has(sha256Hex)) return null;
        JsonObject p = paths.getAsJsonObject(sha256Hex);
        // Only the first ten path entries are written, so the array needs at least ten, and any
        // extra entries are ignored.
        int dirs = p.get("dirs").getAsInt();
        JsonArray path = p.getAsJsonArray("path");
        List<String> w = new ArrayList<>();
        // Layout: padded TBS, its length, 3 x 35 hex limbs, ten path nodes, dirs, 18 DSC limbs and
        // the DSC offset, which is 2048 + 1 + 105 + 10 + 1 + 18 + 1 = 2184 entries.
        bytes(w, pad(tbs, 2048));
        w.add(String.valueOf(tbs.length));
        limbsHex(w, sig, 35);
        limbsHex(w, mod, 35);
        // 2 * 4096 + 6 = 8198, the same reciprocal rsaFields writes on the rsa4096 route.
        limbsHex(w, BigInteger.ONE.shiftLeft(8198).divide(mod), 35);
        for (int i = 0; i < 10; i++) w.add(path.get(i).getAsString());
        w.add(String.valueOf(dirs));
        limbsHex(w, dmod, 18);
        // be256 left-pads to 256 bytes and drops the sign byte, so a 2048-bit modulus is searched
        // as its raw bytes inside the TBS.
        int dscOff = indexOf(tbs, be256(dmod));
        if (dscOff < 0) throw new IllegalStateException("DSC modulus not found in TBS");
        w.add(String.valueOf(dscOff));
        return w;
    }

    /**
     * Enroll witness routed by the CSCA key type and size. Returns null when no route fits the
     * CSCA or DSC key, or the tree JSON for the route has no path for the CSCA's SPKI hash.
     */
    public static EnrollPlan enrollRouted(
            byte[] dg1, byte[] sod, Collection<X509Certificate> csca,
            Function<String, String> jsonPathOf) throws Exception {
        // Same SOD unwrapping, signer lookup and CSCA matching as enroll, except that verify uses
        // the BC instance.
        TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sod));
        tlv.readTag();
        tlv.readLength();
        CMSSignedData sd = new CMSSignedData(tlv.readValue());
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        var holder = (X509CertificateHolder)
                sd.getCertificates().getMatches(si.getSID()).iterator().next();
        X509Certificate dsc = new JcaX509CertificateConverter()
                .getCertificate(holder);
        X509Certificate matched = null;
        for (X509Certificate c : csca) {
            if (!dsc.getIssuerX500Principal().equals(c.getSubjectX500Principal())) continue;
            try { dsc.verify(c.getPublicKey(), BC); matched = c; break; }
            catch (Exception ignored) {}
        }
        if (matched == null) throw new IllegalStateException("CSCA not found for DSC");
        byte[] tbs = dsc.getTBSCertificate();
        // Checked before pad, which cannot shrink the TBS.
        if (tbs.length > 2048) throw new IllegalStateException("TBS " + tbs.length + "B exceeds cap");
        List<String> w = new ArrayList<>();
        bytes(w, pad(tbs, 2048));
        w.add(String.valueOf(tbs.length));
        String cscaAlg;
        // Routed by modulus size: a 3072-bit key takes rsa4096 with 35 limbs, and a 5000-bit key
        // takes rsa6144 with 52 limbs.
        if (matched.getPublicKey() instanceof java.security.interfaces.RSAPublicKey rk) {
            BigInteger mod = rk.getModulus();
            BigInteger sig = new BigInteger(1, dsc.getSignature());
            int bits = mod.bitLength();
            if (bits <= 4096) { rsaFields(w, sig, mod, 35, 4096); cscaAlg = "rsa4096"; }
            else if (bits <= 6144) { rsaFields(w, sig, mod, 52, 6144); cscaAlg = "rsa6144"; }
            else return null;  // no route above 6144 bits
        } else if (matched.getPublicKey() instanceof ECPublicKey ek) {
            // route by the curve's field prime; L is the coordinate width in bytes
            BigInteger p = ((ECFieldFp)
                    ek.getParams().getCurve().getField()).getP();
            // L is the byte width of one field element; 521 bits round up to 66 bytes.
            int L;
            if      (p.equals(BP256_PRIME))  { cscaAlg = "brainpool256"; L = 32; }
            else if (p.equals(SECP256_PRIME)) { cscaAlg = "secp256"; L = 32; }
            else if (p.equals(P384_PRIME))   { cscaAlg = "p384"; L = 48; }
            else if (p.equals(BP384_PRIME))  { cscaAlg = "bp384"; L = 48; }
            else if (p.equals(SECP521_PRIME)) { cscaAlg = "secp521"; L = 66; }
            else if (p.equals(BP512_PRIME))  { cscaAlg = "bp512"; L = 64; }
            else return null;  // unsupported curve
            // The DSC signature is normalized to low-s with the CSCA curve's own order, then X, Y,
            // r and s are each written as L bytes.
            BigInteger[] rs = ecSig(dsc.getSignature(), ek.getParams().getOrder());
            bytes(w, toBE(ek.getW().getAffineX(), L)); bytes(w, toBE(ek.getW().getAffineY(), L));
            bytes(w, toBE(rs[0], L)); bytes(w, toBE(rs[1], L));
        } else return null;
        String sha256Hex = hex(MessageDigest.getInstance("SHA-256").digest(matched.getPublicKey().getEncoded()));
        // jsonPathOf maps the route key to tree JSON text, so each route reads its own tree. A
        // null return here discards the CSCA fields already written.
        JsonObject paths = JsonParser.parseString(
                jsonPathOf.apply(cscaAlg)).getAsJsonObject().getAsJsonObject("paths");
        if (!paths.has(sha256Hex)) return null;  // CSCA not in the tree
        JsonObject p = paths.getAsJsonObject(sha256Hex);
        // Ten path nodes, then dirs, as in enroll.
        for (int i = 0; i < 10; i++) w.add(p.getAsJsonArray("path").get(i).getAsString());
        w.add(String.valueOf(p.get("dirs").getAsInt()));
        String circuitAlg;
        // The DSC fields come last; for an RSA DSC the circuit key equals the CSCA route key.
        if (dsc.getPublicKey() instanceof java.security.interfaces.RSAPublicKey dk) {
            BigInteger dmod = dk.getModulus();
            // 18 limbs are 2160 bits, and the needle is 256 bytes, so at most 2048 bits.
            if (dmod.bitLength() > 2048) throw new IllegalStateException("DSC " + dmod.bitLength() + "bit exceeds enroll caps");
            limbsHex(w, dmod, 18);
            int dscOff = indexOf(tbs, be256(dmod));
            if (dscOff < 0) throw new IllegalStateException("DSC modulus not found in TBS");
            w.add(String.valueOf(dscOff));
            circuitAlg = cscaAlg;
        } else if (dsc.getPublicKey() instanceof ECPublicKey dk) {
            // an EC DSC is only routed under an RSA-4096 CSCA
            if (!cscaAlg.equals("rsa4096")) return null;
            // X followed by Y, 64 bytes, is searched in the TBS to find the point inside the DSC's
            // SPKI, and its offset is written after the coordinates.
            byte[] x = toBE(dk.getW().getAffineX(), 32), y = toBE(dk.getW().getAffineY(), 32);
            byte[] pt = new byte[64];
            System.arraycopy(x, 0, pt, 0, 32); System.arraycopy(y, 0, pt, 32, 32);
            int off = indexOf(tbs, pt);
            if (off < 0) throw new IllegalStateException("DSC EC point not found in TBS");
            bytes(w, x); bytes(w, y);
            w.add(String.valueOf(off));
            circuitAlg = "dsc_ecdsa";
        } else return null;
        return new EnrollPlan(circuitAlg, cscaAlg, w);
    }

    // Field primes of the supported CSCA curves.
    static final BigInteger BP256_PRIME = new BigInteger(
            "a9fb57dba1eea9bc3e660a909d838d726e3bf623d52620282013481d1f6e5377", 16);
    static final BigInteger SECP256_PRIME = new BigInteger(
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    static final BigInteger P384_PRIME = new BigInteger(
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff", 16);
    static final BigInteger BP384_PRIME = new BigInteger(
            "8cb91e82a3386d280f5d6f7e50e641df152f7109ed5456b412b1da197fb71123acd3a729901d1a71874700133107ec53", 16);
    /**
     * 2^521 - 1, computed rather than written out.
     */
    static final BigInteger SECP521_PRIME = BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE);
    static final BigInteger BP512_PRIME = new BigInteger(
            "aadd9db8dbe9c48b3fd4e6ae33c9fc07cb308db3b3c9d20ed6639cca703308717d4d9b009bc66842aecda12ae6a380e62881ff2f2d82c68528aa6056583a48f3", 16);

    private Witness() {}

    /** Fixed-width big-endian encoding, keeping the low-order len bytes. */
    static byte[] toBE(BigInteger v, int len) {
        // toByteArray can add a leading sign byte, for example 33 bytes for a 32-byte value with
        // its top bit set. Copying only the last len bytes drops it, and shorter values are
        // left-padded with zeros.
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int copy = Math.min(raw.length, len);
        System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
        return out;
    }

    /** Decodes a DER ECDSA signature into {r, s}, with s normalized to the lower half of the order. */
    static BigInteger[] ecSig(byte[] derSig, BigInteger order) {
        var seq = ASN1Sequence.getInstance(derSig);
        BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();
        // Both (r, s) and (r, order - s) verify, so an s above order/2 is replaced; for example,
        // order - 1 becomes 1.
        BigInteger half = order.shiftRight(1);
        return new BigInteger[]{r, s.compareTo(half) > 0 ? order.subtract(s) : s};
    }

    static byte[] be256(BigInteger v) {
        // Same as toBE with len 256.
        byte[] raw = v.toByteArray();
        byte[] out = new byte[256];
        int copy = Math.min(raw.length, 256);
        System.arraycopy(raw, raw.length - copy, out, 256 - copy, copy);
        return out;
    }

    /** Emits count 120-bit limbs, least significant first, as 0x-prefixed hex. */
    static void limbsHex(List<String> w, BigInteger mod, int count) {
        // Limb i holds bits 120i to 120i + 119. For example, 2^120 + 5 with count 3 gives 0x5,
        // 0x1, 0x0; bits beyond count * 120 are not written.
        BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
        for (int i = 0; i < count; i++) w.add("0x" + mod.shiftRight(i * 120).and(mask).toString(16));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase digits per byte, high nibble first, the form the tree JSON keys are
        // matched against.
        for (byte v : b) sb.append(Character.forDigit((v >> 4) & 0xf, 16)).append(Character.forDigit(v & 0xf, 16));
        return sb.toString();
    }

    static void bytes(List<String> w, byte[] b) {
        // Each byte as its unsigned decimal value, 0 to 255.
        for (byte v : b) w.add(String.valueOf(v & 0xff));
    }

    /** Emits 18 120-bit limbs, least significant first, in decimal. */
    static void limbs(List<String> w, BigInteger mod) {
        // Same split as limbsHex with count 18, written in decimal without a prefix.
        BigInteger mask = BigInteger.ONE.shiftLeft(120).subtract(BigInteger.ONE);
        for (int i = 0; i < 18; i++) w.add(mod.shiftRight(i * 120).and(mask).toString());
    }

    static byte[] pad(byte[] b, int len) {
        byte[] o = new byte[len];
        // Zero-fills the tail; a b longer than len makes arraycopy throw, which is why callers
        // check caps first.
        System.arraycopy(b, 0, o, 0, b.length);
        return o;
    }

    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
