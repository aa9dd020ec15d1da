/*
 * Drives a factory reset through a LockController: write the setting, read it back, and report the
 * outcome through the delegate.
 */
package com.pritazo.linkaapikit.module.model;

import com.pritazo.linkaapikit.module.widget.LockController;

/**
 * Factory reset of a connected lock: arming its factory reset setting makes the lock drop our keys
 * and go back to its factory master keys when the connection ends.
 */
public class RevocationController {

    /**
     * The char literal is the setting index; LockCommandSender uses it for both the write and the
     * read.
     */
    public static final int FACTORY_RESET_SETTING = 'z';
    static final int FACTORY_RESET_ARMED = 1;
    static final int ERROR_NOT_ARMED = 478;

    public interface FactoryResetCallback {
        void onReadSetting(int value);
    }

    public interface FactoryResetDelegate {
        void onFactoryResetComplete();

        void onFactoryResetError(int code);
    }

    /**
     * Arms the reset and reads the setting back: the lock's answer completes the reset or reports
     * ERROR_NOT_ARMED.
     */
    public static void doFactoryReset(Linka linka, final LockController lockController, final FactoryResetDelegate delegate) {
        // The callback is registered before any command is queued, so the read's answer cannot
        // arrive unheard.
        lockController.setFactoryResetCallbacks(new FactoryResetCallback() {
            @Override
            public void onReadSetting(int value) {
                // Removed on the first answer, so later reads of the setting do not reach the
                // delegate again.
                lockController.removeFactoryResetCallback();
                if (value == FACTORY_RESET_ARMED) {
                    delegate.onFactoryResetComplete();
                } else {
                    delegate.onFactoryResetError(ERROR_NOT_ARMED);
                }
            }
        });
        // Commands leave the bundle's queue one at a time, so the read is answered only after the
        // write.
        lockController.doWriteFactoryResetSetting(FACTORY_RESET_ARMED);
        lockController.doReadFactoryResetSetting();
    }
}
