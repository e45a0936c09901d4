package app.apk;

/**
 * Marks the host that ApkInstaller reports back to (MainActivity).
 */
public interface PermissionRetry {
}
