/*
 * STAND-IN for the system's package manager checks, which are the host's (tests and the start
 * only). Robolectric's parser reads an archive's package name but no signatures, and knows no
 * signer for the installed app. As a device does: the installed app's signer is the certificate
 * of the key in stubs/release that signs its releases, and a downloaded archive is registered with
 * the name that the parser reads and the certificates that sign all of its entries (none when an
 * entry is unsigned or the signers differ).
 */
package com.az.island;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class PackageManagerStandIn {
    /** The key that signs the app's releases: a PKCS12 store, password "android", alias "test". */
    static final File KEY = new File("stubs/release/test-key.p12");

    private PackageManagerStandIn() {}

    /** Gives the installed app its signer's certificate. */
    public static void signInstalled(Context app) throws Exception {
        Certificate cert = KeyStore.getInstance(KEY, "android".toCharArray()).getCertificate("test");
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert.getEncoded())};
    }

    /** Registers a downloaded archive's name and signer certificates, as the system's parser reports them. */
    public static void register(Context app, File apk) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.setPackageArchiveInfo(apk.getPath(), null);
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) return;
        info.signatures = signers(apk);
        pm.setPackageArchiveInfo(apk.getPath(), info);
    }

    /** Each signer's own certificate, where the same signers sign every entry outside META-INF (jar verification). */
    private static Signature[] signers(File apk) {
        Set<Certificate> all = null;
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                Set<Certificate> these = new HashSet<>();
                if (entry.getCodeSigners() != null)
                    for (CodeSigner s : entry.getCodeSigners()) these.add(s.getSignerCertPath().getCertificates().get(0));
                if (all != null && !all.equals(these)) return new Signature[0];
                all = these;
            }
            if (all == null) return new Signature[0];
            Signature[] out = new Signature[all.size()];
            int i = 0;
            for (Certificate c : all) out[i++] = new Signature(c.getEncoded());
            return out;
        } catch (Exception e) { return new Signature[0]; }
    }
}
