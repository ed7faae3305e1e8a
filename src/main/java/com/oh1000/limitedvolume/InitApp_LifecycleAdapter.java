package com.oh1000.limitedvolume;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class InitApp_LifecycleAdapter implements GeneratedAdapter {
    final InitApp mReceiver;

    InitApp_LifecycleAdapter(InitApp receiver) {
        mReceiver = receiver;
    }

    /**
     * Only ON_START is dispatched, and the onAny pass is ignored. With a logger, the call happens
     * only if logger.approveCall accepts this method name with 1.
     */
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
        }
    }
}
