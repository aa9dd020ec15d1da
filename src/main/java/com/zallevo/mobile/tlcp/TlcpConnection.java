/*
 * Runs a request/response exchange over a TlcpMessageConnection and keeps the Session that results
 * from it. processHelloMessage creates the session from hello bytes. transceiveAsync then
 * serializes records, transmits them, awaits the reply and hands it to processTlcpResponseBytes,
 * which writes the nonce, the public state and the push-record flag into that same session. A new
 * message manager is built for every message, seeded with the protocol version found in the
 * session at that moment. Response processing dereferences the session without a null check, so a
 * hello must have been processed first.
 */
package com.zallevo.mobile.tlcp;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.manager.TapkeyMessageManager;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.ResponseCode;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;

public class TlcpConnection {
    private final TransportChannel transportChannel;
    private final ServerClock serverClock;
    /**
     * Null until the first hello, replaced wholesale by each processHelloMessage call, and changed
     * in place by response processing.
     */
    private Session session;
    private final TlcpMessageConnection tlcpMessageConnection;

    public TlcpConnection(
            ServerClock serverClock,
            TlcpMessageConnection tlcpMessageConnection,
            TransportChannel transportChannel) {

        this.tlcpMessageConnection = tlcpMessageConnection;
        this.serverClock = serverClock;
        this.transportChannel = transportChannel;
    }

    /**
     * Builds a new manager on every call, so the protocol version tracks the latest public state;
     * it is -1 when there is no session yet or the session has no public state, as right after
     * construction.
     */
    private TapkeyMessageManager BuildTapkeyMessageManager(CertificateStore certificateStore) {
        int currentProtocolVersion = -1;
        if (this.session != null && this.session.getPublicState() != null) {
            currentProtocolVersion = this.session.getPublicState().getProtocolVersion();
        }
        return new TapkeyMessageManager(certificateStore, currentProtocolVersion);
    }

    public Promise<Void> closeAsync() {
        return tlcpMessageConnection.closeAsync();
    }

    public Promise<Void> connectAsync(CancellationToken ct) {
        return tlcpMessageConnection.connectAsync(ct);
    }

    /**
     * Reports five bytes less than the underlying connection allows; for example, an underlying
     * limit of 255 yields 250.
     */
    public int getMaxSize() {
        return tlcpMessageConnection.getMaxSize() - 5;
    }

    public Session getSession() {
        return session;
    }

    public AsyncDataConnection getTlcpMessageConnection() {
        return tlcpMessageConnection;
    }

    public TransportChannel getTransportChannel() {
        return transportChannel;
    }

    /**
     * Passes a null certificate store and stamps the server clock's current time. The protocol
     * version comes from the session being replaced, or is -1 on the first hello.
     */
    public void processHelloMessage(byte[] bytes) {
        session = BuildTapkeyMessageManager(null).processHelloMessage(
                serverClock.getTime(),
                bytes);
    }

    /**
     * Applies each entity to the session in list order, so a later entity overrides what an
     * earlier one set, then returns the manager's list unchanged, including when it is null.
     */
    private List<Entity> processTlcpResponseBytes(
            CertificateStore certificateStore, byte[] responseBytes) {

        List<Entity> entities = BuildTapkeyMessageManager(certificateStore).processResponseMessage(responseBytes);

        if (entities != null) {
            for (Entity entity : entities) {
                if (entity instanceof Nonce) {
                    this.session.setSessionNonce((Nonce) entity);
                }

                if (entity instanceof PublicState) {
                    PublicState publicState = (PublicState) entity;
                    this.session.setPublicState(publicState);
                    // A public state reporting, say, 3 push records sets the flag true; one
                    // reporting 0 sets it false.
                    this.session.setHasMoreCompletedPushRecords(publicState.getNofPushRecords() > 0);
                    this.session.setInitiatedTime(serverClock.getTime());
                }

                if (entity instanceof Response) {
                    Response response = (Response) entity;
                    // Response code 9 invalidates the current session nonce
                    if (response.getResponseCode() == ResponseCode.SessionNonceExpired) {
                        this.session.setSessionNonce(null);
                    }

                    // A push-records reply overrides any flag set by a public state earlier in the
                    // same list.
                    if (response.getExtraData() instanceof GetPushRecordsCommand.ResponseData) {
                        GetPushRecordsCommand.ResponseData responseData = (GetPushRecordsCommand.ResponseData) response.getExtraData();
                        this.session.setHasMoreCompletedPushRecords(responseData.isHasMoreCompletedFrames());
                    }

                    // A public state wrapped in a response is applied exactly like a bare one,
                    // including resetting the initiated time.
                    if (response.getExtraData() instanceof PublicState) {
                        PublicState publicState = (PublicState) response.getExtraData();
                        this.session.setPublicState(publicState);
                        this.session.setHasMoreCompletedPushRecords(publicState.getNofPushRecords() > 0);
                        this.session.setInitiatedTime(serverClock.getTime());
                    }
                }
            }
        }

        return entities;
    }

    public Promise<List<Entity>> transceiveAsync(
            List<TapkeyRecord> records,
            CertificateStore certificateStore,
            CancellationToken ct) {


        // Serialization errors are caught and turned into a failed promise, so callers see every
        // failure through the returned promise rather than as a thrown exception.
        byte[] dataToSend;
        try {
            TapkeyMessage tapkeyMessage = new TapkeyMessage(records);
            dataToSend = CodecUtils.Serialize(new TapkeyMessageCodec(), tapkeyMessage);
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }

        // The steps run strictly in order: transmit, then receive, then process. The session is
        // touched only in the last step, after the whole reply has arrived.
        return Async
                .firstAsync(() -> tlcpMessageConnection.transmitAsync(dataToSend, ct))
                .continueAsyncOnUi(nothing -> tlcpMessageConnection.receiveAsync(ct))
                .continueOnUi(responseBytes -> processTlcpResponseBytes(certificateStore, responseBytes));
    }
}
