/*
 * Builds fixture package files on disk for the installer tests. apk() writes a minimal manifest,
 * has the aapt tool package it against the framework resources, and reads every entry back into an
 * ordered map. It then merges the extra entries and hands the map to zip(), which writes the
 * entries in map order. Tests use read() to nest a built APK inside another archive.
 */
package zx.coders.mginstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Test inputs: real APKs built by Debian's aapt, and zip archives (XAPK/APKS). */
public final class TestFiles {
    /**
     * The resource table passed to aapt with -I; if it is absent, packaging fails and apk()
     * throws.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Builds an APK for package pkg (split may be null for a base APK) and adds the extra entries,
     * e.g. "lib/x86_64/libgame.so".
     */
    public static File apk(File out, String pkg, String label, String versionName, int minSdk, String split,
            Map<String, byte[]> extra) throws Exception {
        // Each call gets a fresh temp directory, so repeated builds never share a manifest.
        File dir = Files.createTempDirectory("apk").toFile();
        // A split name adds the split attribute and hasCode="false" to the application. minSdk
        // goes into uses-sdk, while the target stays fixed at 34.
        String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"1\" android:versionName=\"" + versionName + "\""
                + (split == null ? "" : " split=\"" + split + "\"") + ">"
                + "<uses-sdk android:minSdkVersion=\"" + minSdk + "\" android:targetSdkVersion=\"34\"/>"
                + "<application android:label=\"" + label + "\"" + (split == null ? "" : " android:hasCode=\"false\"")
                + "/></manifest>";
        File manifestFile = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifestFile.toPath(), manifest);
        File raw = new File(dir, "raw.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(), "-I", FRAMEWORK,
                "-F", raw.getPath()).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so aapt cannot stall on a full pipe. On a
        // non-zero exit, the log becomes the exception message.
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(log);
        }
        // LinkedHashMap keeps aapt's entry order; an extra entry with the same name replaces the
        // built one.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(raw)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        if (extra != null) {
            entries.putAll(extra);
        }
        return zip(out, entries);
    }

    /** Writes the entries (name to bytes) as a zip file. */
    public static File zip(File out, Map<String, byte[]> entries) throws Exception {
        // Creates parent folders. Keys are written as entry names exactly as given, with no
        // checking, which is how tests build entries such as ../escape.txt.
        out.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out;
    }

    public static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private TestFiles() {
    }
}
