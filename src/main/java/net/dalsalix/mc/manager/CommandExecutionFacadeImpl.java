/*
 * Runs lock commands over a TlcpConnection in two ways. Local commands go through
 * executeCommandAsync, where the command protocol manager drives the exchange and calls back into
 * the CommandTarget from commandTarget, which sends each key provider's records, hands records
 * meant for the server to the pass-through manager and maps the lock's response codes to per-user
 * result codes; the outcome is traced when a diagnostics handler exists. Bind, sync and unbind
 * online instead give the connection's message channel to the data connection relay. Firmware
 * transfers chain prepare and chunk commands and retry as a whole, and the tag-loss waits probe
 * the connection until it fails.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.diagnostics.Trace;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.ResponseCode;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.NdefConnection;

/**
 * Runs commands on a lock over a {@link TlcpConnection}: locally through the command protocol
 * manager, online through the server's relay.
 */
public class CommandExecutionFacadeImpl implements CommandExecutionFacade {
    private static final String TAG = CommandExecutionFacadeImpl.class.getSimpleName();

    /**
     * How often a tag is probed while waiting for it to leave.
     */
    private static final int TAG_LOST_POLL_INTERVAL_MS = 250;

    private final HttpAuthenticationProvider httpAuthenticationProvider;
    private final DeviceManager deviceManager;
    /**
     * May be null; executeCommandAsync then creates no trace.
     */
    private final DiagnosticsHandler diagnosticsHandler;
    private final CommandProtocolManager commandProtocolManager;
    /**
     * Receives the pass-through records of every exchange in commandTarget, tagged with the user's
     * id and mobile id.
     */
    private final PassThroughManager passThroughManager;
    private final InternalKeyManager keyManager;
    private final UriFactory uriFactory;
    private final ServerClock serverClock;
    /**
     * Used only by relayAsync, for the bind, sync and unbind operations that go through the
     * server.
     */
    private final DataConnectionRelay dataConnectionRelay;

    /**
     * No argument is checked; only diagnosticsHandler is treated as optional, by
     * executeCommandAsync.
     */
    public CommandExecutionFacadeImpl(HttpAuthenticationProvider httpAuthenticationProvider, DeviceManager deviceManager,
                                      DiagnosticsHandler diagnosticsHandler, CommandProtocolManager commandProtocolManager,
                                      PassThroughManager passThroughManager, InternalKeyManager keyManager, UriFactory uriFactory,
                                      ServerClock serverClock, DataConnectionRelay dataConnectionRelay) {
        this.httpAuthenticationProvider = httpAuthenticationProvider;
        this.deviceManager = deviceManager;
        this.diagnosticsHandler = diagnosticsHandler;
        this.commandProtocolManager = commandProtocolManager;
        this.passThroughManager = passThroughManager;
        this.keyManager = keyManager;
        this.uriFactory = uriFactory;
        this.serverClock = serverClock;
        this.dataConnectionRelay = dataConnectionRelay;
    }

    /**
     * Sends each provider's records as one message and maps the lock's answer: the first refusing
     * Response decides the user's result, and a refusal ends the exchange. Records that only the
     * server reads go to the pass-through manager. A failing connection counts as a lock
     * communication error.
     *
     * @param wholeResponses whether a result's data is the lock's Response rather than its extra data,
     *                       where the provider doesn't parse the responses itself.
     */
    private CommandProtocolManager.CommandTarget commandTarget(TlcpConnection connection, boolean wholeResponses) {
        // The protocol manager calls this with the session, the user and the key providers. The
        // running result sits in a Holder because the per-provider lambda can only capture
        // effectively final locals; it starts as Ok with no data, so an empty provider list yields
        // exactly that.
        return (session, user, providers, ct) -> {
            // A null user gives a null user id and a null mobile id to the pass-through manager
            // and the result.
            String userId = user == null ? null : user.getId();
            Holder<CommandResult.UserCommandResult> result =
                    new Holder<>(new CommandResult.UserCommandResult(userId, UserCommandResultCode.Ok, null));

            // Providers are handled in turn, each with its own certificate store for the
            // transceive; the mapping step below runs before the next provider starts.
            return Async.foreachAsync(providers, provider -> Async
                    .first(() -> CodecUtils.buildMessageFromRecords(provider.getCommandMessageRecords(session, null)).getRecords())
                    .continueAsyncOnUi(records -> connection.transceiveAsync(records, provider.getCertificateStore(), ct))
                    .continueOnUi(entities -> {
                        List<PassThroughRecord> passThroughRecords = new ArrayList<>();
                        Response response = null;
                        int code = ResponseCode.Ok;
                        // Only a Response seen while code is still Ok is taken, so response ends
                        // as the last Response up to the first refusing one: for Ok(A),
                        // refused(B), Ok(C) it is B, and for Ok(A), Ok(B) it is also B.
                        for (Entity entity : entities) {
                            if (entity instanceof PassThroughRecord) {
                                passThroughRecords.add((PassThroughRecord) entity);
                            } else if (entity instanceof Response && code == ResponseCode.Ok) {
                                response = (Response) entity;
                                code = response.getResponseCode();
                            }
                        }
                        // Pass-through records are handed on even when the lock refused, and an
                        // empty list is passed when there were none.
                        passThroughManager.processPassThroughRecords(userId, user == null ? null : user.getMobileId(), passThroughRecords);

                        // With no Response at all, code stays Ok and the user's result is Ok.
                        UserCommandResultCode userCode = toUserCommandResultCode(code);
                        // The provider's own parse wins; only when it yields null does the
                        // Response serve as data, and with no Response the data stays null.
                        Object data = provider.parseResponses(entities);
                        if (data == null && response != null) {
                            // For example, a custom command with wholeResponses true hands the
                            // caller the whole Response, otherwise just its extra data.
                            data = wholeResponses ? response : response.getExtraData();
                        }
                        // Each provider overwrites the result, so the outcome is the last
                        // provider's or the refusing one's.
                        result.value = new CommandResult.UserCommandResult(userId, userCode, data);
                        if (userCode != UserCommandResultCode.Ok) {
                            return LoopResult.Break;
                        }
                        // A provider is confirmed only after an Ok answer; a refusal ends the loop
                        // before this, leaving later providers unsent.
                        provider.confirmCommand();
                        return LoopResult.Continue;
                    }))
                    .continueOnUi(v -> result.value)
                    .catchOnUi(e -> {
                        // A failure of the chain, such as a broken transceive, becomes a result
                        // rather than a failed promise, so callers of executeCommandAsync see
                        // LockCommunicationError with no data.
                        Log.w(TAG, "Couldn't exchange a command with the lock.", e);
                        return new CommandResult.UserCommandResult(userId, UserCommandResultCode.LockCommunicationError, null);
                    });
        };
    }

    /**
     * CertificateChainBroken and NoAuthorizationFound both become Unauthorized; any code not
     * listed falls to TechnicalError.
     */
    private static UserCommandResultCode toUserCommandResultCode(int responseCode) {
        switch (responseCode) {
            case ResponseCode.Ok:
                return UserCommandResultCode.Ok;
            case ResponseCode.CertificateDateTimeInvalid:
                return UserCommandResultCode.UnauthorizedAtThisTime;
            case ResponseCode.CertificateChainBroken:
            case ResponseCode.NoAuthorizationFound:
                return UserCommandResultCode.Unauthorized;
            case ResponseCode.InvalidBinding:
                return UserCommandResultCode.BindingError;
            case ResponseCode.SessionNonceExpired:
                return UserCommandResultCode.ReauthenticationRequired;
            case ResponseCode.NotFullyAssembled:
                return UserCommandResultCode.LockNotFullyAssembled;
            case ResponseCode.CertificateTemporarilyRejected:
                return UserCommandResultCode.TemporarilyUnauthorized;
            default:
                return UserCommandResultCode.TechnicalError;
        }
    }

    /**
     * Runs a command for the users and keys of the providers, and traces it when a diagnostics
     * handler was handed in.
     */
    private Promise<CommandResult> executeCommandAsync(TlcpConnection connection, Command command,
                                                       List<CommandProtocolManager.CryptArtifactsProvider> providers,
                                                       boolean wholeResponses, CancellationToken ct) {
        // The session is read once here, but its public state is read again after the command, so
        // the trace gets the state as the exchange left it.
        Session session = connection.getSession();
        Trace trace = diagnosticsHandler == null ? null : diagnosticsHandler.createTrace("lock_interaction");
        return commandProtocolManager.executeCommandAsync(commandTarget(connection, wholeResponses), session, command, providers, ct)
                .continueOnUiWithAsyncResult(ar -> {
                    if (trace != null) {
                        CommandResult res = null;
                        // On failure res stays null and the trace still gets its attributes, with
                        // a null result.
                        try {
                            res = ar.get();
                        } catch (AsyncException ignored) {
                            // Traced as an exception.
                        }
                        // The lock type comes from the stored key grant for this lock's id, and
                        // the lock-screen flag from the device manager.
                        LockUtils.putAttributesToLockInteractionTrace(trace, connection, res, command.getClass().getSimpleName(),
                                session.getPublicState(), keyManager.getLockTypeFromKeyGrant(session.getPublicState().getId()),
                                deviceManager.isInLockScreen());
                    }
                    // Rethrows a failure after tracing, so the promise fails as it would without
                    // diagnostics.
                    return ar.get();
                });
    }

    /**
     * Uses the default key provider and takes each result's data from the Response's extra data.
     */
    private Promise<CommandResult> executeCommandAsync(TlcpConnection connection, Command command, CancellationToken ct) {
        return executeCommandAsync(connection, command, commandProtocolManager.createDefaultCryptArtifactsProvider(), false, ct);
    }

    /**
     * Fails with the result code when the command did not succeed.
     */
    private static CommandResult requireOk(CommandResult result) {
        // Thrown inside a continuation, this fails the returned promise with the result code's
        // enum name as error code.
        if (result.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {
            throw new TkException(new TkErrorDescriptor(result.getCommandResultCode().name(), "The lock refused the command.", null));
        }
        return result;
    }

    /**
     * The relay's answer is wrapped into a SyncLockCommandResult; timeout and progress callback
     * pass through unchanged.
     */
    private Promise<SyncLockCommandResult> relayAsync(TlcpConnection connection, String endpoint, Integer timeout,
                                                      Action1<Float, RuntimeException> progressCallback,
                                                      CancellationToken ct) {
        // The relay reaches the lock as the server's own party, on behalf of no signed-in user.
        return dataConnectionRelay.relayAsync(httpAuthenticationProvider.getAuthenticationInterceptor(null),
                        connection.getTlcpMessageConnection(), endpoint, timeout, progressCallback, ct)
                .continueOnUi(SyncLockCommandResult::new);
    }

    private static String getLockId(TlcpConnection connection) {
        // NO_WRAP keeps the id on one line for the URI; an id of bytes 01 02 03 becomes "AQID".
        return Base64.encodeToString(connection.getSession().getPublicState().getId(), Base64.NO_WRAP);
    }

    @Override
    public Promise<SyncLockCommandResult> bindLockAsync(String ownerId, String deviceLocalName, TlcpConnection tlcpConnection,
                                                        boolean replaceExistingAuth, Integer syncTimeout,
                                                        Action1<Float, RuntimeException> progressCallback,
                                                        CancellationToken cancellationToken) {
        // Goes through the server relay, unlike bindLockLocalAsync, which rebinds with a local
        // command.
        return relayAsync(tlcpConnection, uriFactory.getBindLockRelayUri(ownerId, deviceLocalName, replaceExistingAuth),
                syncTimeout, progressCallback, cancellationToken);
    }

    @Override
    public Promise<RebindCommand.ResponseData> bindLockLocalAsync(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        // The Rebind answer's data is returned once requireOk passed; a refusal fails the promise
        // instead.
        return executeCommandAsync(tlcpConnection, new RebindCommand(null), cancellationToken)
                .continueOnUi(result -> (RebindCommand.ResponseData) requireOk(result).getResponseData());
    }

    @Override
    public Promise<CommandResult> changeAdminModeAsync(TlcpConnection tlcpConnection, CryptArtifacts artifacts, TkLockMode newLockMode,
                                                       AdminModeOperationType expectedAdminModeOperation,
                                                       CancellationToken cancellationToken) {
        // Both enums go to the lock as ordinals, so reordering the constants of
        // AdminModeOperationType or TkLockMode changes what the lock receives. The static provider
        // uses the given artifacts instead of the default provider.
        Command command = new ChangeAdminModeCommand(null, expectedAdminModeOperation.ordinal(), newLockMode.ordinal());
        return executeCommandAsync(tlcpConnection, command, commandProtocolManager.createStaticCryptArtifactsProvider(artifacts),
                false, cancellationToken);
    }

    @Override
    public Promise<CommandResult> deactivateAdminModeAsync(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        return executeCommandAsync(tlcpConnection, new DeactivateAdminModeCommand(null), cancellationToken);
    }

    /**
     * In admin mode the lock takes the owner's custom commands, otherwise the unauthenticated ones.
     */
    @Override
    public Promise<CommandResult> executeCustomCommandAsync(TlcpConnection tlcpConnection, boolean useOnlyCommandResponseCustom,
                                                            int customCommandCode, int subCommandCode, byte[] data,
                                                            CancellationToken cancellationToken) {
        // The public state holds the lock mode as an int, compared here with the AdminMode
        // ordinal.
        Command command = tlcpConnection.getSession().getPublicState().getLockMode() == TkLockMode.AdminMode.ordinal()
                ? new ExecuteCustomOwnerModeCommandCommand(null, customCommandCode, subCommandCode, data)
                : new ExecuteCustomUnauthenticatedCommandCommand(null, customCommandCode, subCommandCode, data);
        // wholeResponses is the negation: with useOnlyCommandResponseCustom true the data is the
        // Response's extra data, with false the whole Response, whenever the provider parses none
        // itself.
        return executeCommandAsync(tlcpConnection, command, commandProtocolManager.createDefaultCryptArtifactsProvider(),
                !useOnlyCommandResponseCustom, cancellationToken);
    }

    @Override
    public Promise<Void> executeCustomCommandSimpleAsync(TlcpConnection tlcpConnection, boolean useOnlyCommandResponseCustom,
                                                         int customCommandCode, int subCommandCode, byte[] data,
                                                         CancellationToken cancellationToken) {
        // Same command, but the data is dropped and any result other than Ok fails the promise.
        return executeCustomCommandAsync(tlcpConnection, useOnlyCommandResponseCustom, customCommandCode, subCommandCode, data,
                cancellationToken)
                .continueOnUi(result -> {
                    requireOk(result);
                    return null;
                });
    }

    @Override
    public Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(TlcpConnection tlcpConnection,
                                                                                                    CancellationToken cancellationToken) {
        return executeCommandAsync(tlcpConnection, new GetCustomCommandsDescriptorCommand(null), cancellationToken)
                .continueOnUi(result -> (GetCustomCommandsDescriptorCommand.ResponseData) requireOk(result).getResponseData());
    }

    /**
     * The public state needs no key: the command goes to the lock as it is, and the connection
     * takes the state from the answer into its session.
     */
    @Override
    public Promise<PublicStateInfo> queryPublicStateAsync(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        // The record is built with the protocol version from the session's current public state,
        // and no certificate store is passed.
        return Async
                .first(() -> Collections.singletonList(commandProtocolManager.createSimpleCommandRecord(
                        tlcpConnection.getSession().getPublicState().getProtocolVersion(), new GetPublicStateCommand(null))))
                .continueAsyncOnUi(records -> tlcpConnection.transceiveAsync(records, null, cancellationToken))
                .continueOnUi(entities -> {
                    for (Entity entity : entities) {
                        // Any refusing Response fails the query with the mapped user result code's
                        // name; with no Response at all the query succeeds.
                        if (entity instanceof Response && ((Response) entity).getResponseCode() != ResponseCode.Ok) {
                            throw new TkException(new TkErrorDescriptor(
                                    toUserCommandResultCode(((Response) entity).getResponseCode()).name(),
                                    "The lock refused to tell its state.", null));
                        }
                    }
                    // The state is read from the session after the exchange, paired with the
                    // server clock's current time.
                    return new PublicStateInfo(tlcpConnection.getSession().getPublicState(), serverClock.getTime());
                });
    }

    @Override
    public Promise<CommandResult> setLockTimeAsync(TlcpConnection tlcpConnection, long newTime, CancellationToken cancellationToken) {
        // newTime is in milliseconds since the epoch, as Date takes it, and is converted to the
        // lock's TkDateTime.
        return executeCommandAsync(tlcpConnection, new SetTimeCommand(null, TkDateTime.fromDate(new Date(newTime))), cancellationToken);
    }

    @Override
    public Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        // The sync's own value is dropped: completing yields Ok, and a failed sync fails the
        // promise. Exchange errors inside commandTarget are already turned into results.
        return commandProtocolManager
                .syncLockAsync(commandTarget(tlcpConnection, false), tlcpConnection.getSession(),
                        commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken)
                .continueOnUi(v -> CommandResult.CommandResultCode.Ok);
    }

    @Override
    public Promise<SyncLockCommandResult> syncLockOnlineAsync(String lockId, TlcpConnection tlcpConnection, Integer syncTimeout,
                                                              Action1<Float, RuntimeException> progressCallback,
                                                              CancellationToken cancellationToken) {
        // The lock id comes from the caller here; unbindLockOnlineAsync derives it from the
        // session instead.
        return relayAsync(tlcpConnection, uriFactory.getSyncLockRelayUri(lockId), syncTimeout, progressCallback, cancellationToken);
    }

    @Override
    public Promise<CommandResult> triggerLockAsync(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        // TriggerLockCommand is sent with null for both arguments; the result comes back
        // unchecked, so a refusal is a result, not a failure.
        return executeCommandAsync(tlcpConnection, new TriggerLockCommand(null, null), cancellationToken);
    }

    @Override
    public Promise<CommandResult> unbindLockLocalAsync(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        return executeCommandAsync(tlcpConnection, new UnbindCommand(null), cancellationToken);
    }

    @Override
    public Promise<SyncLockCommandResult> unbindLockOnlineAsync(TlcpConnection tlcpConnection, Integer syncTimeout,
                                                                Action1<Float, RuntimeException> progressCallback,
                                                                CancellationToken cancellationToken) {
        // The lock id is the Base64 of the public state id, as getLockId builds it.
        return relayAsync(tlcpConnection, uriFactory.getUnbindLockRelayUri(getLockId(tlcpConnection)), syncTimeout,
                progressCallback, cancellationToken);
    }

    /**
     * An immutable snapshot of upload progress, made anew for each report.
     */
    private static class FirmwareProgress implements FirmwareUpgradeProgress {
        private final int nofChunks;
        private final int nofChunksCompleted;
        private final boolean activationStarted;

        FirmwareProgress(int nofChunks, int nofChunksCompleted, boolean activationStarted) {
            this.nofChunks = nofChunks;
            this.nofChunksCompleted = nofChunksCompleted;
            this.activationStarted = activationStarted;
        }

        @Override
        public boolean hasActivationStarted() {
            return activationStarted;
        }

        @Override
        public int getNofChunksCompleted() {
            return nofChunksCompleted;
        }

        @Override
        public Float getProgress() {
            // With no chunks the progress is 1 instead of a division by zero; 3 of 10 chunks gives
            // 0.3.
            return nofChunks == 0 ? 1f : (float) nofChunksCompleted / nofChunks;
        }
    }

    /**
     * Prepares the upload and sends the chunks; a failed transfer starts again, until it failed
     * failedTransferAttempts times (at least once).
     */
    private Promise<Void> transferFirmwareAsync(TlcpConnection connection, FirmwarePackage firmwarePackage, int failedTransferAttempts,
                                                Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                                CancellationToken ct) {
        byte[][] chunks = firmwarePackage.getChunks();
        // Each attempt starts over with PrepareFileUploadCommand and chunk 0, so a retry sends
        // every chunk again and progress restarts from the first.
        return executeCommandAsync(connection, new PrepareFileUploadCommand(null, firmwarePackage.getFileDescriptor()), ct)
                .continueAsyncOnUi(prepared -> {
                    requireOk(prepared);
                    // forAsync runs the chunks in order; after chunk i the report says i + 1 done,
                    // so after the first of 4 the progress is 0.25.
                    return Async.forAsync(chunks.length, i ->
                            executeCommandAsync(connection, new UploadFileChunkCommand(null, chunks[i]), ct)
                                    .continueOnUi(result -> {
                                        // A refused chunk throws here, ending the loop and
                                        // reaching the retry below just like a broken connection.
                                        requireOk(result);
                                        if (progressCallback != null) {
                                            progressCallback.invoke(new FirmwareProgress(chunks.length, i + 1, false));
                                        }
                                        return LoopResult.Continue;
                                    }));
                })
                .catchAsyncOnUi(e -> {
                    // A count of 3 allows three transfers in all; a requested cancellation ends
                    // retrying at once.
                    if (failedTransferAttempts <= 1 || (ct != null && ct.isCancellationRequested())) {
                        return Async.PromiseFromException(e);
                    }
                    Log.w(TAG, "Firmware transfer failed, starting again.", e);
                    // The retry recurses with one attempt fewer, keeping connection, package and
                    // callback.
                    return transferFirmwareAsync(connection, firmwarePackage, failedTransferAttempts - 1, progressCallback, ct);
                });
    }

    @Override
    public Promise<Void> uploadFirmware(TlcpConnection tlcpConnection, FirmwarePackage firmwarePackage,
                                        int failedTransferAttemptsApplyNonActivatedFirmware,
                                        Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                        CancellationToken cancellationToken) {
        // Transfers only; nothing activates the firmware.
        return transferFirmwareAsync(tlcpConnection, firmwarePackage, failedTransferAttemptsApplyNonActivatedFirmware,
                progressCallback, cancellationToken);
    }

    @Override
    public Promise<Void> upgradeFirmware(TlcpConnection tlcpConnection, FirmwarePackage firmwarePackage,
                                         int failedTransferAttemptsApplyNonActivatedFirmware,
                                         Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                         CancellationToken cancellationToken) {
        // Activation is reported with all chunks done before ActivateFirmwareCommand is sent, and
        // is not retried: a refused activation fails the promise.
        int nofChunks = firmwarePackage.getChunks().length;
        return transferFirmwareAsync(tlcpConnection, firmwarePackage, failedTransferAttemptsApplyNonActivatedFirmware,
                progressCallback, cancellationToken)
                .continueAsyncOnUi(v -> {
                    if (progressCallback != null) {
                        progressCallback.invoke(new FirmwareProgress(nofChunks, nofChunks, true));
                    }
                    return executeCommandAsync(tlcpConnection, new ActivateFirmwareCommand(null, firmwarePackage.getFileDescriptor()),
                            cancellationToken);
                })
                .continueOnUi(result -> {
                    requireOk(result);
                    return null;
                });
    }

    /**
     * Probes the connection until it fails; a cancellation fails the wait instead.
     */
    private static Promise<Void> waitForConnectionLoss(Func<Promise<?>, RuntimeException> probe,
                                                       CancellationToken cancellationToken) {
        // Each round waits TAG_LOST_POLL_INTERVAL_MS, then probes, and a successful probe loops
        // again. A failure whose source is a CancellationException is rethrown so the wait fails;
        // any other failure ends the loop and resolves it, since the lost connection is what is
        // awaited.
        return Async.loopAsync(() -> Async.delayAsync(TAG_LOST_POLL_INTERVAL_MS, cancellationToken)
                .continueAsyncOnUi(v -> probe.invoke().asVoid())
                .continueOnUi(v -> LoopResult.Continue)
                .catchOnUi(e -> {
                    if (e.getSyncSrcException() instanceof CancellationException) {
                        throw e;
                    }
                    return LoopResult.Break;
                }));
    }

    @Override
    public Promise<Void> waitForTagLost(TlcpConnection connection, CancellationToken cancellationToken) {
        // The probe transceives an empty record list; its failure counts as the tag gone.
        return waitForConnectionLoss(() -> connection.transceiveAsync(Collections.emptyList(), null, cancellationToken),
                cancellationToken);
    }

    @Override
    public Promise<Void> waitForTagLost(NdefConnection connection, CancellationToken cancellationToken) {
        // The probe reads the NDEF message and itself takes no cancellation token; cancellation
        // reaches the wait through the delay between probes.
        return waitForConnectionLoss(() -> Async.executeAsync(connection::getNdefMessage), cancellationToken);
    }
}
