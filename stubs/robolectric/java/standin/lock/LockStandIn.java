package standin.lock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.crypt.CMAC;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.Container;
import net.dalsalix.mc.tlcp.codec.ContainerCodec;
import net.dalsalix.mc.tlcp.codec.TlcpDataReader;
import net.dalsalix.mc.tlcp.codec.TlcpDataWriter;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TkDateTime;

/**
 * Stand-in for a lock's firmware (replaces the lock device), at the level of whole protocol
 * messages. The empty message gets a hello (session nonce and public state). Commands run on the
 * lock's own state (open, time, admin mode, binding, custom commands, firmware upload) and are answered
 * with Response records: plain ones in admin mode or when they need no authorisation, others only
 * in a crypt container under the key that the lock shares with the server, bound to the current
 * session nonce, which each container that opens uses up.
 */
public class LockStandIn {

    public static final int OK = 1;
    public static final int GENERIC_ERROR = 2;
    public static final int UNSUPPORTED_COMMAND = 4;
    public static final int SESSION_NONCE_EXPIRED = 9;
    public static final int NO_AUTHORIZATION_FOUND = 10;
    public static final int WRONG_LOCK_MODE = 11;

    private static final int KIND_EMPTY = 0;
    private static final int KIND_REBIND = 2;
    private static final int KIND_PLAIN = 3;
    private static final int KIND_PUSH_RECORDS = 4;
    private static final int KIND_PUBLIC_STATE = 5;
    private static final int KIND_CUSTOM_COMMANDS = 6;
    private static final int KIND_TRIGGER_LOCK = 7;

    private final SecureRandom random = new SecureRandom();
    private final byte[] lockId;
    private final byte[] keyRef;
    private final byte[] key;
    private final HashAlgorithm hashAlgorithm;

    private int protocolVersion = 0x34;
    private int lockMode;
    private boolean open;
    private long clockOffsetMs;
    private byte[] nonce;
    private byte[] uploadDescriptor;
    private ByteArrayOutputStream upload;
    private byte[] firmware;
    private byte[] bindingNonce;
    private int manufacturerId;
    private List<CustomCommandDescriptor> customCommands = Collections.emptyList();
    private final List<String> executed = new ArrayList<>();
    private final List<byte[]> serverRecords = new ArrayList<>();

    public LockStandIn(byte[] lockId, byte[] keyRef, byte[] key, HashAlgorithm hashAlgorithm) {
        this.lockId = lockId;
        this.keyRef = keyRef;
        this.key = key;
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * A lock with a fresh AES key under a key block named after it.
     */
    public static LockStandIn withNewKey(byte[] lockId, HashAlgorithm hashAlgorithm) {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return new LockStandIn(lockId, keyRef(lockId), key, hashAlgorithm);
    }

    /**
     * A key block in the layout that containers carry: (u16 length, data, 4 bytes) twice, then
     * u16 length, data and 4 bytes.
     */
    public static byte[] keyRef(byte[] name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TlcpDataWriter writer = new TlcpDataWriter(out);
        for (int i = 0; i < 3; i++) {
            writer.writeSized(name);
            writer.writeRaw(new byte[]{0, 0, 0, (byte) i});
        }
        return out.toByteArray();
    }

    /**
     * The key as the server hands it out inside CryptArtifacts.
     */
    public static SymmetricKey symmetricKey(byte[] keyRef, byte[] key, HashAlgorithm hashAlgorithm) {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        json.add("keyRef", gson.toJsonTree(keyRef));
        json.add("key", gson.toJsonTree(key));
        json.addProperty("cipherAlgorithm", "Aes");
        json.addProperty("hashAlgorithm", hashAlgorithm.name());
        return gson.fromJson(json, SymmetricKey.class);
    }

    public SymmetricKey getKey() {
        return symmetricKey(keyRef, key, hashAlgorithm);
    }

    public byte[] getLockId() {
        return lockId;
    }

    public synchronized void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * 1 is admin mode, in which the lock takes commands without a container.
     */
    public synchronized int getLockMode() {
        return lockMode;
    }

    public synchronized void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized TkDateTime getTime() {
        return TkDateTime.fromDate(new java.util.Date(System.currentTimeMillis() + clockOffsetMs));
    }

    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /**
     * The nonce of the lock's current binding to an owner; null while the lock is not bound.
     */
    public synchronized byte[] getBindingNonce() {
        return bindingNonce;
    }

    /**
     * The custom commands that the lock describes when asked, under its manufacturer id.
     */
    public synchronized void setCustomCommands(int manufacturerId, List<CustomCommandDescriptor> customCommands) {
        this.manufacturerId = manufacturerId;
        this.customCommands = customCommands;
    }

    /**
     * What the lock carried out, one entry a command, e.g. "TriggerLock 5" or "Custom 7/2 0a0b".
     */
    public synchronized List<String> getExecuted() {
        return new ArrayList<>(executed);
    }

    /**
     * The lock as a message connection, as an NFC or BLE link would carry it.
     */
    public TlcpMessageConnection messageConnection() {
        return new TlcpMessageConnection() {
            private byte[] response;

            @Override
            public int getMaxSize() {
                return 598;
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                // Connecting and closing resolve at once and set up or tear down nothing, where an
                // NFC or BLE link has to be opened before messages pass and released afterwards.
                return Async.first();
            }

            @Override
            public Promise<Void> closeAsync() {
                return Async.first();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                response = process(data);
                return Async.first();
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                return Async.PromiseFromResult(response);
            }
        };
    }

    /**
     * Queues a record for the server (a log entry, say): it goes out with the lock's next answer in
     * a crypt container under a key that the lock shares with the server alone, which a mobile
     * cannot open and passes on. Returns that container.
     */
    public synchronized byte[] addServerRecord(byte[] record) {
        byte[] serverKey = new byte[16];
        random.nextBytes(serverKey);
        SymmetricKey key = symmetricKey(keyRef("server".getBytes(StandardCharsets.US_ASCII)), serverKey, HashAlgorithm.Cmac8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContainerCodec(keyBlock -> key, protocolVersion).writeContainer(out, new Container(true, true, key.getKeyRef(), record, null));
        byte[] container = out.toByteArray();
        serverRecords.add(container);
        return container;
    }

    /**
     * Answers one message.
     */
    public synchronized byte[] process(byte[] message) {
        List<byte[]> out = new ArrayList<>();
        if (message.length == 0) {
            nonce = new byte[16];
            random.nextBytes(nonce);
            out.add(record(RecordType.SessionNonce, nonceRecord()));
            out.add(record(RecordType.PublicState, publicState()));
            return message(out);
        }

        boolean[] nonceUsed = {false};
        try {
            processMessage(message, false, out, nonceUsed);
        } catch (RuntimeException e) {
            out.add(response(GENERIC_ERROR, KIND_EMPTY, null));
        }

        if (nonceUsed[0]) {
            random.nextBytes(nonce);
            out.add(record(RecordType.SessionNonce, nonceRecord()));
        }
        for (byte[] serverRecord : serverRecords) {
            out.add(record(RecordType.CryptContainer, serverRecord));
        }
        serverRecords.clear();
        return message(out);
    }

    private void processMessage(byte[] message, boolean authorized, List<byte[]> out, boolean[] nonceUsed) {
        TlcpDataReader reader = reader(message);
        expect(reader.readCompactByte() == 1);
        int count = reader.readCompactByte() & 0xFF;
        for (int i = 0; i < count; i++) {
            processRecord(reader, authorized, out, nonceUsed);
        }
    }

    private void processRecord(TlcpDataReader reader, boolean authorized, List<byte[]> out, boolean[] nonceUsed) {
        int meta = reader.readUInt8();
        if ((meta & 0x80) != 0 && (reader.readUInt8() & 1) != 0) {
            reader.readUInt8();
        }
        int type = meta & 0x7F;
        byte[] payload = reader.readSizedBytes();

        if (type == RecordType.Command.ordinal()) {
            out.add(runCommand(payload, authorized));
        } else if (type == RecordType.Message.ordinal()) {
            processMessage(payload, authorized, out, nonceUsed);
        } else if (type == RecordType.CryptContainer.ordinal()) {
            openContainer(payload, out, nonceUsed);
        }
        // Other records (control events, authorisation references, server records) need no answer.
    }

    /**
     * [compact 01][flags][key block][sized IV][sized explicit IV][sized payload][sized MAC]; below
     * protocol version 7 the explicit IV is not sent but XORed into the end of the MAC input.
     */
    private void openContainer(byte[] container, List<byte[]> out, boolean[] nonceUsed) {
        ByteArrayInputStream stream = new ByteArrayInputStream(container);
        TlcpDataReader reader = new TlcpDataReader(stream);
        expect(reader.readCompactByte() == 1);
        int flags = reader.readUInt8();
        expect((flags & 0x0E) == 0x0E);
        byte[] containerKeyRef = reader.readFixedBytes(keyBlockLength(container, container.length - stream.available()));
        byte[] iv = reader.readSizedBytes();
        boolean explicitIvSent = (flags & 0x10) != 0 && protocolVersion >= 7;
        byte[] explicitIv = explicitIvSent ? reader.readSizedBytes() : null;
        byte[] payload = reader.readSizedBytes();
        byte[] signed = Arrays.copyOf(container, container.length - stream.available());
        byte[] mac = reader.readSizedBytes();

        if (!Arrays.equals(containerKeyRef, keyRef)) {
            out.add(response(NO_AUTHORIZATION_FOUND, KIND_EMPTY, null));
            return;
        }
        if (explicitIvSent && !Arrays.equals(explicitIv, nonce)) {
            out.add(response(SESSION_NONCE_EXPIRED, KIND_EMPTY, null));
            return;
        }
        if ((flags & 0x10) != 0 && !explicitIvSent) {
            signed = Arrays.copyOf(signed, Math.max(signed.length, nonce.length));
            for (int i = 0; i < nonce.length; i++) {
                signed[signed.length - nonce.length + i] ^= nonce[i];
            }
        }

        byte[] record;
        try {
            byte[] expectedMac = hashAlgorithm == HashAlgorithm.Cmac8
                    ? CMAC.cmac(key, signed, 8, iv)
                    : CMAC.cmac(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null, key), signed, 8, null);
            if (!Arrays.equals(mac, expectedMac)) {
                out.add(response(NO_AUTHORIZATION_FOUND, KIND_EMPTY, null));
                return;
            }
            record = aes("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, iv, payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        nonceUsed[0] = true;
        processRecord(reader(record), true, out, nonceUsed);
    }

    private byte[] aes(String transformation, int mode, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        if (iv == null) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static int keyBlockLength(byte[] data, int offset) {
        int position = offset;
        for (int i = 0; i < 3; i++) {
            position += 2 + (data[position] & 0xFF) + ((data[position + 1] & 0xFF) << 8) + 4;
        }
        return position - offset;
    }

    /**
     * [01][header: 1 caller data, 2 body][compact code][sized caller data][sized body]
     */
    private byte[] runCommand(byte[] command, boolean authorized) {
        TlcpDataReader reader = reader(command);
        expect(reader.readCompactByte() == 1);
        int header = reader.readUInt8();
        int code = reader.readCompactByte() & 0xFF;
        if ((header & 1) != 0) {
            reader.readSizedBytes();
        }
        byte[] body = (header & 2) != 0 ? reader.readSizedBytes() : new byte[0];
        expect(available(reader) == 0);

        boolean needsNoAuthorization = code == 4 || code == 7 || code == 8 || code == 14;
        if (!authorized && !needsNoAuthorization && lockMode != 1) {
            return response(NO_AUTHORIZATION_FOUND, KIND_EMPTY, null);
        }

        TlcpDataReader in = reader(body);
        byte[] extra = null;
        int kind = KIND_EMPTY;
        String done;
        switch (code) {
            case 1:
                if (lockMode != 1) {
                    return response(WRONG_LOCK_MODE, KIND_EMPTY, null);
                }
                lockMode = 0;
                done = "DeactivateAdminMode";
                break;
            case 2:
                if (bindingNonce == null) {
                    return response(GENERIC_ERROR, KIND_EMPTY, null);
                }
                bindingNonce = null;
                done = "Unbind";
                break;
            case 3:
                bindingNonce = new byte[16];
                random.nextBytes(bindingNonce);
                kind = KIND_REBIND;
                extra = write(w -> {
                    w.writeSized(lockId);
                    w.writeSized(bindingNonce);
                });
                done = "Rebind";
                break;
            case 4:
            case 8:
                kind = KIND_PUBLIC_STATE;
                extra = publicState();
                done = code == 4 ? "GetTime" : "GetPublicState";
                break;
            case 5:
                in.readUInt8();
                clockOffsetMs += in.readDateTime().getMillisSince2000() - getTime().getMillisSince2000();
                kind = KIND_PUBLIC_STATE;
                extra = publicState();
                done = "SetTime";
                break;
            case 6: {
                int presence = in.readUInt8();
                int target = (presence & 16) != 0 ? in.readUInt8() : 1;
                int type = presence & 0x0F;
                expect(type >= 1 && type <= 3);
                lockMode = type == 1 || (type == 3 && lockMode != 1) ? target : 0;
                kind = KIND_PUBLIC_STATE;
                extra = publicState();
                done = "ChangeAdminMode " + type + " " + target;
                break;
            }
            case 7:
                kind = KIND_PUSH_RECORDS;
                extra = new byte[]{0, 0, 0};
                done = "GetPushRecords";
                break;
            case 9:
                uploadDescriptor = body;
                upload = new ByteArrayOutputStream();
                in.readBytes(body.length);
                done = "PrepareFileUpload";
                break;
            case 10:
                if (upload == null) {
                    return response(GENERIC_ERROR, KIND_EMPTY, null);
                }
                upload.write(in.readBytes(body.length), 0, body.length);
                done = "UploadChunk";
                break;
            case 11:
                if (upload == null || !Arrays.equals(uploadDescriptor, in.readBytes(body.length))) {
                    return response(GENERIC_ERROR, KIND_EMPTY, null);
                }
                firmware = upload.toByteArray();
                upload = null;
                done = "ActivateFirmware";
                break;
            case 12:
                kind = KIND_CUSTOM_COMMANDS;
                extra = write(w -> {
                    w.writeByte((byte) 1);
                    w.writeUInt16(manufacturerId);
                    w.writeByte((byte) 0);
                    w.writeList(customCommands, (d, item) -> {
                        byte[] symbol = d.getCommandSymbol().getBytes();
                        byte[] title = d.getDefaultCommandTitle().getBytes();
                        item.writeByte((byte) (d.isRequiresExtraData() ? 1 : 0));
                        item.writeByte((byte) (d.getCustomCommandType().ordinal() + 1));
                        item.writeUInt16(d.getCustomCommandId());
                        item.writeByte((byte) symbol.length);
                        item.writeRaw(symbol);
                        item.writeByte((byte) title.length);
                        item.writeRaw(title);
                    });
                });
                done = "GetCustomCommandsDescriptor";
                break;
            case 13:
            case 14: {
                if (code == 13 && lockMode != 1) {
                    return response(WRONG_LOCK_MODE, KIND_EMPTY, null);
                }
                int flags = in.readUInt8();
                int manufacturerId = in.readUInt16();
                int customCommandId = in.readUInt16();
                extra = (flags & 1) != 0 ? in.readSizedBytes() : new byte[0];
                kind = KIND_PLAIN;
                done = "Custom " + manufacturerId + "/" + customCommandId + " " + CodecUtils.toHex(extra);
                break;
            }
            case 65: {
                int flags = in.readUInt8();
                Integer duration = (flags & 1) != 0 ? in.readUInt8() : null;
                open = true;
                kind = KIND_TRIGGER_LOCK;
                extra = new byte[]{0};
                done = "TriggerLock" + (duration != null ? " " + duration : "");
                break;
            }
            default:
                return response(UNSUPPORTED_COMMAND, KIND_EMPTY, null);
        }
        expect(available(in) == 0);
        executed.add(done);
        return response(OK, kind, extra);
    }

    private byte[] nonceRecord() {
        return write(w -> {
            w.writeCompactByte((byte) 1);
            w.writeSized(nonce);
        });
    }

    /**
     * [01][flags: 1 status, 2 measurements, 0x40 open][sized id][u16 version][u48 time][u32 RCL
     * serial][measurements][status][u16 event state]
     */
    private byte[] publicState() {
        boolean current = protocolVersion >= 32;
        return write(w -> {
            w.writeCompactByte((byte) 1);
            w.writeByte((byte) (0x02 | (protocolVersion >= 9 || lockMode != 0 ? 1 : 0) | (current && open ? 0x40 : 0)));
            w.writeSized(lockId);
            w.writeUInt16(protocolVersion);
            w.writeDateTime(getTime());
            w.writeRaw(new byte[4]);
            w.writeCompactByte((byte) 2);
            // Battery voltage and temperature go out as the same fixed values in every public
            // state, where a lock reports what it measures at the time it answers.
            w.writeByte((byte) Measurement.MeasurementType.BatteryVoltage.getIntValue());
            w.writeUInt16(300);
            w.writeByte((byte) Measurement.MeasurementType.Temperature.getIntValue());
            w.writeUInt16(215);
            if (protocolVersion >= 9) {
                w.writeByte((byte) lockMode);
            }
            if (current) {
                w.writeUInt16(0);
            }
        });
    }

    /**
     * [01][flags: 2 extra data][compact kind][compact code][sized extra data]
     */
    private static byte[] response(int code, int kind, byte[] extra) {
        return record(RecordType.Response, write(w -> {
            w.writeCompactByte((byte) 1);
            w.writeByte((byte) (extra != null ? 2 : 0));
            w.writeCompactByte((byte) kind);
            w.writeCompactByte((byte) code);
            if (extra != null) {
                w.writeSized(extra);
            }
        }));
    }

    private static byte[] record(RecordType type, byte[] payload) {
        return write(w -> {
            w.writeByte((byte) type.ordinal());
            w.writeSized(payload);
        });
    }

    private static byte[] message(List<byte[]> records) {
        return write(w -> {
            w.writeCompactByte((byte) 1);
            w.writeCompactByte((byte) records.size());
            for (byte[] record : records) {
                w.writeRaw(record);
            }
        });
    }

    private interface Writing {
        void write(TlcpDataWriter writer);
    }

    private static byte[] write(Writing writing) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writing.write(new TlcpDataWriter(out));
        return out.toByteArray();
    }

    private static TlcpDataReader reader(byte[] data) {
        return new TlcpDataReader(new ByteArrayInputStream(data));
    }

    private static int available(TlcpDataReader reader) {
        try {
            return reader.available();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void expect(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("malformed");
        }
    }

}
