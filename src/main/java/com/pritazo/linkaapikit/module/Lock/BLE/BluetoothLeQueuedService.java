/*
 * Each connection's BluetoothGattQueuedActions is fed by add and advanced by completed, which the
 * GATT callback calls when an operation finishes. Under the object's lock, busy marks a started
 * operation that still awaits that call.
 */
package com.pritazo.linkaapikit.module.Lock.BLE;

import java.util.ArrayDeque;

/**
 * Android runs one GATT operation per connection at a time; the rest wait in a queue.
 */
public class BluetoothLeQueuedService {

    public interface GattAction {
        /** Starts the operation; false when it could not start. */
        boolean run();
    }

    public static class BluetoothGattQueuedActions {

        private final ArrayDeque<GattAction> actions = new ArrayDeque<>();
        private boolean busy = false;

        /** Starts the action now, or once the actions before it have completed. */
        public synchronized void add(GattAction action) {
            actions.add(action);
            if (!busy) {
                next();
            }
        }

        /** The running operation has completed: the next one starts. */
        public synchronized void completed() {
            busy = false;
            next();
        }

        private void next() {
            GattAction action;
            while (!busy && (action = actions.poll()) != null) {
                busy = true;
                // An action that fails to start is dropped, and the loop tries the next one at
                // once, so a failure never stalls the queue.
                if (!action.run()) {
                    busy = false;
                }
            }
        }
    }
}
