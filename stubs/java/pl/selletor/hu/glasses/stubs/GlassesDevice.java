package pl.selletor.hu.glasses.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the glasses (a device these machines lack): their state and their command logic,
 * shared by the Bluetooth side (BluetoothGlasses) and the USB side (UsbGlassesConnection).
 * A request frame holds the command code at base, the protocol version at base+4 and the
 * parameters from base+8; the status frame echoes the code at base, the status at base+1 and
 * carries its values from base+4. Every answer is computed from the state below.
 */
public class GlassesDevice {
    public static final int STATUS_OK = 0x51, STATUS_WRONG_VERSION = 4, STATUS_ERROR_PARAMETER = 5;
    public static final int RECORD = 116, RECORD_V2 = 84, SLOTS = 5;

    public long protocolVersion = 3, deviceId = 4711;
    public String firmwareVersion = "1.0.0";
    public byte[] bdAddress = {0x00, 0x1A, 0x7D, (byte) 0xDA, 0x71, 0x13};
    public int hardwareMajor = 2, hardwareMinor = 1;
    public long charging = 1, mains = 0;
    public float batteryVoltage = 3.9f;
    public LocalDateTime clock;
    public int clockDayOfWeek;
    public int testColor;
    public int isPlaying, slot, volume = 500, bass = 7, bassFreq, treble, trebleFreq, updated;
    public float brightness = 0.5f;
    public long loadDate = 1700000000L;
    /** Five V1 metadata records of RECORD bytes; a record with create date 0 is an empty slot. */
    public byte[] records = new byte[SLOTS * RECORD];
    /** Sounds held: id -> bytes stored so far; a sound is listed once all of its bytes are in. */
    public final Map<Long, ByteArrayOutputStream> sounds = new LinkedHashMap<>();
    public final Map<Long, Integer> soundLengths = new LinkedHashMap<>();
    public final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    public byte[] firmware;
    public final int[] playCounts = new int[SLOTS];

    /** Set by the last command: bytes sent after the status, and bytes taken in (-1: stream). */
    public byte[] dataOut = new byte[0];
    public int dataInLength;
    private int dataInCode;
    private long dataInSound;
    private final ByteArrayOutputStream dataIn = new ByteArrayOutputStream();

    public GlassesDevice() {
        setRecord(0, 101, 11, 1690000000L, 185, "Tavaszi fények", "anna");
        setRecord(1, 102, 12, 1690100000L, 62, "Nyári eső", "bela");
        setRecord(2, 103, 11, 1690200000L, 3601, "Őszi köd", "anna");
        setRecord(3, 104, 13, 1690300000L, 240, "Téli csend", "csaba");
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        sound.write(new byte[]{'I', 'D', '3', 4}, 0, 4);
        sounds.put(9001L, sound);
        soundLengths.put(9001L, 4);
        playCounts[0] = 3;
        playCounts[2] = 1;
    }

    public synchronized void setRecord(int i, long id, long userId, long createDate, long length, String title, String user) {
        ByteBuffer b = ByteBuffer.wrap(records, i * RECORD, RECORD).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) id).putInt((int) userId).putInt((int) createDate).putInt((int) length).put((byte) 2);
        byte[] record = new byte[RECORD - 17];
        byte[] t = title.getBytes(java.nio.charset.Charset.forName("ISO-8859-2"));
        byte[] u = user.getBytes(java.nio.charset.Charset.forName("ISO-8859-2"));
        System.arraycopy(t, 0, record, 0, Math.min(t.length, 66));
        System.arraycopy(u, 0, record, 67, Math.min(u.length, 31));
        b.put(record);
    }

    public synchronized String title(int i) {
        return new String(records, i * RECORD + 17, 67, java.nio.charset.Charset.forName("ISO-8859-2")).split("\0")[0];
    }

    private boolean slotFilled(int i) {
        return ByteBuffer.wrap(records).order(ByteOrder.LITTLE_ENDIAN).getInt(i * RECORD + 8) != 0;
    }

    public synchronized byte[] soundIds() {
        ByteBuffer ids = ByteBuffer.allocate(sounds.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (Map.Entry<Long, ByteArrayOutputStream> e : sounds.entrySet()) {
            if (e.getValue().size() == soundLengths.get(e.getKey())) {
                ids.putInt((int) (long) e.getKey());
            }
        }
        return java.util.Arrays.copyOf(ids.array(), ids.position());
    }

    /**
     * Usage data: the play count of each slot, none while nothing has been played. Sensor data:
     * battery voltage and brightness.
     */
    public byte[] usageData() {
        if (java.util.Arrays.stream(playCounts).allMatch(count -> count == 0)) {
            return new byte[0];
        }
        ByteBuffer b = ByteBuffer.allocate(SLOTS * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int count : playCounts) {
            b.putInt(count);
        }
        return b.array();
    }

    private byte[] sensorData() {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(batteryVoltage).putFloat(brightness).array();
    }

    private static int bcd(byte b) {
        return (b & 0xFF) / 16 * 10 + (b & 0xFF) % 16;
    }

    public synchronized byte[] command(byte[] frame, int base) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        byte[] status = new byte[64];
        ByteBuffer out = ByteBuffer.wrap(status).order(ByteOrder.LITTLE_ENDIAN);
        int code = frame[base] & 0xFF;
        status[base] = frame[base];
        status[base + 1] = (byte) STATUS_OK;
        dataOut = new byte[0];
        dataInLength = 0;
        dataInCode = code;
        dataIn.reset();
        if (in.getInt(base + 4) != 3) {
            status[base + 1] = STATUS_WRONG_VERSION;
            return status;
        }
        int p = base + 8;
        switch (code) {
            case 0x01: // version
                out.putInt(base + 4, (int) protocolVersion).putInt(base + 8, (int) deviceId);
                byte[] fw = firmwareVersion.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(fw, 0, status, base + 12, Math.min(fw.length, 11));
                System.arraycopy(bdAddress, 0, status, base + 24, 6);
                out.putShort(base + 30, (short) hardwareMajor).putShort(base + 32, (short) hardwareMinor);
                break;
            case 0x02: // clock, BCD
                clockDayOfWeek = bcd(frame[p]);
                clock = LocalDateTime.of(2000 + bcd(frame[p + 3]), bcd(frame[p + 2]), bcd(frame[p + 1]),
                        bcd(frame[p + 7]), bcd(frame[p + 6]), bcd(frame[p + 5]));
                break;
            case 0x04: // test colour, R G B A
                testColor = (frame[p + 3] & 0xFF) << 24 | (frame[p] & 0xFF) << 16 | (frame[p + 1] & 0xFF) << 8 | (frame[p + 2] & 0xFF);
                break;
            case 0x08: // colour movies (USB)
            case 0x0C: // colour movies (Bluetooth)
                if (in.getInt(p) != records.length) {
                    status[base + 1] = STATUS_ERROR_PARAMETER;
                } else {
                    dataInLength = records.length;
                }
                break;
            case 0x10: // battery
                out.putInt(base + 4, (int) charging).putFloat(base + 8, batteryVoltage).putInt(base + 12, (int) mains);
                break;
            case 0x20: { // MP3 upload, resumed from what is held
                dataInSound = in.getInt(p) & 0xFFFFFFFFL;
                int length = in.getInt(p + 4);
                if (!sounds.containsKey(dataInSound) || soundLengths.get(dataInSound) != length) {
                    sounds.put(dataInSound, new ByteArrayOutputStream());
                    soundLengths.put(dataInSound, length);
                }
                int held = sounds.get(dataInSound).size();
                out.putInt(base + 4, held);
                dataInLength = length - held;
                break;
            }
            case 0x40: // MP3 list
                dataOut = soundIds();
                out.putInt(base + 4, dataOut.length / 4);
                break;
            case 0x60: // usage data
            case 0x61: // sensor data
                dataOut = code == 0x60 ? usageData() : sensorData();
                out.putInt(base + 4, 1).putInt(base + 8, dataOut.length);
                break;
            case 0x64: { // play state
                long state = in.getInt(p);
                if ((state & 1) != 0) isPlaying = 1;
                if ((state & 2) != 0) isPlaying = 0;
                if ((state & 4) != 0) volume = in.getInt(p + 4);
                if ((state & 8) != 0) volume = Math.max(0, Math.min(1000, volume + in.getInt(p + 4)));
                if ((state & 16) != 0) {
                    bass = frame[p + 8];
                    bassFreq = frame[p + 9];
                    treble = frame[p + 10];
                    trebleFreq = frame[p + 11];
                }
                if ((state & 32) != 0 && frame[p + 12] >= 0 && frame[p + 12] < SLOTS) {
                    slot = frame[p + 12];
                    isPlaying = slotFilled(slot) ? 1 : 0;
                    playCounts[slot] += isPlaying;
                }
                if ((state & 64) != 0) brightness = in.getFloat(p + 16);
                status[base + 4] = (byte) isPlaying;
                status[base + 5] = (byte) slot;
                status[base + 6] = (byte) updated;
                out.putInt(base + 8, volume).putFloat(base + 16, brightness).putInt(base + 20, (int) loadDate);
                status[base + 12] = (byte) bass;
                status[base + 14] = (byte) treble;
                break;
            }
            case 0x70: { // colour-movie metadata, V2 records for protocol 2 and below
                status[base + 4] = (byte) updated;
                updated = 0;
                int size = protocolVersion <= 2 ? RECORD_V2 : RECORD;
                dataOut = new byte[SLOTS * size];
                for (int i = 0; i < SLOTS; i++) {
                    System.arraycopy(records, i * RECORD, dataOut, i * size, size);
                }
                break;
            }
            case 0x80: // MP3 stream
                dataInLength = -1;
                break;
            case 0xFE: // firmware
                dataInLength = in.getInt(p);
                if (dataInLength <= 0) {
                    status[base + 1] = STATUS_ERROR_PARAMETER;
                }
                break;
            default:
                status[base + 1] = STATUS_ERROR_PARAMETER;
        }
        return status;
    }

    /** Takes data-phase bytes of the last command. */
    public synchronized void dataIn(byte[] data, int off, int len) {
        if (dataInLength == -1) {
            streamed.write(data, off, len);
            return;
        }
        if (dataInCode == 0x20) {
            sounds.get(dataInSound).write(data, off, len);
            return;
        }
        dataIn.write(data, off, len);
        if (dataIn.size() < dataInLength) {
            return;
        }
        if (dataInCode == 0xFE) {
            firmware = dataIn.toByteArray();
            // the image starts with its 12-byte, NUL-padded version text
            firmwareVersion = new String(firmware, 0, Math.min(12, firmware.length), StandardCharsets.US_ASCII).split("\0")[0];
        } else {
            records = dataIn.toByteArray();
            updated = 1;
            loadDate = System.currentTimeMillis() / 1000;
        }
    }
}
