package ir.caltebex.app.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The host's part: starts the app on the sample release and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Uses the sample release instead of the file that AppTest writes.
        UpdateServer.start(Paths.get("stubs/app-version.json"));
        Intent launch = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        System.out.println("Launched " + launch.getData() + " in " + (launch.getPackage() == null ? "the default browser" : launch.getPackage()));
        awaitUpdateCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "No update offered" : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }

    /** Lets the 2.5 s pass, waits for the check on the app's executor, then runs what it posted. */
    static void awaitUpdateCheck() throws Exception {
        // Advances the main looper clock so the delayed check gets submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // get(null) below requires executor to be a static field.
        Field executor = LauncherActivity.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> {}).get();
        // Runs the dialog or other work the check posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
