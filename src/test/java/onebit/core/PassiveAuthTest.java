/*
 * Tests passive authentication of an RSA passport built with Docs. DG1 must hash into the SOD, the
 * SOD must be signed by the DSC inside it, and the DSC must be certified by a CSCA on the master
 * list; each broken link fails with its own PAException message. dscInfo is checked to name the
 * key type, size and signature algorithm.
 */
package onebit.core;

import static onebit.core.Docs.*;
import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;

public class PassiveAuthTest {
    static final String CSCA = "CN=Test CSCA,C=UT";

    /**
     * Runs verify expecting a refusal and returns the message, so each case can compare its own
     * text.
     */
    static String refusal(byte[] dg1, byte[] sod, List<X509Certificate> masterList) {
        return assertThrows(PassiveAuth.PAException.class, () -> PassiveAuth.verify(dg1, sod, masterList)).getMessage();
    }

    @Test
    public void verifiesAChainedSodAndRefusesEachBrokenLink() throws Exception {
        KeyPair csca = key("rsa2048"), dsc = key("rsa2048#dsc");
        X509Certificate cscaCert = cert(CSCA, CSCA, csca.getPublic(), csca.getPrivate(), "SHA256withRSA");
        X509Certificate dscCert = cert(CSCA, "CN=DSC,C=UT", dsc.getPublic(), csca.getPrivate(), "SHA256withRSA");
        byte[] dg1 = dg1("800101"), sod = sod(dg1, "SHA256withRSA", dsc.getPrivate(), dscCert);

        PassiveAuth.MrzData m = PassiveAuth.verify(dg1, sod, List.of(cscaCert));
        assertEquals("P", m.documentCode.substring(0, 1));
        assertEquals("800101", m.dateOfBirth);
        assertEquals("301231", m.dateOfExpiry);
        assertTrue(m.dscInfo, m.dscInfo.startsWith("RSA-2048 / "));

        assertEquals("DG1 hash mismatch", refusal(dg1("800102"), sod, List.of(cscaCert)));
        // Signed by a key other than the one in the embedded DSC certificate.
        byte[] forged = sod(dg1, "SHA256withRSA", key("rsa2048#forger").getPrivate(), dscCert);
        assertEquals("SOD signature invalid", refusal(dg1, forged, List.of(cscaCert)));
        // Same CSCA name as the real one but a different key, so only the signature check on the
        // DSC can reject it.
        X509Certificate impostor = cert(CSCA, CSCA, key("rsa2048#forger").getPublic(), key("rsa2048#forger").getPrivate(), "SHA256withRSA");
        assertEquals("DSC does not chain to master list", refusal(dg1, sod, List.of(impostor)));
        assertEquals("DSC does not chain to master list", refusal(dg1, sod, List.of()));
        assertEquals("SOD unparseable", refusal(dg1, new byte[] {0x77, 1, 0}, List.of(cscaCert)));
    }

    @Test
    public void dscInfoNamesKeyAndAlgorithm() throws Exception {
        KeyPair ec = key("secp384r1");
        X509Certificate c = cert(CSCA, "CN=DSC,C=UT", ec.getPublic(), ec.getPrivate(), "SHA384withECDSA");
        // Upper-cased so the algorithm name compares regardless of case; the certificate is
        // self-signed because only its key and algorithm matter here.
        assertEquals("EC-384 / SHA384WITHECDSA", PassiveAuth.dscInfo(c).toUpperCase());
    }
}
