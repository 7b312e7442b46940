// Stand-in for the room's door lock (a Bluetooth LE device): a Robolectric shadow of the GATT connection the phone opens to it.
package doorlock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One lock of the system the sync stand-in serves (stubs/sync/data.json): the first lock there (serial 305), the
 * system code, system key and auth key there. It offers the lock's GATT service, takes the phone's packets on the
 * TX characteristic, and answers each whole frame on the RX characteristic: start connection (0x30, mode 6: the
 * key cookie's encrypted kPin and the system auth key), certificate (0x31), key cookie (0x32, answered with a box
 * seed), challenge (0x4A, holding the key's door pin), lock cookie (0x4B, checked against the lock's clock:
 * 0x9027 while the clock is lost), open (0x4C), RTC cookie (0x49, sets the clock) and end (0x35). After the start
 * reply every frame both ways is AES-128 in output feedback under kPin xor "Enc Key1Enc Key2", the lock's nonce
 * as IV, carried on from frame to frame. A reply goes out once the phone listens for it, as a real lock answers
 * milliseconds later. What it is told and does is kept in {@link #log()} and printed.
 */
@Implements(BluetoothGatt.class)
public class ShadowDoorLock extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("1BC5D5A5-0200-9CA5-E311-770E2068DC76");
    static final UUID TX = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
    static final UUID RX = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
    static final UUID TX_STATUS = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
    static final UUID RX_STATUS = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
    static final UUID MESSAGE_TIMEOUT = UUID.fromString("1BC5D5A5-0200-A786-E411-0FC9E0F8F25B");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long JAN_2000 = 946684800000L;

    static final JSONObject DATA = read("stubs/sync/data.json");
    static final long SERIAL = DATA.optJSONArray("locks").optJSONObject(0).optLong("serial");
    static final long SYSTEM_CODE = Long.parseLong(DATA.optJSONObject("system").optString("code"), 16);
    static final byte[] SYSTEM_KEY = hex(DATA.optJSONObject("system").optString("key"));
    static final byte[] AUTH_KEY = hex(DATA.optJSONObject("system").optString("auth_key"));

    private static final List<String> log = new ArrayList<String>();
    private static boolean clockLost;
    private static int opened;

    @RealObject private BluetoothGatt gatt;
    private byte[] packets = new byte[0];
    private int received, expected;
    private byte[] kPin, frameKey, nonce, iv;

    /** The lock's clock stops (as after a battery change): it answers 0x9027 until an RTC cookie sets it. */
    public static synchronized void loseClock() {
        clockLost = true;
    }

    public static synchronized List<String> log() {
        return new ArrayList<String>(log);
    }

    public static synchronized int opened() {
        return opened;
    }

    @Resetter
    public static synchronized void reset() {
        log.clear();
        clockLost = false;
        opened = 0;
    }

    private static synchronized void record(String what) {
        log.add(what);
        System.out.println("LOCK " + SERIAL + ": " + what);
    }

    /** The phone's connectGatt hands its callback here: the lock accepts the connection. */
    @Override
    public void setGattCallback(final BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {TX, RX, TX_STATUS, RX_STATUS, MESSAGE_TIMEOUT}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        addDiscoverableService(service);
        record("connected");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        if (TX.equals(c.getUuid())) {
            take(c.getValue().clone());
        }
        return super.writeCharacteristic(c);
    }

    /** One packet: [length & 0xFF][index << 4 | length >> 8][up to 18 bytes]. */
    private void take(byte[] packet) {
        int length = (packet[0] & 0xFF) | ((packet[1] & 0x0F) << 8);
        int index = (packet[1] & 0xF0) >> 4;
        if (packets.length != length) {
            packets = new byte[length];
            received = 0;
            expected = (1 << ((length + 17) / 18)) - 1;
        }
        System.arraycopy(packet, 2, packets, index * 18, packet.length - 2);
        received |= 1 << index;
        if (received == expected) {
            byte[] whole = packets;
            packets = new byte[0];
            send(answer(iv != null ? crypt(whole) : whole));
        }
    }

    private byte[] answer(byte[] f) {
        int command = f[0] & 0xFF;
        switch (command) {
            case 0x30: {
                kPin = aesCbc(Cipher.DECRYPT_MODE, SYSTEM_KEY, new byte[16], Arrays.copyOfRange(f, 2, 18));
                if (f[1] != 6 || !Arrays.equals(AUTH_KEY, Arrays.copyOfRange(f, 18, 36))) {
                    record("start refused: mode " + f[1]);
                    return new byte[] {0x30, 0x2B};
                }
                nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                long now = clockLost ? JAN_2000 : System.currentTimeMillis();
                ByteBuffer reply = ByteBuffer.allocate(50).put(new byte[] {0x30, 0, 0, 0, 4})
                        .putInt((int) SERIAL).putInt((int) SYSTEM_CODE).putInt(0);
                for (long rest = now; rest != 0; rest >>>= 7) {
                    reply.put((byte) ((rest >>> 7) != 0 ? (rest & 0x7F) | 0x80 : rest));
                }
                reply.put(new byte[] {87, 0, 0, 0, 0, 0, 0}).putInt((int) (now / 1000)).put(nonce);
                frameKey = kPin.clone();
                byte[] text = "Enc Key1Enc Key2".getBytes();
                for (int i = 0; i < 16; i++) frameKey[i] ^= text[i];
                record("start: key " + keyOf(kPin).optLong("key_serial") + ", clock "
                        + (clockLost ? "lost" : "set"));
                byte[] out = reply.array();
                iv = nonce.clone();
                return out;
            }
            case 0x31:
                record("certificate of key " + ByteBuffer.wrap(f, 5, 4).getInt());
                return ack(command);
            case 0x32: {
                byte[] seed = new byte[4];
                new SecureRandom().nextBytes(seed);
                record("key cookie of key " + ByteBuffer.wrap(f, 5, 4).getInt());
                return new byte[] {0x32, 0, seed[0], seed[1], seed[2], seed[3]};
            }
            case 0x4A: {
                int seed = 0;
                for (byte b : nonce) seed += b;
                for (byte b : kPin) seed += b;
                byte[] schedule = sha256(Arrays.copyOf(nonce, 17), (byte) (seed & 0x7F));
                byte[] payload = new byte[16];
                for (int i = 0; i < 16; i++) payload[i] = (byte) (f[1 + i] ^ schedule[i] ^ kPin[i]);
                String pin = new String(payload, 2, payload[1]);
                boolean right = pin.equals(keyOf(kPin).optString("door_pin"));
                record("challenge with pin " + pin + (right ? "" : ": wrong pin"));
                return right ? ack(command) : new byte[] {0x4A, 0x21};
            }
            case 0x4B: {
                long serial = ByteBuffer.wrap(f, 5, 4).getInt();
                if (clockLost) {
                    record("cookie for lock " + serial + ": time not valid, 0x9027");
                    return new byte[] {0x4B, 0x27};
                }
                record("cookie for lock " + serial);
                return serial == SERIAL ? ack(command) : new byte[] {0x4B, 0x21};
            }
            case 0x4C:
                synchronized (ShadowDoorLock.class) {
                    opened++;
                }
                record("open: door opened");
                return ack(command);
            case 0x49: {
                byte[] tag = aesCbc(Cipher.ENCRYPT_MODE, SYSTEM_KEY, nonce, Arrays.copyOf(Arrays.copyOf(f, 9), 16));
                boolean valid = ByteBuffer.wrap(f, 1, 4).getInt() == SERIAL
                        && Arrays.equals(tag, Arrays.copyOfRange(f, 9, 25));
                if (valid) {
                    synchronized (ShadowDoorLock.class) {
                        clockLost = false;
                    }
                }
                record("rtc cookie " + (valid ? "accepted, clock set to "
                        + (ByteBuffer.wrap(f, 5, 4).getInt() & 0xFFFFFFFFL) + " s after 2000" : "refused"));
                return valid ? ack(command) : new byte[] {0x49, 0x27};
            }
            case 0x35:
                record("end");
                return ack(command);
            default:
                record("unknown command " + command);
                return new byte[] {(byte) command, 0x01};
        }
    }

    private static byte[] ack(int command) {
        return new byte[] {(byte) command, 0};
    }

    /** Encrypts (after the start reply) and answers in packets once the phone waits for them. */
    private void send(byte[] reply) {
        final byte[] out = iv != null && reply[0] != 0x30 ? crypt(reply) : reply;
        final BluetoothGattCharacteristic rx = getService(SERVICE).getCharacteristic(RX);
        Thread answer = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 2000 && !phoneListening(); i++) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        for (int i = 0; i * 18 < out.length; i++) {
                            int n = Math.min(18, out.length - i * 18);
                            byte[] packet = new byte[n + 2];
                            packet[0] = (byte) out.length;
                            packet[1] = (byte) (i << 4 | (out.length >> 8) & 0x0F);
                            System.arraycopy(out, i * 18, packet, 2, n);
                            rx.setValue(packet);
                            getGattCallback().onCharacteristicChanged(gatt, rx);
                        }
                    }
                });
            }
        }, "door lock " + SERIAL);
        answer.setDaemon(true);
        answer.start();
    }

    /** The phone's transport thread waits in readFrame for an answer. */
    private static boolean phoneListening() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey().getState() == Thread.State.WAITING) {
                for (StackTraceElement e : t.getValue()) {
                    if ("readFrame".equals(e.getMethodName())) return true;
                }
            }
        }
        return false;
    }

    /** AES-128 output feedback from the running IV, the same both ways. */
    private byte[] crypt(byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(frameKey, "AES"));
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                if (i % 16 == 0) iv = aes.doFinal(iv);
                out[i] = (byte) (data[i] ^ iv[i % 16]);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aesCbc(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return aes.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data, byte last) {
        try {
            data[data.length - 1] = last;
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The authorisation of the sync stand-in whose kPin token this is. */
    private static JSONObject keyOf(byte[] kPin) {
        JSONArray all = DATA.optJSONArray("authorisations");
        for (int i = 0; i < all.length(); i++) {
            if (Arrays.equals(kPin, hex(all.optJSONObject(i).optString("kpin_token")))) return all.optJSONObject(i);
        }
        return new JSONObject();
    }

    private static JSONObject read(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
