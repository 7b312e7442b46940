/*
 * Builds a snapshot of one Bluetooth LE advertisement. The constructor walks the raw scan record
 * as length-type-value AD structures, collects service UUIDs and the complete local name, and then
 * decodes manufacturer data into lock id, sequence, status and counter fields, but only when the
 * UUID list holds "A7FE". Fields that are not found keep -1 or null, so callers test hasSupraIds
 * before using the id and counter. The decoded fields cross process boundaries through the
 * Parcelable methods, which write and read them in one fixed order.
 */
package com.sydavo.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An <code>AdvertisementData</code> instance contains Keybox and other identifying
 * Advertisement data for a Supra Lock
 */
final class AdvertisementData implements Parcelable
{
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private int dataFormat;
    /**
     * Lock id taken from manufacturer data offsets 3 to 6; -1 when it is not decoded.
     */
    private long supraId;
    /**
     * Read from the hex text after the dot in the local name; -1 when the name has no such part.
     */
    private long supraCounter;
    private int supraStatus;
    private int supraSequence;
    private int supraHeader;
    private String localName;
    private String vendor;
    /**
     * Upper-case hex strings, one per UUID, in the order the AD structures list them; duplicates
     * are kept.
     */
    private ArrayList<String> serviceUuids = new ArrayList<>();

    /** Create an AdvertisementData instance.
     * @param device the Bluetooth LE device
     * @param rssi the Received Signal Strength Indicator
     * @param scanRecord the scan record containing advertisement data.
     */
    public AdvertisementData(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        this.device = device;
        this.rssi = rssi;
        // scanRecord must not be null, since its length is read while splitting it into AD
        // structures.
        parseScanRecord(scanRecord);
    }

    private void parseScanRecord(byte[] scanRecord)
    {
        this.scanRecord = scanRecord;
        // Structures are handled in record order. A later structure of the same type overwrites
        // localName and mfgData, while UUIDs from every list accumulate.
        ArrayList<AdStructure> adStructures = parseAdStructures(scanRecord);
        byte[] mfgData = null;
        if (adStructures != null)
        {
            for (AdStructure adStructure : adStructures)
            {
                switch (adStructure.type)
                {
                    case 0x02:
                    {
                        // Service UUID 16-bit list
                        addUuids(adStructure.data, 2);
                        break;
                    }
                    case 0x07:
                    {
                        // Service UUIDs 128-bit list
                        addUuids(adStructure.data, 16);
                        break;
                    }
                    case 0x09:
                    {
                        // Complete Local Name: parse device name
                        localName = ByteUtil.readString(adStructure.data, 0, adStructure.data.length);
                        break;
                    }
                    case 0xFF:
                    {
                        // Manufacturer-specific Data: keep data for later parsing
                        mfgData = adStructure.data;
                        break;
                    }
                    default:
                    {
                        // ignore other AD structure types
                        break;
                    }
                }
            }

            // Finished parsing all of the AD structures.
            // Now parse any specific fields we're looking for
            if (mfgData != null)
            {
                // Manufacturer data is decoded only after the loop, so the UUID list and local
                // name are complete whatever order the structures arrived in; parseSupraFormat
                // needs both.
                applyManufacturerData(mfgData);
            }
            else
            {
                // Called with null so the defaults are still set when the record has no
                // manufacturer data.
                applyManufacturerData(null);
            }
        }
    }

    private void addUuids(byte[] raw, int size)
    {
        int i = 0;
        // Cuts raw into consecutive size-byte UUIDs and drops trailing bytes short of a full UUID.
        // For example, 5 bytes with size 2 yield two UUIDs and the last byte is ignored.
        while (i + size <= raw.length)
        {
            byte[] uuidBytes = new byte[size];
            ByteUtil.copy(raw, i, uuidBytes, 0, size);
            // Bytes are turned into hex in the order received, two upper-case digits each, so a
            // 2-byte UUID becomes a 4-character string.
            String guidStr = StringUtils.toHexString(uuidBytes);
            serviceUuids.add(guidStr);
            i += size;
        }
    }

    private boolean containsUuid(String str)
    {
        boolean ret = false;
        if (serviceUuids != null && str != null)
        {
            for (String uuid : serviceUuids)
            {
                // Case is ignored, so "a7fe" and "A7FE" match.
                if (uuid.equalsIgnoreCase(str))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Every manufacturer-derived field is reset first, so a record without a valid lock payload
     * leaves -1 and null rather than earlier values.
     */
    private void applyManufacturerData(byte[] mfgData)
    {
        // Set defaults
        supraId = -1;
        supraCounter = -1;
        supraStatus = -1;
        supraSequence = -1;
        vendor = null;
        supraHeader = -1;
        dataFormat = -1;

        // Manufacturer data is decoded only when the advertised UUID list contains "A7FE".
        if (mfgData != null && checkSupraUuid())
        {
            parseSupraFormat(mfgData);
        }
    }

    private void parseSupraFormat(byte[] mfgData)
    {
        // At least 3 bytes are needed: the 16-bit header at offsets 0 and 1 and the format byte at
        // offset 2.
        if (mfgData != null && mfgData.length >= 3)
        {
            supraHeader = ByteUtil.readUInt16(1, mfgData, 0);
            dataFormat = ByteUtil.readUnsignedByte(mfgData, 2);
            if (dataFormat == 1)
            {
                // Check Manufacturer data field length.
                // The remainder should be:
                // 4 bytes of serial number
                // 1 byte of sequence count
                // 1 byte of status

                if (mfgData.length - 3 == 6)
                {

                    // Reached only when the data is exactly 9 bytes (3 header bytes plus 6). The
                    // id takes offsets 3 to 6, the sequence is at 7 and the status at 8. Any other
                    // length only logs and leaves the defaults.
                    supraId = ByteUtil.readUInt32(1, mfgData, 3);
                    // sequence counter
                    supraSequence = ByteUtil.readUnsignedByte(mfgData, 7);
                    // status
                    supraStatus = ByteUtil.readUnsignedByte(mfgData, 8);
                    // vendor is set only on this path, so a non-null vendor marks a decoded
                    // format-1 payload.
                    vendor = "Supra";

                    if (localName != null && localName.length() > 0)
                    {
                        // The counter comes from the hex text after a single dot in the local
                        // name. For example, "X.0000002A" splits into two parts, hexToBytes gives
                        // 4 bytes, and the counter is read from them. A name with no dot, or with
                        // two dots, leaves the counter at -1, as does text that hexToBytes
                        // rejects.
                        String[] parts = localName.split("\\.");
                        if (parts.length == 2)
                        {
                            byte[] bytes = StringUtils.hexToBytes(parts[1]);
                            if (bytes != null && bytes.length >= 4)
                            {
                                supraCounter = ByteUtil.readUInt32(1, bytes, 0);
                            }
                        }
                    }
                }
                else
                {
                    Logger.logInfo(AdvertisementData.class, "parseSupraFormat", "Broker format 0x01 Unexpected byte count: " + mfgData.length + ", " + StringUtils.toHexString(mfgData));
                }
            }
            else
            {
                Logger.logInfo(AdvertisementData.class, "parseSupraFormat", "Unexpected mfg data format: " + dataFormat);
            }
        }
    }

    /**
     * Each AD structure is one length byte, one type byte and length-1 data bytes. For example, 02
     * 01 06 03 09 41 42 yields type 0x01 with data [06] and type 0x09 with data [41 42], while pos
     * moves 0, 3, 7.
     */
    private static ArrayList<AdStructure> parseAdStructures(byte[] b)
    {
        int pos = 0;
        ArrayList<AdStructure> ret = new ArrayList<>();

        while (pos < b.length)
        {
            // LTV data consists of Length, Type and Value data.
            // length doesn't include the length byte, but includes the type and AD data bytes
            int length = ByteUtil.readUnsignedByte(b, pos);
            // The walk stops at the first zero length, even if nonzero bytes follow it.
            if (length == 0)
            {
                // Ignore trailing 0s
                break;
            }
            else if (pos + 1 + length > b.length)
            {
                // AD structure extends past the end of the scan record
                break;
            }
            else
            {
                // 1 byte of ad structure type
                int type = ByteUtil.readUnsignedByte(b, pos + 1);
                // remaining bytes are ad structure data
                byte[] adData = new byte[length - 1];
                // A length of 1 gives a structure with an empty data array.
                ByteUtil.copy(b, pos + 2, adData, 0, adData.length);
                AdStructure md = new AdStructure();
                md.length = length;
                md.type = type;
                md.data = adData;
                ret.add(md);
            }
            pos += 1 + length;
        }
        return ret;
    }

    /**
     * Holder for one parsed AD structure; length counts the type byte plus the data bytes.
     */
    static class AdStructure
    {
        public int length;
        public int type;
        public byte[] data;
    }

    private boolean checkSupraUuid()
    {
        // Compared against the hex strings built by addUuids, so a 16-bit entry matches only if
        // its two bytes, in record order, spell these four digits.
        return containsUuid("A7FE");
    }

    public final BluetoothDevice getDevice()
    {
        return device;
    }

    public final int getRssi()
    {
        return rssi;
    }

    public final long getSupraId()
    {
        return supraId;
    }

    public final long getSupraCounter()
    {
        return supraCounter;
    }

    public final int getSupraStatus()
    {
        return supraStatus;
    }

    public final int getSupraSequence()
    {
        return supraSequence;
    }

    public final String getVendor()
    {
        return vendor;
    }

    public final String getLocalName()
    {
        return localName;
    }

    public final boolean hasSupraUuid()
    {
        // Computed from the UUID list on each call rather than stored.
        return checkSupraUuid();
    }

    public boolean hasSupraIds()
    {
        // Both must be decoded. The id needs a 9-byte format-1 payload, and the counter
        // additionally needs the dotted local name.
        return supraId != -1 && supraCounter != -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The UUID list is not part of
     * the parcel, so a recreated instance starts with it empty and hasSupraUuid returns false.
     */
    private AdvertisementData(Parcel in)
    {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        // The array length is written ahead of the bytes, so the array can be sized before
        // readByteArray fills it.
        scanRecord = new byte[in.readInt()];
        in.readByteArray(scanRecord);
        supraId = in.readLong();
        supraCounter = in.readLong();
        supraStatus = in.readInt();
        supraSequence = in.readInt();
        supraHeader = in.readInt();
        dataFormat = in.readInt();
        localName = in.readString();
        vendor = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        // scanRecord must be non-null here, because its length is written first.
        dest.writeInt(scanRecord.length);
        dest.writeByteArray(scanRecord);
        dest.writeLong(supraId);
        dest.writeLong(supraCounter);
        dest.writeInt(supraStatus);
        dest.writeInt(supraSequence);
        dest.writeInt(supraHeader);
        dest.writeInt(dataFormat);
        dest.writeString(localName);
        dest.writeString(vendor);
    }

    public static final Parcelable.Creator<AdvertisementData> CREATOR = new Parcelable.Creator<AdvertisementData>()
    {
        public AdvertisementData createFromParcel(Parcel in)
        {
            return new AdvertisementData(in);
        }

        public AdvertisementData[] newArray(int size)
        {
            return new AdvertisementData[size];
        }
    };
}
