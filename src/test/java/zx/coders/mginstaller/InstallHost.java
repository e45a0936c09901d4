/*
 * Supplies host-side versions of the system steps of an install. sign produces a JAR-signed
 * archive through the JDK tools, SigningPackageManager reads that archive's certificate back when
 * signatures are asked for, and the Session shadow records each session's written bytes and commit
 * receiver in static maps keyed by session id. A test commits a session through the app, then
 * calls answer with that id to deliver the result, so answer must come after commit.
 */
package zx.coders.mginstaller;

import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part of an install, where Robolectric does not play it: signing certificates of an
 * archive (its parser needs native zip code) and a session that keeps its bytes and waits for the
 * installer's answer instead of answering at commit without a status.
 */
public final class InstallHost {
    /** Signs the APK (JAR signing) with a test key. */
    public static File sign(File apk) throws Exception {
        // The key store is made once under target and reused, so later runs sign with the same key
        // and their certificates match.
        File store = new File("target/test.keystore");
        if (!store.exists()) {
            run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "android", "-keypass",
                    "android", "-alias", "test", "-keyalg", "RSA", "-validity", "10000", "-dname", "CN=Test");
        }
        // jarsigner signs the archive in place, so the same file is returned.
        run("jarsigner", "-keystore", store.getPath(), "-storepass", "android", apk.getPath(), "test");
        return apk;
    }

    private static void run(String... cmd) throws Exception {
        // Error output is merged into the log and read to the end before waitFor, so a full output
        // pipe cannot stall the tool; a non-zero exit throws with that log as message.
        java.lang.Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(log);
        }
    }

    /** Sends the installer's answer for a committed session to its status receiver. */
    public static void answer(int sessionId, int status) throws Exception {
        // The receiver comes from committed, which only Session.commit fills; an id never
        // committed gives null here and the call fails. The intent carries the session id and
        // status as the platform's installer extras.
        Session.committed.get(sessionId).sendIntent(RuntimeEnvironment.getApplication(), 0,
                new android.content.Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                        .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SigningPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // Without GET_SIGNATURES the normal parse is used; with it, the archive is parsed
            // without flags and the certificate is read separately.
            if ((flags & PackageManager.GET_SIGNATURES) == 0) {
                return super.getPackageArchiveInfo(path, flags);
            }
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            try (JarFile jar = new JarFile(path, true)) {
                JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
                // A JarFile opened with verification reports an entry's certificates only after
                // its data has been read to the end, so the manifest is read and discarded first.
                jar.getInputStream(entry).readAllBytes();
                Certificate[] certs = entry.getCertificates();
                // An unparsable or unsigned archive gives null, as does any exception; only the
                // first certificate of the manifest entry becomes the signature.
                if (info == null || certs == null) {
                    return null;
                }
                info.signatures = new Signature[]{new Signature(certs[0].getEncoded())};
                return info;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Both maps are static, so every session writes into the same ones, keyed by its session
         * id.
         */
        public static final Map<Integer, ByteArrayOutputStream> written = new HashMap<>();
        public static final Map<Integer, IntentSender> committed = new HashMap<>();

        private int id() {
            // The id is read by reflection from the private field sessionId of the shadowed
            // session.
            return ReflectionHelpers.getField(this, "sessionId");
        }

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            // Name, offset and length are ignored; each call starts a new buffer that replaces any
            // earlier one for the session, so written holds only the last stream's bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(id(), out);
            return out;
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
            // A session the installer no longer knows, such as an abandoned one, is refused;
            // otherwise the receiver is kept and no status is sent until answer.
            if (installer.getSessionInfo(id()) == null) {
                throw new SecurityException("Session destroyed");
            }
            committed.put(id(), statusReceiver);
        }
    }
}
