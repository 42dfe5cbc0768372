/*
 * Application subclass that only runs the platform's default start-up.
 */
package ir.caltebex.app.twa;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
