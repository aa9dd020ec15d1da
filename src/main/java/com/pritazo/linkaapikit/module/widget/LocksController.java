/*
 * Lazily builds a single LockCommandSender from the application context on the first getInstance
 * call; synchronization ensures concurrent first calls build only one. currentLockController is a
 * plain static field that nothing here assigns.
 */
package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;

/**
 * The kit's one command sender, and the lock controller of the current session.
 */
public class LocksController {

    private static LocksController instance;

    public static LockController currentLockController;

    public LockCommandSender lockBLEServiceProxy;

    private LocksController() {
        // Whatever context LinkaAPIServiceConfig returns at the first getInstance call is kept for
        // the life of the process.
        lockBLEServiceProxy = new LockCommandSender(LinkaAPIServiceConfig.getApplicationContext());
    }

    public static synchronized LocksController getInstance() {
        if (instance == null) {
            instance = new LocksController();
        }
        return instance;
    }
}
