/*
 * Routes process lifecycle events to the matching AppDelegate method: callMethods compares the
 * event against five values and calls created, started, resumed, paused or stopped, then returns.
 * Events outside those five, such as ON_DESTROY, fall through without any call.
 */
package com.quamerix.maintenance;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Generated code Don't change
 */
public class AppDelegate_LifecycleAdapter implements GeneratedAdapter {
    final AppDelegate delegate;

    AppDelegate_LifecycleAdapter(AppDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void callMethods(LifecycleOwner owner,
                           Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // AppDelegate declares no ON_ANY observer, so the onAny pass returns at once.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_CREATE) {
            // With no logger the method is called directly; with one, it runs only if approveCall
            // accepts its name and call type 1.
            if (!hasLogger || logger.approveCall("created", 1)) {
                delegate.created();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("started", 1)) {
                delegate.started();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("resumed", 1)) {
                delegate.resumed();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("paused", 1)) {
                delegate.paused();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("stopped", 1)) {
                delegate.stopped();
            }
            return;
        }
    }
}
