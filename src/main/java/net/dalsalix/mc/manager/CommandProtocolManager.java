/*
 * Declares the contracts for running lock commands within a TLCP Session. Message providers build
 * command records and parse response entities. Artifact providers supply push records and per-user
 * crypt artifacts for a lock id, and a CommandTarget runs one user's messages. executeCommandAsync
 * takes a target, a session, a command and a list of artifact providers and yields a
 * CommandResult. syncLockAsync takes the same inputs without the command.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;

import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public interface CommandProtocolManager {

    interface CommandNdefMessageProvider {
        /**
         * Creates the data for this message inside an existing session.
         *
         * @param index in a multi record scenario which record to return.
         * @return the records of this message to send.
         */
        List<byte[]> getCommandMessageRecords(Session session, Integer index) throws ProtocolException;

        /**
         * Will be called after commandRecord has been processed correctly.
         */
        void confirmCommand();

        /**
         * @return the certificate store for this user, to store newly received certificates.
         */
        CertificateStore getCertificateStore();

        /**
         * Returns a plain Object, so callers must know the concrete type each provider produces.
         */
        Object parseResponses(List<? extends Entity> records);
    }

    interface CryptArtifactsProvider {

        /**
         * getPushRecords and confirmPushRecords both take the lock id as raw bytes.
         */
        List<PushPackage> getPushRecords(byte[] lockId);

        /**
         * The lock id arrives as raw bytes and the lock's revocation list serial number as a Long
         * that may be null; each user's artifacts come through a separate promise.
         */
        List<UserCryptArtifacts> getUserCryptArtifacts(
                byte[] lockId,
                Long revocationListSerialNumber,
                Session session,
                CancellationToken ct);

        /**
         * Names both the user and the artifacts concerned, the same pairing that
         * UserCryptArtifacts carries.
         */
        void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts);

        void confirmPushRecords(byte[] lockId);
    }

    interface CommandTarget {
        /**
         * Runs one user's messages inside an existing session for that user's UserCommandResult,
         * whereas executeCommandAsync below yields the overall CommandResult.
         */
        Promise<CommandResult.UserCommandResult> executeCommandAsync(Session session, InternalUser user, List<? extends CommandNdefMessageProvider> commandMessageProviders, CancellationToken ct);
    }

    interface CryptArtifactsAndNdefMessages {
        CryptArtifacts getCryptArtifacts();
        List<CommandNdefMessageProvider> getNdefMessages();
    }

    interface CryptArtifactsAndUserCommandResult {
        CommandResult.UserCommandResult getUserCommandResult();
        CryptArtifacts getCryptArtifacts();
    }

    class UserCryptArtifacts {

        /**
         * Pairs artifacts with a nothingNew flag; both are final and set only in the constructor.
         */
        public static class CryptArtifactsResult {
            private final CryptArtifacts cryptArtifacts;
            private final boolean nothingNew;

            public CryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean nothingNew) {
                this.cryptArtifacts = cryptArtifacts;
                this.nothingNew = nothingNew;
            }

            public CryptArtifacts getCryptArtifacts() {
                return cryptArtifacts;
            }

            public boolean isNothingNew() {
                return nothingNew;
            }
        }

        /**
         * Not final, but nothing here reassigns user or the promise after construction.
         */
        private InternalUser user;

        private Promise<CryptArtifactsResult> cryptArtifactsPromise;

        public UserCryptArtifacts(InternalUser user, Promise<CryptArtifactsResult> cryptArtifactsPromise) {
            this.user = user;
            this.cryptArtifactsPromise = cryptArtifactsPromise;
        }

        public Promise<CryptArtifactsResult> getCryptArtifactsPromise() {
            return cryptArtifactsPromise;
        }

        public InternalUser getUser() {
            return user;
        }
    }

    /**
     * Both factories return lists in the form that executeCommandAsync and syncLockAsync take; the
     * static one is built from a given CryptArtifacts.
     */
    List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider();

    List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(CryptArtifacts cryptArtifacts);

    /**
     * Throws ProtocolException, the same checked exception that getCommandMessageRecords declares.
     */
    TapkeyRecord createSimpleCommandRecord(int version, Command command) throws ProtocolException;

    Promise<CommandResult> executeCommandAsync(CommandTarget commandTarget,
                                               Session session,
                                               Command command,
                                               List<CryptArtifactsProvider> cryptArtifactsProviders,
                                               CancellationToken ct);

    Promise<Void> syncLockAsync(
            CommandTarget commandTarget,
            Session session,
            List<CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken ct);

    /**
     * Returns the artifacts together with the message providers, as one
     * CryptArtifactsAndNdefMessages value.
     */
    CryptArtifactsAndNdefMessages createCommandNdef(
            PublicState publicState,
            Command command,
            InternalUser user,
            CryptArtifacts cryptArtifacts,
            boolean nfcConfirmation);
}
