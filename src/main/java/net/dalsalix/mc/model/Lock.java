/*
 * A value object identified by its physical lock id and lock type. equals and hashCode agree and
 * cover both fields, so the same id with a different type counts as a different lock.
 */
package net.dalsalix.mc.model;

import java.util.Objects;

/**
 * A lock as the server knows it.
 */
public class Lock {

    /**
     * Base64 of the physical lock id.
     */
    private String physicalLockId;
    private LockType lockType;

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public LockType getLockType() {
        return lockType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Lock))
            return false;
        Lock other = (Lock) o;
        return Objects.equals(physicalLockId, other.physicalLockId) && Objects.equals(lockType, other.lockType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(physicalLockId, lockType);
    }
}
