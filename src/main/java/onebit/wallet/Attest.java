package onebit.wallet;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Consumer;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/** "Attest device key" demo: a fresh AndroidKeyStore key whose attestation chain carries a verifier-bound challenge. */
final class Attest {
    static final String KEY_ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final String[] LEVELS = {"Software", "TrustedEnvironment", "StrongBox"};

    static void run(Activity activity, String verifierId, Consumer<String> say) {
        new Thread(() -> {
            try {
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(verifierId.getBytes(StandardCharsets.UTF_8));
                byte[] challenge = sha.digest(nonce);

                String alias = "onebit_attest";
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(challenge)
                        .build());
                kpg.generateKeyPair();
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain == null || chain.length == 0) throw new IllegalStateException("no certificate chain");
                for (int i = 0; i + 1 < chain.length; i++) chain[i].verify(chain[i + 1].getPublicKey());

                byte[] ext = ((X509Certificate) chain[0]).getExtensionValue(KEY_ATTESTATION_OID);
                if (ext == null) throw new IllegalStateException("leaf has no key attestation");
                // KeyDescription: field 1 is the attestation security level, field 4 the challenge.
                ASN1Sequence desc = ASN1Sequence.getInstance(
                        ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets()));
                int level = ASN1Enumerated.getInstance(desc.getObjectAt(1)).intValueExact();
                byte[] got = ASN1OctetString.getInstance(desc.getObjectAt(4)).getOctets();
                if (!MessageDigest.isEqual(challenge, got)) throw new IllegalStateException("challenge mismatch");
                say.accept("Attested for " + verifierId + ": chain of " + chain.length + ", security level "
                        + (level < LEVELS.length ? LEVELS[level] : String.valueOf(level)) + ", challenge matched");
            } catch (Exception e) {
                say.accept("Attestation FAILED: " + e);
            }
        }).start();
    }

    private Attest() {}
}
