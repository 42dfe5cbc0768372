/*
 * Launches the web app in the first enabled Chrome channel, then runs a self-update flow. Shortly
 * after start-up a background request fetches release JSON, and a higher version code with an
 * https APK address brings up an update dialog on the UI thread. Accepting starts a
 * DownloadManager download, or first opens the unknown-sources setting and stores the request in
 * shared preferences for onResume to pick up. When the tracked download completes, a receiver
 * opens the installer on the file. Declining or dismissing a mandatory update finishes the
 * activity.
 */
package ir.caltebex.app.twa;

import browserhelper.BrowserLauncherDelegate;
import browserhelper.LauncherBaseActivity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Trusted Web Activity launcher that prefers an installed Chrome build and
 * checks for a newer APK release after start-up.
 */
public class LauncherActivity extends LauncherBaseActivity {
    /**
     * One worker thread shared by all instances, so update checks run off the UI thread and never
     * overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Order is preference: findInstalledChrome returns the first enabled one, so stable wins over
     * beta, dev and canary.
     */
    private static final String[] browserPackages = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary"};
    /**
     * Id the completion receiver matches against; -1 until startApkDownload enqueues a download.
     */
    private long downloadId = -1;
    /**
     * Non-null only while a completion receiver is registered, so it is unregistered at most once.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * Falls back to 0 when the package can't be looked up, so any positive remote code counts as
     * newer.
     */
    private int getVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }
    /**
     * Missing packages throw and are skipped; null means no listed channel is both installed and
     * enabled.
     */
    private String findInstalledChrome() {
        PackageManager manager = getPackageManager();
        for (String packageName : browserPackages) {
            try {
                if (manager.getApplicationInfo(packageName, 0).enabled) return packageName;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        return null;
    }
    /**
     * Below O installs are always allowed; otherwise the request is stored under duplus_update
     * before the settings screen opens.
     */
    private void installOrRequestPermission(final String apkUrl, final String version) {
        if (canInstallUnknownApps()) { startApkDownload(apkUrl, version); return; }
        // Remembered so that onResume can start the download once the permission is granted.
        getSharedPreferences("duplus_update", MODE_PRIVATE).edit().putString("pending_apk_url", apkUrl).putString("pending_version", version).apply(); startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
        Toast.makeText(this, "اجازه نصب برنامه از این منبع را فعال کنید.", Toast.LENGTH_LONG).show();
    }
    /**
     * Waits 2500 ms on the UI thread via the decor view, then hands the network check to the
     * executor.
     */
    private void scheduleUpdateCheck() { getWindow().getDecorView().postDelayed(() -> checkForUpdate(), 2500); }
    /**
     * Mandatory dialogs can't be cancelled with back; for optional ones, the later button stores
     * the version so checkForUpdate skips it next time.
     */
    private void showUpdateDialog(final String version, final String apkUrl, final boolean mandatory) {
        // Accepting clears the dismiss listener first, so the mandatory finish doesn't fire when
        // the dialog closes after the click.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("نسخه جدید DU+").setMessage("نسخه " + version + " آماده نصب است. آیا می‌خواهید آن را دانلود و نصب کنید؟").setPositiveButton("دانلود و نصب", (dialogInterface, which) -> { ((AlertDialog) dialogInterface).setOnDismissListener(null); installOrRequestPermission(apkUrl, version); }).setNegativeButton(mandatory ? "خروج" : "بعداً", (dialogInterface, which) -> { if (!mandatory) getSharedPreferences("duplus_update", MODE_PRIVATE).edit().putString("dismissed_version", version).apply(); if (mandatory) finish(); }).setCancelable(!mandatory).create();
        dialog.setOnShowListener(dialogInterface -> { if (mandatory) dialog.setOnDismissListener(d -> finish()); });
        dialog.show();
    }
    /**
     * The file lands in the app's external Downloads folder, named from the version: "2.0" gives
     * DU-plus-2.0.apk.
     */
    private void startApkDownload(final String apkUrl, final String version) {
        final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("DU+ " + version);
        request.setDescription("در حال دانلود نسخه جدید DU+");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "DU-plus-" + version + ".apk");
        downloadId = manager.enqueue(request);
        // Replaces any earlier receiver so only the latest download is tracked.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        downloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Broadcasts for other downloads are ignored, and the receiver removes itself
                // after its match.
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                unregisterReceiver(this);
                downloadReceiver = null;
                // A null URI means the manager has no finished file for this id, so only a failure
                // toast appears.
                Uri apkUri = manager.getUriForDownloadedFile(downloadId);
                if (apkUri == null) { Toast.makeText(context, "دانلود نسخه جدید ناموفق بود.", Toast.LENGTH_LONG).show(); return; }
                Intent installIntent = new Intent(Intent.ACTION_VIEW, apkUri);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the downloaded file's content URI.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(installIntent);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // API 33 and later require declaring runtime receivers exported or not; this broadcast is
        // sent by the system download manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(downloadReceiver, filter);
        Toast.makeText(this, "دانلود نسخه جدید شروع شد.", Toast.LENGTH_SHORT).show();
    }
    private boolean canInstallUnknownApps() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls(); }
    private void checkForUpdate() { executor.execute(() -> { try { HttpURLConnection connection = (HttpURLConnection) new URL("https://app.updates.example/app-version.json").openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("GET"); connection.setRequestProperty("Accept", "application/json"); if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); return; } StringBuilder body = new StringBuilder(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) { String line; while ((line = reader.readLine()) != null) body.append(line); } finally { connection.disconnect(); } JSONObject release = new JSONObject(body.toString()); int latestCode = release.optInt("versionCode", 0); String latestName = release.optString("versionName", ""); String apkUrl = release.optString("apkUrl", ""); boolean mandatory = release.optBoolean("mandatory", false); if (latestCode <= getVersionCode() || !apkUrl.startsWith("https://")) return; String dismissedVersion = getSharedPreferences("duplus_update", MODE_PRIVATE).getString("dismissed_version", ""); if (!mandatory && latestName.equals(dismissedVersion)) return; runOnUiThread(() -> showUpdateDialog(latestName, apkUrl, mandatory)); } catch (Exception ignored) {} }); }
    @Override
    protected BrowserLauncherDelegate createBrowserLauncher() {
        // Without an enabled Chrome channel the base class picks the browser.
        String chromePackage = findInstalledChrome();
        return chromePackage != null ? new BrowserLauncherDelegate(this, chromePackage) : super.createBrowserLauncher();
    }

    @Override
    protected Uri getLaunchUrl() { return super.getLaunchUrl(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test is strictly above O, so API 26 itself keeps an unspecified orientation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        scheduleUpdateCheck();
    }

    @Override
    protected void onDestroy() { if (downloadReceiver != null) unregisterReceiver(downloadReceiver); super.onDestroy(); }

    @Override
    protected void onResume() { super.onResume(); SharedPreferences prefs = getSharedPreferences("duplus_update", MODE_PRIVATE); String pendingApk = prefs.getString("pending_apk_url", null); if (pendingApk != null && canInstallUnknownApps()) { prefs.edit().remove("pending_apk_url").apply(); startApkDownload(pendingApk, prefs.getString("pending_version", "new")); } }
}
