/*
 * Stand-in for the USB serial library's port driver, which is served nowhere reachable: the
 * members that UsbSerialManager and SerialInputOutputManager call. A driver implements them for one USB
 * serial device.
 */
package com.hoho.android.usbserial.driver;

import java.io.IOException;

public interface UsbSerialDriver {
    void open() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void close() throws IOException;

    /** Reads into dest and returns the number of bytes read, 0 when none came within the timeout. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;
}
