/*
 * Dispatches lifecycle events to BillingClientLifecycle: ON_CREATE calls create, ON_DESTROY calls
 * destroy, and the on-any pass and all other events do nothing.
 */
package com.galdazo.openingmanager.adspayment;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BillingClientLifecycle_LifecycleAdapter implements GeneratedAdapter {

    final BillingClientLifecycle target;

    BillingClientLifecycle_LifecycleAdapter(BillingClientLifecycle target) {
        this.target = target;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if(onAny) {
            return;
        }
        if(event == Lifecycle.Event.ON_CREATE) {
            // With a logger, a method runs only if the logger approves it, so a method already
            // called for this event is skipped; without a logger it always runs.
            if(!hasLogger || logger.approveCall("create", 1)) {
                target.create();
            }
            return;
        }
        if(event == Lifecycle.Event.ON_DESTROY) {
            if(!hasLogger || logger.approveCall("destroy", 1)) {
                target.destroy();
            }
            return;
        }
    }
}
