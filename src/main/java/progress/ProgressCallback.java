/*
 * Implemented by ProgressReporter, which moves every report onto the UI thread.
 */
package progress;

/**
 * Receives progress from a running file scan: a message and a percent from 0 to 100. It is called
 * on the scanning thread.
 */
public interface ProgressCallback {
    void onProgress(String message, int percent);
}
