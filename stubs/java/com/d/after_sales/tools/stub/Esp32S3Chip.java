/*
 * Stand-in for the tablet's ESP32-S3 Wi-Fi chip (a device; not part of the app). On USB it is a
 * CDC-ACM device (vendor 0x303A, product 16402, subclass 2) whose bytes the connection shadow
 * (ShadowEsp32S3Connection) carries; it answers Esp32S3ChipCmd's frames (header 0x55 0xAA,
 * length and its inverse, frame number, data length, data type, command, XOR) with a first
 * frame (an echo of the command, which the app skips) and then the answer (header 0xAA 0x55),
 * and keeps the Wi-Fi name, password and remember flag it is given. Its Wi-Fi leads to the VCI
 * box in range under that name: a socket on 127.0.0.1 at the VCI's port stands for that link.
 */
package com.d.after_sales.tools.stub;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Esp32S3Chip {

    /** The VCI's port (SocketCommController.SOCKET_PORT). */
    public static final int VCI_PORT = 9999;

    /** The chip on the tablet's USB; null when none is attached. */
    public static volatile Esp32S3Chip attached;

    public volatile String wifiName;
    public volatile String wifiPassword;
    public volatile boolean remember;
    public volatile boolean wifiOpen;
    /** Each command received, as "TYPE:COMMAND" in hex (e.g. "50:02"). */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Faults of the chip's answers, for the app's checks of them. */
    public volatile boolean badXor;
    public volatile boolean badHeader;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
    private static ServerSocket sVciLink;

    public Esp32S3Chip(String wifiName, String wifiPassword) {
        this.wifiName = wifiName;
        this.wifiPassword = wifiPassword;
    }

    /** The chip as a USB device: a CDC-ACM communication interface and a data interface. */
    public static UsbDevice usbDevice() {
        UsbInterface comm = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 0);
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "ESP32-S3", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{comm, data});
        // product 16402 (0x4012), as DeviceHelper looks for it
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 16402, 0xEF, 2, 1, "Espressif",
                "USB JTAG/serial debug unit", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "ESP32S3";
                    }
                });
    }

    /** Bytes from the host (a bulk OUT transfer). */
    public synchronized void fromHost(byte[] bytes, int offset, int length) {
        received.write(bytes, offset, length);
        byte[] buffer = received.toByteArray();
        int start = 0;
        while (buffer.length - start >= 9) {
            if (buffer[start] != 0x55 || buffer[start + 1] != (byte) 0xAA) {
                start++;
                continue;
            }
            int length16 = (buffer[start + 4] & 0xFF) << 8 | (buffer[start + 5] & 0xFF);
            int total = 8 + length16 + 1;
            if (buffer.length - start < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buffer, start, start + total);
            start += total;
            boolean lengthChecks = (byte) ~frame[4] == frame[6] && (byte) ~frame[5] == frame[7];
            if (lengthChecks && xor(frame, frame.length - 1) == frame[frame.length - 1] && frame.length >= 13) {
                answer(frame[11], Arrays.copyOfRange(frame, 12, frame.length - 1));
            }
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    /** Bytes to the host (a bulk IN transfer); -1 when none came within the timeout. */
    public int toHost(byte[] buffer, int offset, int length, int timeout) {
        int count = 0;
        try {
            Byte first = toHost.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
            if (first == null) {
                return -1;
            }
            buffer[offset + count++] = first;
            while (count < length && !toHost.isEmpty()) {
                buffer[offset + count++] = toHost.poll();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }

    private void answer(byte type, byte[] content) {
        int command = content.length > 0 ? content[0] & 0xFF : -1;
        commands.add(String.format("%02X:%02X", type, command));
        byte[] data;
        if (type == 0x52 && command == 0x05) {
            data = new byte[]{0x00};
        } else if (type != 0x50) {
            return;
        } else if (command == 0x10) {
            data = new byte[]{0x01};
        } else if (command == 0x03) {
            wifiOpen = true;
            data = new byte[]{0x00};
        } else if (command == 0x02) {
            byte[] name = wifiName == null ? new byte[0] : wifiName.getBytes(StandardCharsets.UTF_8);
            byte[] password = wifiPassword == null ? new byte[0] : wifiPassword.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            info.write(name.length);
            info.write(name, 0, name.length);
            info.write(password.length);
            info.write(password, 0, password.length);
            data = info.toByteArray();
        } else if (command == 0x01) {
            int nameLength = content[1];
            int passwordLength = content[2 + nameLength];
            wifiName = new String(content, 2, nameLength, StandardCharsets.UTF_8);
            wifiPassword = new String(content, 3 + nameLength, passwordLength, StandardCharsets.UTF_8);
            remember = content[3 + nameLength + passwordLength] == 0x01;
            data = new byte[]{0x00};
        } else {
            return;
        }
        send(new byte[]{type, (byte) command}, false);
        send(data, true);
    }

    private void send(byte[] data, boolean isAnswer) {
        int length = 1 + 2 + data.length;
        byte[] frame = new byte[8 + length + 1];
        frame[0] = isAnswer && badHeader ? (byte) 0xAB : (byte) 0xAA;
        frame[1] = 0x55;
        frame[4] = (byte) (length >> 8);
        frame[5] = (byte) length;
        frame[6] = (byte) ~frame[4];
        frame[7] = (byte) ~frame[5];
        frame[8] = 0x01;
        frame[9] = (byte) (data.length >> 8);
        frame[10] = (byte) data.length;
        System.arraycopy(data, 0, frame, 11, data.length);
        frame[frame.length - 1] = (byte) (xor(frame, frame.length - 1) ^ (isAnswer && badXor ? 0x01 : 0));
        for (byte b : frame) {
            toHost.add(b);
        }
    }

    private static byte xor(byte[] frame, int length) {
        byte xor = 0;
        for (int i = 0; i < length; i++) {
            xor ^= frame[i];
        }
        return xor;
    }

    /**
     * The chip's Wi-Fi link to the VCI: a socket on 127.0.0.1 at the VCI's port, leading to the
     * box in range under the chip's Wi-Fi name while its Wi-Fi is open. Started once.
     */
    public static synchronized void listenForVci() throws IOException {
        if (sVciLink != null) {
            return;
        }
        sVciLink = new ServerSocket(VCI_PORT, 4, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = sVciLink.accept();
                    Esp32S3Chip chip = attached;
                    VciBox box = chip != null && chip.wifiOpen ? VciBox.inRange.get(chip.wifiName) : null;
                    if (box == null) {
                        socket.close();
                    } else {
                        box.serve(socket.getInputStream(), socket.getOutputStream());
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "Esp32S3Chip-WiFi");
        thread.setDaemon(true);
        thread.start();
    }
}
