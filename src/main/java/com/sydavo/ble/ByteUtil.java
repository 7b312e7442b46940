package com.sydavo.ble;

/**
 * Byte-array helpers. Where the first argument is an order, 1 reads or writes the most
 * significant byte first (the cookies and the keybox frames) and 0 the least significant byte
 * first (the Bluetooth characteristic values). Single bytes read as 0 to 255.
 */
final class ByteUtil {
    public static final int LITTLE_ENDIAN = 0;
    public static final int BIG_ENDIAN = 1;

    private ByteUtil() {
    }

    private static long readUnsigned(int order, byte[] b, int offset, int width) {
        long value = 0;
        for (int i = 0; i < width; i++) {
            int index = order == BIG_ENDIAN ? offset + i : offset + width - 1 - i;
            value = (value << 8) | (b[index] & 0xFF);
        }
        return value;
    }

    private static void writeUnsigned(int order, byte[] b, int offset, long value, int width) {
        for (int i = 0; i < width; i++) {
            int shift = 8 * (order == BIG_ENDIAN ? width - 1 - i : i);
            b[offset + i] = (byte) (value >>> shift);
        }
    }

    public static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int count) {
        System.arraycopy(src, srcOffset, dst, dstOffset, count);
    }

    /**
     * Returns the number of bytes copied, so callers can advance their offset by it.
     */
    public static int copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int count) {
        System.arraycopy(src, srcOffset, dst, dstOffset, count);
        return count;
    }

    public static void clear(byte[] b, int offset, int count) {
        java.util.Arrays.fill(b, offset, offset + count, (byte) 0);
    }

    public static void clearBytes(byte[] b, int offset, int count) {
        clear(b, offset, count);
    }

    public static int readUnsignedByte(byte[] b, int offset) {
        return b[offset] & 0xFF;
    }

    public static int unsignedByteAt(byte[] b, int offset) {
        return readUnsignedByte(b, offset);
    }

    public static int byteAt(byte[] b, int offset) {
        return readUnsignedByte(b, offset);
    }

    /**
     * Unsigned, so a firmware error byte 0xDC gives 0x90DC once verifyFrame adds 0x9000.
     */
    public static int readByte(byte[] b, int offset) {
        return readUnsignedByte(b, offset);
    }

    public static byte readInt(byte[] b, int offset) {
        return b[offset];
    }

    public static int readUInt16(int order, byte[] b, int offset) {
        return (int) readUnsigned(order, b, offset, 2);
    }

    public static int readUnsigned(int order, byte[] b, int offset) {
        return (int) readUnsigned(order, b, offset, 2);
    }

    public static int readInt(int order, byte[] b, int offset) {
        return (int) readUnsigned(order, b, offset, 2);
    }

    public static int readValue(int order, byte[] b, int offset) {
        return (int) readUnsigned(order, b, offset, 3);
    }

    public static long readUInt32(int order, byte[] b, int offset) {
        return readUnsigned(order, b, offset, 4);
    }

    public static long readUnsignedLong(int order, byte[] b, int offset) {
        return readUnsigned(order, b, offset, 4);
    }

    public static long readNumber(int order, byte[] b, int offset) {
        return readUnsigned(order, b, offset, 4);
    }

    /**
     * A time the keybox sends as 4 bytes, most significant first, in seconds since 1970; the
     * result is in milliseconds like the other times of a session.
     */
    public static long readLong(byte[] b, int offset) {
        return readUnsigned(BIG_ENDIAN, b, offset, 4) * 1000L;
    }

    public static String readString(byte[] b, int offset, int maxSize) {
        return StringUtils.readAsciiString(b, offset, maxSize);
    }

    public static void writeByte(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
    }

    public static void writeInt(int order, byte[] b, int offset, int value) {
        writeUnsigned(order, b, offset, value, 2);
    }

    public static void writeNumber(int order, byte[] b, int offset, long value) {
        writeUnsigned(order, b, offset, value, 4);
    }

    /**
     * Writes value as a varint, 7 bits a byte, least significant group first, the high bit set
     * on every byte but the last; a negative int is taken as its 32-bit unsigned value. Returns
     * the number of bytes written, 1 for values 0 to 127. VarintReader reads it back.
     */
    public static int writeVarint(byte[] b, int offset, int value) {
        long rest = value & 0xFFFFFFFFL;
        int count = 0;
        do {
            int group = (int) (rest & 0x7F);
            rest >>>= 7;
            b[offset + count] = (byte) (rest != 0 ? group | 0x80 : group);
            count++;
        } while (rest != 0);
        return count;
    }

    /**
     * Copies the string's characters as single bytes, at most maxSize of them.
     */
    public static void writeString(byte[] b, int offset, String s, int maxSize) {
        byte[] bytes = StringUtils.toLatin1Bytes(s);
        if (bytes != null) {
            System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, maxSize));
        }
    }

    /**
     * The key schedule of a keybox session: SHA-256 of the device nonce followed by the seed
     * byte; callers use the first 16 bytes.
     */
    public static byte[] deriveKey(byte[] nonce, int seed) {
        byte[] input = new byte[nonce.length + 1];
        System.arraycopy(nonce, 0, input, 0, nonce.length);
        input[nonce.length] = (byte) seed;
        return CryptoUtils.hash(input);
    }

    public static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    public static boolean hasFlag(int value, int mask) {
        return hasBit(value, mask);
    }

    public static boolean testBit(int value, int mask) {
        return hasBit(value, mask);
    }

    public static int setBit(int value, int mask, boolean on) {
        return on ? value | mask : value & ~mask;
    }
}
