/*
 * Handles the buttons of the tools screen, choosing by the action number given at construction.
 * Action 0 builds a bottom sheet of device facts: name, model, Android release, GPU renderer, CPU
 * ABI, total RAM, data-partition size and free space, screen resolution and battery level. Action
 * 1 shows an about sheet. Each remaining action opens a fixed web page through an ACTION_VIEW
 * intent. Both sheets are shown as full-width dialogs pinned to the bottom with a see-through
 * window, each closed by its own button.
 */
package app.install;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import zx.coders.mginstaller.Activities.ToolsActivity;
import zx.coders.mginstaller.R;

public final class ToolsClickListener implements View.OnClickListener {
    /**
     * 2^30 bytes, so sizes are binary gigabytes; e.g. 8589934592 bytes shows as 8.0 GB.
     */
    private static final double BYTES_PER_GB = 1073741824.0;

    public final ToolsActivity activity;

    /**
     * 0 device info, 1 about, 2 to 5 one web page each; any other value opens the last page in the
     * default branch.
     */
    public final int action;

    public ToolsClickListener(ToolsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ToolsActivity activity = this.activity;
        switch (action) {
            case 0x0: {
                Dialog dialog = new Dialog(activity);
                // Must be called before setContentView, because a window feature cannot be
                // requested after content is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.sheet_device_info);
                dialog.setCancelable(true);
                // Full width, bottom gravity and a transparent window background make the dialog
                // look like a bottom sheet; only the layout's own background shows.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.BOTTOM);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                // These ids must exist in the device-info layout, or setText below throws
                // NullPointerException.
                TextView deviceNameText = (TextView) dialog.findViewById(R.id.deviceNameText);
                TextView modelText = (TextView) dialog.findViewById(R.id.modelText);
                TextView androidVersionText = (TextView) dialog.findViewById(R.id.androidVersionText);
                TextView gpuText = (TextView) dialog.findViewById(R.id.gpuText);
                TextView cpuText = (TextView) dialog.findViewById(R.id.cpuText);
                TextView ramText = (TextView) dialog.findViewById(R.id.ramText);
                TextView storageTotalText = (TextView) dialog.findViewById(R.id.storageTotalText);
                TextView storageFreeText = (TextView) dialog.findViewById(R.id.storageFreeText);
                TextView resolutionText = (TextView) dialog.findViewById(R.id.resolutionText);
                TextView batteryText = (TextView) dialog.findViewById(R.id.batteryText);

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                deviceNameText.setText(manufacturer + " " + model);
                modelText.setText(model);
                // Build.VERSION.RELEASE is the user-visible release string, e.g. "Android 13".
                androidVersionText.setText("Android " + Build.VERSION.RELEASE);

                // Query the GPU renderer name through a temporary 1x1 offscreen GL context
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                // Stays "Unknown" on every path where a step of the GL query fails.
                String gpuName = "Unknown";
                if (display != EGL14.EGL_NO_DISPLAY) {
                    // eglInitialize writes the EGL major version into index 0 and minor into index
                    // 1.
                    int[] version = new int[2];
                    if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                        // Asks for a config that can render OpenGL ES 2 into an offscreen pbuffer,
                        // since no window surface is available here.
                        int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                        EGLConfig[] configs = new EGLConfig[1];
                        // Only the first matching config is requested; on failure the display is
                        // released and the name stays "Unknown".
                        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, new int[1], 0)) {
                            EGL14.eglTerminate(display);
                        } else {
                            // The context must be ES 2 to match the config's renderable type.
                            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                                    contextAttribs, 0);
                            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                                // glGetString needs a current context with a surface, so a 1x1
                                // pbuffer is the smallest that works.
                                int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
                                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
                                if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                                    EGL14.eglMakeCurrent(display, surface, surface, context);
                                    // The renderer string is copied into a Java String, so it
                                    // remains usable after the context is destroyed below.
                                    String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                                    // Unbind before destroying, then release surface, context and
                                    // display in that order so nothing current is destroyed.
                                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                                            EGL14.EGL_NO_CONTEXT);
                                    EGL14.eglDestroySurface(display, surface);
                                    EGL14.eglDestroyContext(display, context);
                                    EGL14.eglTerminate(display);
                                    // A null or blank renderer name keeps "Unknown"; otherwise the
                                    // trimmed name is shown.
                                    if (renderer != null && !renderer.trim().isEmpty()) {
                                        gpuName = renderer.trim();
                                    } else {
                                        gpuName = "Unknown";
                                    }
                                } else {
                                    // The surface failed, so only the context and display need
                                    // releasing.
                                    EGL14.eglDestroyContext(display, context);
                                    EGL14.eglTerminate(display);
                                    gpuName = "Unknown";
                                }
                            } else {
                                EGL14.eglTerminate(display);
                                gpuName = "Unknown";
                            }
                        }
                    }
                }
                gpuText.setText(gpuName);

                // The first ABI is the device's preferred one.
                String abi = Build.SUPPORTED_ABIS[0];
                // Order matters: "arm64-v8a" also contains "arm", and "x86_64" also contains
                // "x86", so the 64-bit checks must come first. An ABI matching none keeps its raw
                // name.
                if (abi.contains("arm64")) {
                    abi = "ARM64 (64-bit)";
                } else if (abi.contains("arm")) {
                    abi = "ARM (32-bit)";
                } else if (abi.contains("x86_64")) {
                    abi = "x86_64 (64-bit)";
                } else if (abi.contains("x86")) {
                    abi = "x86 (32-bit)";
                }
                cpuText.setText(abi);

                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // totalMem is in bytes; format uses the default locale, so the decimal separator
                // may be a comma, e.g. 5905580032 bytes gives "5.5 GB".
                ramText.setText(String.format("%.1f GB", memoryInfo.totalMem / BYTES_PER_GB));

                // Sizes are for the data partition, where apps are installed.
                StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                storageTotalText.setText(String.format("%.1f", statFs.getTotalBytes() / BYTES_PER_GB).concat(" GB"));
                // getFreeBytes also counts blocks reserved for the system, so it can be larger
                // than the space an app may use.
                storageFreeText.setText(String.format("%.1f", statFs.getFreeBytes() / BYTES_PER_GB).concat(" GB"));

                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                resolutionText.setText(displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
                // BATTERY_PROPERTY_CAPACITY is the charge level as a whole percent, e.g. "76%".
                batteryText.setText(((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%");

                // Both sheets use DialogDismissClick; action 1 here and 0 in the about sheet both
                // just dismiss.
                dialog.findViewById(R.id.closeButton).setOnClickListener(new DialogDismissClick(dialog, 1));
                dialog.show();
                break;
            }
            case 0x1: {
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The about sheet uses the same bottom-sheet window setup as the device sheet but
                // needs no data filled in.
                dialog.setContentView(R.layout.sheet_about);
                dialog.setCancelable(true);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.BOTTOM);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.findViewById(R.id.closeButton).setOnClickListener(new DialogDismissClick(dialog, 0));
                dialog.show();
                break;
            }
            case 0x2: {
                // If no app handles the view intent, startActivity throws
                // ActivityNotFoundException, which is not caught here.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor-site.example/installer"));
                activity.startActivity(intent);
                break;
            }
            case 0x3: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor-site.example/"));
                activity.startActivity(intent);
                break;
            }
            case 0x4: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor-site.example/category/vip/"));
                activity.startActivity(intent);
                break;
            }
            case 0x5: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor-site.example/category/games/emulator/"));
                activity.startActivity(intent);
                break;
            }
            // Reached for action 6 and for any value outside 0..5, negatives included.
            default: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor-site.example/category/games/farsi-saz/"));
                activity.startActivity(intent);
                break;
            }
        }
    }
}
