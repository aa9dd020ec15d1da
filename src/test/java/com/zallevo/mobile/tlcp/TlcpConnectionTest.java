/*
 * Tests TlcpConnection and the codecs under it against LockStandIn, a simulated lock that answers
 * message bytes. connect sends an empty message and turns the lock's hello reply into a session,
 * whose protocol version then selects the command and container codecs. send transceives one
 * record and returns the first Response among the entities. sealed wraps a serialized command in a
 * container under a key ref and nonce. The tests cover the hello, every command kind, container
 * checks, a 200-record message, response decoding and nonce reuse at two protocol versions.
 */
package com.zallevo.mobile.tlcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.concurrent.CancellationTokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.Container;
import net.dalsalix.mc.tlcp.codec.ContainerCodec;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.TlcpDataReader;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetTimeCommand;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;
import standin.lock.LockStandIn;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class TlcpConnectionTest {

    private static final byte[] LOCK_ID = CodecUtils.fromPureLockIdStr("0A1B2C3D");

    /**
     * Shared by the single-lock tests; the nonce test makes a fresh lock per protocol version.
     */
    private final LockStandIn lock = LockStandIn.withNewKey(LOCK_ID, HashAlgorithm.Cmac8);

    private static TlcpConnection connect(LockStandIn lock) {
        TlcpConnection connection = new TlcpConnection(new ServerClock(), lock.messageConnection(), TransportChannel.NFC_RW);
        // version and the codecs read the session, so this must run before command or sealed is
        // used.
        connection.processHelloMessage(lock.process(new byte[0]));
        return connection;
    }

    private static CertificateStore store(SymmetricKey key) {
        // Resolves only the key whose key ref matches and returns null for every other ref.
        return keyRef -> Arrays.equals(keyRef, key.getKeyRef()) ? key : null;
    }

    private static int version(TlcpConnection connection) {
        return connection.getSession().getPublicState().getProtocolVersion();
    }

    private static TapkeyRecord command(TlcpConnection connection, Command command) {
        // The codec is built for the session's protocol version, so the bytes match what this lock
        // speaks.
        return new TapkeyRecord(RecordType.Command, CodecUtils.Serialize(new CommandCodec(version(connection)), command));
    }

    /**
     * Sealed as CommandProtocolManagerImpl seals a command outside admin mode.
     */
    @SuppressWarnings("unchecked")
    private static TapkeyRecord sealed(TlcpConnection connection, SymmetricKey key, byte[] nonce, Command command) {
        Container container = new Container(true, true, key.getKeyRef(),
                CodecUtils.SerializeRecord(command(connection, command)), nonce);
        return new TapkeyRecord(RecordType.CryptContainer,
                CodecUtils.Serialize(new ContainerCodec(store(key), version(connection)), container));
    }

    private static Response send(TlcpConnection connection, CertificateStore store, TapkeyRecord record) {
        List<Entity> entities = Await.result(connection.transceiveAsync(Arrays.asList(record), store, CancellationTokens.None));
        // get on an empty Optional throws, so a reply without a Response fails the test.
        return (Response) entities.stream().filter(e -> e instanceof Response).findFirst().get();
    }

    @Test
    public void helloBecomesSession() {
        Session session = connect(lock).getSession();

        assertArrayEquals(LOCK_ID, session.getPublicState().getId());
        assertEquals(0x34, session.getPublicState().getProtocolVersion());
        assertEquals(0, session.getPublicState().getLockMode());
        assertEquals(16, session.getSessionNonce().getNonce().length);
        // The lock's clock must be within five seconds of the test's.
        assertTrue(Math.abs(session.getPublicState().getNow().toDate().getTime() - System.currentTimeMillis()) < 5000);
        List<Measurement> measurements = session.getPublicState().getMeasurements();
        assertEquals(Measurement.MeasurementType.BatteryVoltage, measurements.get(0).getMeasurementType());
        assertEquals(3.0, measurements.get(0).getValue(), 1e-9);
        assertEquals(21.5, measurements.get(1).getValue(), 1e-9);
    }

    @Test
    public void eachEncodedCommandRunsOnTheLock() {
        // Lock mode 1 is set before connecting, and by the end, after the admin-mode commands, the
        // session reports lock mode 0.
        lock.setLockMode(1);
        TlcpConnection connection = connect(lock);
        Date later = new Date(System.currentTimeMillis() + 3600_000);
        byte[] descriptor = {1, 2};

        for (Command command : Arrays.asList(
                new SetTimeCommand(null, TkDateTime.fromDate(later)),
                new GetTimeCommand(new byte[]{5}),
                new TriggerLockCommand(null, 5),
                new ExecuteCustomOwnerModeCommandCommand(null, 7, 2, new byte[]{10, 11}),
                new ExecuteCustomUnauthenticatedCommandCommand(null, 7, 3, null),
                new PrepareFileUploadCommand(null, descriptor),
                new UploadFileChunkCommand(null, new byte[]{1, 2, 3}),
                new UploadFileChunkCommand(null, new byte[]{4}),
                new ActivateFirmwareCommand(null, descriptor),
                new ChangeAdminModeCommand(null, ChangeAdminModeCommand.Type.Activate, 1),
                new DeactivateAdminModeCommand(null),
                new GetPublicStateCommand(null))) {
            // Every command goes unsealed with a null store, and each must return OK; the class
            // name labels any failure.
            assertEquals(command.getClass().getSimpleName(), LockStandIn.OK, send(connection, null, command(connection, command)).getResponseCode());
        }

        // The custom commands are logged with their payload as hex, empty for a null payload, and
        // the two upload chunks join into the firmware bytes.
        assertEquals(Arrays.asList("SetTime", "GetTime", "TriggerLock 5", "Custom 7/2 0a0b", "Custom 7/3 ",
                "PrepareFileUpload", "UploadChunk", "UploadChunk", "ActivateFirmware", "ChangeAdminMode 1 1",
                "DeactivateAdminMode", "GetPublicState"), lock.getExecuted());
        assertTrue(lock.isOpen());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, lock.getFirmware());
        // SetTime moved the lock's clock one hour ahead.
        assertTrue(Math.abs(lock.getTime().toDate().getTime() - later.getTime()) < 5000);
        assertEquals(0, connection.getSession().getPublicState().getLockMode());
    }

    @Test
    public void containerOpensWithItsKeyAndNotWithAWrongMac() {
        byte[] payload = {1, 2, 3};
        // Every hash algorithm must seal and open the same payload with a key of 16 zero-valued
        // bytes.
        for (HashAlgorithm hash : HashAlgorithm.values()) {
            SymmetricKey key = LockStandIn.symmetricKey(LockStandIn.keyRef(new byte[]{9}), new byte[16], hash);
            ContainerCodec codec = new ContainerCodec(store(key), 0x34);
            ByteArrayOutputStream sealed = new ByteArrayOutputStream();
            codec.writeContainer(sealed, new Container(true, true, key.getKeyRef(), payload, null));
            byte[] bytes = sealed.toByteArray();

            assertArrayEquals(payload, codec.readContainer(new ByteArrayInputStream(bytes)).getPayload());

            // Flipping one bit of the last byte must make reading fail with ProtocolException code
            // 2.
            bytes[bytes.length - 1] ^= 1;
            ProtocolException e = assertThrows(ProtocolException.class, () -> codec.readContainer(new ByteArrayInputStream(bytes)));
            assertEquals(2, e.getCode());
        }

        // A response record must keep relatesTo record number 3 and its payload through a
        // serialize and read round trip.
        TapkeyRecord record = TapkeyMessageCodec.readRecord(new TlcpDataReader(new ByteArrayInputStream(
                CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.Response, 3, new byte[]{7})))));
        assertEquals(Integer.valueOf(3), record.getRelatesToRecordNo());
        assertArrayEquals(new byte[]{7}, record.getPayload());
    }

    @Test
    public void messageOf200RecordsReadsBack() {
        List<TapkeyRecord> records = new ArrayList<>();
        // Each record carries its index as payload, and the cast keeps 199 within a byte.
        for (int i = 0; i < 200; i++) {
            records.add(new TapkeyRecord(RecordType.Command, new byte[]{(byte) i}));
        }

        TapkeyMessage message = (TapkeyMessage) CodecUtils.deserialize(CodecUtils.SerializeMessage(new TapkeyMessage(records)), new TapkeyMessageCodec());

        assertEquals(200, message.getRecords().size());
        // Checking the last record shows that both the count and the order survive the round trip.
        assertArrayEquals(new byte[]{(byte) 199}, message.getRecords().get(199).getPayload());
    }

    @Test
    public void responseWithoutExtraDataDecodesAndAnUnknownKindIsAProtocolError() {
        // Version 1, no flags, kind TriggerLock (7), code Ok.
        Response response = (Response) CodecUtils.deserialize(new byte[]{1, 0, 7, 1}, new ResponseCodec());
        assertEquals(LockStandIn.OK, response.getResponseCode());
        assertNull(response.getExtraData());

        // The same bytes with kind 9 instead of 7 are rejected with code 28.
        ProtocolException e = assertThrows(ProtocolException.class, () -> CodecUtils.deserialize(new byte[]{1, 0, 9, 1}, new ResponseCodec()));
        assertEquals(28, e.getCode());
    }

    @Test
    public void sealedCommandRunsOnlyUnderTheLockKeyAndTheSessionNonce() {
        // 0x34 is 52, so it takes the expired-nonce branch at version 7 and above, while 6 takes
        // the refusal branch.
        for (int protocolVersion : new int[]{0x34, 6}) {
            LockStandIn lock = LockStandIn.withNewKey(LOCK_ID, HashAlgorithm.Cmac8);
            lock.setProtocolVersion(protocolVersion);
            TlcpConnection connection = connect(lock);
            SymmetricKey key = lock.getKey();
            byte[] nonce = connection.getSession().getSessionNonce().getNonce();
            TriggerLockCommand trigger = new TriggerLockCommand(null, null);

            // An unsealed trigger is refused and the lock stays closed.
            assertEquals(LockStandIn.NO_AUTHORIZATION_FOUND, send(connection, null, command(connection, trigger)).getResponseCode());
            assertFalse(lock.isOpen());

            // Sealed under the lock's key and the current nonce, the trigger opens the lock, and
            // the session nonce changes afterwards.
            assertEquals(LockStandIn.OK, send(connection, store(key), sealed(connection, key, nonce, trigger)).getResponseCode());
            assertTrue(lock.isOpen());
            assertFalse(Arrays.equals(nonce, connection.getSession().getSessionNonce().getNonce()));

            SymmetricKey otherKey = LockStandIn.withNewKey(new byte[]{1}, HashAlgorithm.Cmac8).getKey();
            byte[] current = connection.getSession().getSessionNonce().getNonce();
            assertEquals(LockStandIn.NO_AUTHORIZATION_FOUND,
                    send(connection, store(otherKey), sealed(connection, otherKey, current, trigger)).getResponseCode());

            // The first nonce is reused here after it has already been consumed.
            Response replayed = send(connection, store(key), sealed(connection, key, nonce, trigger));
            // At version 7 and above the lock reports an expired nonce and the connection clears
            // its session nonce; below that the replay is only refused.
            if (protocolVersion >= 7) {
                assertEquals(LockStandIn.SESSION_NONCE_EXPIRED, replayed.getResponseCode());
                assertNull(connection.getSession().getSessionNonce());
            } else {
                assertEquals(LockStandIn.NO_AUTHORIZATION_FOUND, replayed.getResponseCode());
            }
        }
    }
}
