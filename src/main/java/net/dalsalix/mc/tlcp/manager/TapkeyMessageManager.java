/*
 * Turns received byte arrays into model entities by deserializing a TapkeyMessage and walking its
 * records. decodeAndVisitRecords picks a codec for each record type and decodes the payload. It
 * descends into nested messages and containers and hands other decoded entities to a visitor
 * callback. processHelloMessage uses this walk to collect the session nonce and public state into
 * a Session, while processResponseMessage collects every non-null payload into a list. The codec
 * for encrypted containers is chosen once in the constructor and shared by all later calls.
 */
package net.dalsalix.mc.tlcp.manager;

import com.zallevo.mobile.utils.Func1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.ContainerCodec;
import net.dalsalix.mc.tlcp.codec.Container;
import net.dalsalix.mc.tlcp.codec.FirstMatchCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.NonceCodec;
import net.dalsalix.mc.tlcp.codec.PassThroughCodec;
import net.dalsalix.mc.tlcp.codec.TlcpDataReader;
import net.dalsalix.mc.tlcp.codec.PublicStateCodec;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Holder;

public class TapkeyMessageManager {
    /**
     * Creates a new instance of {@link TapkeyMessageManager}.
     */
    public TapkeyMessageManager(CertificateStore certificateStore, int schemeVersion) {
        // With a certificate store, container records are tried with ContainerCodec first and the
        // pass-through codec second. Without a store, container records only go through the
        // pass-through codec.
        PassThroughCodec passThroughCodec =
                new PassThroughCodec(RecordType.CryptContainer);

        cryptContainerCodec = certificateStore != null ?
                new FirstMatchCodec<Entity>(
                        new ContainerCodec(certificateStore, schemeVersion),
                        passThroughCodec) :
                passThroughCodec;
    }

    public Session processHelloMessage(ServerClockTime clockTime, byte[] receivedMessage) throws ProtocolException {
        TapkeyMessage message = (TapkeyMessage) CodecUtils.deserialize(receivedMessage, new TapkeyMessageCodec());

        final Holder<Nonce> sessionNonce = new Holder<>();
        final Holder<PublicState> publicState = new Holder<>();

        // Records are visited in order, so when several nonces or public states appear, the last
        // of each wins.
        decodeAndVisitRecords(message.getRecords(), (RecordContainer recordContainer) -> {
            if(recordContainer.getPayload() instanceof Nonce)
                sessionNonce.value = (Nonce) recordContainer.getPayload();

            if(recordContainer.getPayload() instanceof PublicState)
                publicState.value = (PublicState) recordContainer.getPayload();

            return true;
        });

        // Both values are required; a hello that lacks either fails with ProtocolException(0)
        // instead of producing a partial session.
        if(sessionNonce.value == null || publicState.value == null) {
            throw new ProtocolException(0);
        }

        // The last argument is true exactly when the public state reports at least one push
        // record.
        return new Session(
                clockTime,
                publicState.value,
                true,
                sessionNonce.value,
                publicState.value.getNofPushRecords() > 0);
    }

    public List<Entity> processResponseMessage(byte[] receivedMessage) throws ProtocolException {
        TapkeyMessage tapkeyMessage = (TapkeyMessage) CodecUtils.deserialize(receivedMessage, new TapkeyMessageCodec());
        return processResponseMessage(tapkeyMessage);
    }

    private List<Entity> processResponseMessage(TapkeyMessage tapkeyMessage) throws ProtocolException {
        // Sized by the top-level record count, though nested records can add more entries.
        List<Entity> entities = new ArrayList<Entity>(tapkeyMessage.getRecords().size());

        decodeAndVisitRecords(tapkeyMessage.getRecords(), recordContainer -> {
            if(recordContainer.getPayload() != null) {
                entities.add(recordContainer.getPayload());
            }
            return true;
        });

        return entities;
    }

    /**
     * Walks the records depth-first. A nested TapkeyMessage has its own records visited before the
     * message itself is passed to the visitor. A Container is unwrapped into one inner record that
     * goes through the same dispatch. A visitor that returns false ends only the loop at the
     * current nesting level.
     */
    private void decodeAndVisitRecords(
            List<TapkeyRecord> tapkeyRecords,
            Func1<RecordContainer, Boolean, RuntimeException> visitor) throws ProtocolException {
        for(TapkeyRecord tapkeyRecord : tapkeyRecords) {
            Codec<? extends Entity> entityCodec = getRecordTypeCodec(tapkeyRecord.getRecordType());
            if(entityCodec == null)
                continue;

            Entity entity = entityCodec.decode(new ByteArrayInputStream(tapkeyRecord.getPayload()));
            if(entity instanceof TapkeyMessage) {
                decodeAndVisitRecords(((TapkeyMessage) entity).getRecords(), visitor);
            }

            if(entity instanceof Container) {
                Container containerEntity = (Container) entity;
                TapkeyRecord innerTapkeyRecord;
                try {
                    TlcpDataReader dataReader =
                            new TlcpDataReader(new ByteArrayInputStream(containerEntity.getPayload()));
                    // Only the first record in the container payload is read, and any failure
                    // while reading it becomes ProtocolException(28).
                    innerTapkeyRecord = TapkeyMessageCodec.readRecord(dataReader);
                } catch(Exception e) {
                    throw new ProtocolException(28);
                }

                decodeAndVisitRecords(Arrays.asList(innerTapkeyRecord), visitor);
            } else {
                Boolean result = visitor.invoke(new RecordContainer(entity));
                if(Boolean.FALSE.equals(result)) {
                    break;
                }
            }
        }
    }

    /**
     * A fresh codec is created for each record, except for CryptContainer, which reuses the
     * instance built in the constructor. A record type not listed here throws
     * UnsupportedOperationException.
     */
    private Codec<? extends Entity> getRecordTypeCodec(RecordType recordType) {
        switch(recordType) {
            case PublicState:
                return new PublicStateCodec();

            case SessionNonce:
                return new NonceCodec();

            case Message:
                return new TapkeyMessageCodec();

            case Response:
                return new ResponseCodec();

            case CryptContainer:
                return cryptContainerCodec;

            default:
                throw new UnsupportedOperationException();
        }
    }

    private final Codec<? extends Entity> cryptContainerCodec;
}
