/*
 * Reads every certificate in the file named by args[0] and keeps those whose key is RSA with a
 * modulus of at most 4096 bits. For each kept certificate it hashes the encoded
 * SubjectPublicKeyInfo with SHA-256 and writes the digest as lowercase hex. It then counts how
 * many of those hex strings occur anywhere in the text of args[1] and prints both counts.
 */
package onebit.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Counts the RSA certificates (modulus up to 4096 bits) in args[0] and how many of their
 * SPKI SHA-256 hashes occur in the text of args[1].
 */
public final class SpkiCheck {
    public static void main(String[] args) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        String tree = new String(Files.readAllBytes(Path.of(args[1])));
        // Asking for the factory by the provider name "BC" only works after the registration
        // above.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        int total = 0, inTree = 0;
        try (InputStream is = new FileInputStream(args[0])) {
            for (Certificate c : cf.generateCertificates(is)) {
                X509Certificate x = (X509Certificate) c;
                // Non-RSA keys and moduli above 4096 bits are skipped before total is incremented.
                if (!(x.getPublicKey() instanceof RSAPublicKey k) || k.getModulus().bitLength() > 4096) continue;
                total++;
                byte[] d = MessageDigest.getInstance("SHA-256").digest(x.getPublicKey().getEncoded());
                StringBuilder h = new StringBuilder();
                // Two lowercase digits per byte give 64 characters, the same form Witness.hex
                // produces.
                for (byte b : d) h.append(String.format("%02x", b));
                // Plain substring search, so a hash counts wherever it appears in the tree text.
                if (tree.contains(h.toString())) inTree++;
            }
        }
        System.out.println("RSA<=4096 certs (Java/BC): " + total + " | found in tree: " + inTree);
    }

    private SpkiCheck() {}
}
