/*
 * Maps OBB copy and extraction byte counts onto fixed bands of the installer's overall percentage
 * and holds a shared one-element status message array. Updates are dropped once the installer is
 * cancelled.
 */
package app.apk;

import zx.coders.mginstaller.Activities.MainActivity;

public final class ObbProgressReporter {
    public final ApkInstaller notifier;
    public final String[] msg;

    public ObbProgressReporter(ApkInstaller apkInstaller, String[] strArr) {
        this.notifier = apkInstaller;
        this.msg = strArr;
    }

    public void setMessage(String str) {
        this.msg[0] = str;
    }

    public void reportObbProgress(int obbIndex, int totalObbs, long copied, long total) {
        if (!this.notifier.cancelled) {
            // Each of n files gets a 10/n slice of the 55–65 band. For example, file 2 of 4 half
            // copied gives 55 + 10/4 (2) + (5/4) (1) = 58.
            this.notifier.updateProgress(Math.min(55 + (((obbIndex - 1) * 10) / Math.max(totalObbs, 1)) + ((int) (((copied * 10) / Math.max(total, 1)) / Math.max(totalObbs, 1))), 65), "کپی OBB", "OBB " + obbIndex + "/" + totalObbs + " (" + MainActivity.formatFileSize(copied) + ")");
        }
    }

    public void reportExtractProgress(long read, long total) {
        if (!this.notifier.cancelled) {
            // Extraction fills the 18–30 band; for example, half of the bytes read gives 18 + 6 =
            // 24.
            this.notifier.updateProgress(Math.min(18 + ((int) ((read * 12) / Math.max(total, 1))), 30), "استخراج", "استخراج: " + MainActivity.formatFileSize(read) + " / " + MainActivity.formatFileSize(total));
        }
    }
}
