/*
 * Stand-in for the USB serial library's io manager, which is served nowhere reachable. run()
 * hands what the driver reads to the listener and writes what writeAsync queued, until stop().
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public enum State {
        STOPPED, RUNNING
    }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialDriver driver;
    private final Listener listener;
    private final ByteArrayOutputStream queued = new ByteArrayOutputStream();
    private volatile State state = State.STOPPED;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        this.driver = driver;
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public void stop() {
        // The library sets STOPPING here, not STOPPED; this stub has no such state.
        state = State.STOPPED;
    }

    public void writeAsync(byte[] data) {
        synchronized (queued) {
            queued.write(data, 0, data.length);
        }
    }

    @Override
    public void run() {
        // The library throws IllegalStateException if run() starts when not STOPPED; this stub
        // does no such check.
        state = State.RUNNING;
        byte[] buffer = new byte[4096];
        try {
            while (state == State.RUNNING) {
                int length = driver.read(buffer, 200);
                if (length > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
                byte[] out;
                synchronized (queued) {
                    out = queued.toByteArray();
                    queued.reset();
                }
                if (out.length > 0) {
                    driver.write(out, 200);
                }
            }
        } catch (Exception e) {
            listener.onRunError(e);
        } finally {
            state = State.STOPPED;
        }
    }
}
