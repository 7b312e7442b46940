package com.sydavo.ble;

import java.io.UnsupportedEncodingException;

/**
 * String utility methods for internal use
 */
final class StringUtils
{
    /**
     * Returns <code>i</code> converted to a hexadecimal string
     * with leading zeros to fill a total length of eight.
     *
     * @param i the integer to convert.
     * @return the hexadecimal string representation of the specified integer.
     */
    public static String toHex8(int i)
    {
        return toHexPadded(i, 8);
    }

    /**
     * Returns <code>i</code> as an upper-case hexadecimal string,
     * left-padded with zeros to <code>width</code> characters.
     *
     * @param i     the integer to convert.
     * @param width the desired width.
     * @return the padded hexadecimal string.
     */
    public static String toHexPadded(int i, int width)
    {
        String hexString = Integer.toHexString(i);
        hexString = hexString.toUpperCase();
        return padLeft(hexString, '0', width);
    }

    /**
     * Returns an integer as a string and pads it with
     * zeroes until the length of the string equals <code>width</code>.
     *
     * @param i     the integer.
     * @param width the desired width.
     * @return the padded integer.
     */
    public static String zeroPadInt(int i, int width)
    {
        String s = String.valueOf(i);
        return padLeft(s, '0', width);
    }

    /**
     * Returns a copy of <code>s</code> with the character <code>pad</code>
     * prepended until it is <code>width</code> characters in length.
     *
     * @param s     the string.
     * @param pad   the pad character.
     * @param width the string's desired width.
     * @return the left-padded string.
     */
    public static String padLeft(String s, char pad, int width)
    {
        StringBuilder b = new StringBuilder();
        b.append(s);
        while (b.length() < width)
        {
            b.insert(0, pad);
        }
        s = b.toString();
        return s;
    }

    /**
     * null gives an empty string. Example: {0x0A, 0xFF} gives "0AFF".
     */
    public static String toHexString(byte[] b)
    {
        if (b == null)
        {
            return "";
        }
        return toHexRange(b, 0, b.length);
    }

    /**
     * offset + length must lie inside b; each byte always gives two uppercase digits.
     */
    public static String toHexRange(byte[] b, int offset, int length)
    {
        StringBuilder ret = new StringBuilder();
        if (b != null)
        {
            for (int i = offset; i < (offset + length); i++)
            {
                String next = Integer.toHexString(b[i] & 0xFF);
                if (next.length() < 2)
                {
                    next = "0" + next;
                }
                ret.append(next);
            }
        }
        return ret.toString().toUpperCase();
    }

    /**
     * null arguments or an unsupported charset give null instead of throwing.
     */
    public static String decodeString(byte[] b, String charSet)
    {
        String ret = null;
        if (b != null && charSet != null)
        {
            try
            {
                ret = new String(b, charSet);
            }
            catch (Exception ex)
            {
                // unsupported charset yields null
            }
        }
        return ret;
    }

    /**
     * The separator follows every element, the last one too: {"a", "b"} with "," gives "a,b,".
     */
    public static String joinWith(String[] array, String sep)
    {
        StringBuilder b = new StringBuilder();
        if (array != null)
        {
            if (sep == null)
            {
                sep = "";
            }
            for (String s : array)
            {
                b.append(s);
                b.append(sep);
            }
        }
        return b.toString();
    }

    /**
     * Odd length gets a leading zero: "ABC" becomes "0ABC", which gives {0x0A, 0xBC}. Non-hex text
     * gives null.
     */
    public static byte[] hexToBytes(String hex)
    {
        byte[] b = null;
        if (hex != null)
        {
            try
            {
                if (hex.length() % 2 != 0)
                {
                    hex = "0" + hex;
                }
                b = new byte[hex.length() / 2];
                for (int i = 0; i < b.length; i++)
                {
                    int index = i * 2;
                    String section = hex.substring(index, index + 2);
                    b[i] = (byte) Integer.parseInt(section, 16);
                }
            }
            catch (NumberFormatException ex)
            {
                b = null;
            }
        }
        return b;
    }

    public static byte[] encodeString(String str, String charSet)
    {
        byte[] ret = null;
        if (str != null && charSet != null)
        {
            try
            {
                ret = str.getBytes(charSet);
            }
            catch (Exception ex)
            {
                // unsupported charset yields null
            }
        }
        return ret;
    }

    /**
     * null, empty, non-numeric or out-of-range text all give defaultValue.
     */
    public static long parseLongOr(String str, long defaultValue)
    {
        long ret = defaultValue;
        try
        {
            if (str != null && !str.equals(""))
            {
                ret = Long.parseLong(str, 10);
            }
        }
        catch (NumberFormatException ex)
        {

        }
        return ret;
    }

    /**
     * Most significant bit first, always 32 characters: 5 gives 29 zeros then "101".
     */
    public static String toBinary32(int i)
    {
        StringBuilder b = new StringBuilder();
        for (int bit = 31; bit >= 0; bit--)
        {
            b.append(ByteUtil.hasFlag(i, (1 << bit)) ? "1" : "0");
        }
        return b.toString();
    }

    public static String utf8String(byte[] b)
    {
        return decodeString(b, "UTF-8");
    }

    public static byte[] toLatin1Bytes(String s)
    {
        if (s == null)
        {
            return null;
        }
        try
        {
            return s.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    public static byte[] toUtf8Bytes(String s)
    {
        return encodeString(s, "UTF-8");
    }

    public static boolean isEmpty(String string)
    {
        boolean returnValue = true;

        if (string != null)
        {
            returnValue = string.length() <= 0;
        }

        return returnValue;
    }

    /**
     * Stops at the first zero byte, at maxSize bytes or at the array end; each byte maps to the
     * char 0-255. A null array or negative offset gives "".
     */
    public static String readAsciiString(byte[] raw, int offset, int maxSize)
    {
        String ret = "";
        if (raw != null && offset >= 0)
        {
            int endPos = offset + maxSize;
            StringBuilder b = new StringBuilder();

            int len = raw.length;
            for (int i = offset; i < len; i++)
            {
                if (i < endPos)
                {
                    byte next = raw[i];
                    if (next != 0)
                    {
                        b.append((char) (next & 0xFF));
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            ret = b.toString();
        }
        return ret;
    }
}
