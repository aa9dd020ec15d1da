/*
 * Immutable link in a chain of ids. Following getParentId until a parent is null walks the whole
 * hierarchy, and each level's bytes are held as given.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * A hierarchical id: the entity's own id below its parent's.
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
