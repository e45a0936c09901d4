/*
 * Plain mutable holder for a named transfer's byte counts and its completion flag.
 */
package app.apk;

public final class DownloadProgress {
    public boolean finished;
    public long bytesDone;
    public long bytesTotal;
    public String name;
}
