package com.sydavo.ble;

/**
 * Reads one varint as ByteUtil.writeVarint writes it: 7 bits a byte, least significant group
 * first, the high bit set on every byte but the last. The keybox sends its times this way, in
 * milliseconds.
 */
final class VarintReader {
    private long value;

    public VarintReader() {
    }

    /**
     * Decodes the varint at offset and returns the number of bytes it took. Reading stops at the
     * end of the buffer or after 10 bytes, the most a 64-bit value needs.
     */
    public int decode(byte[] buffer, int offset) {
        reset();
        int count = 0;
        int shift = 0;
        while (offset + count < buffer.length && count < 10) {
            int next = buffer[offset + count] & 0xFF;
            value |= (long) (next & 0x7F) << shift;
            count++;
            shift += 7;
            if ((next & 0x80) == 0) {
                break;
            }
        }
        return count;
    }

    public long value() {
        return value;
    }

    public void reset() {
        value = 0;
    }
}
