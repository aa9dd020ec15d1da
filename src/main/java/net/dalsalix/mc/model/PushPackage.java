/*
 * Holds one record byte array that the server has for a lock, plus a named list type for storing
 * one lock's packages.
 */
package net.dalsalix.mc.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A record that the server has for a lock, handed to the lock at the next contact.
 */
public class PushPackage {

    private byte[] record;

    public byte[] getRecord() {
        return record;
    }

    /**
     * The push packages of one lock, as stored.
     */
    public static class List extends ArrayList<PushPackage> {

        public List() {
        }

        /**
         * Copies the collection's elements into this list, so later changes to the source do not
         * show here.
         */
        public List(Collection<PushPackage> pushPackages) {
            super(pushPackages);
        }
    }
}
