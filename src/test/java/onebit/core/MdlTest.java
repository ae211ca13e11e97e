/*
 * Tests mDL verification on documents built by MdlEnrollProbe: an IACA certifies a DS certificate,
 * the DS key signs the MSO, and Mdl.verify or verifyDeviceResponse must accept the good document
 * and return its birth and expiry dates. Each broken variant must fail with its own MdlException
 * message: a wrong signer, a DS under another root, an edited element, an MSO not yet valid, or an
 * empty response. A last test recovers candidate issuer keys from a DS certificate and checks that
 * only the real root survives cross-validation.
 */
package onebit.core;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MdlTest {
    static final String IACA = "CN=Test IACA,C=UT";

    /**
     * The IACA is self-signed: subject and issuer share one name, and kp signs its own public key.
     */
    static X509Certificate iaca(KeyPair kp) throws Exception {
        return MdlEnrollProbe.cert(IACA, IACA, kp.getPublic(), kp.getPrivate());
    }

    /** An mdoc whose DS (key ds) the IACA key iacaKp certifies, signed with signer. */
    static byte[] mdoc(KeyPair iacaKp, KeyPair ds, KeyPair signer) throws Exception {
        X509Certificate dsCert = MdlEnrollProbe.cert(IACA, "CN=Test DS,C=UT", ds.getPublic(), iacaKp.getPrivate());
        // This sets a static field on MdlEnrollProbe, so the MSO signing key carries over to every
        // later mdoc call until it is set again; passing a signer other than ds yields a bad
        // signature.
        MdlEnrollProbe.dsKeys = signer;
        return MdlEnrollProbe.mdoc(dsCert, "1980-01-01", "2030-01-01");
    }

    /** doc with its MSO's "signed" entry made a validFrom in 2099, re-signed by ds. */
    @SuppressWarnings("unchecked")
    static byte[] notYetValid(byte[] doc, KeyPair ds) throws Exception {
        var issuerAuth = (List<Object>) ((Map<Object, Object>) Cbor.decode(doc)).get("issuerAuth");
        // Element 2 of issuerAuth is the COSE payload, a CBOR tag whose value holds the MSO bytes.
        // ISO-8859-1 maps each byte to one char, so the string edit and getBytes round-trip the
        // binary CBOR unchanged apart from the replaced run.
        String mso = new String((byte[]) ((Cbor.Tag) Cbor.decode((byte[]) issuerAuth.get(2))).v, StandardCharsets.ISO_8859_1);
        // Keeps the protected header and the DER certificate stored under header label 33, so the
        // rebuilt issuerAuth carries the same DS.
        byte[] prot = (byte[]) issuerAuth.get(0), dsDer = (byte[]) ((Map<Object, Object>) issuerAuth.get(1)).get(33L);
        byte[] tagged = Cbor.tag(24, Cbor.bstr(mso.replace("fsigned\u00c0t2026", "ivalidFrom\u00c0t2099").getBytes(StandardCharsets.ISO_8859_1)));
        Signature sig = Signature.getInstance("SHA256withECDSA", "BC");
        sig.initSign(ds.getPrivate());
        // Builds the COSE Sig_structure from the context string, the protected header, empty
        // external data and the payload; the signature must cover exactly this array.
        sig.update(Cbor.array(Cbor.tstr("Signature1"), Cbor.bstr(prot), Cbor.bstr(new byte[0]), Cbor.bstr(tagged)));
        // Points just past the 11-byte key text. The prefix up to there is kept and the new
        // issuerAuth array is appended, which holds only while issuerAuth is the last entry of the
        // encoded map.
        int at = new String(doc, StandardCharsets.ISO_8859_1).indexOf("jissuerAuth") + 11;
        return Cbor.cat(Arrays.copyOf(doc, at), Cbor.array(Cbor.bstr(prot), Cbor.map(Cbor.uint(33), Cbor.bstr(dsDer)),
                Cbor.bstr(tagged), Cbor.bstr(MdlEnrollProbe.derToRs(sig.sign()))));
    }

    static byte[] deviceResponse(byte[] issuerSigned) {
        return Cbor.map(Cbor.tstr("version"), Cbor.tstr("1.0"), Cbor.tstr("documents"),
                Cbor.array(Cbor.map(Cbor.tstr("docType"), Cbor.tstr("org.iso.18013.5.1.mDL"), Cbor.tstr("issuerSigned"), issuerSigned)));
    }

    @Test
    public void verifiesIssuerSignedAndDeviceResponse() throws Exception {
        KeyPair root = Docs.key("secp256r1"), ds = Docs.key("secp256r1#ds");
        byte[] doc = mdoc(root, ds, ds);
        Mdl.MdlData m = Mdl.verify(doc, List.of(iaca(root)));
        assertEquals(19800101, m.dob);
        assertEquals(20300101, m.expiry);
        Mdl.MdlData viaResponse = Mdl.verifyDeviceResponse(deviceResponse(doc), List.of(iaca(root)));
        assertArrayEquals(m.msoBytes, viaResponse.msoBytes);
        List<X509Certificate> chain = Mdl.x5chain(deviceResponse(doc));
        assertEquals(1, chain.size());
        assertEquals(ds.getPublic(), chain.get(0).getPublicKey());
    }

    @Test
    public void refusesBadSignatureUntrustedDsAndWrongDigest() throws Exception {
        KeyPair root = Docs.key("secp256r1"), ds = Docs.key("secp256r1#ds"), other = Docs.key("secp256r1#other");
        List<X509Certificate> trusted = List.of(iaca(root));
        assertEquals("IssuerAuth signature invalid",
                assertThrows(Mdl.MdlException.class, () -> Mdl.verify(mdoc(root, ds, other), trusted)).getMessage());
        assertEquals("DS does not chain to a trusted IACA",
                assertThrows(Mdl.MdlException.class, () -> Mdl.verify(mdoc(other, ds, ds), trusted)).getMessage());
        byte[] doc = mdoc(root, ds, ds);
        // Editing the date text changes an element's value without touching its digest in the MSO.
        String s = new String(doc, StandardCharsets.ISO_8859_1).replace("1980-01-01", "1970-01-01");
        assertEquals("value digest mismatch for element birth_date", assertThrows(Mdl.MdlException.class,
                () -> Mdl.verify(s.getBytes(StandardCharsets.ISO_8859_1), trusted)).getMessage());
        assertEquals("MSO not yet valid", assertThrows(Mdl.MdlException.class,
                () -> Mdl.verify(notYetValid(doc, ds), trusted)).getMessage());
        assertEquals("DeviceResponse has no documents", assertThrows(Mdl.MdlException.class,
                () -> Mdl.verifyDeviceResponse(Cbor.map(Cbor.tstr("documents"), Cbor.array()), trusted)).getMessage());
    }

    @Test
    public void recoversTheSignerKeyAndCrossValidatesTheRoot() throws Exception {
        KeyPair root = Docs.key("secp256r1"), ds = Docs.key("secp256r1#ds"), other = Docs.key("secp256r1#other");
        X509Certificate dsCert = MdlEnrollProbe.cert(IACA, "CN=Test DS,C=UT", ds.getPublic(), root.getPrivate());
        List<PublicKey> keys = Mdl.recoverEcPublicKeys(dsCert);
        assertTrue(keys.size() >= 2 && keys.size() <= 4);
        assertTrue(keys.stream().anyMatch(k -> java.util.Arrays.equals(k.getEncoded(), root.getPublic().getEncoded())));

        X509Certificate iaca = iaca(root);
        // Every recovered key verifies iaca itself; only the real one also verifies a second root certificate.
        assertArrayEquals(root.getPublic().getEncoded(), Mdl.crossValidatedRootKey(iaca, List.of(iaca(root))).getEncoded());
        assertThrows(Mdl.MdlException.class, () -> Mdl.crossValidatedRootKey(iaca, List.of(iaca(other))));
    }
}
