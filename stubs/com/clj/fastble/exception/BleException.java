// Stand-in for FastBle's (com.clj.fastble) BleException: why a BLE operation failed.
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
