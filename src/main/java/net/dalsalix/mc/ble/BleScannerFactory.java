/*
 * Supplies BleScanner instances through its single build method.
 */
package net.dalsalix.mc.ble;

public interface BleScannerFactory
{
    BleScanner build();
}
