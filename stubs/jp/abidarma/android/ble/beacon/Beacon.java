/*
 * Stand-in for the BLE beacon library's Beacon (jp.abidarma.android.ble.beacon): one ranged
 * beacon. The app only names the type.
 */
package jp.abidarma.android.ble.beacon;

public class Beacon {
}
