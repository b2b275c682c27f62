/*
 * Holds one band frame's fields and writes them out as bytes. Set the payload first, then call
 * build to fill the length and the checksum, then call toBytes; calling toBytes before build sends
 * stale length and checksum bytes.
 */
package com.melnerio.ble.model;

import java.util.ArrayList;

/**
 * One frame: head, sub, seqHi, seqLo, status1, status2, a big-endian payload length in two bytes
 * (also set as reserved1 and reserved2), the payload and an XOR checksum of all bytes before it.
 */
public class BandPacket {
    private byte head;
    private byte sub;
    private byte seqHi;
    private byte seqLo;
    private byte status1;
    private byte status2;
    private byte lengthHi;
    private byte lengthLo;
    private byte[] payload;
    private byte checksum;

    /**
     * Fills the length bytes from the payload and the checksum from the whole frame.
     */
    public void build() {
        // Only the low 16 bits fit in the two length bytes, so a 65536-byte payload would be
        // encoded as length 0.
        int length = payload == null ? 0 : payload.length;
        lengthHi = (byte) (length >> 8);
        lengthLo = (byte) length;
        byte[] bytes = toBytes();
        byte sum = 0;
        // Stops before the last slot so the old checksum is left out, which lets build run again.
        // Example: head 0x10 and payload {0x01, 0x02} with everything else zero gives 0x10 ^ 0x02
        // ^ 0x01 ^ 0x02 = 0x11.
        for (int i = 0; i < bytes.length - 1; i++) {
            sum ^= bytes[i];
        }
        checksum = sum;
    }

    public byte[] toBytes() {
        int length = payload == null ? 0 : payload.length;
        // Eight header bytes plus one checksum byte, so an empty payload gives 9 bytes.
        byte[] bytes = new byte[9 + length];
        bytes[0] = head;
        bytes[1] = sub;
        bytes[2] = seqHi;
        bytes[3] = seqLo;
        bytes[4] = status1;
        bytes[5] = status2;
        bytes[6] = lengthHi;
        bytes[7] = lengthLo;
        if (length > 0) {
            System.arraycopy(payload, 0, bytes, 8, length);
        }
        bytes[bytes.length - 1] = checksum;
        return bytes;
    }

    public byte getHead() {
        return head;
    }

    public void setHead(byte head) {
        this.head = head;
    }

    public void setSub(byte sub) {
        this.sub = sub;
    }

    public byte getSeqHi() {
        return seqHi;
    }

    public void setSeqHi(byte seqHi) {
        this.seqHi = seqHi;
    }

    public byte getSeqLo() {
        return seqLo;
    }

    public void setSeqLo(byte seqLo) {
        this.seqLo = seqLo;
    }

    public byte getStatus1() {
        return status1;
    }

    public void setStatus1(byte status1) {
        this.status1 = status1;
    }

    public byte getStatus2() {
        return status2;
    }

    public void setStatus2(byte status2) {
        this.status2 = status2;
    }

    /**
     * Writes the same field as the length; a later build overwrites it.
     */
    public void setReserved1(byte reserved1) {
        this.lengthHi = reserved1;
    }

    public void setReserved2(byte reserved2) {
        this.lengthLo = reserved2;
    }

    public byte getLengthHi() {
        return lengthHi;
    }

    public byte getLengthLo() {
        return lengthLo;
    }

    /**
     * Returns the stored array itself, so changing it changes the frame.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * The payload as a list, empty when there is none.
     */
    public ArrayList<Byte> getPayloadList() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        if (payload != null) {
            for (byte b : payload) {
                list.add(b);
            }
        }
        return list;
    }

    public void setPayloadList(ArrayList<Byte> list) {
        // A null list or a null element throws.
        payload = new byte[list.size()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = list.get(i);
        }
    }

    public void setChecksum(byte checksum) {
        this.checksum = checksum;
    }
}
