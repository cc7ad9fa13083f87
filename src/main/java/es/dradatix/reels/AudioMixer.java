/*
 * Mixes the original audio of the video clips with optional music into one 44.1 kHz stereo 16-bit
 * PCM timeline, encodes it to AAC, and passes it with the video to AudioTools.mux. decode turns
 * each source into a temporary raw PCM file wrapped in Pcm. render reads these files one output
 * frame at a time through Pcm.at, which resamples by time, so sources at other rates still line
 * up. encodeAac then pushes the mixed file through a MediaCodec encoder into an MPEG-4 file. Both
 * codec loops poll with 10 ms timeouts and give up after 500 rounds in a row without progress;
 * temporary files are deleted in finally blocks.
 */
package es.dradatix.reels;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Mezcla, en PCM, el audio original de los videos y la música opcional
 *  antes del muxeo final. */
final class AudioMixer {
    /**
     * Fixed output rate and channel count for both the mix and the AAC encoder; decoded sources
     * keep their own rate and channels.
     */
    static final int RATE = 44100;
    static final int CHANNELS = 2;
    /**
     * Frames per write block: 2048 frames × 2 channels × 2 bytes gives 8192-byte buffers in render
     * and encodeAac.
     */
    private static final int BLOCK = 2048;

    private AudioMixer() {}

    /**
     * Slot of one media item on the output timeline, in frames at RATE; pcm stays null when clip
     * audio is disabled or the clip has no audio track.
     */
    private static class Segment {
        long startFrame;
        long endFrame;
        long sourceStartUs;
        boolean enabled;
        Pcm pcm;
    }

    /** PCM de 16 bits en disco, leído con acceso aleatorio y una caché de bloque. */
    static class Pcm implements AutoCloseable {
        final File file;
        final RandomAccessFile raf;
        final int sampleRate;
        final int channelCount;
        /**
         * cacheStart -1 with cacheFrames 0 marks the cache as empty, so the first lookup always
         * loads. The 32768 bytes hold 8192 stereo or 16384 mono frames.
         */
        long cacheStart = -1;
        int cacheFrames = 0;
        byte[] cache = new byte[32768];

        Pcm(File file, int sampleRate, int channelCount) throws Exception {
            this.file = file;
            raf = new RandomAccessFile(file, "r");
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        /**
         * Two bytes per sample, and integer division drops a trailing partial frame; for example,
         * 176400 stereo bytes give 44100 frames.
         */
        long frames() {
            return file.length() / (channelCount * 2L);
        }

        /**
         * Frames outside the file read as 0, so a source shorter than its slot is padded with
         * silence. A miss reloads the cache starting at the requested frame, so forward reads hit
         * the disk once per block, while a step backwards forces a reload.
         */
        float sample(long frame, int channel) throws IOException {
            if (frame < 0 || frame >= frames()) return 0;
            if (frame < cacheStart || frame >= cacheStart + cacheFrames) {
                cacheStart = frame;
                raf.seek(frame * channelCount * 2L);
                int read = raf.read(cache, 0, cache.length);
                cacheFrames = Math.max(0, read / (channelCount * 2));
            }
            // The channel is clamped to the last one, so a mono source feeds both output channels.
            int index = ((int) (frame - cacheStart) * channelCount
                    + Math.min(channel, channelCount - 1)) * 2;
            // Guards against a short read near the end of the file leaving part of the cache
            // without valid data.
            if (index + 1 >= cacheFrames * channelCount * 2) return 0;
            int lo = cache[index] & 0xff;
            int hi = cache[index + 1] & 0xff;
            // Little-endian signed 16-bit scaled into [-1, 1); bytes 0x00, 0x80 give -32768, which
            // maps to -1.0.
            return ((short) (lo | (hi << 8))) / 32768f;
        }

        /** Muestra interpolada linealmente entre los dos frames más cercanos. */
        float at(double seconds, int channel) throws IOException {
            // Position in source frames, not output frames. At 44100 Hz, 0.00001 s gives 0.441, so
            // frame 0 is weighted 0.559 and frame 1 is weighted 0.441.
            double position = seconds * sampleRate;
            long index = (long) position;
            float fraction = (float) (position - index);
            return sample(index, channel) * (1 - fraction)
                    + sample(index + 1, channel) * fraction;
        }

        /**
         * The Pcm owns its backing file, so closing it also deletes the decoded data.
         */
        @Override public void close() throws IOException {
            raf.close();
            file.delete();
        }
    }

    /**
     * Returns null when the source has no audio track. Throws when the output is not 16-bit PCM,
     * or has more than two channels, or has an invalid rate. The temporary file survives only on
     * success.
     */
    static Pcm decode(Context context, Uri uri) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        File file = File.createTempFile("reel_pcm_", ".raw", context.getCacheDir());
        MediaCodec codec = null;
        boolean started = false;
        boolean success = false;
        try {
            try (FileOutputStream output = new FileOutputStream(file)) {
                extractor.setDataSource(context, uri, null);
                int track = -1;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        track = i;
                        break;
                    }
                }
                // Returning here still runs the finally block, which deletes the file because
                // success is still false.
                if (track < 0) return null;
                MediaFormat fmt = extractor.getTrackFormat(track);
                extractor.selectTrack(track);
                codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
                codec.configure(fmt, null, null, 0);
                codec.start();
                started = true;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false, outputDone = false;
                // These are first taken from the container format and may be replaced when the
                // decoder reports its real output format.
                int sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Counts consecutive loop rounds in which neither side did any work.
                int idle = 0;
                while (!outputDone) {
                    boolean progressed = false;
                    if (!inputDone) {
                        int in = codec.dequeueInputBuffer(10_000);
                        if (in >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            buffer.clear();
                            int size = extractor.readSampleData(buffer, 0);
                            // A negative size means the extractor has no samples left, so an empty
                            // buffer carrying the end-of-stream flag is queued.
                            if (size < 0) {
                                codec.queueInputBuffer(in, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(in, 0, size,
                                        extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                            progressed = true;
                        }
                    }
                    // Other negative codes, such as try-again-later, fall through and count as no
                    // progress.
                    int out = codec.dequeueOutputBuffer(info, 10_000);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = codec.getOutputFormat();
                        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                && outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                != AudioFormat.ENCODING_PCM_16BIT) {
                            throw new IOException("Formato PCM no compatible en " + uri);
                        }
                        progressed = true;
                    } else if (out >= 0) {
                        if (info.size > 0) {
                            ByteBuffer buffer = codec.getOutputBuffer(out);
                            buffer.position(info.offset);
                            buffer.limit(info.offset + info.size);
                            // Copies through a temporary array of at most 64 KiB, so a large
                            // output buffer is written in chunks.
                            byte[] bytes = new byte[Math.min(65536, info.size)];
                            while (buffer.hasRemaining()) {
                                int count = Math.min(bytes.length, buffer.remaining());
                                buffer.get(bytes, 0, count);
                                output.write(bytes, 0, count);
                            }
                        }
                        // The decoder marks its last output with end-of-stream; the buffer is
                        // released only after its bytes have been copied.
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        codec.releaseOutputBuffer(out, false);
                        progressed = true;
                    }
                    // Each round can block up to 10 ms on input and 10 ms on output, so a stalled
                    // decoder fails after at most a few seconds instead of hanging.
                    if (progressed) idle = 0;
                    else if (++idle > 500)
                        throw new IOException("El decodificador de audio no responde");
                }
                output.flush();
                // Checked after the loop, so it uses the final output format; Pcm.sample only
                // handles one or two channels.
                if (channels < 1 || channels > CHANNELS || sampleRate <= 0)
                    throw new IOException("Audio mono/estéreo requerido");
                success = true;
                return new Pcm(file, sampleRate, channels);
            }
        } finally {
            // stop is called only after a successful start, and failures during cleanup are
            // ignored so release always runs.
            if (codec != null) {
                if (started) try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            extractor.release();
            if (!success) file.delete();
        }
    }

    /**
     * The lists run in parallel by media item, and starts and ends are source times in
     * microseconds. A video takes ends minus starts; a photo takes photoSeconds and is silent.
     */
    static void render(Context context, File video, File output,
                       ArrayList<Uri> mediaUris, ArrayList<Boolean> videos,
                       ArrayList<Boolean> clipAudios, ArrayList<Long> starts,
                       ArrayList<Long> ends, int photoSeconds, boolean title,
                       Uri music, long musicStartUs, long musicEndUs,
                       long durationUs) throws Exception {
        ArrayList<Segment> segments = new ArrayList<>();
        ArrayList<Pcm> decoded = new ArrayList<>();
        Pcm musicPcm = null;
        File aac = File.createTempFile("reel_mix_", ".m4a", context.getCacheDir());
        // A title reserves 2 s at the start, where only the music plays.
        long cursorUs = title ? 2_000_000L : 0L;
        try {
            for (int i = 0; i < mediaUris.size(); i++) {
                Segment segment = new Segment();
                // Converts microseconds to frames; for example, a cursor of 2_000_000 gives frame
                // 88200.
                segment.startFrame = cursorUs * RATE / 1_000_000L;
                long length = videos.get(i)
                        ? Math.max(0, ends.get(i) - starts.get(i))
                        : photoSeconds * 1_000_000L;
                cursorUs += length;
                segment.endFrame = cursorUs * RATE / 1_000_000L;
                segment.sourceStartUs = starts.get(i);
                // Only videos with clip audio switched on are decoded; photos and muted clips stay
                // silent.
                segment.enabled = videos.get(i) && clipAudios.get(i);
                if (segment.enabled) {
                    segment.pcm = decode(context, mediaUris.get(i));
                    // decoded collects every opened Pcm so the outer finally block can close it.
                    if (segment.pcm != null) decoded.add(segment.pcm);
                }
                segments.add(segment);
            }
            // Music without an audio track is an error, while a clip without one just stays
            // silent.
            if (music != null) {
                musicPcm = decode(context, music);
                if (musicPcm == null)
                    throw new IOException("La música no tiene pista de audio");
                decoded.add(musicPcm);
            }
            if (musicPcm == null && decoded.isEmpty())
                throw new IOException("No hay sonido para mezclar");

            File pcm = File.createTempFile("reel_mix_out_", ".raw", context.getCacheDir());
            try {
                // Ceiling division keeps a partial last frame: 1_000_001 µs gives 44100.0441,
                // rounded up to 44101 frames.
                long totalFrames = (durationUs * RATE + 999_999) / 1_000_000L;
                try (FileOutputStream pcmOutput = new FileOutputStream(pcm)) {
                    byte[] bytes = new byte[BLOCK * CHANNELS * 2];
                    long musicSpan = Math.max(0, musicEndUs - musicStartUs);
                    // Frames are visited in increasing order, so the segment index only moves
                    // forward, and the whole pass is linear.
                    int segmentIndex = 0;
                    for (long first = 0; first < totalFrames; first += BLOCK) {
                        int frames = (int) Math.min(BLOCK, totalFrames - first);
                        int offset = 0;
                        for (int f = 0; f < frames; f++) {
                            long frame = first + f;
                            // Skips segments that have already ended, including zero-length ones;
                            // past the last segment, current is null and only music remains.
                            while (segmentIndex < segments.size()
                                    && frame >= segments.get(segmentIndex).endFrame)
                                segmentIndex++;
                            Segment current = segmentIndex < segments.size()
                                    ? segments.get(segmentIndex) : null;
                            for (int channel = 0; channel < CHANNELS; channel++) {
                                float value = 0;
                                // A music span of zero disables the music even though it was
                                // decoded.
                                if (musicPcm != null && musicSpan > 0) {
                                    // La música se repite en bucle dentro de su tramo
                                    long timeline = frame * 1_000_000L / RATE;
                                    long position = musicStartUs
                                            + (timeline % musicSpan);
                                    value += musicPcm.at(position / 1_000_000d,
                                            channel) * 0.60f;
                                }
                                // The startFrame check keeps clip audio silent before its slot
                                // begins, for example during the title gap.
                                if (current != null && current.enabled
                                        && current.pcm != null
                                        && frame >= current.startFrame) {
                                    // Offset inside the slot, added to the trimmed start of the
                                    // clip in its source.
                                    double timeline = (frame - current.startFrame)
                                            * 1_000_000d / RATE;
                                    double position = (current.sourceStartUs
                                            + timeline) / 1_000_000d;
                                    value += current.pcm.at(position, channel) * 0.85f;
                                }
                                // Saturación suave para evitar recortes bruscos
                                value = (float) Math.tanh(value);
                                short sample = (short) Math.round(
                                        Math.max(-1, Math.min(1, value)) * Short.MAX_VALUE);
                                // Written little-endian, which is the layout Pcm.sample reads and
                                // the encoder expects.
                                bytes[offset++] = (byte) (sample & 0xff);
                                bytes[offset++] = (byte) ((sample >>> 8) & 0xff);
                            }
                        }
                        pcmOutput.write(bytes, 0, offset);
                    }
                }
                // The AAC file and durationUs are passed to AudioTools.mux together with the
                // video.
                encodeAac(pcm, aac);
                AudioTools.mux(context, video, Uri.fromFile(aac), output,
                        durationUs, 0, durationUs);
            } finally {
                // The raw mix is deleted even if encoding or muxing fails.
                pcm.delete();
            }
        } finally {
            // Each close deletes that source's PCM file, and errors are ignored so every file is
            // still attempted.
            for (Pcm item : decoded) {
                try { item.close(); } catch (Exception ignored) {}
            }
            aac.delete();
        }
    }

    /**
     * Reads interleaved 16-bit PCM at RATE and CHANNELS and encodes it as AAC-LC at 160 kbit/s
     * into an MPEG-4 file.
     */
    static void encodeAac(File pcm, File output) throws Exception {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        boolean encoderStarted = false, muxerStarted = false;
        try (FileInputStream input = new FileInputStream(pcm)) {
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 160000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            encoderStarted = true;
            muxer = new MediaMuxer(output.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            long frame = 0;
            boolean inputDone = false, outputDone = false;
            int idle = 0;
            byte[] bytes = new byte[BLOCK * CHANNELS * 2];
            while (!outputDone) {
                boolean progressed = false;
                if (!inputDone) {
                    int in = encoder.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(in);
                        buffer.clear();
                        // Reads no more than the input buffer can hold, so a put never overflows
                        // it.
                        int count = input.read(bytes, 0,
                                Math.min(bytes.length, buffer.remaining()));
                        if (count < 0) {
                            // Timestamps come from the frames queued so far; after 8192 bytes,
                            // which is 2048 stereo frames, the next buffer gets 46439 µs.
                            encoder.queueInputBuffer(in, 0, 0,
                                    frame * 1_000_000L / RATE,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(bytes, 0, count);
                            encoder.queueInputBuffer(in, 0, count,
                                    frame * 1_000_000L / RATE, 0);
                            frame += count / (CHANNELS * 2);
                        }
                        progressed = true;
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, 10_000);
                // The track can be added only once the encoder reports its output format, so the
                // muxer starts here and not before.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                    progressed = true;
                } else if (out >= 0) {
                    // Codec-config buffers are not written as samples, because the track format
                    // taken from getOutputFormat already carries that data.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = encoder.getOutputBuffer(out);
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(out, false);
                    progressed = true;
                }
                if (progressed) idle = 0;
                else if (++idle > 500)
                    throw new IOException("El codificador AAC no responde");
            }
        } finally {
            // Cleanup stops only what was started; the encoder is always released, and the muxer
            // is released whenever it was created.
            if (encoderStarted) try { encoder.stop(); } catch (Exception ignored) {}
            encoder.release();
            if (muxer != null) {
                if (muxerStarted) try { muxer.stop(); } catch (Exception ignored) {}
                muxer.release();
            }
        }
    }
}
