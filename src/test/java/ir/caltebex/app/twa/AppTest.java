/*
 * Robolectric tests of the launcher and its update offer. Each test writes a release JSON to the
 * file that the loopback update server rereads at every request, so the server is started only
 * once. offer() then launches LauncherActivity anew, waits out the delayed check and returns the
 * dialog shown, if any. Since every launch replaces controller, started(), downloads() and
 * isFinishing look only at the latest launch.
 */
package ir.caltebex.app.twa;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The template takes versionCode, apkUrl and mandatory in that order; versionName stays 1.1,
     * which the expected file name DU-plus-1.1.apk relies on.
     */
    private static final String APK = "https://app.example/app.apk", RELEASE = "{versionCode: %d, versionName: '1.1', apkUrl: '%s', mandatory: %b}";
    private static final String OPTIONAL = String.format(RELEASE, 2, APK, false);
    /**
     * The file the update server reads, so rewriting it changes the next answer without a restart.
     */
    private static final Path release = Paths.get("target/release.json");
    private ActivityController<LauncherActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        UpdateServer.start(release);
    }

    @Test
    public void launchOpensStartAddressInFirstEnabledChromeElseDefaultBrowser() {
        // No browser package is installed yet, so the launch carries no package and goes to the
        // default browser.
        Intent launch = start().getNextStartedActivity();
        assertEquals("https://app.example/", launch.getDataString());
        assertNull(launch.getPackage());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, controller.get().getRequestedOrientation());
        for (String name : new String[] {"com.chrome.beta", "com.chrome.dev", "com.chrome.canary"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            // Beta is installed disabled, so the expected pick is dev, the first enabled one, even
            // though canary is enabled too.
            info.applicationInfo.enabled = !name.endsWith("beta");
            shadowOf(getApplication().getPackageManager()).installPackage(info);
        }
        assertEquals("com.chrome.dev", start().getNextStartedActivity().getPackage());
    }

    @Test
    public void delegationServiceBinds() {
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE").setPackage(getApplication().getPackageName());
        assertEquals(DelegationService.class.getName(), getApplication().getPackageManager().resolveService(bind, 0).serviceInfo.name);
        assertNotNull(Robolectric.buildService(DelegationService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void offersOnlyANewerHttpsRelease() throws Exception {
        // Rejected in turn: version code 1, a plain http APK link, malformed JSON and, for null, a
        // 404. Only code 2 over https is offered.
        assertNull(offer(String.format(RELEASE, 1, APK, false)));
        assertNull(offer(String.format(RELEASE, 2, "http://app.example/app.apk", false)));
        assertNull(offer("{versionCode"));
        assertNull(offer(null));
        assertNotNull(offer(OPTIONAL));
    }

    @Test
    public void laterRemembersTheOptionalVersionAndExitClosesAMandatoryOne() throws Exception {
        // The negative button of an optional offer defers it, and the next launch, a new activity,
        // no longer offers version 2.
        click(offer(OPTIONAL), BUTTON_NEGATIVE);
        assertNull(offer(OPTIONAL));
        String json = String.format(RELEASE, 2, APK, true);
        // Accepting a mandatory update keeps the activity open. Its negative button instead
        // finishes it, and the dialog cannot be cancelled.
        click(offer(json), BUTTON_POSITIVE);
        assertFalse(controller.get().isFinishing());
        AlertDialog mandatory = offer(json);
        assertFalse(shadowOf(mandatory).isCancelable());
        click(mandatory, BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void asksForInstallPermissionThenDownloadsOnResume() throws Exception {
        allowInstalls(false);
        click(offer(OPTIONAL), BUTTON_POSITIVE);
        // Without install permission, the positive button opens the unknown-sources settings for
        // this package and shows a toast instead of enqueuing.
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ir.caltebex.app.twa", settings.getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("اجازه"));
        assertEquals(0, downloads().getRequestCount());
        allowInstalls(true);
        // The pending download is enqueued on the next resume once the permission is granted.
        controller.pause().resume();
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void downloadOpensInstallerOnItsCompletion() throws Exception {
        allowInstalls(true);
        click(offer(OPTIONAL), BUTTON_POSITIVE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0)); // Robolectric counts each test's downloads from 0
        assertEquals(APK, request.getUri().toString());
        // The completion receiver, the first one registered, is exported so that the download
        // manager's broadcast from another process reaches it.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(getApplication()).getRegisteredReceivers().get(0).flags);
        assertEquals("DU-plus-1.1.apk", request.getDestination().getLastPathSegment());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 1 does not match the enqueued request 0, so no installer starts.
        complete(1);
        assertNull(started());
        complete(0);
        assertEquals("application/vnd.android.package-archive", started().getType());
        // The second download gets id 1, and its status is never set to successful, so its
        // completion is reported as failed and opens nothing.
        click(offer(OPTIONAL), BUTTON_POSITIVE);
        complete(1);
        assertNull(started());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ناموفق"));
    }

    /** Starts the app on this release (null: none); answers the dialog that it offered, if any. */
    private AlertDialog offer(String json) throws Exception {
        // Deleting the file makes the server answer 404.
        if (json == null) Files.delete(release);
        else Files.writeString(release, json);
        // Cleared so that a launch with no offer returns null rather than an earlier dialog.
        ShadowAlertDialog.reset();
        // Consumes the browser launch so that started() next sees what the dialog or download
        // starts.
        start().getNextStartedActivity();
        Start.awaitUpdateCheck();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ShadowActivity start() {
        // setup() takes the new activity through create, start and resume, which launches the
        // browser.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        return shadowOf(controller.get());
    }

    private Intent started() { return shadowOf(controller.get()).getNextStartedActivity(); }

    // Robolectric keeps this setting from one test to the next.
    private static void allowInstalls(boolean allowed) { shadowOf(getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed); }

    private ShadowDownloadManager downloads() { return shadowOf(controller.get().getSystemService(DownloadManager.class)); }

    private void complete(long id) {
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver's work on the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's handlers run on the main looper, so idling lets their effects show before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
