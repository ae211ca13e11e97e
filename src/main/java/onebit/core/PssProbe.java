/*
 * Builds a passport-style data set: an encoded DG1 from a fixed MRZ and a jmrtd SOD signed by a
 * fresh RSA-2048 key. It then unwraps the SOD's CMS to reach the eContent and the encoded signed
 * attributes. Those signed attributes are signed again with RSASSA-PSS under the same key, and the
 * result is verified and written as TOML. The TOML holds DG1, the padded eContent and attributes,
 * two hash offsets, the PSS signature, the modulus and a division constant. Formatting and the
 * random k and ctx values come from CmsProbe, and the output path comes from the out system
 * property.
 */
package onebit.core;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.scuba.data.Gender;
import net.sf.scuba.tlv.TLVInputStream;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * Probe for the PSS prover path: builds a CMS SOD, signs its signed attributes
 * with RSASSA-PSS, and writes the prover inputs to Prover.toml.
 */
public final class PssProbe {

    public static void main(String[] args) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        // --- real DG1 ---
        MRZInfo mrz = new MRZInfo("P", "UTO", "DOE", "JOHN", "123456789", "UTO",
                "800101", Gender.MALE, "301231", "");
        byte[] dg1 = new DG1File(mrz).getEncoded();

        // --- real RSA-2048 DSC + SOD ---
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair dsc = kpg.generateKeyPair();
        X509Certificate dscCert = SodSizes.selfSigned(dsc);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new LinkedHashMap<>();
        hashes.put(1, sha.digest(dg1));
        // DGs 2, 14 and 15 get digests of a single byte holding their number; they only add
        // entries to the SOD, and only DG1's digest matches real content.
        for (int dg : new int[]{2, 14, 15}) {
            hashes.put(dg, sha.digest(new byte[]{(byte) dg}));
        }
        // The SOD itself is signed SHA256withRSA; that PKCS#1 signature is never written out, only
        // the PSS one made below.
        SODFile sodFile = new SODFile("SHA-256", "SHA256withRSA", hashes, dsc.getPrivate(), dscCert);
        byte[] sodBytes = sodFile.getEncoded();

        // --- split CMS, then sign the signed attributes with PSS ---
        TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sodBytes));
        tlv.readTag();
        tlv.readLength();
        CMSSignedData cmsIn = new CMSSignedData(tlv.readValue());
        // Only the first signer is used; a SOD with no signer makes next() throw
        // NoSuchElementException.
        SignerInformation si = cmsIn.getSignerInfos().getSigners().iterator().next();
        byte[] eContent = (byte[]) cmsIn.getSignedContent().getContent();
        // When signed attributes are present, a CMS signature covers their DER SET encoding, so
        // these bytes are the message given to the PSS signer.
        byte[] signedAttrEnc = si.getEncodedSignedAttributes();

        // MessageDigest.digest resets the instance after each call, so reusing sha gives
        // independent hashes.
        byte[] digestDg1 = sha.digest(dg1);
        byte[] digestEContent = sha.digest(eContent);

        Signature signer = Signature.getInstance("RSASSA-PSS", "BC");
        // Hash, MGF1 digest, salt length 32 and trailer field 1 must match between signer and
        // checker; any difference makes verify return false.
        signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        signer.initSign(dsc.getPrivate());
        signer.update(signedAttrEnc);
        byte[] rsaSig = signer.sign();

        // Verify the PSS signature just produced.
        Signature checker = Signature.getInstance("RSASSA-PSS", "BC");
        checker.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        checker.initVerify(dscCert.getPublicKey());
        checker.update(signedAttrEnc);
        // pssOk is only printed; the TOML is written whatever its value.
        boolean pssOk = checker.verify(rsaSig);

        BigInteger modulus = ((RSAPublicKey) dscCert.getPublicKey()).getModulus();
        // This is floor(2^4102 / modulus); for a 2048-bit modulus the quotient lies between 2^2054
        // and 2^2055.
        BigInteger redc = BigInteger.ONE.shiftLeft(4102).divide(modulus);

        StringBuilder t = new StringBuilder();
        t.append("dg1 = ").append(CmsProbe.bytes(dg1)).append("\n");
        t.append("econtent = ").append(CmsProbe.bytes(CmsProbe.pad(eContent, 256))).append("\n");
        t.append("econtent_len = ").append(eContent.length).append("\n");
        t.append("signed_attrs = ").append(CmsProbe.bytes(CmsProbe.pad(signedAttrEnc, 128))).append("\n");
        t.append("signed_attrs_len = ").append(signedAttrEnc.length).append("\n");
        // These are the positions CmsProbe.indexOf reports for the DG1 digest inside eContent and
        // for the eContent digest inside the signed attributes.
        t.append("dg1_hash_off = ").append(CmsProbe.indexOf(eContent, digestDg1)).append("\n");
        t.append("econtent_hash_off = ").append(CmsProbe.indexOf(signedAttrEnc, digestEContent)).append("\n");
        t.append("sig = ").append(CmsProbe.limbs(new BigInteger(1, rsaSig))).append("\n");
        t.append("modulus = ").append(CmsProbe.limbs(modulus)).append("\n");
        t.append("redc = ").append(CmsProbe.limbs(redc)).append("\n");
        t.append("k = \"").append(CmsProbe.randField()).append("\"\n");
        t.append("ctx = \"").append(CmsProbe.randField()).append("\"\n");
        t.append("current = 20260721\n");
        t.append("age_min = 18\n");

        Path out = Path.of(System.getProperty("out", "Prover.toml"));
        Files.writeString(out, t.toString());
        System.out.println("RSA-2048 PSS DSC signs SOD, pssOk=" + pssOk
                + ", eContent=" + eContent.length + "B signedAttrs=" + signedAttrEnc.length
                + "B -> wrote Prover.toml");
    }

    private PssProbe() {}
}
