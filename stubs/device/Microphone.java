// Stand-in for the device's microphone (test scope, under Robolectric): plays a mono WAV file, 16-bit
// PCM or 32-bit float, into AudioRecord in real time as float samples, then silence after its end.
package device;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Decodes the WAV once into floats; each read waits until its frames fall due, timed from the
 * first read, and advances one shared sample count.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final float[] samples;
    private final int rate;
    private long played;
    private long startNanos;

    public Microphone(Path wav) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int format = 1, bits = 16, rate = 44100;
        in.position(12);
        while (in.remaining() >= 8) {
            int id = in.getInt(), size = in.getInt(), chunk = in.position();
            if (id == 0x20746d66) { // "fmt "
                format = in.getShort();
                in.getShort(); // channels: mono
                rate = in.getInt();
                in.position(chunk + 14);
                bits = in.getShort();
            } else if (id == 0x61746164) { // "data"
                break;
            }
            in.position(chunk + size + (size & 1));
        }
        this.rate = rate;
        boolean isFloat = format == 3 && bits == 32;
        samples = new float[in.remaining() / (bits / 8)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = isFloat ? in.getFloat() : in.getShort() / 32768f;
        }
    }

    /** Length of the recording in milliseconds. */
    public long millis() {
        return samples.length * 1000L / rate;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        int frames = sizeInBytes / 4;
        long due = startNanos + (played + frames) * 1_000_000_000L / rate;
        try {
            // isBlocking is ignored: reads always wait, unlike AudioRecord's non-blocking reads.
            Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        buffer.order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++, played++) {
            buffer.putFloat(played < samples.length ? samples[(int) played] : 0f);
        }
        return frames * 4;
    }
}
