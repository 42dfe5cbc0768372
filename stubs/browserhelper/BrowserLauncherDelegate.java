// Stand-in for the browser-helper library's launcher: starts the VIEW intent that the browser (not rebuilt) would get.
package browserhelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserLauncherDelegate {
    private final Context context;
    private final String browserPackage;

    public BrowserLauncherDelegate(Context context, String browserPackage) { this.context = context; this.browserPackage = browserPackage; }

    public void launch(Uri url) { context.startActivity(new Intent(Intent.ACTION_VIEW, url).setPackage(browserPackage)); }
}
