/*
 * A value object compared by id, start of validity and bound lock. equals and hashCode use the
 * same three fields, so grants behave correctly as map keys and set members.
 */
package net.dalsalix.mc.model;

import java.util.Date;
import java.util.Objects;

/**
 * A user's right to use a lock, as the server grants it.
 */
public class Grant {

    private String id;
    private Date validFrom;
    private Lock boundLock;

    public Date getValidFrom() {
        return validFrom;
    }

    public Lock getBoundLock() {
        return boundLock;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Grant))
            return false;
        Grant other = (Grant) o;
        // Lock compares by value too, so two grants parsed separately but bound to equal locks
        // compare equal.
        return Objects.equals(id, other.id) && Objects.equals(validFrom, other.validFrom)
                && Objects.equals(boundLock, other.boundLock);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, validFrom, boundLock);
    }
}
