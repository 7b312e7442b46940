/*
 * Decodes a binary packet into public fields, reading from byte offset 8 onward in a fixed order.
 * First come three header bytes (kind, version, flags) and a mandatory three-byte time field, then
 * optional sections whose presence the flags byte selects. Times are counts of 15-minute steps
 * added to a UTC base of 2000-01-01. parse returns early whenever a section would run past the
 * buffer end, and parse never resets fields, so fields it does not reach keep whatever they held
 * before.
 */
package com.sydavo.ble;

final class PacketParser {
    public int kind;
    public int version;
    public int flags;
    public int dataLength;
    public boolean hasMinuteOffset;
    public int minuteOffset;
    public boolean hasLongBuffer;
    public boolean hasShortBuffer;
    public boolean hasText;
    public byte[] data;
    public int startMinute;
    public char code;
    public long startTime;
    public long endTime;
    public int counter;
    public String text;
    public byte[] rawData;
    // Zone offset in 15-minute steps. This layout carries none, so it stays 0 and times are UTC.
    public int timezoneIntervals;

    public final byte[] shortBuffer = new byte[2];
    public final byte[] longBuffer = new byte[4];

    protected void parse(byte[] buffer) {
        // Bytes 0 to 7 are not read here; parsing begins at offset 8.
        int offset = 8;

        // At least the three header bytes must be present past offset 8; otherwise every field is
        // left as it was.
        if (buffer == null || !hasBytes(buffer, offset, 3)) return;

        // times in the packet are counted in 15-minute steps from 2000-01-01
        long base = DateUtils.toMillisUtc(2000, 1, 1, 0, 0, 0);

        kind = ByteUtil.unsignedByteAt(buffer, offset);
        offset++;

        version = ByteUtil.unsignedByteAt(buffer, offset);
        offset++;

        flags = ByteUtil.unsignedByteAt(buffer, offset);
        offset++;

        // The low three bits of flags give a data length from 0 to 7. For example, flags 0x2B
        // gives length 3, with bit 0x08 (minute offset) and bit 0x20 (long buffer) set and bit
        // 0x10 clear.
        dataLength = flags & 0x07;
        if (dataLength > 0) {
            if (!hasBytes(buffer, offset, dataLength)) return;
            data = new byte[dataLength];
            offset += ByteUtil.copyBytes(buffer, offset, data, 0, data.length);
        }

        hasMinuteOffset = ByteUtil.hasBit(flags, 0x08);
        if (hasMinuteOffset) {
            if (!hasBytes(buffer, offset, 3)) return;
            minuteOffset = ByteUtil.readValue(1, buffer, offset);
            offset += 3;
            // The 15L factor makes the product long, so a large three-byte count can't overflow
            // int. For example, minuteOffset 4 gives base plus 3,600,000 ms, one hour after
            // midnight.
            startTime = minuteOffset * 15L * 60L * 1000L + base;
        }

        // This three-byte field is read whatever the flags say; endTime is derived from it in the
        // same way that startTime is derived from minuteOffset.
        if (!hasBytes(buffer, offset, 3)) return;
        startMinute = ByteUtil.readValue(1, buffer, offset);
        offset += 3;
        endTime = base + startMinute * 15L * 60L * 1000L;

        hasShortBuffer = ByteUtil.hasBit(flags, 0x10);
        if (hasShortBuffer) {
            if (!hasBytes(buffer, offset, shortBuffer.length)) return;
            offset += ByteUtil.copyBytes(buffer, offset, shortBuffer, 0, shortBuffer.length);
        }

        hasLongBuffer = ByteUtil.hasBit(flags, 0x20);
        if (hasLongBuffer) {
            // The long section needs four buffer bytes plus one counter byte right after them.
            if (!hasBytes(buffer, offset, longBuffer.length + 1)) return;
            offset += ByteUtil.copyBytes(buffer, offset, longBuffer, 0, longBuffer.length);
            counter = ByteUtil.unsignedByteAt(buffer, offset);
            offset++;
        }

        hasText = ByteUtil.hasBit(flags, 0x40);
        if (hasText) {
            if (!hasBytes(buffer, offset, 1)) return;
            // Offset is not advanced past the code byte, so both the 'A' string and the 'D' copy
            // start at the code byte itself.
            code = (char) ByteUtil.unsignedByteAt(buffer, offset);

            switch (code) {
                case 'A':
                    // For 'A', 18 bytes are taken, counting the code byte.
                    if (!hasBytes(buffer, offset, 18)) return;
                    text = ByteUtil.readString(buffer, offset, 18);
                    break;
                case 'D':
                    // For 'D', everything from the code byte up to the last four bytes is copied.
                    // For example, a 30-byte buffer at offset 20 gives 6 raw bytes. Any other code
                    // leaves text and rawData untouched.
                    int rawLength = buffer.length - offset - 4;
                    if (rawLength < 0) return;
                    rawData = new byte[rawLength];
                    ByteUtil.copyBytes(buffer, offset, rawData, 0, rawData.length);
                    break;
            }
        }
    }

    private static boolean hasBytes(byte[] buffer, int offset, int count) {
        // Comparing buffer.length - offset with count, rather than computing offset + count, keeps
        // the check from overflowing.
        return offset >= 0 && count >= 0 && buffer.length - offset >= count;
    }
}
