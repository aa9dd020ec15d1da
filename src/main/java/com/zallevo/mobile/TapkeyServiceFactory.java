/*
 * Only getters: the interface holds no state and creates nothing, so every manager it returns has
 * been built and wired beforehand. Callers fetch just the manager they need.
 */
package com.zallevo.mobile;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.SupportManager;
import com.zallevo.mobile.manager.UserManager;

import net.dalsalix.mc.diagnostics.DiagnosticsHandler;

/**
 * Hands out the library's managers, as {@link TapkeyServiceFactoryBuilder#build()} joined them.
 */
public interface TapkeyServiceFactory {

    DiagnosticsHandler getDiagnosticsHandler();

    UserManager getUserManager();

    CommandExecutionFacade getCommandExecutionFacade();

    NotificationManager getNotificationManager();

    KeyManager getKeyManager();

    FirmwareManager getFirmwareManager();

    /**
     * Runs commands on a lock given its Bluetooth address; finding the lock is a separate object,
     * the scanner.
     */
    BleLockCommunicator getBleLockCommunicator();

    BleLockScanner getBleLockScanner();

    SupportManager getSupportManager();
}
