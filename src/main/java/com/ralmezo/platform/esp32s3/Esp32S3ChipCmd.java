/*
 * Sends fixed-format request frames to the ESP32-S3 chip over a USBCommunication and reads one
 * reply frame for each request. Each public command checks that the connection is open, writes a
 * frame, then calls getResponseContent to collect, resynchronise and XOR-check incoming bytes.
 * Each command judges success by the first byte of the returned payload. The connection is shared
 * with the controller through setUsbComm, so it can be replaced after a reopen without recreating
 * this object.
 */
package com.ralmezo.platform.esp32s3;

import android.text.TextUtils;

import com.d.after_sales.tools.helper.Logger;
import com.ralmezo.platform.usb.USBCommunication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过USB与Esp32S3芯片通信的命令
 */
public class Esp32S3ChipCmd {

    private static final String TAG = "Esp32S3Chip";
    /**
     * Outgoing frames start with HEAD2 then HEAD1, while getResponseContent expects a reply to
     * start with HEAD1 then HEAD2.
     */
    private static final byte HEAD1 = (byte) 0xAA;
    private static final byte HEAD2 = (byte) 0x55;
    /**
     * DEFAULT_TIMEOUT limits each single USB write or read call; DEFAULT_RESPONSE_TIMEOUT limits
     * the whole wait for a reply, across repeated reads.
     */
    private static final int DEFAULT_TIMEOUT = 1000;
    private static final int DEFAULT_RESPONSE_TIMEOUT = 3 * 1000;
    private USBCommunication mUsbComm;

    public Esp32S3ChipCmd(USBCommunication usbComm) {
        setUsbComm(usbComm);
    }

    public void setUsbComm(USBCommunication usbComm) {
        mUsbComm = usbComm;
    }

    /**
     * 获取Esp32S3芯片是否连接，用于检查设备是否已经连接
     *
     * @return 若已经连接返回：true,否则返回：false
     */
    public boolean isConnected() {
        if (null == mUsbComm || !mUsbComm.isOpen()) {
            Logger.ee("%s.IsConnected, usb comm is not open...", TAG);
            return false;
        }
        byte chipStatusId = 0x10;
        // The outer length 0x0005 counts the frame number, the 2-byte Data Length and the 2 data
        // bytes. The CheckSum is its bitwise complement (0x00 0x05 -> 0xFF 0xFA). The last byte is
        // the XOR of all earlier bytes: 0x55^0xAA^0x05^0xFF^0xFA^0x01^0x02^0x50^0x10 = 0xBC.
        byte[] cmd = {
                //帧头
                HEAD2, HEAD1,
                //改机制
                0x00, 0x00,
                //数据长度
                0x00, 0x05,
                //CheckSum
                (byte) 0xFF, (byte) 0xFA,
                //数据帧号
                0x01,
                //Data Length
                0x00, 0x02,
                //Data Type
                0x50,
                //Data Content
                chipStatusId,
                //Check Sum/XOR
                (byte) 0xBC};

        Logger.print("Esp32S3Chip.Send", cmd);

        if (!mUsbComm.syncWrite(cmd, DEFAULT_TIMEOUT)) {
            Logger.ee("%s.IsConnected, timeout...", TAG);
            return false;
        }
        byte[] response = getResponseContent();
        if (null == response || response.length == 0) {
            Logger.ee("%s.IsConnected, response content is empty...", TAG);
            return false;
        }
        int chipStatus = response[0] & 0xFF;
        // This query treats 0x01 as success, unlike the other commands, which expect 0x00.
        if (chipStatus != 0x01) {
            Logger.ee("%s.IsConnected, response content is %d...", TAG, chipStatus);
            return false;
        }
        return true;
    }

    /**
     * 重启Esp32S3芯片
     *
     * @return 芯片返回0x00（ACK）时返回true，否则返回false
     */
    public boolean rebootEsp32S3Chip() {
        if (null == mUsbComm || !mUsbComm.isOpen()) {
            Logger.ee("%s.RebootEsp32S3Chip, usb comm is not open...", TAG);
            return false;
        }
        byte chipRebootId = 0x05;
        // Same frame as the status query, but with Data Type 0x52 and content 0x05, so the XOR
        // byte becomes 0xAB.
        byte[] cmd = {
                //帧头
                HEAD2, HEAD1,
                //改机制
                0x00, 0x00,
                //数据长度
                0x00, 0x05,
                //CheckSum
                (byte) 0xFF, (byte) 0xFA,
                //数据帧号
                0x01,
                //Data Length
                0x00, 0x02,
                //Data Type
                0x52,
                //Data Content
                chipRebootId,
                //Check Sum/XOR
                (byte) 0xAB};

        Logger.print("Esp32S3Chip.Send", cmd);
        if (!mUsbComm.syncWrite(cmd, DEFAULT_TIMEOUT)) {
            Logger.ee("%s.RebootEsp32S3Chip, timeout...", TAG);
            return false;
        }
        byte[] response = getResponseContent();
        if (null == response || response.length == 0) {
            Logger.ee("%s.RebootEsp32S3Chip, response content is empty...", TAG);
            return false;
        }
        int processStatus = response[0] & 0xFF;
        if (processStatus != 0x00) {
            Logger.ee("%s.RebootEsp32S3Chip, response content is %d...", TAG, processStatus);
            return false;
        }
        return true;
    }

    /**
     * 开启Esp32S3芯片WiFi功能
     *
     * @return 芯片返回0x00（ACK）时返回true，否则返回false
     */
    public boolean openEsp32S3ChipWiFi() {
        if (null == mUsbComm || !mUsbComm.isOpen()) {
            Logger.ee("%s.OpenPadEsp32WiFi, usb comm is not open...", TAG);
            return false;
        }
        byte chipOpenId = 0x03;
        // Only the content byte differs from the status query (0x03), which changes the XOR byte
        // to 0xAF.
        byte[] cmd = {
                //帧头
                HEAD2, HEAD1,
                //改机制
                0x00, 0x00,
                //数据长度
                0x00, 0x05,
                //CheckSum
                (byte) 0xFF, (byte) 0xFA,
                //数据帧号
                0x01,
                //Data Length
                0x00, 0x02,
                //Data Type
                0x50,
                //Data Content
                chipOpenId,
                //Check Sum/XOR
                (byte) 0xAF};

        Logger.print("Esp32S3Chip.Send", cmd);

        if (!mUsbComm.syncWrite(cmd, DEFAULT_TIMEOUT)) {
            Logger.ee("%s.OpenPadEsp32WiFi, timeout...", TAG);
            return false;
        }
        byte[] response = getResponseContent();
        if (null == response || response.length == 0) {
            Logger.ee("%s.OpenPadEsp32WiFi, response content is empty...", TAG);
            return false;
        }
        int chipOpenStatus = response[0] & 0xFF;
        if (chipOpenStatus != 0x00) {
            Logger.ee("%s.OpenPadEsp32WiFi, response content is %d...", TAG, chipOpenStatus);
            return false;
        }
        return true;
    }

    /**
     * 获取Esp32S3芯片WiFi信息：WiFi连接名称长度（1byte）、WiFi连接名称、密码的长度（1byte）、WiFi连接密码
     *
     * @return Esp32S3WiFiInfo，名称或密码为空时返回null
     */
    public Esp32S3WiFiInfo getEsp32S3ChipWiFiInfo() {
        if (null == mUsbComm || !mUsbComm.isOpen()) {
            Logger.ee("%s.GetEsp32S3ChipWiFiInfo, usb comm is not open...", TAG);
            return null;
        }
        byte chipWifiId = 0x02;
        // Content byte 0x02 asks for the stored WiFi settings; the XOR byte is 0xAE.
        byte[] cmd = {
                //帧头
                HEAD2, HEAD1,
                //改机制
                0x00, 0x00,
                //数据长度
                0x00, 0x05,
                //CheckSum
                (byte) 0xFF, (byte) 0xFA,
                //数据帧号
                0x01,
                //Data Length
                0x00, 0x02,
                //Data Type
                0x50,
                //Data Content
                chipWifiId,
                //Check Sum/XOR
                (byte) 0xAE};

        Logger.print("Esp32S3Chip.Send", cmd);

        if (!mUsbComm.syncWrite(cmd, DEFAULT_TIMEOUT)) {
            Logger.ee("%s.GetEsp32S3ChipWiFiInfo, timeout...", TAG);
            return null;
        }
        byte[] response = getResponseContent();
        if (null == response || response.length == 0) {
            Logger.ee("%s.GetEsp32S3ChipWiFiInfo, response content is empty...", TAG);
            return null;
        }
        Esp32S3WiFiInfo info = new Esp32S3WiFiInfo();
        int index = 0;
        // The payload is laid out as name length, name, password length, password. For example,
        // [3,'a','b','c',2,'x','y'] gives name "abc" and reads the password length at index 4,
        // giving "xy".
        byte nameLength = response[index++];
        try {
            byte[] name = new byte[nameLength];
            for (int i = 0; i < name.length; i++, index++) {
                name[i] = response[index];
            }
            info.name = new String(name, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 密码长度紧跟在名称之后
        index = nameLength + 1;
        // A length byte of 0x80 or above reads as negative, and a length past the payload end
        // overruns the array. Either exception is caught and leaves the field null, so isInvalid
        // then makes the method return null.
        try {
            byte passLength = response[index++];
            byte[] pass = new byte[passLength];
            for (int i = 0; i < pass.length; i++, index++) {
                pass[i] = response[index];
            }
            info.password = new String(pass, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info.isInvalid()) {
            Logger.ee("%s.GetEsp32S3ChipWiFiInfo, response content is invalid...", TAG);
            return null;
        }
        return info;
    }

    /**
     * 设置Esp32S3芯片WiFi信息，即配置WiFi的连接名称、密码和记住密码选择
     * 密码长度，密码内容，记住密码（1byte）：若成功，0x00（ACK）;若失败，0x01（NACK）
     *
     * @param info WiFi信息
     * @return 如果成功返回true
     */
    public boolean setEsp32S3ChipWiFiInfo(Esp32S3WiFiInfo info) {
        // Bad input is rejected before any USB traffic.
        if (null == info || info.isInvalid()) {
            Logger.ee("%s.SetEsp32S3ChipWiFiInfo, parameter is null...", TAG);
            return false;
        }
        if (null == mUsbComm || !mUsbComm.isOpen()) {
            Logger.ee("%s.SetEsp32S3ChipWiFiInfo, usb comm is not open...", TAG);
            return false;
        }
        byte[] nameBuffer = info.name.getBytes(StandardCharsets.UTF_8);
        byte[] passBuffer = info.password.getBytes(StandardCharsets.UTF_8);

        int nameLength = (byte) nameBuffer.length;
        int passLength = (byte) passBuffer.length;

        //Data Type(1byte) 命令(1byte) 名称长度(1byte) 名称 密码长度(1byte) 密码 记住密码(1byte)
        int data_length = 1 + 1 + 1 + nameLength + 1 + passLength + 1;
        //帧头（2byte）改机制（2byte）数据长度（2byte）CheckSum（2byte）数据帧号（1byte）Data Length（2byte）数据内容（data_length byte）Check Sum/XOR(1byte)
        int cmd_length = 2 + 2 + 2 + 2 + 1 + 2 + data_length + 1;
        // Worked example with name "ab" and password "xyz": data_length = 1+1+1+2+1+3+1 = 10, and
        // cmd_length = 12 + 10 = 22 bytes.
        byte[] cmd = new byte[cmd_length];
        int index = 0;
        //帧头
        cmd[index++] = HEAD2;
        cmd[index++] = HEAD1;
        //修改机制
        cmd[index++] = 0x00;
        cmd[index++] = 0x00;
        //数据长度
        byte[] lengthBuffer = toBytes((short) (1 + 2 + data_length));
        // The outer length is the frame number plus the 2-byte Data Length plus the data. For the
        // example above that is 1+2+10 = 13, written as 0x00 0x0D, and the CheckSum bytes are its
        // complement, 0xFF 0xF2.
        cmd[index++] = lengthBuffer[0];
        cmd[index++] = lengthBuffer[1];
        //CheckSum
        cmd[index++] = (byte) ~lengthBuffer[0];
        cmd[index++] = (byte) ~lengthBuffer[1];
        //数据帧号
        cmd[index++] = 0x1;
        //Data Length(2byte)
        byte[] dataLenBuffer = toBytes((short) data_length);
        cmd[index++] = dataLenBuffer[0];
        cmd[index++] = dataLenBuffer[1];
        //Data Type
        cmd[index++] = 0x50;
        //命令
        cmd[index++] = 0x01;
        //WiFi连接名称长度（1byte）
        cmd[index++] = (byte) nameLength;

        //WiFi连接名称
        for (int i = 0; i < nameBuffer.length; i++) {
            cmd[index++] = nameBuffer[i];
        }
        //WiFi密码长度
        cmd[index++] = (byte) passLength;
        //WiFi密码
        for (int i = 0; i < passBuffer.length; i++) {
            cmd[index++] = passBuffer[i];
        }
        //记住密码Flag
        cmd[index++] = (byte) (info.isRemember ? 0x01 : 0x00);

        // 检验位：长度-1
        byte checkSum = 0;
        // XOR covers every byte except the last slot, which receives the result. This is the same
        // rule isResponseDataValid applies to replies.
        for (int i = 0; i < cmd_length - 1; i++) {
            checkSum = (byte) (checkSum ^ cmd[i]);
        }
        // At this point index equals cmd_length - 1, so the XOR byte fills the final position
        // exactly.
        cmd[index++] = checkSum;

        if (!mUsbComm.syncWrite(cmd, DEFAULT_TIMEOUT)) {
            Logger.ee("%s.SetEsp32S3ChipWiFiInfo, timeout...", TAG);
            return false;
        }
        byte[] response = getResponseContent();
        if (null == response || response.length == 0) {
            return false;
        }
        int dataStatus = response[0] & 0xFF;
        // Only an ACK of 0x00 counts as success.
        return (dataStatus == 0x00);
    }

    /**
     * Reads for up to DEFAULT_RESPONSE_TIMEOUT and builds frames byte by byte in a list. It
     * discards leading bytes until the list starts with HEAD1 HEAD2, and waits until the list
     * reaches the length announced in bytes 4-5. The returned payload starts at offset 11. It
     * never returns null: on any failure, or on timeout, it returns an empty array.
     */
    private byte[] getResponseContent() {
        long responseTime = System.currentTimeMillis();
        byte[] readBuff = new byte[512];
        List<Byte> response = new ArrayList<>();
        boolean isFirst = true;
        while (System.currentTimeMillis() - responseTime < DEFAULT_RESPONSE_TIMEOUT
                && null != mUsbComm && mUsbComm.isOpen()) {

            // A zero count means nothing arrived within DEFAULT_TIMEOUT, so the loop reads again
            // until the overall deadline passes or the connection closes.
            int count = mUsbComm.syncRead(readBuff, DEFAULT_TIMEOUT);
            if (0 == count) {
                continue;
            }
            /**
             * 接收数据，判断数据的正确性
             */
            for (int j = 0; j < count; j++) {
                response.add(readBuff[j]);
                // The header is checked once the list holds two bytes. On a mismatch the oldest
                // byte is dropped, leaving one, so the next byte triggers the check again.
                if (response.size() == 2) {
                    if (response.get(0) != HEAD1 || response.get(1) != HEAD2) {
                        response.remove(0);
                    }
                }
                if (response.size() < 6) {
                    continue;
                }
                // 数据总长度解析
                int dataLength = (response.get(4) & 0xFF) << 8 | (response.get(5) & 0xFF);
                // 数据总长度给到显示处->总的数据长度(6:包头 2:数据长度 1:检验位)
                int length = 6 + 2 + 1 + dataLength;
                // Total length = 6 header bytes + 2 CheckSum + 1 XOR + the announced length; for
                // example 0x0005 gives 14. Frames over 255 bytes are treated as garbage: the two
                // header bytes are dropped so syncing starts again.
                if (length > 0xFF) {
                    response.remove(0);
                    response.remove(0);
                    continue;
                }
                // The frame is not complete yet, so more bytes are collected.
                if (length != response.size()) {
                    continue;
                }

                // 从response集合中获取数据
                byte[] target = new byte[response.size()];
                for (int k = 0; k < response.size(); k++) {
                    target[k] = response.get(k);
                }
                Logger.print("Esp32S3Chip.Read", target);

                // A failed XOR check ends the wait at once rather than looking for another frame.
                if (!isResponseDataValid(target)) {
                    Logger.ee("%s.GetResponse, data is invalid...", TAG);
                    return new byte[0];
                }

                //返回数据
                int dataLen = 0xFF00 & target[9] | 0xFF & target[10];
                if ((dataLen + 6 + 2 + 2 + 1) >= target.length) {
                    Logger.ee("%s.GetResponse, data length out of bounds...", TAG);
                    return new byte[0];
                }

                byte[] dataArray = new byte[dataLen];
                for (int i = 0; i < dataArray.length; ++i) {
                    dataArray[i] = target[i + 6 + 2 + 2 + 1];
                }
                /**
                 * 获取数据--------------------------------------------------------------------
                 */
                if (dataArray.length == 0) {
                    Logger.ee("%s.GetResponse, data is empty......", TAG);
                    return new byte[0];
                }
                // The first complete valid frame is discarded and the list is cleared; only a
                // second valid frame's payload is returned. Bytes left in readBuff keep being
                // consumed toward that second frame.
                if (!isFirst) {
                    return dataArray;
                }
                response.clear();
                isFirst = false;
            }
        }

        // Reached when the deadline passes or the connection closes before a second valid frame
        // arrives.
        Logger.ee("%s.GetResponse, timeout...", TAG);
        return new byte[0];
    }

    /**
     * A frame is valid when the XOR of all bytes but the last equals the last byte.
     */
    private boolean isResponseDataValid(byte[] resp) {
        byte checkSum = 0;
        for (int i = 0; i < resp.length - 1; ++i) {
            checkSum ^= resp[i];
        }
        return (checkSum & 0xFF) == (resp[resp.length - 1] & 0xFF);
    }

    /**
     * short --> bytes，高8位在byte[0]，低8位在byte[1]
     *
     * @param src short
     * @return bytes
     */
    private byte[] toBytes(short src) {
        // Big-endian, for example 13 -> {0x00, 0x0D}.
        byte[] result = new byte[2];
        result[0] = (byte) ((src & 0xff00) >> 8);
        result[1] = (byte) (src & 0x00ff);
        return result;
    }

    /**
     * Holds the WiFi settings exchanged with the chip; an entry with a null or empty name or
     * password counts as invalid.
     */
    public static class Esp32S3WiFiInfo {
        public String name;
        public String password;
        public boolean isRemember;

        public boolean isInvalid() {
            return TextUtils.isEmpty(name) || TextUtils.isEmpty(password);
        }
    }
}
