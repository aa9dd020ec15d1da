package net.dalsalix.mc.tlcp.model;

/**
 * An id made of the parent's id and an own part.
 */
public class EntityId {

    private final EntityId parentId;
    private final byte[] ownId;

    public EntityId(EntityId parentId, byte[] ownId) {
        this.parentId = parentId;
        this.ownId = ownId;
    }

    public EntityId getParentId() {
        return parentId;
    }

    public byte[] getOwnId() {
        return ownId;
    }
}
