/*
 * Asks the signed-in server for the latest app version and offers its APK when that version is
 * newer than the installed one. The startup check stays silent unless there is an update; a check
 * the user asked for also says when the app is up to date or the check failed.
 */
package com.ralvatia.fbunified;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class AppUpdater {

    public static void checkForUpdate(Activity activity, SessionStore session, boolean manual) {
        String serverUrl = session.getServerUrl(activity.getString(R.string.default_server_url));
        String token = session.getToken();
        new Thread(() -> {
            ApiClient.Result res = ApiClient.get(serverUrl, "/api/app_version.php", token);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (res.json == null || !res.json.optBoolean("ok", false)) {
                    if (manual) {
                        String err = res.error.isEmpty() ? "HTTP " + res.statusCode : res.error;
                        Toast.makeText(activity, "Update check failed: " + err, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                int latest = res.json.optInt("version_code", 0);
                if (latest > installedVersionCode(activity)) {
                    String apkUrl = res.json.optString("apk_url", "");
                    new AlertDialog.Builder(activity)
                            .setTitle("Update available")
                            .setMessage("Version " + res.json.optString("version_name", String.valueOf(latest)) + " is available.")
                            .setPositiveButton("Download", (d, w) -> {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                                } catch (Exception e) {
                                    Toast.makeText(activity, "Cannot open download link", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Later", null)
                            .show();
                } else if (manual) {
                    Toast.makeText(activity, "App is up to date", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private static long installedVersionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
