/*
 * Package-private wrapper holding one decoded entity for the record-handling code in this package.
 */
package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.tlcp.model.Entity;

/**
 * One decoded record, as handed to a record visitor.
 */
class RecordContainer {

    private final Entity payload;

    RecordContainer(Entity payload) {
        this.payload = payload;
    }

    public Entity getPayload() {
        return payload;
    }
}
