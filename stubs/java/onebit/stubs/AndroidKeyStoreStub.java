/*
 * Stand-in for AndroidKeyStore (the device's secure hardware), which Robolectric lacks. A JCA
 * provider named "AndroidKeyStore" with in-memory entries: a KeyStore, a KeyGenerator "AES" and a
 * KeyPairGenerator "EC" that take the platform's KeyGenParameterSpec. An EC key gets a chain of
 * two: a leaf with the key-attestation extension (security level Software, the spec's challenge)
 * signed by a stand-in root. Keys are plain software keys. Tests install it as the device has it.
 */
package onebit.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStub extends Provider {
    /** KeyDescription's SecurityLevel: what a software stand-in honestly is. */
    public static final int SECURITY_LEVEL_SOFTWARE = 0;
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private record Entry(Key key, Certificate[] chain) {}

    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair root;
    private static X509Certificate rootCert;

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Registers a fresh, empty keystore, as a new device has it. */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] c = engineGetCertificateChain(alias);
            return c == null ? null : c[0];
        }
        /**
         * Creation dates are not kept, so this returns null even for an existing alias, whereas
         * the device's AndroidKeyStore reports when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        /**
         * Certificate-only entries are refused here, while the device's AndroidKeyStore accepts
         * trusted certificates through setCertificateEntry.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream in, char[] pw) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(k);
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, and the
            // spec's purposes, block modes and paddings are never enforced. AndroidKeyStore keys
            // are not exportable, and getEncoded gives null for them.
            SecretKey key = new SecretKeySpec(k, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom r) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override public void initialize(int keySize, SecureRandom r) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                g.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair kp = g.generateKeyPair();
                X509Certificate leaf = leaf(kp.getPublic(), spec.getAttestationChallenge());
                // The chain ends in a root generated within this process rather than a Google
                // attestation root, and its KeyDescription carries empty authorization lists.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(kp.getPrivate(), new Certificate[] {leaf, rootCert}));
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The attested leaf: KeyDescription fields 1 and 3 are the security level, field 4 the challenge. */
    private static synchronized X509Certificate leaf(PublicKey key, byte[] challenge) throws Exception {
        if (root == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(new ECGenParameterSpec("secp256r1"));
            root = g.generateKeyPair();
            rootCert = cert("CN=Stand-in Attestation Root", "CN=Stand-in Attestation Root", root.getPublic(), null);
        }
        ASN1Encodable[] desc = {
            new ASN1Integer(3), new ASN1Enumerated(SECURITY_LEVEL_SOFTWARE),
            new ASN1Integer(4), new ASN1Enumerated(SECURITY_LEVEL_SOFTWARE),
            new DEROctetString(challenge == null ? new byte[0] : challenge), new DEROctetString(new byte[0]),
            new DERSequence(), new DERSequence()};
        return cert("CN=Stand-in Attestation Root", "CN=Android Keystore Key", key, new DERSequence(desc));
    }

    private static X509Certificate cert(String issuer, String subject, PublicKey key, DERSequence attestation)
            throws Exception {
        long now = System.currentTimeMillis();
        PrivateKey signer = root.getPrivate();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 3_650L * 86_400_000L),
                new X500Name(subject), key);
        if (attestation != null) b.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation);
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
