/*
 * Handles status broadcasts from PackageInstaller. If the system needs the user to confirm, it
 * launches the confirmation screen and stops there. For any other status, it stores the status,
 * message and time in private preferences, then rebroadcasts the status to this app's own package
 * under a custom action. Each new result overwrites the previously stored one.
 */
package zx.coders.mginstaller.Receivers;

import xapk.XapkHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

public class InstallResultReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // A missing status extra is treated as STATUS_FAILURE, so it falls through to the
        // save-and-broadcast path rather than the confirmation path.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        Log.d("InstallResultReceiver", "onReceive - Status: " + status + ", Message: " + message);

        //  Если нужно подтверждение, запускаем окно системного подтверждения
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent;
            // From API 33 the confirmation intent is fetched through the helper. Older versions
            // read it with the untyped getParcelableExtra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmIntent = XapkHelper.getConfirmIntent(intent);
            } else {
                confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }

            if (confirmIntent != null) {
                Log.d("InstallResultReceiver", "Starting system install dialog...");
                // The receiver's context is not an activity, so starting one from it requires
                // FLAG_ACTIVITY_NEW_TASK.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmIntent);
                } catch (Exception e) {
                    Log.e("InstallResultReceiver", "Error starting install activity", e);
                }
            } else {
                Log.e("InstallResultReceiver", "EXTRA_INTENT is null!");
            }
            return; // ← Важно! Выходим, не отправляем broadcast
        }

        //  Сохраняем результат установки в SharedPreferences
        try {
            // apply() writes asynchronously and does not report errors, so the catch only covers
            // failures raised while building the edit.
            context.getSharedPreferences("install_result_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("last_install_status", status)
                    .putString("last_install_message", message)
                    .putLong("last_install_time", System.currentTimeMillis())
                    .apply();
            Log.d("InstallResultReceiver", "Install result saved: status=" + status);
        } catch (Exception e) {
            Log.e("InstallResultReceiver", "Error saving install result", e);
        }

        // ✅ Отправляем broadcast внутри приложения
        Intent resultBroadcast = new Intent("zx.coders.mginstaller.INSTALL_COMPLETE");
        // Setting the package limits delivery to receivers inside this app.
        resultBroadcast.setPackage(context.getPackageName());
        resultBroadcast.putExtra(PackageInstaller.EXTRA_STATUS, status);
        // A null message is left out rather than stored as a null extra, so listeners must allow
        // for its absence.
        if (message != null) {
            resultBroadcast.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        }

        try {
            context.sendBroadcast(resultBroadcast);
            Log.d("InstallResultReceiver", "Broadcast sent: " + status);
        } catch (Exception e) {
            Log.e("InstallResultReceiver", "Error sending broadcast", e);
        }
    }
}
