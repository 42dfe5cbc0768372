// Stand-in for the browser-helper library's delegation service, the endpoint that the browser binds to.
package browserhelper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DelegationServiceBase extends Service {
    @Override
    public IBinder onBind(Intent intent) { return new Binder(); }
}
