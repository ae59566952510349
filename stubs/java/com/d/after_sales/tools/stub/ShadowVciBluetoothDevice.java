/*
 * Stand-in for a split VCI's Bluetooth radio (a device; not part of the app): a Robolectric
 * shadow of BluetoothDevice, registered in robolectric.properties, whose RFCOMM socket leads to
 * the VCI box stand-in in range under the device's name (VciBox.inRange). The box answers on the
 * other end of the BluetoothSocket shadow's streams; with no box in range the connect is refused.
 */
package com.d.after_sales.tools.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowVciBluetoothDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // a new socket for every connect (the built-in shadow hands out one for all)
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        VciBox box = VciBox.inRange.get(getName());
        if (box == null) {
            // nothing answers: the shadow's connect() refuses a closed socket
            socket.close();
        } else {
            box.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        }
        return socket;
    }
}
