/*
 * Runs commands against a lock over a session. In admin mode the command is sent once as a plain
 * record. In normal mode each user's crypt artifacts wrap it in a crypt container, and those
 * artifacts come from one or more providers. Before the command runs, each provider's stored push
 * packages are sent and completed push records are queried back from the lock. After it runs, a
 * control event tells the lock how the interaction ended. Providers are walked in list order, and
 * per-user results from one provider are carried to the next so that unchanged artifacts reuse
 * them. Per-user outcomes are ranked by result-code ordinal into one CommandResult, with shared
 * progress kept in Holder objects captured by chained promise continuations.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.utils.Func1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.manager.CommandProtocolManager.UserCryptArtifacts.CryptArtifactsResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.AuthRefCodec;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.ControlEventCodec;
import net.dalsalix.mc.tlcp.codec.ContainerCodec;
import net.dalsalix.mc.tlcp.codec.Container;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.AuthRef;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.ControlEvent;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

/**
 * Implementation of the {@link net.dalsalix.mc.manager.CommandProtocolManager}
 */
public class CommandProtocolManagerImpl implements CommandProtocolManager {


    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = CommandProtocolManagerImpl.class.getSimpleName();

    /**
     * Limits how often completed push records are queried again from the lock before a command.
     */
    public static final int MAX_PRE_COMMAND_QUERY_ITERATIONS = 1;

    /**
     * Supplies the best known current time, which is compared against a grant's validFrom to tell
     * Unauthorized_NotYetValid apart from plain Unauthorized.
     */
    private final ServerClock serverClock;
    /**
     * May be null: every use below is guarded by a null check before logging a handled exception.
     */
    private final DiagnosticsHandler diagnosticsHandler;
    /**
     * Read only in createDefaultCryptArtifactsProvider, where the user list is fetched once when
     * the providers are built.
     */
    private final InternalUserManager userManager;
    /**
     * Source of cached and freshly queried crypt artifacts, push packages, key grants, and key
     * deletion when artifacts are invalidated.
     */
    private final InternalKeyManager keyManager;

    /**
     * All four collaborators are stored as given; only diagnosticsHandler is treated as optional
     * by the code below.
     */
    public CommandProtocolManagerImpl(ServerClock serverClock, DiagnosticsHandler diagnosticsHandler, InternalUserManager userManager, InternalKeyManager keyManager) {
        this.serverClock = serverClock;
        this.diagnosticsHandler = diagnosticsHandler;
        this.userManager = userManager;
        this.keyManager = keyManager;
    }

    /**
     * Sends the push packages of all given providers in one combined exchange, then queries
     * completed push records with no iteration cap. A null provider list skips straight to the
     * query. A ProtocolException while building any provider's records returns a failed promise
     * before anything is sent.
     */
    @Override
    public Promise<Void> syncLockAsync(final CommandTarget commandTarget, final Session session, final List<CryptArtifactsProvider> cryptArtifactsProviderAdmin, final CancellationToken cancellationToken) {

        final List<CommandNdefMessageProvider> pushRecordsCommand = new ArrayList<>();
        if (cryptArtifactsProviderAdmin != null) {
            try {
                for (CryptArtifactsProvider artifactsProvider : cryptArtifactsProviderAdmin) {

                    // Returns null when a provider has no push packages, which is why the result
                    // is null-checked before being merged.
                    List<CommandNdefMessageProvider> cmds = createPushRecordCommands(session, artifactsProvider);
                    if (cmds != null) {
                        pushRecordsCommand.addAll(cmds);
                    }
                }
            } catch (ProtocolException e) {
                return Async.PromiseFromException(e);
            }
        }

        // All providers' push-record commands go into a single executeCommandAsync call. With
        // none, an already completed promise keeps the chain shape the same.
        Promise<Void> firstPromise = pushRecordsCommand.size() > 0 ? commandTarget.executeCommandAsync(session, null, pushRecordsCommand, cancellationToken).asVoid() : Async.PromiseFromResult(null);

        return firstPromise.continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>() {
            @Override
            public Promise<Void> invoke(Void aVoid) {
                // A null counter means no limit: the query repeats as long as the session reports
                // more completed records and each query comes back Ok.
                return queryCompletedPushRecordsFromLock(commandTarget, session, null, cancellationToken);
            }
        });
    }

    /**
     * Checks the lock mode against the command's requirement. Normal mode then runs the
     * per-provider, per-user flow, and admin mode sends the command once with no user and no crypt
     * artifacts. The cryptArtifactsProvider list is only consulted on the normal-mode path.
     */
    @Override
    public Promise<CommandResult> executeCommandAsync(final CommandTarget target,
                                                          final Session session,
                                                          final Command command,
                                                          List<CryptArtifactsProvider> cryptArtifactsProvider,
                                                          final CancellationToken cancellationToken) {
        //
        // Does the command match the lock mode?
        //
        final boolean adminMode = session.getPublicState().getLockMode() == TkLockMode.AdminMode.ordinal();
        // A null requirement lets the command run in either mode. A mismatch returns WrongLockMode
        // without contacting the lock, stamped with the lock's reported time and the session start
        // time.
        if (command.getRequiresAdminMode() != null) {
            if (adminMode != command.getRequiresAdminMode()) {
                // return wrong lock mode
                return Async.PromiseFromResult(new CommandResult(session.getPublicState().getNow().toDate(),
                        session.getInitiatedTime(),
                        CommandResult.CommandResultCode.WrongLockMode,
                        null,
                        null,
                        session.getPublicState()));
            }
        }

        // Normal mode needs per-user crypt artifacts to encrypt the command, so it goes through
        // executeCommandPerUserAsync.
        if (!adminMode) {
            return executeCommandPerUserAsync(target, session, command, cryptArtifactsProvider, cancellationToken);
        }
        // A null UserCryptArtifacts makes executeCommandAsyncInner build the records with null
        // artifacts. In admin mode that yields a bare command record rather than a crypt
        // container. isLast is true because this is the only send.
        return executeCommandAsyncInner(target, session,  command,null, null, true, cancellationToken)
                .continueOnUi(new Func1<CryptArtifactsAndUserCommandResult, CommandResult, Exception>() {
                    @Override
                    public CommandResult invoke(CryptArtifactsAndUserCommandResult cryptArtifactsAndUserCommandResult) {
                        // Only an Ok user code maps to Ok. Any other user code, or a null combined
                        // result, is reported as LockCommunicationError, and response data is
                        // taken only when a combined result exists.
                        CommandResult.CommandResultCode code = cryptArtifactsAndUserCommandResult != null &&
                                    cryptArtifactsAndUserCommandResult.getUserCommandResult().getUserCommandResultCode() == CommandResult.UserCommandResult.UserCommandResultCode.Ok ?
                                CommandResult.CommandResultCode.Ok : CommandResult.CommandResultCode.LockCommunicationError;

                        return new CommandResult(session.getPublicState().getNow().toDate(),
                                session.getInitiatedTime(),
                                code,
                                cryptArtifactsAndUserCommandResult == null ? null : cryptArtifactsAndUserCommandResult.getUserCommandResult().getResponseData(), null, session.getPublicState());
                    }
                });
    }


    /**
     * Asks the lock for its completed push records with a GetPushRecordsCommand and recurses after
     * each successful round. A null recursiveCounter means unbounded; a number counts rounds
     * against MAX_PRE_COMMAND_QUERY_ITERATIONS. The returned promise always completes normally,
     * whatever the lock answers.
     */
    private Promise<Void> queryCompletedPushRecordsFromLock(final CommandTarget commandTarget,
                                                                 final Session session,
                                                                 final Integer recursiveCounter,
                                                                 final CancellationToken cancellationToken) {
        /*
         * only query if the session is bidirectional and the lock has more completed push records
         */
        if (!session.isBiDirectional() ||
                !session.isHasMoreCompletedPushRecords()) {
            // The bidirectional and more-records checks run again on every recursive call, so they
            // also end the loop once the session stops reporting more records.
            return Async.PromiseFromResult(null);
        }

        // Sent with no user. The record is built at send time from the session's current protocol
        // version, and the confirm and parse hooks are no-ops.
        return commandTarget.executeCommandAsync(session, null,
                Collections.singletonList(new CommandNdefMessageProvider() {
                    @Override
                    public List<byte[]> getCommandMessageRecords(Session session,
                                                                  Integer commandIdentifier) throws ProtocolException {

                        // The session parameter here shadows the outer session, so the protocol
                        // version is read from whatever session the target passes in.
                        return Collections.singletonList(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                    }

                    @Override
                    public void confirmCommand() {
                        //nothing to do here
                    }

                    @Override
                    public CertificateStore getCertificateStore() {
                        // No certificate store is needed because this record is sent unencrypted.
                        return null;
                    }

                    @Override
                    public Object parseResponses(List<? extends Entity> entities) {
                        //nothing to do here
                        return null;
                    }
                }), cancellationToken)
                .continueAsyncOnUi(new Func1<CommandResult.UserCommandResult, Promise<Void>, Exception>() {
                    @Override
                    public Promise<Void> invoke(CommandResult.UserCommandResult executeCommandResult) {
                        // A non-Ok result ends the loop with success, so a failed query never
                        // fails the caller's command chain.
                        if (executeCommandResult.getUserCommandResultCode() != CommandResult.UserCommandResult.UserCommandResultCode.Ok) {
                            //it looks like this didn't work out.
                            return Async.PromiseFromResult(null);
                        }

                        //it worked? So try again
                        Integer nextRecursiveCounter = null;
                        if (recursiveCounter != null) {
                            // With the limit at 1 and a starting counter of 0: 0 + 1 >= 1, so the
                            // loop ends after the first successful query. A counter of 0 therefore
                            // allows exactly one query round.
                            if (recursiveCounter + 1 >= MAX_PRE_COMMAND_QUERY_ITERATIONS) {
                                //OK, thats counts as a success as well, at least, we did what we could
                                return Async.PromiseFromResult(null);
                            }

                            // The counter is only advanced when one was given; a null counter
                            // stays null and keeps the recursion unbounded.
                            nextRecursiveCounter = recursiveCounter + 1;
                        }

                        //query for more records!
                        return queryCompletedPushRecordsFromLock(commandTarget,
                                session,
                                nextRecursiveCounter,
                                cancellationToken);
                    }
                });
    }

    /**
     * Walks the providers one at a time, stopping at the first decisive result or after the last
     * provider. Each iteration first sends that provider's push packages, then does one
     * completed-push-record query, then runs the command for every user entry. The three holders
     * carry state between iterations and into the final continuation.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(final CommandTarget target, final Session session, final Command command,
                                                              final List<CryptArtifactsProvider> cryptArtifactsProviders, final CancellationToken cancellationToken) {

        // Fixed before the loop so each iteration can tell whether it is last. With two providers,
        // the first iteration sees count 1 (not last) and the second sees 2 (last).
        final int totalExecutionCount = cryptArtifactsProviders.size();

        final Holder<Integer> executionCount = new Holder<>(0);
        // Per-user results of the previous provider, keyed by user id. They are handed to the next
        // provider so that entries reported as nothing new reuse them instead of contacting the
        // lock.
        final Holder<Map<String, CommandResult.UserCommandResult>> lastUserCommandResult = new Holder<>();
        // Set only when an iteration breaks the loop. The final continuation returns it, so the
        // result is null if no iteration reaches the break.
        final Holder<CommandResult> valueHolder  = new Holder<>();

        return Async.foreachAsync(cryptArtifactsProviders, cryptArtifactsProvider -> {
                executionCount.value++;
                final boolean isLast = executionCount.value == totalExecutionCount;

                Log.d(TAG, "Iterating crypt artifacts: Next");
                List<CommandNdefMessageProvider> pushRecordCommands;

                try {
                    pushRecordCommands = createPushRecordCommands(session, cryptArtifactsProvider);
                } catch (ProtocolException e) {
                    // A ProtocolException while building push records fails this iteration's
                    // promise, and with it the whole provider loop.
                    return Async.PromiseFromException(e);
                }

                // Same push-package step as in syncLockAsync, but scoped to this one provider.
                Promise<Void> firstPromise = pushRecordCommands != null && pushRecordCommands.size() > 0 ? target.executeCommandAsync(session, null, pushRecordCommands, cancellationToken).asVoid() : Async.PromiseFromResult(null);

                return firstPromise.continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>() {
                    @Override
                    public Promise<Void> invoke(Void aVoid) {
                        // Counter 0 caps the pre-command query at one GetPushRecords round per
                        // provider.
                        return queryCompletedPushRecordsFromLock(target, session, 0, cancellationToken);
                    }
                })
                        .continueAsyncOnUi(new Func1<Void, Promise<CommandResult>, Exception>() {
                            @Override
                            public Promise<CommandResult> invoke(Void a) {
                                // The previous provider's per-user results and this provider's
                                // isLast flag are passed down. Within the callee only the final
                                // user entry of the final provider is marked last.
                                return executeCommandPerUserAsync(target, session, command, cryptArtifactsProvider, lastUserCommandResult.value, isLast, cancellationToken);
                            }
                        })
                        .continueAsyncOnUi(new Func1<CommandResult, Promise<LoopResult>, Exception>() {
                            @Override
                            public Promise<LoopResult> invoke(CommandResult commandResult) {
                                Log.d(TAG, "Iterating crypt artifacts: result: " + commandResult.getCommandResultCode());

                                // Ok and LockCommunicationError stop the loop immediately. Any
                                // other code, such as Unauthorized from cached artifacts, moves on
                                // to the next provider unless this provider is the last one.
                                if (commandResult.getCommandResultCode() != CommandResult.CommandResultCode.Ok &&
                                        commandResult.getCommandResultCode() != CommandResult.CommandResultCode.LockCommunicationError &&
                                        !isLast) {
                                    Log.d(TAG, "Iterating crypt artifacts: try next");

                                    //prepare for next iteration
                                    Map<String, CommandResult.UserCommandResult> resultsByUserId = new HashMap<>();
                                    // Results without a user id, such as device-level artifacts,
                                    // are left out of the map and so are never reused by a later
                                    // provider.
                                    if (commandResult.getUserCommandResults() != null) {
                                        for (CommandResult.UserCommandResult ucr : commandResult.getUserCommandResults()) {
                                            if (ucr.getUserId() != null) {
                                                resultsByUserId.put(ucr.getUserId(), ucr);
                                            }
                                        }
                                    }

                                    lastUserCommandResult.value = resultsByUserId;

                                    //OK, try it again....
                                    return Async.PromiseFromResult(LoopResult.Continue);
                                }

                                Log.d(TAG, "Iterating crypt artifacts: completed; sending control event: completed");

                                //send completed control event
                                return sendControlEventAsync(session, target, getControlEventType(commandResult), session.isBiDirectional(), cancellationToken)
                                        .continueOnUiWithAsyncResult(asyncResult -> {
                                            // This callback runs whether sending the control event
                                            // succeeded or failed, so a failed send never loses
                                            // the command result.
                                            Log.d(TAG, "Iterating crypt artifacts: completed; control event sucessfully sent.");
                                            valueHolder.value = commandResult;
                                            return LoopResult.Break;
                                        });
                            }
                        });

        }).continueOnUi(new Func1<Void, CommandResult, Exception>() {
            @Override
            public CommandResult invoke(Void x) {
                // Returns the result stored by the breaking iteration, or null when the loop ended
                // without one.
                return valueHolder.value;
            }
        });
    }

    /**
     * Runs the command once for each user entry of one provider and folds the per-user outcomes
     * into a single CommandResult. Each entry's send is started in the loop before any outcome is
     * awaited. isLast is passed as true only to the provider's final entry, and only when the
     * provider itself is last. Exceptions raised while collecting entries or starting sends become
     * a failed promise.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(final CommandTarget target, final Session session,
                                                              final Command command, final CryptArtifactsProvider cryptArtifactsProvider,
                                                              final Map<String, CommandResult.UserCommandResult> lastUserCommandResult, final boolean isLast,
                                                              final CancellationToken cancellationToken) {

        try {
            // The lock id and the lock's revocation-list serial come from the session's public
            // state, so an online provider can query artifacts specific to this lock.
            final List<UserCryptArtifacts> userCryptArtifacts = cryptArtifactsProvider.getUserCryptArtifacts(
                    session.getPublicState().getId(),
                    session.getPublicState().getRevocationListSerialNumber(),
                    session,
                    cancellationToken);
            final int totalUsers = userCryptArtifacts.size();

            final List<Promise<CryptArtifactsAndUserCommandResult>> promises = new ArrayList<>(userCryptArtifacts.size());
            int i = 0;
            for (final UserCryptArtifacts ucas : userCryptArtifacts) {
                // A previous result is looked up only when a map was passed and the entry has a
                // user. Device-level entries with a null user never get one.
                promises.add(executeCommandAsyncInner(target, session, command, ucas, lastUserCommandResult != null && ucas.getUser() != null ? lastUserCommandResult.get(ucas.getUser().getId()) : null, isLast && i == totalUsers - 1, cancellationToken)
                        .continueOnUi(a -> {
                            // Runs as soon as each user's send completes, before aggregation, so a
                            // BindingError invalidates that user's artifacts regardless of the
                            // other users' outcomes.
                            processUserCommandResult(cryptArtifactsProvider, ucas, a.getUserCommandResult());
                            return a;
                        }));
                i++;
            }

            // Each promise yields an AsyncResult, failures included. analyzeUserAsyncResultAsync
            // turns a failure into a synthetic user result instead of aborting the aggregation.
            return Async.<CryptArtifactsAndUserCommandResult>whenAllWithAsyncResults(promises)
                    .continueAsyncOnUi(asyncResults -> {
                            final Holder<CommandResult.CommandResultCode> result = new Holder<>();
                            final Holder<Object> lastResult = new Holder<>();
                            final List<CommandResult.UserCommandResult> userCommandResults = new ArrayList<>();

                            // Results are analysed one after another because each analysis may
                            // wait on a grant query, and all of them update the same result
                            // holders.
                            return Async.foreachAsync(asyncResults, asyncResult ->
                                    analyzeUserAsyncResultAsync(asyncResult, result, lastResult, cancellationToken)
                                            .continueOnUi(userCommandResult -> {
                                                userCommandResults.add(userCommandResult);

                                                return null;
                                            })
                            ).continueOnUi(x -> {
                                    // For example, a provider that returned no entries leads to no
                                    // analysis at all, and the aggregate becomes
                                    // UserSpecificError.
                                    if (result.value == null) {
                                        //should not happen; but, hey, that developper's life happens in an uncertain world
                                        result.value = CommandResult.CommandResultCode.UserSpecificError;
                                    }

                                    // lastResult holds the response data of the best-ranked user,
                                    // which becomes the command's response data.
                                    return new CommandResult(session.getPublicState().getNow().toDate(),
                                            session.getInitiatedTime(),
                                            result.value,
                                            lastResult.value,
                                            userCommandResults,
                                            session.getPublicState());
                            });
                    });

        } catch (Exception e) {

            return Async.PromiseFromException(e);
        }
    }

    /**
     * Sends a ControlEvent record, optionally followed by a GetPushRecords record, as one message
     * through a single identity provider. Encoding failures are logged and turned into a completed
     * promise, so they never fail the caller. A failure of the send itself still surfaces through
     * the returned promise.
     */
    private Promise<Void> sendControlEventAsync(Session session,
                                                    CommandTarget commandTarget,
                                                    ControlEvent.EventType eventType,
                                                    boolean waitForPreCommandToBeCompleted,
                                                    CancellationToken cancellationToken) {

        try {
            // Capacity of two matches the control event plus the optional GetPushRecords record.
            List<byte[]> records = new ArrayList<>(2);
            byte[] controlEventRecord;
            controlEventRecord = CodecUtils.Serialize(new ControlEventCodec(), new ControlEvent(eventType));
            records.add(CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.ControlEvent, controlEventRecord)));


            // The GetPushRecords record is added only when the caller asks for it and the lock
            // reports protocol version 8 or higher.
            if (waitForPreCommandToBeCompleted &&
                    session.getPublicState().getProtocolVersion() >= 8) {
                records.add(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
            }

            return commandTarget.executeCommandAsync(session, null, Collections.singletonList(identity(records)), cancellationToken)
                    .asVoid();
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the send are caught here.
            Log.e(TAG, "Couldn't send control event " + eventType + ".", e);
            return Async.PromiseFromResult(null);
        }

    }

    /**
     * Analyzes the {@link CommandResult.UserCommandResult} within the given async result. It maps that user information to a
     * more general {@link CommandResult.CommandResultCode}, which is filled into the given result holder if it ranks before the
     * one already there.
     * <p>
     * If the user was unauthorized at this time, the key grant is queried to find out whether it is not yet valid.
     */
    private Promise<CommandResult.UserCommandResult> analyzeUserAsyncResultAsync(
            AsyncResult<? extends CryptArtifactsAndUserCommandResult> asyncResult,
            Holder<CommandResult.CommandResultCode> result, final Holder<Object> lastResult, final CancellationToken cancellationToken) {
        try {

            // Always replaced below, either by a real grant query or by an already completed null
            // promise.
            Promise<Grant> grantPromise = null;

            //This holds information about the effective user returned
            CommandResult.UserCommandResult uci = null;
            //...and the user and crypt-artifacts which are related to that response
            String userUsed = null;
            CryptArtifacts usedCa = null;

            CommandResult.CommandResultCode preferedResultCode = null;

            try {
                // get rethrows the failure of the per-user promise as an AsyncException, which
                // leads to the synthetic results below.
                final CryptArtifactsAndUserCommandResult cac = asyncResult.get();
                uci = cac.getUserCommandResult();
                usedCa = cac.getCryptArtifacts();
            } catch (AsyncException e) {
                Log.i(TAG, "communication error: ", e);

                // A CommandExecutionException carries its own aggregate code, user code and user.
                // These become the preferred code and a user result without response data.
                if (e.getSyncSrcException() instanceof CommandExecutionException) {
                    CommandExecutionException cee = (CommandExecutionException) e.getSyncSrcException();
                    preferedResultCode = cee.getCommandResultCode();
                    uci = new CommandResult.UserCommandResult(
                            cee.getUser() != null ? cee.getUser().getId() : null,
                            cee.getUserCommandResultCode(),
                            null);
                } else if (e.getSyncSrcException() instanceof ServerCommunicationException) {
                    // Server failures are reported as ServerCommunicationError and logged as
                    // handled exceptions; no user id is attached.
                    preferedResultCode = CommandResult.CommandResultCode.ServerCommunicationError;
                    uci = new CommandResult.UserCommandResult(
                            null,
                            CommandResult.UserCommandResult.UserCommandResultCode.ServerCommunicationError,
                            null);

                    if (diagnosticsHandler != null) {
                        diagnosticsHandler.logHandledException(e);
                    }
                } else {
                    //not a user specific error
                    preferedResultCode = CommandResult.CommandResultCode.UserSpecificError;
                    uci = new CommandResult.UserCommandResult(
                            null,
                            CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                            null);

                    if (diagnosticsHandler != null) {
                        diagnosticsHandler.logHandledException(e);
                    }
                }
            }

            //get the userCommandResultCode
            CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode = null;

            // A failure that produced no user result leaves both the user and the code null, so
            // only the preferred code can take part in ranking.
            if (uci != null) {
                userUsed = uci.getUserId();
                userCommandResultCode = uci.getUserCommandResultCode();
            }


            // The grant is queried only for a known user whose artifacts name a grant id and whose
            // result is UnauthorizedAtThisTime. All other cases continue with a null grant.
            if (userUsed != null &&
                    usedCa != null &&
                    usedCa.getGrantId() != null &&
                    userCommandResultCode == CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime) {
                grantPromise = keyManager.queryKeyGrantAsync(userUsed, usedCa.getGrantId(), false, cancellationToken);
            } else {
                grantPromise = Async.PromiseFromResult(null);
            }

            // Final copies are needed so the anonymous continuation below can capture these
            // locals.
            final CommandResult.CommandResultCode preferedResultCodeF = preferedResultCode;
            final CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCodeF = userCommandResultCode;
            final CommandResult.UserCommandResult uciF = uci;

            return grantPromise.continueOnUi(new Func1<Grant, CommandResult.UserCommandResult, Exception>() {
                @Override
                public CommandResult.UserCommandResult invoke(Grant key) {
                    //did we even get an error response?
                    CommandResult.CommandResultCode commandResultCode = preferedResultCodeF;

                    // A code derived from an exception takes precedence; the mapping switch runs
                    // only for a normally completed response.
                    if (commandResultCode == null &&
                            userCommandResultCodeF != null) {
                        //analyze response code
                        switch (userCommandResultCodeF) {
                            case Ok:
                                commandResultCode = CommandResult.CommandResultCode.Ok;
                                break;
                            case ServerCommunicationError:
                                commandResultCode = CommandResult.CommandResultCode.ServerCommunicationError;
                                break;
                            case LockCommunicationError:
                                commandResultCode = CommandResult.CommandResultCode.LockCommunicationError;
                                break;
                            case TemporarilyUnauthorized:
                                commandResultCode = CommandResult.CommandResultCode.TemporarilyUnauthorized;
                                break;
                            case Unauthorized:
                                commandResultCode = CommandResult.CommandResultCode.Unauthorized;
                                break;
                            case UnauthorizedAtThisTime:
                                // If the grant's validFrom lies after the server clock's best
                                // current time, the user is reported as Unauthorized_NotYetValid.
                                // A missing grant or a missing validFrom falls back to
                                // Unauthorized.
                                if (key != null &&
                                        key.getValidFrom() != null &&
                                        serverClock.getTime().getBestTime().before(key.getValidFrom())) {
                                    commandResultCode = CommandResult.CommandResultCode.Unauthorized_NotYetValid;
                                } else {
                                    //just normal unauthorized
                                    commandResultCode = CommandResult.CommandResultCode.Unauthorized;
                                }
                                break;
                            case LockDateTimeInvalid:
                                commandResultCode = CommandResult.CommandResultCode.LockDateTimeInvalid;
                                break;
                            case LockNotFullyAssembled:
                                commandResultCode = CommandResult.CommandResultCode.LockNotFullyAssembled;
                                break;
                            // User codes without a case here, such as TechnicalError or
                            // BindingError, are reported as UserSpecificError.
                            default:
                                commandResultCode = CommandResult.CommandResultCode.UserSpecificError;
                        }
                    }

                    // The first analysed result always sets the holder. After that, a code
                    // replaces it only if its constant is declared earlier in CommandResultCode,
                    // so declaration order decides which user's outcome wins.
                    if (result.value == null ||
                            (commandResultCode != null && commandResultCode.ordinal() < result.value.ordinal())) {
                        result.value = commandResultCode;
                        // The winning user's response data is stored alongside the code, so
                        // lastResult always belongs to the current best code.
                        lastResult.value = uciF.getResponseData();
                    }

                    // The user result is returned unchanged so the caller can collect every user's
                    // outcome, not just the winner.
                    return uciF;
                }
            });
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Resolves one entry's crypt artifacts and then either answers without the lock or builds and
     * sends the command records. A nothing-new result reuses the previous result; missing
     * artifacts give Unauthorized; otherwise the command goes to the target under that user. A
     * null entry means admin mode: no user and no artifacts.
     */
    private Promise<CryptArtifactsAndUserCommandResult> executeCommandAsyncInner(final CommandTarget target,
                                                            final Session session,
                                                            final Command command,
                                                            final UserCryptArtifacts userCryptArtifacts,
                                                            final CommandResult.UserCommandResult lastUserCommandResult,
                                                            final boolean isLast,
                                                            final CancellationToken cancellationToken) {

        // The user is null both for the admin-mode call and for device-level artifact entries.
        final InternalUser user = userCryptArtifacts != null && userCryptArtifacts.getUser() != null ? userCryptArtifacts.getUser() : null;
        String userId = user != null ? user.getId() : null;
        // An already completed null result stands in for "no artifacts" in admin mode and skips
        // the nothing-new and missing-artifacts checks.
        Promise<CryptArtifactsResult> crypArtifactsPromise = userCryptArtifacts != null ? userCryptArtifacts.getCryptArtifactsPromise() : Async.PromiseFromResult(null);

        return crypArtifactsPromise.continueAsyncOnUi(new Func1<CryptArtifactsResult, Promise<CryptArtifactsAndUserCommandResult>, Exception>() {
            @Override
            public Promise<CryptArtifactsAndUserCommandResult> invoke(CryptArtifactsResult cacResult) {
                CryptArtifacts crypArtifacts = null;
                if (cacResult != null) {
                    crypArtifacts = cacResult.getCryptArtifacts();
                    // Nothing new means the lock is not contacted again. The previous provider's
                    // result for this user is returned, or TechnicalError when there is none.
                    if (cacResult.isNothingNew()) {
                        return Async.PromiseFromResult(new CryptArtifactsAndUserCommandResultImpl(
                                crypArtifacts,
                                lastUserCommandResult != null
                                        ? lastUserCommandResult
                                        : new CommandResult.UserCommandResult(userId,
                                            CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                                            null)));
                    } else if (crypArtifacts == null) {
                        return Async.PromiseFromResult(new CryptArtifactsAndUserCommandResultImpl(
                                crypArtifacts,
                                new CommandResult.UserCommandResult(userId,
                                        CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized,
                                        null)));
                    }
                }

                // An exception from createCommandNdef is rethrown through sneakyThrow and
                // propagates out of this continuation.
                final CryptArtifactsAndNdefMessages cacNdefMessages =
                        createCommandNdef(session.getPublicState(),
                            command,
                            user,
                            crypArtifacts,
                            isLast);
                // A null message set is reported as TechnicalError instead of being sent.
                if (cacNdefMessages == null) {
                    return Async.PromiseFromResult(new CryptArtifactsAndUserCommandResultImpl(
                            crypArtifacts,
                            new CommandResult.UserCommandResult(userId,
                                    CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                                    null)));
                }
                // Effectively final copy so the inner continuation can capture the possibly
                // reassigned crypArtifacts.
                CryptArtifacts finalCrypArtifacts = crypArtifacts;
                // The target receives the user together with the ordered providers: server items,
                // then a newer revocation list, then the command itself.
                return target
                        .executeCommandAsync(session,
                            user,
                            cacNdefMessages.getNdefMessages(),
                            cancellationToken)
                        .continueOnUi(new Func1<CommandResult.UserCommandResult, CryptArtifactsAndUserCommandResult, Exception>() {
                            @Override
                            public CryptArtifactsAndUserCommandResult invoke(CommandResult.UserCommandResult arg) {
                                return new CryptArtifactsAndUserCommandResultImpl(
                                        finalCrypArtifacts,
                                        arg);
                            }
                        });
            }
        });
    }

    /**
     * Invalidates a user's artifacts through the owning provider when the lock reports a
     * BindingError. Every other code, and a null result or code, leaves them untouched.
     */
    private void processUserCommandResult(final CryptArtifactsProvider cryptArtifactsProvider, final UserCryptArtifacts uci, final CommandResult.UserCommandResult ucr) {
        if (ucr != null && ucr.getUserCommandResultCode() != null) {
            switch (ucr.getUserCommandResultCode()) {
                case BindingError:
                    // mark ca as invalid
                    try {
                        // The artifacts promise has already completed, because
                        // executeCommandAsyncInner continued on it before sending, so its result
                        // is read synchronously here.
                        cryptArtifactsProvider.invalidateCryptArtifacts(uci.getUser(), uci.getCryptArtifactsPromise().getResult().get().getCryptArtifacts());
                    } catch (AsyncException e) {
                        // should not happen
                        throw new RuntimeException(e);
                    }
                    break;

                default:
                    return;
            }
        }
    }

    /**
     * Encodes the command with the codec for the lock's protocol version and wraps it as an
     * unencrypted Command record.
     */
    @Override
    public TapkeyRecord createSimpleCommandRecord(int lockProtocolVersion, Command command) throws ProtocolException {
        byte[] commandRecord;
        commandRecord = CodecUtils.Serialize(new CommandCodec(lockProtocolVersion), command);

        return new TapkeyRecord(RecordType.Command, commandRecord);
    }

    /**
     * Builds a certificate store that knows at most one key: the artifacts' symmetric key. It
     * returns that key only for a matching key reference, and null otherwise or when artifacts or
     * key are absent.
     */
    private CertificateStore getCertificateStoreForCryptArtifacts(final CryptArtifacts cryptArtifacts) {
        return new CertificateStore() {

            @Override
            public SymmetricKey readSymmetricKey(byte[] keyId) {
                if (cryptArtifacts == null) {
                    return null;
                }

                SymmetricKey key = cryptArtifacts.getKey();
                if (key == null) {
                    return null;
                }

                // Key references are compared by content, so an equal but separate byte array
                // still matches.
                if (!Arrays.equals(key.getKeyRef(), keyId)) {
                    return null;
                }

                return key;
            }
        };
    }

    /**
     * Appends the given raw records in order; a null array adds nothing.
     */
    private static void addPassThroughRecords(List<byte[]> messageRecords, byte[][] records) {
        if (records == null) {
            return;
        }

        messageRecords.addAll(Arrays.asList(records));
    }

    /**
     * Ok maps to a completed event, both unauthorized variants map to the unauthorized event, and
     * every other code maps to completed-with-error.
     */
    private ControlEvent.EventType getControlEventType(CommandResult commandResult) {

        switch (commandResult.getCommandResultCode()) {
            case Ok:
                return ControlEvent.EventType.UserInteractionCompleted;
            case Unauthorized:
            case Unauthorized_NotYetValid:
                return ControlEvent.EventType.UserInteractionCompletedUnauthorized;
            default:
                return ControlEvent.EventType.UserInteractionCompletedWithError;
        }
    }

    /**
     * Returns two providers in order: a cache-only one first, then one that queries new or renewed
     * artifacts per user. Because providers are tried in order, the cached artifacts get the first
     * attempt. The online provider is used only when that attempt is neither Ok nor a lock
     * communication error.
     */
    @Override
    public List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider() {
        // The user list is fetched once here, and the same list is iterated by both providers on
        // every later call.
        final List<InternalUser> users = userManager.getUsers();

        return Arrays.asList(
                new CryptArtifactsProvider() {
                    @Override
                    public void confirmPushRecords(byte[] lockId) {
                        // Once the lock confirms the push, stored packages for this lock are
                        // deleted. Lock ids are keyed by their Base64 form without line breaks.
                        keyManager.deletePushPackages(Base64.encodeToString(lockId, Base64.NO_WRAP));
                    }

                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId) {
                        final String base64Id = Base64.encodeToString(lockId, Base64.NO_WRAP);

                        return keyManager.getPushPackages(base64Id);
                    }

                    @Override
                    public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts ca) {
                        // Deletes the key by user id, mobile id, lock id and artifact id; for
                        // device-level artifacts with a null user, both user fields are null.
                        keyManager.deleteKey(user == null ? null : user.getId(), user == null ? null : user.getMobileId(), ca.getLockId(), ca.getId());
                    }

                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, final Long revocationListSerialNumber, final Session session,
                                                                          final CancellationToken cancellationToken) {
                        final String base64Id = Base64.encodeToString(lockId, Base64.NO_WRAP);

                        // One extra slot for the device-level entry added after the per-user loop.
                        final List<UserCryptArtifacts> userCryptArtifacts = new ArrayList<>(users.size() + 1);

                        for (InternalUser user : users) {
                            // Cache lookup only; users with no cached artifacts for this lock are
                            // skipped.
                            final CryptArtifacts cryptArtifacts = keyManager.getCryptArtifactsFromCache(user, base64Id);
                            //only take it if found
                            if (cryptArtifacts != null) {
                                // The cached artifacts are wrapped in an already completed promise
                                // and flagged as not nothing-new, so they are always sent.
                                userCryptArtifacts.add(
                                        new UserCryptArtifacts(
                                                user,
                                                Async.PromiseFromResult(new CryptArtifactsResult(cryptArtifacts, false))));
                            }
                        }

                        // Device-level artifacts are requested with a null user and added last,
                        // after all per-user entries.
                        CryptArtifacts cryptArtifacts = keyManager.getCryptArtifactsForDevice(null, base64Id);
                        if (cryptArtifacts != null) {
                            userCryptArtifacts.add(
                                    new UserCryptArtifacts(
                                            null,
                                            Async.PromiseFromResult(new CryptArtifactsResult(cryptArtifacts, false))));
                        }

                        // May be empty. executeCommandPerUserAsync then reports UserSpecificError
                        // for this provider.
                        return userCryptArtifacts;
                    }
                },
                new CryptArtifactsProvider() {
                    @Override
                    public void confirmPushRecords(byte[] lockId) {
                        //nothing to do here atm
                    }

                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId) {
                        //there are no push tracks for online crypt-artifacts
                        return null;
                    }

                    @Override
                    public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts ca) {
                        keyManager.deleteKey(user == null ? null : user.getId(), user == null ? null : user.getMobileId(), ca.getLockId(), ca.getId());
                    }

                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, final Long revocationListSerialNumber,
                                                                          final Session session,
                                                                          final CancellationToken cancellationToken) {
                        // Server time comes from the lock's public state when a session is given;
                        // otherwise the query gets null.
                        final Date serverNow = session != null &&
                                session.getPublicState() != null ?
                                session.getPublicState().getNow().toDate() :
                                null;
                        final String base64Id = Base64.encodeToString(lockId, Base64.NO_WRAP);
                        final List<UserCryptArtifacts> userCryptArtifacts = new ArrayList<>(users.size());

                        for (InternalUser user : users) {
                            // Each user's query starts here. The promises are only awaited later,
                            // inside executeCommandAsyncInner.
                            Promise<CryptArtifactsResult> cryptArtifactsPromise =  keyManager.queryNewOrRenewCryptArtifactsAsync(
                                    user.getId(),
                                    user.getMobileId(),
                                    base64Id,
                                    revocationListSerialNumber,
                                    serverNow,
                                    cancellationToken).continueOnUi(new Func1<QueryCryptArtifactsResult, CryptArtifactsResult, Exception>() {
                                @Override
                                public CryptArtifactsResult invoke(QueryCryptArtifactsResult artifactsResult) {
                                    if (artifactsResult == null) {
                                        // A null query result passes through as a null
                                        // CryptArtifactsResult.
                                        return null;
                                    }

                                    // Artifacts served from cache are flagged nothing-new.
                                    // executeCommandAsyncInner then reuses the previous provider's
                                    // result for this user instead of sending again.
                                    if (artifactsResult.isFromCache()) {
                                        return new CryptArtifactsResult(artifactsResult.getCryptArtifacts(), true);
                                    }

                                    // Freshly obtained artifacts are flagged as new and will be
                                    // sent to the lock.
                                    return new CryptArtifactsResult(artifactsResult.getCryptArtifacts(), false);
                                }
                            });

                            userCryptArtifacts.add(new UserCryptArtifacts(user, cryptArtifactsPromise));
                        }

                        return userCryptArtifacts;
                    }
                }
        );
    }

    /**
     * Wraps one fixed set of crypt artifacts as a single provider. It has no push packages, and
     * invalidation does nothing, so a BindingError deletes no key.
     */
    @Override
    public List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(final CryptArtifacts cryptArtifacts) {
        return Arrays.asList(new CryptArtifactsProvider() {
                                 @Override
                                 public void confirmPushRecords(byte[] lockId) {
                                     //nothing to do here atm
                                 }

                                 @Override
                                 public List<PushPackage> getPushRecords(byte[] lockId) {
                                     //there are no push tracks for online crypt-artifacts
                                     return null;
                                 }

                                 @Override
                                 public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts ca) {

                                 }

                                 @Override
                                 public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long revocationListSerialNumber,
                                                                                       final Session session, final CancellationToken cancellationToken) {
                                     // One entry with no user, whose artifacts promise is already
                                     // completed and flagged as new.
                                     return Collections.singletonList(
                                        new UserCryptArtifacts(null, Async.PromiseFromResult(new CryptArtifactsResult(cryptArtifacts, false))));
                                 }
                             }
        );
    }

    /**
     * Builds the ordered message providers for one command and pairs them with the artifacts used.
     * Any failure is logged, reported to diagnostics if present, and rethrown as a
     * CommandExecutionException with TechnicalError.
     */
    @Override
    public CryptArtifactsAndNdefMessages createCommandNdef(PublicState publicState, Command command, InternalUser user, CryptArtifacts cryptArtifacts, boolean isLast) {

        boolean isAdminMode = publicState.getLockMode() == TkLockMode.AdminMode.ordinal();

        // The two branches differ only in the artifacts passed on and the user attached to the
        // error.
        if (cryptArtifacts != null) {
            try {
                return new CryptArtifactsAndNdefMessagesImpl(
                        cryptArtifacts
                        , createCommandNdefMessages(
                                isAdminMode,
                                publicState.getProtocolVersion(),
                                cryptArtifacts,
                                command,
                                publicState.getRevocationListSerialNumber(),
                                isLast));
            } catch (Exception e) {
                //igitt that should not happen
                if (diagnosticsHandler != null) {
                    diagnosticsHandler.logHandledException(e);
                }
                Log.e(TAG, "Couldn't create command NDEF message.", e);
                // sneakyThrow lets this exception leave the method without a throws clause,
                // whatever its declared type.
                throw sneakyThrow(new CommandExecutionException(user, null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError));
            }
        } else {
            try {
                return new CryptArtifactsAndNdefMessagesImpl(
                        null
                        , createCommandNdefMessages(
                                isAdminMode,
                                publicState.getProtocolVersion(),
                                null,
                                command,
                                publicState.getRevocationListSerialNumber(),
                                isLast));
            } catch (Exception e) {
                //igitt that should not happen
                if (diagnosticsHandler != null) {
                    diagnosticsHandler.logHandledException(e);
                }
                Log.e(TAG, "Couldn't create command NDEF message.", e);
                throw sneakyThrow(new CommandExecutionException(null, null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError));
            }
        }
    }

    /**
     * Produces up to three providers in send order: pass-through server items, a revocation list
     * newer than the lock's, and finally the command provider. The first two are added only when
     * artifacts exist and have content.
     */
    private List<CommandNdefMessageProvider> createCommandNdefMessages(boolean isAdminMode, int lockProtocolVersion, final CryptArtifacts cryptArtifacts,
                                                                       Command command,
                                                                       Long remoteRevocationListSerial,
                                                                       final boolean isLast) throws ProtocolException {
        List<CommandNdefMessageProvider> result = new ArrayList<>();

        List<byte[]> passThroughRecords = new ArrayList<>();
        // Without artifacts only the command provider is produced.
        if (cryptArtifacts != null) {
            // items to be copied from the server for this command
            addPassThroughRecords(passThroughRecords, cryptArtifacts.getServerItems());

            if (passThroughRecords.size() > 0) {
                result.add(identity(passThroughRecords));
            }
            // identity copies the list, so clearing it for reuse leaves the provider just added
            // unchanged.
            passThroughRecords.clear();

            // if the revocation list from the server is more up-to-date than the one the lock has, add it
            boolean foundANewerRl = cryptArtifacts.getRevocationList() != null &&
                    (remoteRevocationListSerial == null ||
                            remoteRevocationListSerial < cryptArtifacts.getRclSerialNumber());

            // For example, a lock serial of 5 with an artifacts serial of 7 gives 5 < 7, so the
            // list is sent; a lock with no serial gets any available list.
            if (foundANewerRl) {
                addPassThroughRecords(passThroughRecords, new byte[][]{cryptArtifacts.getRevocationList()});

                if (passThroughRecords.size() > 0) {
                    result.add(identity(passThroughRecords));
                }
                passThroughRecords.clear();
            }
        }



        // record containing the command itself
        final byte[] commandRecord;
        // Serialized once here and reused each time the provider is asked for its records.
        commandRecord = CodecUtils.Serialize(new CommandCodec(lockProtocolVersion), command);
        result.add(new CommandNdefMessageProvider() {
            // Built once per provider and used both when encoding the container and when the
            // target asks for the store.
            private final CertificateStore certificateStore = getCertificateStoreForCryptArtifacts(cryptArtifacts);

            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer pushRecordIdentifier) throws ProtocolException {
                // Rebuilt on every call, so the current session nonce and push identifier are
                // picked up each time.
                List<byte[]> messageRecords = new ArrayList<>();

                // Mobile artifact records come first, followed by the command or its crypt
                // container.
                if (cryptArtifacts != null) {
                    // mca records
                    addPassThroughRecords(messageRecords, cryptArtifacts.getMobileArtifacts());
                }

                // command record
                TapkeyRecord cryptContainerRecord = new TapkeyRecord(RecordType.Command, commandRecord);

                byte[] cryptContainerRecordRaw;
                // In admin mode the plain command record is sent as is. Otherwise it is encrypted,
                // so the non-admin path needs artifacts with a key.
                if (!isAdminMode) {
                    // With a push record identifier, an AuthRef naming the key reference and that
                    // identifier is bundled with the command into a Message record before
                    // encryption.
                    if (pushRecordIdentifier != null) {
                        byte[] authRef = CodecUtils.Serialize(new AuthRefCodec(), new AuthRef(cryptArtifacts.getKey().getKeyRef(), pushRecordIdentifier));
                        TapkeyRecord authRefRecord = new TapkeyRecord(RecordType.AuthRef, authRef);
                        TapkeyMessage message = new TapkeyMessage(Arrays.asList(authRefRecord, cryptContainerRecord));
                        cryptContainerRecord = new TapkeyRecord(RecordType.Message, CodecUtils.Serialize(new TapkeyMessageCodec(), message));
                    }

                    // The nonce is null when no session is given, or after the lock reported it expired.
                    Container cryptContainer = new Container(true, true, cryptArtifacts.getKey().getKeyRef(),
                            CodecUtils.SerializeRecord(cryptContainerRecord), session == null || session.getSessionNonce() == null ? null : session.getSessionNonce().getNonce());


                    // The container codec gets the certificate store so it can find the key
                    // matching the container's key reference.
                    cryptContainerRecordRaw = CodecUtils.Serialize(new ContainerCodec(certificateStore, lockProtocolVersion), cryptContainer);

                    cryptContainerRecord = new TapkeyRecord(RecordType.CryptContainer, cryptContainerRecordRaw);
                }
                // Every path ends by adding one serialized record: either the plain command or its
                // crypt container.
                messageRecords.add(CodecUtils.SerializeRecord(cryptContainerRecord));

                //logging
                Log.d(TAG, "Created command NDEF messages. Crypt artifacts valid before " + (cryptArtifacts == null ? "-" : cryptArtifacts.getValidBefore()));
                return messageRecords;
            }


            @Override
            public void confirmCommand() {
                // do nothing
            }

            // Returns the first Response extra data it recognises: custom data for a trigger-lock
            // response, or the whole response data for a rebind. Otherwise it returns null.
            @Override
            public Object parseResponses(List<? extends Entity> responses) {

                for (Entity e : responses) {
                    if (e instanceof Response) {
                        Response r = (Response) e;

                        if (r.getExtraData() instanceof TriggerLockCommand.ResponseData) {
                            return ((TriggerLockCommand.ResponseData) r.getExtraData()).getCustomData();
                        }

                        if (r.getExtraData() instanceof RebindCommand.ResponseData) {
                            return r.getExtraData();
                        }
                    }
                }

                return null;
            }

            @Override
            public CertificateStore getCertificateStore() {
                return certificateStore;
            }
        });

        return result;
    }

    /**
     * Wraps fixed raw records in a provider that ignores the session and identifier. It does
     * nothing on confirm, offers no certificate store and parses nothing.
     */
    private static CommandNdefMessageProvider identity(final List<byte[]> records) {

        // Copying decouples the provider from the caller's list, which createCommandNdefMessages
        // clears right after wrapping.
        final List<byte[]> localRecords = new ArrayList<>(records);

        return new CommandNdefMessageProvider() {
            @Override
            public List<byte[]> getCommandMessageRecords(Session session,
                                                         Integer commandIdentifier) {
                // The same copied list is returned on every call.
                return localRecords;
            }

            @Override
            public void confirmCommand() {
                // nothing to do here
            }

            @Override
            public CertificateStore getCertificateStore() {
                return null;
            }

            @Override
            public Object parseResponses(List<? extends Entity> responses) {
                //nothing to do here
                return null;
            }
        };
    }

    /**
     * Returns null when the provider has no push packages for this lock. Otherwise it returns one
     * provider whose records are the stored packages, optionally followed by a GetPushRecords
     * command. Confirmation is forwarded to the artifacts provider.
     */
    private List<CommandNdefMessageProvider> createPushRecordCommands(Session session, final CryptArtifactsProvider cryptArtifactsProvider) throws ProtocolException {
        final List<PushPackage> pushRecords = cryptArtifactsProvider.getPushRecords(session.getPublicState().getId());

        // Callers treat the null return as nothing to send.
        if (pushRecords == null || pushRecords.size() == 0) {
            return null;
        }

        return Collections.singletonList(new CommandNdefMessageProvider() {

            @Override
            public void confirmCommand() {
                // tell the provider
                cryptArtifactsProvider.confirmPushRecords(session.getPublicState().getId());
            }

            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer cid) throws ProtocolException {
                List<byte[]> blePushTrack = new ArrayList<>();

                // Package records are passed through raw, in the order the provider returned them.
                for (PushPackage pushPackage : pushRecords) {
                    blePushTrack.add(pushPackage.getRecord());
                }

                // A GetPushRecords command record is appended when the session reports more
                // completed push records.
                if (session.isHasMoreCompletedPushRecords()) {
                    blePushTrack.add(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                }

                return blePushTrack;
            }

            @Override
            public CertificateStore getCertificateStore() {
                return null;
            }

            @Override
            public Object parseResponses(List<? extends Entity> responses) {
                return null;
            }
        });
    }

    private TapkeyRecord createGetPushRecordsCommandRecord(int lockProtocolVersion) throws ProtocolException {
        // Encoded with the codec for the given protocol version; the command is built with a null
        // argument.
        byte[] getPushRecordsRecord = CodecUtils.Serialize(new CommandCodec(lockProtocolVersion), new GetPushRecordsCommand(null));
        return new TapkeyRecord(RecordType.Command, getPushRecordsRecord);
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so any throwable passes without a
        // throws clause. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...); the method never returns.
        throw (T) thrown;
    }

    /**
     * Immutable pairing of the artifacts used with the message providers built from them;
     * cryptArtifacts is null in admin mode.
     */
    private class CryptArtifactsAndNdefMessagesImpl implements CryptArtifactsAndNdefMessages {
        private final CryptArtifacts cryptArtifacts;
        private final List<CommandNdefMessageProvider> ndefMessages;

        public CryptArtifactsAndNdefMessagesImpl(CryptArtifacts cryptArtifacts, List<CommandNdefMessageProvider> ndefMessages) {
            this.cryptArtifacts = cryptArtifacts;
            this.ndefMessages = ndefMessages;
        }

        @Override
        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        @Override
        public List<CommandNdefMessageProvider> getNdefMessages() {
            return ndefMessages;
        }
    }

    /**
     * Immutable pairing of the artifacts an entry used with that entry's user command result; the
     * artifacts are read when a grant lookup is needed.
     */
    private class CryptArtifactsAndUserCommandResultImpl implements CryptArtifactsAndUserCommandResult {
        private final CryptArtifacts cryptArtifacts;
        private final CommandResult.UserCommandResult userCommandResult;

        public CryptArtifactsAndUserCommandResultImpl(CryptArtifacts cryptArtifacts, CommandResult.UserCommandResult userCommandResult) {
            this.cryptArtifacts = cryptArtifacts;
            this.userCommandResult = userCommandResult;
        }

        @Override
        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        @Override
        public CommandResult.UserCommandResult getUserCommandResult() {
            return userCommandResult;
        }
    }
}
