package onebit.core;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;

import net.sf.scuba.tlv.TLVInputStream;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;

/**
 * Passive-authentication gate: verify the SOD (the DSC signature over the
 * Document Security Object, which in turn hashes DG1), that the DG1 bytes match
 * the SOD's DG1 hash, and that the signing DSC chains to a CSCA master list.
 * Only then is the MRZ trusted.
 */
public final class PassiveAuth {

    static {
        // verify() asks for "BC" by name for digests and CMS verification, so the provider is
        // registered once at class load.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private PassiveAuth() {}

    /**
     * Human-readable summary of a certificate's public key and signature
     * algorithm, e.g. {@code "EC-384 / SHA384withECDSA"} or
     * {@code "RSA-2048 / SHA256withRSA"}. Reports a key size of 0 if the key
     * type isn't one we recognize.
     */
    public static String dscInfo(X509Certificate cert) {
        String sigAlg = cert.getSigAlgName();
        int keyBits = 0;
        try {
            PublicKey key = cert.getPublicKey();
            if (key instanceof RSAPublicKey rsa) {
                keyBits = rsa.getModulus().bitLength();
            } else if (key instanceof ECPublicKey ec) {
                // EC keys report the field size, e.g. 384 for P-384. Keys that are neither RSA nor
                // EC leave keyBits at 0.
                keyBits = ec.getParams().getCurve().getField().getFieldSize();
            }
        } catch (Exception ignored) {
            // fall through with keyBits left at 0 — still report the alg name
        }
        return cert.getPublicKey().getAlgorithm() + "-" + keyBits + " / " + sigAlg;
    }

    /** Verified MRZ fields (YYMMDD) — trusted because passive auth passed. */
    public static final class MrzData {
        /** Short human-readable key description, set by verify() -- see dscInfo(). */
        public String dscInfo = "";
        public final String documentCode;
        public final String dateOfBirth;
        public final String dateOfExpiry;

        MrzData(String documentCode, String dob, String doe) {
            this.documentCode = documentCode;
            this.dateOfBirth = dob;
            this.dateOfExpiry = doe;
        }
    }

    /** Thrown when any passive-auth step fails — the gate does not open. */
    public static final class PAException extends Exception {
        public PAException(String m) { super(m); }
        public PAException(String m, Throwable t) { super(m, t); }
    }

    /**
     * Verify {@code dg1} against {@code sod} and the trusted {@code masterList}.
     *
     * @param dg1        raw DG1 (MRZ) bytes
     * @param sod        raw SOD bytes (ICAO tag 0x77 from EF.SOD)
     * @param masterList trusted CSCA certificates
     * @return trusted MRZ fields, only on full success
     */
    public static MrzData verify(byte[] dg1, byte[] sod, Collection<X509Certificate> masterList)
            throws PAException {
        SODFile sodFile;
        X509Certificate dsc;
        try {
            // Any parse failure, including a malformed outer tag, surfaces as PAException with the
            // cause kept.
            sodFile = new SODFile(new ByteArrayInputStream(sod));
            dsc = sodFile.getDocSigningCertificate();
        } catch (Exception e) {
            throw new PAException("SOD unparseable", e);
        }
        if (dsc == null) {
            throw new PAException("SOD carries no DSC");
        }

        // DG1 integrity: its hash must match what the SOD signed over
        try {
            // Hashes are keyed by data-group number. An SOD without entry 1 is rejected rather
            // than the check being skipped.
            byte[] expected = sodFile.getDataGroupHashes().get(1);
            if (expected == null) {
                throw new PAException("SOD has no DG1 hash");
            }
            // The digest algorithm comes from the SOD itself, so DG1 is hashed the same way the
            // SOD recorded it.
            byte[] actual = MessageDigest.getInstance(sodFile.getDigestAlgorithm(), "BC").digest(dg1);
            // isEqual also returns false when the lengths differ, so a truncated hash cannot
            // match.
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new PAException("DG1 hash mismatch");
            }
        } catch (PAException p) {
            throw p;
        } catch (Exception e) {
            throw new PAException("DG1 hash check failed", e);
        }

        // DSC signed the SOD's eContent
        try {
            // raw ICAO tag-0x77 SOD -> the inner CMS ContentInfo
            TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sod));
            // Skips the outer tag and length so that readValue returns exactly the CMS ContentInfo
            // bytes.
            tlv.readTag();
            tlv.readLength();
            CMSSignedData cms = new CMSSignedData(tlv.readValue());
            // Only the first signer is checked. An empty signer set throws here and becomes
            // PAException.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // The DSC comes from the SOD being checked, so this step alone ties nothing to the
            // master list. The chain check below does that.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(dsc))) {
                throw new PAException("SOD signature invalid");
            }
        } catch (PAException p) {
            throw p;
        } catch (Exception e) {
            throw new PAException("SOD signature verification failed", e);
        }

        // DSC chains to a trusted CSCA
        boolean chained = false;
        // The issuer/subject name match filters candidates. Several CSCAs with the same name are
        // each tried until one key verifies, and an empty master list always rejects.
        for (X509Certificate csca : masterList) {
            if (!dsc.getIssuerX500Principal().equals(csca.getSubjectX500Principal())) {
                continue;
            }
            try {
                dsc.verify(csca.getPublicKey());
                chained = true;
                break;
            } catch (Exception ignore) {
                // try the next CSCA
            }
        }
        if (!chained) {
            throw new PAException("DSC does not chain to master list");
        }

        // All trust established — safe to hand out the MRZ.
        try {
            // DG1 is parsed only after every check, so no MRZ leaves this method unless all checks
            // passed.
            DG1File dg1File = new DG1File(new ByteArrayInputStream(dg1));
            MrzData data = new MrzData(
                    dg1File.getMRZInfo().getDocumentCode(),
                    dg1File.getMRZInfo().getDateOfBirth(),
                    dg1File.getMRZInfo().getDateOfExpiry());
            data.dscInfo = dscInfo(dsc);
            return data;
        } catch (Exception e) {
            throw new PAException("DG1 unparseable", e);
        }
    }
}
