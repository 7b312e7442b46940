/*
 * Compresses and decompresses whole byte arrays in memory using the gzip format. Both methods log
 * any exception and return null instead of throwing. The close helpers also log and swallow
 * errors, so cleanup in finally does not replace the result.
 */
package com.sydavo.ble;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class for gzip compression and decompression of byte arrays
 */
public final class Gzip
{
    private static void closeInputStream(InputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Exception ex)
            {
                Logger.logWarningException(Gzip.class, "closeInputStream", ex);
            }
        }
    }

    private static void closeOutputStream(OutputStream outputStream)
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Exception ex)
            {
                Logger.logWarningException(Gzip.class, "closeOutputStream", ex);
            }
        }
    }

    public static byte[] compress(byte[] data)
    {
        ByteArrayOutputStream byteArrayOS = null;
        GZIPOutputStream gzipOutputStream = null;

        try
        {
            byteArrayOS = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(byteArrayOS));
            gzipOutputStream.write(data);
            // The gzip stream must be closed before the bytes are read. Closing flushes the
            // buffered layer and writes the gzip trailer, so reading earlier would return
            // incomplete output.
            closeOutputStream(gzipOutputStream);
            return byteArrayOS.toByteArray();
        }
        catch (Exception ex)
        {
            // Null input or a write failure ends here, and the method returns null.
            Logger.logWarningException(Gzip.class, "compress", ex);
        }
        finally
        {
            closeOutputStream(gzipOutputStream);
            closeOutputStream(byteArrayOS);
        }
        return null;
    }

    public static byte[] decompress(byte[] compressed)
    {
        ByteArrayInputStream byteArrayIS = null;
        ByteArrayOutputStream decompressed = null;
        GZIPInputStream unzipStream = null;

        try
        {
            decompressed = new ByteArrayOutputStream();
            byteArrayIS = new ByteArrayInputStream(compressed);
            // GZIPInputStream reads the gzip header in its constructor, so input that is not gzip
            // fails here and yields null.
            unzipStream = new GZIPInputStream(new BufferedInputStream(byteArrayIS));
            byte[] buffer = new byte[1024];
            int len;
            do
            {
                // Reads 1024-byte chunks until read returns -1; a read of 0 bytes is skipped
                // without ending the loop.
                len = unzipStream.read(buffer, 0, buffer.length);
                if (len > 0)
                {
                    decompressed.write(buffer, 0, len);
                }
            }
            while (len != -1);
            return decompressed.toByteArray();
        }
        catch (Exception exDecompress)
        {
            Logger.logWarningException(Gzip.class, "decompress", exDecompress);
        }
        finally
        {
            closeInputStream(unzipStream);
            closeInputStream(byteArrayIS);
            closeOutputStream(decompressed);
        }
        return null;
    }
}
