package onebit.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/** Keys, certificates and passport documents that the core tests make for themselves. */
final class Docs {
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    static {
        // The probes' helpers ask for "BC" by name, as their mains register it.
        if (java.security.Security.getProvider("BC") == null) java.security.Security.addProvider(BC);
    }
    private static final Map<String, KeyPair> KEYS = new LinkedHashMap<>();

    /** A key pair per name, made once: "rsa2048", "rsa4096" or an EC curve name. */
    static synchronized KeyPair key(String name) throws Exception {
        if (!KEYS.containsKey(name)) {
            KeyPairGenerator g;
            String kind = name.replaceAll("#.*", "");   // "#..." names a second key of a kind
            if (kind.startsWith("rsa")) {
                g = KeyPairGenerator.getInstance("RSA");
                g.initialize(Integer.parseInt(kind.substring(3)));
            } else {
                g = KeyPairGenerator.getInstance("EC", BC);
                g.initialize(new ECGenParameterSpec(kind));
            }
            KEYS.put(name, g.generateKeyPair());
        }
        return KEYS.get(name);
    }

    static X509Certificate cert(String issuer, String subject, PublicKey key, PrivateKey signer, String alg)
            throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.valueOf(System.nanoTime()), new Date(now - 86_400_000L),
                new Date(now + 86_400_000L), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder(alg).setProvider(BC).build(signer)));
    }

    static byte[] dg1(String dob) throws Exception {
        return new DG1File(new MRZInfo("P", "UTO", "DOE", "JOHN", "L898902C3", "UTO", dob, Gender.FEMALE,
                "301231", "")).getEncoded();
    }

    /** An SOD over dg1's hash (and a DG2 hash), signed with signer and carrying dsc. */
    static byte[] sod(byte[] dg1, String sigAlg, PrivateKey signer, X509Certificate dsc) throws Exception {
        Map<Integer, byte[]> h = new LinkedHashMap<>();
        h.put(1, MessageDigest.getInstance("SHA-256").digest(dg1));
        h.put(2, MessageDigest.getInstance("SHA-256").digest(new byte[] {2}));
        return new SODFile("SHA-256", sigAlg, h, signer, dsc, "BC").getEncoded();
    }

    /** Runs a probe's main with these system properties set, and returns what it printed. */
    static String run(ThrowingMain main, String... props) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int i = 0; i < props.length; i += 2) System.setProperty(props[i], props[i + 1]);
        try {
            System.setOut(new PrintStream(buf, true));
            main.run();
        } finally {
            System.setOut(out);
            for (int i = 0; i < props.length; i += 2) System.clearProperty(props[i]);
        }
        return buf.toString();
    }

    interface ThrowingMain { void run() throws Exception; }

    /** The values of a TOML line "key = value" or "key = [..]", quotes dropped. */
    static List<String> toml(Path file, String key) throws Exception {
        for (String line : Files.readAllLines(file)) {
            if (!line.startsWith(key + " = ")) continue;
            List<String> out = new ArrayList<>();
            for (String v : line.substring(key.length() + 3).replaceAll("[\\[\\]\"]", "").split(", "))
                out.add(v.trim());
            return out;
        }
        throw new AssertionError("no " + key + " in " + file);
    }

    /** Recomposes 120-bit limbs, least significant first, written as decimal or 0x hex. */
    static BigInteger unlimb(List<String> limbs) {
        BigInteger v = BigInteger.ZERO;
        for (int i = limbs.size() - 1; i >= 0; i--) {
            String l = limbs.get(i);
            v = v.shiftLeft(120).add(l.startsWith("0x") ? new BigInteger(l.substring(2), 16) : new BigInteger(l));
        }
        return v;
    }

    private Docs() {}
}
