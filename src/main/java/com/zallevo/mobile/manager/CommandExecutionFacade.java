package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.nfc.NdefConnection;

/**
 * Provides methods to execute commands on locks
 */
public interface CommandExecutionFacade
{
    /**
     * Binds a lock connected through TLCP.
     *
     * @param ownerId Owner identifier to associate with the lock.
     * @param deviceLocalName Optional display name which will ultimately be visible to all users having access
     *                        to the bound lock.
     * @param tlcpConnection The connection to the lock.
     * @param replaceExistingAuth If true, existing authorizations of the lock will be replaced.
     * @param syncTimeout Timeout for synchronize the new authorization in milliseconds, or null if no synchronization
     *                    should occur.
     * @param progressCallback Callback to inform about the progress during the operation.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<SyncLockCommandResult> bindLockAsync(
        String ownerId,
        String deviceLocalName,
        TlcpConnection tlcpConnection,
        boolean replaceExistingAuth,
        Integer syncTimeout,
        Action1<Float, RuntimeException> progressCallback,
        CancellationToken cancellationToken);

    /**
     * Binds a lock locally through TLCP.
     *
     * @param tlcpConnection The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     * @return The response data of the {@link RebindCommand}.
     */
    Promise<RebindCommand.ResponseData> bindLockLocalAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Changed the lock mode of a specific lock.
     *
     * @param tlcpConnection The connection to the lock.
     * @param artifacts Data which specifies a specific authorization.
     * @param newLockMode The new lock mode.
     * @param expectedAdminModeOperation The expected admin mode operation.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<CommandResult> changeAdminModeAsync(
        TlcpConnection tlcpConnection,
        CryptArtifacts artifacts,
        TkLockMode newLockMode,
        AdminModeOperationType expectedAdminModeOperation,
        CancellationToken cancellationToken);

    /**
     * Deactivates the admin mode.
     *
     * @param tlcpConnection The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<CommandResult> deactivateAdminModeAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Executes a custom command and returns the command result.
     *
     * @param tlcpConnection               The connection to the lock.
     * @param useOnlyCommandResponseCustom True if only the command response is contained in the returned data.
     * @param customCommandCode            The custom command byte which is send to the lock.
     * @param subCommandCode               The sub command byte which is send to the lock.
     * @param data                         The custom data.
     * @param cancellationToken            Token to cancel the operation.
     */
    Promise<CommandResult> executeCustomCommandAsync(
        TlcpConnection tlcpConnection,
        boolean useOnlyCommandResponseCustom,
        int customCommandCode,
        int subCommandCode,
        byte[] data,
        CancellationToken cancellationToken);

    /**
     * Executes a custom command which doesn't return data.
     *
     * @param tlcpConnection               The connection to the lock.
     * @param useOnlyCommandResponseCustom True if only the command response is contained in the returned data.
     * @param customCommandCode            The custom command byte which is send to the lock.
     * @param subCommandCode               The sub command byte which is send to the lock.
     * @param data                         The custom data.
     * @param cancellationToken            Token to cancel the operation.
     */
    Promise<Void> executeCustomCommandSimpleAsync(
        TlcpConnection tlcpConnection,
        boolean useOnlyCommandResponseCustom,
        int customCommandCode,
        int subCommandCode,
        byte[] data,
        CancellationToken cancellationToken);

    /**
     * Gets a list of all custom command descriptors.
     * <p>
     * This method uses {@link net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand}.
     *
     * @param tlcpConnection    The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Queries the public state of the lock.
     *
     * @param tlcpConnection The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     * @return The public state of the lock.
     */
    Promise<PublicStateInfo> queryPublicStateAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Sets the time for the lock.
     * @param tlcpConnection The connection to the lock.
     * @param newTime The new time.
     * @param cancellationToken Token to cancel the operation.
     * @return A task which completes when the lock time has been transferred.
     */
    Promise<CommandResult> setLockTimeAsync(
        TlcpConnection tlcpConnection,
        long newTime,
        CancellationToken cancellationToken);

    /**
     * Syncs with the lock in offline mode.
     *
     * @param tlcpConnection The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Syncs with a lock which is already registered with the server.
     *
     * @param lockId Identifier of a lock that has already been bound.
     * @param tlcpConnection The connection to the lock.
     * @param syncTimeout Optional timeout for synchronize the authorization to lock.
     * @param progressCallback Callback to inform about the progress during the operation.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<SyncLockCommandResult> syncLockOnlineAsync(
        String lockId,
        TlcpConnection tlcpConnection,
        Integer syncTimeout,
        Action1<Float, RuntimeException> progressCallback,
        CancellationToken cancellationToken);

    /**
     * Triggers a lock.
     *
     * @param tlcpConnection The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<CommandResult> triggerLockAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Removes a binding locally.
     *
     * @param tlcpConnection The connection to the lock.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<CommandResult> unbindLockLocalAsync(
        TlcpConnection tlcpConnection,
        CancellationToken cancellationToken);

    /**
     * Unbinds this user from the lock.
     *
     * @param tlcpConnection The connection to the lock.
     * @param syncTimeout Timeout for synchronize with the lock in milliseconds.
     * @param progressCallback Callback to inform about the progress during the operation.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<SyncLockCommandResult> unbindLockOnlineAsync(
        TlcpConnection tlcpConnection,
        Integer syncTimeout,
        Action1<Float, RuntimeException> progressCallback,
        CancellationToken cancellationToken);

    /**
     * Interface which report the progresses during an upgrade.
     */
    interface FirmwareUpgradeProgress
    {
        /**
         * <code>true</code> once the lock activated the new firmware.
         */
        boolean hasActivationStarted();

        /**
         * The number of chunks transferred so far.
         */
        int getNofChunksCompleted();

        /**
         * The progress of the operation.
         */
        Float getProgress();
    }

    /**
     * Sends a firmware upgrade to the lock.
     *
     * @param tlcpConnection   The connection to the lock.
     * @param firmwarePackage  The Firmware to send.
     * @param failedTransferAttemptsApplyNonActivatedFirmware Number of failed transfer attempts before
     *                                                        force uploading and activating the firmware regardless of the current state.
     * @param progressCallback A callback function that will be called with a {@link FirmwareUpgradeProgress} argument
     *                         that indicates how much work has been done.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<Void> uploadFirmware(
        TlcpConnection tlcpConnection,
        FirmwarePackage firmwarePackage,
        int failedTransferAttemptsApplyNonActivatedFirmware,
        Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
        CancellationToken cancellationToken);

    /**
     * Sends a firmware upgrade to the lock.
     *
     * @param tlcpConnection   The connection to the lock.
     * @param firmwarePackage  The Firmware to send.
     * @param failedTransferAttemptsApplyNonActivatedFirmware Number of failed transfer attempts before
     *                                                        force uploading and activating the firmware regardless of the current state.
     * @param progressCallback A callback function that will be called with a {@link FirmwareUpgradeProgress} argument
     *                         that indicates how much work has been done.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<Void> upgradeFirmware(
        TlcpConnection tlcpConnection,
        FirmwarePackage firmwarePackage,
        int failedTransferAttemptsApplyNonActivatedFirmware,
        Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
        CancellationToken cancellationToken);

    /**
     * Waits asynchronously for the tag to be no longer in proximity.
     *
     * @param connection The connection to the lock. Must be a connected TAG instance.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<Void> waitForTagLost(final TlcpConnection connection,
                                 CancellationToken cancellationToken);

    /**
     * Waits asynchronously for the tag to be no longer in proximity.
     *
     * @param connection The connection to the lock. Must be a connected TAG instance.
     * @param cancellationToken Token to cancel the operation.
     */
    Promise<Void> waitForTagLost(final NdefConnection connection,
                                 CancellationToken cancellationToken);
}
