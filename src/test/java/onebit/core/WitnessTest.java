/*
 * Tests Witness on synthetic passports. extract pulls DG1, eContent, signed attributes and the DSC
 * key out of an SOD and picks a presentation circuit by signature type. presentationWitness
 * flattens that into an input list, and enroll or enrollRouted build the enrolment witness once
 * the CSCA key's hash is found in a tree given as JSON. Witness sizes are checked as sums of fixed
 * blocks, and each unsupported key type either returns null or throws IllegalStateException.
 */
package onebit.core;

import static onebit.core.Docs.*;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WitnessTest {
    static final String CSCA = "CN=Test CSCA,C=UT";

    /** A passport whose DSC (key dscKey, signing the SOD with sigAlg) the CSCA key certifies with cscaAlg. */
    static final class Passport {
        final X509Certificate csca, dsc;
        final byte[] dg1, sod;

        /**
         * Both certificates are signed with cscaAlg under the CSCA key, the CSCA one being
         * self-signed; sigAlg applies only to the SOD.
         */
        Passport(String cscaKey, String cscaAlg, String dscKey, String sigAlg) throws Exception {
            KeyPair c = key(cscaKey), d = key(dscKey);
            csca = cert(CSCA, CSCA, c.getPublic(), c.getPrivate(), cscaAlg);
            dsc = cert(CSCA, "CN=DSC,C=UT", d.getPublic(), c.getPrivate(), cscaAlg);
            dg1 = dg1("800101");
            sod = sod(dg1, sigAlg, d.getPrivate(), dsc);
        }
    }

    /**
     * Builds a tree file with one entry keyed by the hex SHA-256 of the CSCA's encoded public key,
     * holding a ten-element path and dirs 5. The checked exception is rethrown unchecked so that
     * tree can be called inside the lambdas passed to enrollRouted.
     */
    static String tree(X509Certificate csca) {
        String h;
        try {
            h = Witness.hex(MessageDigest.getInstance("SHA-256").digest(csca.getPublicKey().getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return "{\"paths\":{\"" + h + "\":{\"path\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\"],\"dirs\":5}}}";
    }

    /**
     * Checks the hash chain: the SHA-256 of DG1 sits at dg1HashOff in eContent, and the SHA-256 of
     * eContent sits at eContentHashOff in the signed attributes.
     */
    static void assertHashesAtOffsets(Witness.Doc d) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        assertArrayEquals(sha.digest(d.dg1), Arrays.copyOfRange(d.eContent, d.dg1HashOff, d.dg1HashOff + 32));
        assertArrayEquals(sha.digest(d.eContent), Arrays.copyOfRange(d.signedAttrs, d.eContentHashOff, d.eContentHashOff + 32));
    }

    @Test
    public void extractsRsaAndPssDocuments() throws Exception {
        Passport p = new Passport("rsa2048", "SHA256withRSA", "rsa2048#dsc", "SHA256withRSA");
        Witness.Doc d = Witness.extract(p.dg1, p.sod);
        assertEquals("mono_faithful", d.presCircuit);
        assertHashesAtOffsets(d);
        assertEquals(((RSAPublicKey) p.dsc.getPublicKey()).getModulus(), d.modulus);
        List<String> w = Witness.presentationWitness(d, 256, 128);
        // 93 + 256 + 1 + 128 + 1 + 2 + 3·18 = 535 entries; the last 18 hold floor(2^4102 / n) for
        // the 2048-bit modulus.
        assertEquals(93 + 256 + 1 + 128 + 1 + 2 + 3 * 18, w.size());
        assertEquals(BigInteger.ONE.shiftLeft(4102).divide(d.modulus), unlimb(w.subList(w.size() - 18, w.size())));
        // A first bound of 16 is too small for this document and is refused.
        assertThrows(IllegalArgumentException.class, () -> Witness.presentationWitness(d, 16, 128));

        Passport pss = new Passport("rsa2048", "SHA256withRSA", "rsa2048#dsc", "SHA256withRSAandMGF1");
        assertEquals("mono_faithful_pss", Witness.extract(pss.dg1, pss.sod).presCircuit);

        Passport big = new Passport("rsa2048", "SHA256withRSA", "rsa3072", "SHA256withRSA");
        Witness.Doc bigDoc = Witness.extract(big.dg1, big.sod);
        // A 3072-bit DSC still extracts but gets no presentation witness.
        assertThrows(IllegalArgumentException.class, () -> Witness.presentationWitness(bigDoc, 256, 128));
    }

    @Test
    public void extractsAnEcDocumentWithLowS() throws Exception {
        Passport p = new Passport("rsa2048", "SHA256withRSA", "secp256r1", "SHA256withECDSA");
        Witness.Doc d = Witness.extract(p.dg1, p.sod);
        assertEquals("mono_faithful_ecdsa", d.presCircuit);
        assertHashesAtOffsets(d);
        assertEquals(((ECPublicKey) p.dsc.getPublicKey()).getW().getAffineX(), new BigInteger(1, d.ecX));
        // The extracted s must be in low form, no larger than half the group order.
        assertTrue(new BigInteger(1, d.ecS).compareTo(Witness.SECP256_ORDER.shiftRight(1)) <= 0);
        // The same blocks as RSA, with 4·32 in place of 3·18, give 609 entries.
        assertEquals(93 + 256 + 1 + 128 + 1 + 2 + 4 * 32, Witness.presentationWitness(d, 256, 128).size());
        assertThrows(IllegalArgumentException.class, () -> Witness.presentationWitness(d, 256, 16));

        Passport p384 = new Passport("rsa2048", "SHA256withRSA", "secp384r1", "SHA384withECDSA");
        // P-384 and brainpool DSC keys are refused already in extract.
        assertThrows(IllegalStateException.class, () -> Witness.extract(p384.dg1, p384.sod));
        Passport bp = new Passport("rsa2048", "SHA256withRSA", "brainpoolP256r1", "SHA256withECDSA");
        assertThrows(IllegalStateException.class, () -> Witness.extract(bp.dg1, bp.sod));
    }

    @Test
    public void enrollWritesTheRsaChainAndItsNulls() throws Exception {
        Passport p = new Passport("rsa2048", "SHA256withRSA", "rsa2048#dsc", "SHA256withRSA");
        List<String> w = Witness.enroll(p.dg1, p.sod, List.of(p.csca), tree(p.csca));
        // 2048 + 1 + 3·35 + 10 + 1 + 18 + 1 = 2184 entries; the last entry is the offset of the
        // DSC modulus inside its TBS certificate.
        assertEquals(2048 + 1 + 3 * 35 + 10 + 1 + 18 + 1, w.size());
        byte[] tbs = p.dsc.getTBSCertificate();
        int off = Integer.parseInt(w.get(w.size() - 1));
        // be256 gives the modulus as 256 big-endian bytes, which must appear verbatim at that
        // offset.
        assertArrayEquals(Witness.be256(((RSAPublicKey) p.dsc.getPublicKey()).getModulus()), Arrays.copyOfRange(tbs, off, off + 256));
        // The CSCA modulus is the second 35-entry group, entries 2084 to 2118.
        assertEquals(((RSAPublicKey) p.csca.getPublicKey()).getModulus(), unlimb(w.subList(2049 + 35, 2049 + 70)));

        // A tree without the CSCA key's hash yields null, not an exception.
        assertNull(Witness.enroll(p.dg1, p.sod, List.of(p.csca), "{\"paths\":{}}"));
        Passport ec = new Passport("secp384r1", "SHA384withECDSA", "rsa2048#dsc", "SHA256withRSA");
        // Plain enroll returns null for an EC CSCA; enrollRouted handles that case below.
        assertNull(Witness.enroll(ec.dg1, ec.sod, List.of(ec.csca), tree(ec.csca)));
        // A CSCA list that did not sign the DSC throws.
        assertThrows(IllegalStateException.class, () -> Witness.enroll(p.dg1, p.sod, List.of(ec.csca), tree(p.csca)));
        Passport big = new Passport("rsa2048", "SHA256withRSA", "rsa3072", "SHA256withRSA");
        assertThrows(IllegalStateException.class, () -> Witness.enroll(big.dg1, big.sod, List.of(big.csca), tree(big.csca)));
        assertThrows(IllegalStateException.class,
                () -> Witness.enrollRouted(big.dg1, big.sod, List.of(big.csca), alg -> tree(big.csca)));
    }

    @Test
    public void enrollRoutedPicksCircuitAndTreeByKeyType() throws Exception {
        List<String> asked = new ArrayList<>();
        Passport rsa = new Passport("rsa2048", "SHA256withRSA", "rsa2048#dsc", "SHA256withRSA");
        Witness.EnrollPlan plan = Witness.enrollRouted(rsa.dg1, rsa.sod, List.of(rsa.csca), alg -> {
            asked.add(alg);
            return tree(rsa.csca);
        });
        // For an RSA CSCA the loader is asked exactly once, for rsa4096.
        assertEquals(List.of("rsa4096"), asked);
        assertEquals("zk/enroll.json", plan.circuitAsset);
        assertEquals("zk/cscatree_rsa4096.json", plan.treeAsset);
        assertEquals(2048 + 1 + 3 * 35 + 10 + 1 + 18 + 1, plan.witness.size());

        Passport p384 = new Passport("secp384r1", "SHA384withECDSA", "rsa2048#dsc", "SHA256withRSA");
        plan = Witness.enrollRouted(p384.dg1, p384.sod, List.of(p384.csca), alg -> tree(p384.csca));
        assertEquals("p384", plan.alg);
        assertEquals("zk/enroll_p384.json", plan.circuitAsset);
        // The P-384 plan swaps 3·35 for 4·48, giving 2271 entries.
        assertEquals(2048 + 1 + 4 * 48 + 10 + 1 + 18 + 1, plan.witness.size());

        Passport ecDsc = new Passport("rsa2048", "SHA256withRSA", "secp256r1", "SHA256withECDSA");
        plan = Witness.enrollRouted(ecDsc.dg1, ecDsc.sod, List.of(ecDsc.csca), alg -> tree(ecDsc.csca));
        assertEquals("zk/enroll_dsc_ecdsa.json", plan.circuitAsset);
        // An EC DSC under an RSA CSCA takes its own circuit but still uses the rsa4096 tree.
        assertEquals("zk/cscatree_rsa4096.json", plan.treeAsset);

        assertNull(Witness.enrollRouted(rsa.dg1, rsa.sod, List.of(rsa.csca), alg -> "{\"paths\":{}}"));
        Passport ecUnderEc = new Passport("secp384r1", "SHA384withECDSA", "secp256r1", "SHA256withECDSA");
        // Null covers a CSCA not in the tree, an EC DSC under an EC CSCA, and a secp256k1 CSCA; an
        // empty CSCA list throws instead.
        assertNull(Witness.enrollRouted(ecUnderEc.dg1, ecUnderEc.sod, List.of(ecUnderEc.csca), alg -> tree(ecUnderEc.csca)));
        Passport k1 = new Passport("secp256k1", "SHA256withECDSA", "rsa2048#dsc", "SHA256withRSA");
        assertNull(Witness.enrollRouted(k1.dg1, k1.sod, List.of(k1.csca), alg -> tree(k1.csca)));
        assertThrows(IllegalStateException.class, () -> Witness.enrollRouted(rsa.dg1, rsa.sod, List.of(), alg -> ""));
    }
}
