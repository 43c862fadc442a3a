/*
 * Writes 16-bit PCM to a WAV file while a recording is active. start() creates a timestamped file
 * and writes a 44-byte header with zero sizes, and feed() appends little-endian samples after it.
 * stop() seeks back to rewrite the header with the final byte count before closing. The methods
 * that touch the file are synchronized on the single instance, so feed calls and start or stop
 * calls do not interleave; forceClose() drops the file without rewriting the header.
 */
package com.ixtetro.voice.client.audio;

import com.ixtetro.voice.IxtetroVoice;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VoiceRecorder {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int WAV_HEADER_SIZE = 44;
    private static final DateTimeFormatter FILE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private static final VoiceRecorder INSTANCE = new VoiceRecorder();
    private final AtomicBoolean recording = new AtomicBoolean(false);
    private volatile RandomAccessFile raf;
    private volatile Path currentFile;
    private volatile long totalDataBytes;

    private VoiceRecorder() {
    }

    public static VoiceRecorder get() {
        return INSTANCE;
    }

    public boolean isRecording() {
        return recording.get();
    }

    public Path getCurrentFile() {
        return currentFile;
    }

    public synchronized boolean start(Path gameDir) {
        // Returns false rather than opening a second file while one is being recorded.
        if (recording.get()) return false;
        try {
            Path dir = gameDir.resolve("voxasvoice-recordings");
            Files.createDirectories(dir);
            String fileName = "voice_" + LocalDateTime.now().format(FILE_FMT) + ".wav";
            currentFile = dir.resolve(fileName);
            raf = new RandomAccessFile(currentFile.toFile(), "rw");
            totalDataBytes = 0;
            // The header goes in first with size 0 so samples land after byte 44; stop() fills in
            // the real sizes.
            writeWavHeader(raf, 0);
            recording.set(true);
            IxtetroVoice.LOGGER.info("Voice recording started: {}", currentFile.getFileName());
            return true;
        } catch (IOException e) {
            IxtetroVoice.LOGGER.error("Failed to start voice recording: {}", e.getMessage());
            // closeQuietly releases a partly opened file and clears the path, leaving the recorder
            // idle.
            closeQuietly();
            return false;
        }
    }

    public synchronized void feed(short[] pcm) {
        // Calls are ignored while idle, so the capture thread can feed every frame
        // unconditionally.
        if (raf == null || !recording.get()) return;
        byte[] bytes = pcmToBytes(pcm);
        try {
            raf.write(bytes);
            totalDataBytes += bytes.length;
        } catch (IOException e) {
            IxtetroVoice.LOGGER.error("Voice recording write error: {}", e.getMessage());
            // A write failure ends the recording through stop(), which still tries to finalize the
            // header for what was written.
            stop();
        }
    }

    public synchronized Path stop() {
        // Only the call that flips recording from true to false finalizes; a repeated stop returns
        // null.
        if (!recording.compareAndSet(true, false)) return null;
        try {
            if (raf != null) {
                // writeWavHeader writes at the current position, so the seek puts the final sizes
                // over the placeholder header.
                raf.seek(0);
                writeWavHeader(raf, totalDataBytes);
                raf.close();
            }
            Path saved = currentFile;
            IxtetroVoice.LOGGER.info("Voice recording saved: {} ({} bytes)", saved.getFileName(), totalDataBytes);
            raf = null;
            currentFile = null;
            totalDataBytes = 0;
            return saved;
        } catch (IOException e) {
            IxtetroVoice.LOGGER.error("Failed to finalize voice recording: {}", e.getMessage());
            closeQuietly();
            return null;
        }
    }

    public synchronized void forceClose() {
        // Called from VoiceCapture.shutdown(): closes without seeking back, so the file keeps the
        // zero sizes written at start.
        recording.set(false);
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            if (raf != null) raf.close();
        } catch (IOException ignored) {
        }
        raf = null;
        currentFile = null;
        totalDataBytes = 0;
    }

    /** Also writes the server's per-player recordings (core.recording.VoiceRecorder). */
    public static byte[] pcmToBytes(short[] pcm) {
        // Two bytes per sample, low byte first; e.g. -2 becomes 0xFE, 0xFF.
        ByteBuffer buf = ByteBuffer.allocate(pcm.length * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) buf.putShort(s);
        return buf.array();
    }

    public static void writeWavHeader(RandomAccessFile out, long dataSize) throws IOException {
        // For 48 kHz mono 16-bit this gives 96000 bytes per second and 2 bytes per sample frame.
        int byteRate = SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8);
        int blockAlign = CHANNELS * (BITS_PER_SAMPLE / 8);
        // The RIFF size counts everything after its own 8 bytes, which is the 36 remaining header
        // bytes plus the data, e.g. 96036 for one second.
        long chunkSize = 36 + dataSize;
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE);
        header.order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 'R');
        header.put((byte) 'I');
        header.put((byte) 'F');
        header.put((byte) 'F');
        header.putInt((int) chunkSize);
        header.put((byte) 'W');
        header.put((byte) 'A');
        header.put((byte) 'V');
        header.put((byte) 'E');
        header.put((byte) 'f');
        header.put((byte) 'm');
        header.put((byte) 't');
        header.put((byte) ' ');
        header.putInt(16);
        // Format tag 1 is uncompressed PCM, following a fmt chunk length of 16 bytes.
        header.putShort((short) 1);
        header.putShort((short) CHANNELS);
        header.putInt(SAMPLE_RATE);
        header.putInt(byteRate);
        header.putShort((short) blockAlign);
        header.putShort((short) BITS_PER_SAMPLE);
        header.put((byte) 'd');
        header.put((byte) 'a');
        header.put((byte) 't');
        header.put((byte) 'a');
        // Data chunk size in bytes, the count stop() passes in.
        header.putInt((int) dataSize);
        out.write(header.array());
    }
}
