package com.callazo.green.security.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;
import jdk.security.jarsigner.JarSigner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 10: a jar is authorized only when every entry is signed by the authority's certificate.
 * Throw-away signers are made with the JDK's keytool; only one of them is trusted, by putting its
 * certificate in the user-signed add-on folder.
 */
class SignedJarVerificationTest {

    private static final String PASS = "changeit";

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    private static File makeSigner(Path dir, String alias) throws Exception {
        File ks = dir.resolve(alias + ".p12").toFile();
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASS, "-keypass", PASS);
        return ks;
    }

    private static File unsignedJar(Path dir) throws Exception {
        File jar = dir.resolve("addon.jar").toFile();
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry("a/Hello.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }

    private static File sign(File jar, File keystore, String alias, Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASS.toCharArray());
        }
        PrivateKey key = (PrivateKey) ks.getKey(alias, PASS.toCharArray());
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ks.getCertificateChain(alias)));
        File signed = dir.resolve("signed-" + alias + ".jar").toFile();
        try (ZipFile zip = new ZipFile(jar); OutputStream out = new FileOutputStream(signed)) {
            new JarSigner.Builder(key, path).build().sign(zip, out);
        }
        return signed;
    }

    @Test
    void onlyJarsSignedByTheAuthorityAreAuthorized(@TempDir Path dir) throws Exception {
        Path trustedDir = Files.createDirectory(dir.resolve("addons"));
        File trusted = makeSigner(dir, "trusted");
        File stranger = makeSigner(dir, "stranger");
        keytool("-exportcert", "-alias", "trusted", "-keystore", trusted.getPath(), "-storepass", PASS,
                "-file", trustedDir.resolve("trusted.cer").toString());

        File jar = unsignedJar(dir);
        File signedByTrusted = sign(jar, trusted, "trusted", dir);
        File signedByStranger = sign(jar, stranger, "stranger", dir);

        SecuritySupport security = SecuritySupport.getInstance();
        security.init(trustedDir.toFile());
        assertTrue(security.verifyAuthorized(Authority.USER_SIGNED_ADDON, signedByTrusted));
        assertFalse(security.verifyAuthorized(Authority.USER_SIGNED_ADDON, signedByStranger));
        assertFalse(security.verifyAuthorized(Authority.USER_SIGNED_ADDON, jar), "unsigned");
        // the product's add-on certificate is not part of this tree, so nothing passes as ADDON
        assertFalse(security.verifyAuthorized(Authority.ADDON, signedByTrusted));
    }
}
