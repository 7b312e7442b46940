/*
 * Mutable record of a session's timing, packet counts and exit result, exposed as public fields.
 * reset returns every field to zero or null so one instance can be reused. The 11-byte buffer
 * holds raw bytes from which readHeaderInt and readSerial pick values, and toString formats a
 * multi-line report.
 */
package com.sydavo.ble;

/**
 * Summary data from the lock
 */
final class SessionSummary
{
    // the action requested when the session was initiated
    public int action;

    public Exception error;
    public int lastError;
    public String detail;

    // the start time of the session
    public long startTime;

    // the start time of the connection
    public long connectTime;

    // the end time of the session
    public long endTime;

    public long lastTxTime;

    public long lastReadTime;

    // the serial number read from the buffer
    public long serialNumber;

    public long lastUpdate = 0;

    public int exitCode;
    public int exitState;
    public double rate;
    public int connectRetries;
    public int txTotalPackets;
    public int txRetryPackets;
    public int rxTotalPackets;
    public int txMissedRequests;
    public int rxMissedRequests;
    public int attemptCount;
    public int packetCount;
    public byte rawStatus;
    /**
     * Final, so reset clears it through timing.reset rather than replacing it.
     */
    public final VarintReader timing = new VarintReader();
    public long rxBytes = 0;

    /**
     * Final and not cleared by reset, so bytes from a previous session stay until they are
     * overwritten.
     */
    public final byte[] buffer = new byte[11];

    public SessionSummary()
    {
        reset();
    }

    public void reset()
    {
        action = 0;
        exitCode = 0;
        exitState = 0;

        rxBytes = 0;
        lastUpdate = 0;
        timing.reset();
        packetCount = 0;
        attemptCount = 0;
        rawStatus = 0;

        error = null;
        lastError = 0;
        detail = null;
        startTime = 0;
        connectTime = 0;
        endTime = 0;
        lastReadTime = 0;
        serialNumber = 0;
        lastTxTime = 0;
        rate = 0;
        connectRetries = 0;
        txTotalPackets = 0;
        txRetryPackets = 0;
        rxTotalPackets = 0;
        txMissedRequests = 0;
        rxMissedRequests = 0;
    }

    /**
     * Returns the total session duration time in milliseconds.
     */
    public final long getDuration()
    {
        // Before endTime is set, this returns 0 minus startTime, which is negative.
        return endTime - startTime;
    }

    /**
     * Returns the connect duration time in milliseconds.
     * If the duration is unknown then 0 is returned
     */
    public final long getConnectDuration()
    {
        // A connectTime of 0 means no connection was recorded.
        if (connectTime > 0)
        {
            return endTime - connectTime;
        }
        return 0;
    }

    public final int readHeaderInt()
    {
        return buffer != null ? ByteUtil.readByte(buffer, 0) : 0;
    }

    public final void readSerial()
    {
        // Reads from offset 7 of buffer, so buffer must be filled before calling.
        serialNumber = ByteUtil.readLong(buffer, 7);
    }

    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("\r\n");
        str.append(" Keybox Session Summary:\r\n");
        str.append(" ------------------------------------- \r\n");
        str.append(" Action: " + KeyboxTask.actionName(action) + "\r\n");
        // exitCode appears as 8 upper-case hex digits; for example, 31 becomes "0000001F".
        str.append(" ExitCode: " + StringUtils.toHex8(exitCode) + "\r\n");
        str.append(" ExitState: " + KeyboxTask.stateName(exitState) + "\r\n");
        str.append(" Start Time: " + startTime + "\r\n");
        str.append(" End Time: " + endTime + "\r\n");
        str.append(" Duration: " + (endTime - startTime) + " milliseconds\r\n");
        str.append(" connectRetries: " + connectRetries + "\r\n");
        str.append(" txMissedPacketRequestCount: " + txMissedRequests + "\r\n");
        str.append(" rxMissedPacketRequestCount: " + rxMissedRequests + "\r\n");
        str.append(" txTotalPackets: " + txTotalPackets + "\r\n");
        str.append(" txRetryPackets: " + txRetryPackets + "\r\n");
        str.append(" rxTotalPackets: " + rxTotalPackets + "\r\n");

        return str.toString();
    }
}
