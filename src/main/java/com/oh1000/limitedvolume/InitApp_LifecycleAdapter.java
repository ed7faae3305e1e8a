package com.oh1000.limitedvolume;

import androidx.lifecycle.f_2;
import androidx.lifecycle.j;
import androidx.lifecycle.o;

public class InitApp_LifecycleAdapter implements androidx.lifecycle.e_2 {
    final InitApp mReceiver;

    InitApp_LifecycleAdapter(InitApp receiver) {
        mReceiver = receiver;
    }

    /**
     * Only ON_START is dispatched, and the onAny pass is ignored. With a logger, the call happens
     * only if logger.a accepts this method name with 1.
     */
    @Override
    public void a(j owner, f_2.b_2 event, boolean onAny,
            o logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == f_2.b_2.ON_START) {
            if (!hasLogger || logger.a("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
        }
    }
}
