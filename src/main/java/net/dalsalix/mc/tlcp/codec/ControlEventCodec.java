/*
 * Encodes a control event as one byte: its event type's ordinal, so enum order defines the wire
 * value.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.ControlEvent;

public class ControlEventCodec extends Codec<ControlEvent>
{

    @Override
    protected void encodeBody(TlcpDataWriter output, ControlEvent control, int version)
    {
        output.writeByte((byte) control.getEventType().ordinal());
    }
}
