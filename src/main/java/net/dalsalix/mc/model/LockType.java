/*
 * Describes a kind of lock by id, manufacturer number and model name, and compares by all three.
 * Any field may be null, which Objects.equals and Objects.hash handle without throwing.
 */
package net.dalsalix.mc.model;

import java.util.Objects;

public class LockType {

    private String id;
    /**
     * Boxed, so a missing manufacturer id stays null instead of becoming 0.
     */
    private Integer manufacturerId;
    private String modelName;

    public String getId() {
        return id;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getModelName() {
        return modelName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LockType))
            return false;
        LockType other = (LockType) o;
        return Objects.equals(id, other.id) && Objects.equals(manufacturerId, other.manufacturerId)
                && Objects.equals(modelName, other.modelName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, manufacturerId, modelName);
    }
}
