// Stand-in for the door lock's Bluetooth LE advertisement: a Robolectric shadow of the adapter whose scan sees the lock.
package doorlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Each scan that starts hears the lock of {@link ShadowDoorLock} once at RSSI -60, as the framework reads a lock:
 * the 16-bit service UUID A7FE, a local name ending in "." and the system code in hex, and 9 bytes of
 * manufacturer data (2-byte header, format 1, the lock serial, a sequence byte, status 0).
 */
@Implements(BluetoothAdapter.class)
public class ShadowLockAdvertisement extends ShadowBluetoothAdapter {
    static final String ADDRESS = "C0:1D:00:00:01:31";

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started) {
            final BluetoothDevice lock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (getLeScanCallbacks().contains(callback)) callback.onLeScan(lock, -60, record());
                }
            });
        }
        return started;
    }

    static byte[] record() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] {3, 0x02, (byte) 0xA7, (byte) 0xFE}, 0, 4);
        byte[] name = String.format(Locale.ROOT, "KB%d.%08X", ShadowDoorLock.SERIAL, ShadowDoorLock.SYSTEM_CODE).getBytes();
        ad.write(name.length + 1);
        ad.write(0x09);
        ad.write(name, 0, name.length);
        long serial = ShadowDoorLock.SERIAL;
        ad.write(new byte[] {10, (byte) 0xFF, 0x00, 0x01, 0x01, (byte) (serial >> 24), (byte) (serial >> 16),
                (byte) (serial >> 8), (byte) serial, 1, 0}, 0, 11);
        return ad.toByteArray();
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
    }
}
