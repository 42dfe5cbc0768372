/*
 * Delegation service that only adds DelegationServiceBase's own start-up behaviour.
 */
package ir.caltebex.app.twa;

import browserhelper.DelegationServiceBase;

public class DelegationService extends DelegationServiceBase {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
