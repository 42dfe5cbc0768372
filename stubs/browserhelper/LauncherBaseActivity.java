// Stand-in for the browser-helper library's launcher activity: opens the manifest's DEFAULT_URL.
package browserhelper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherBaseActivity extends Activity {
    protected BrowserLauncherDelegate createBrowserLauncher() { return new BrowserLauncherDelegate(this, null); }

    protected Uri getLaunchUrl() {
        try {
            // Ignores the launching intent's data, which the library's LauncherActivity prefers
            // over the default URL.
            return Uri.parse(getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData.getString("android.support.customtabs.trusted.DEFAULT_URL"));
        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createBrowserLauncher().launch(getLaunchUrl());
    }
}
