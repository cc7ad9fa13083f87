package es.dradatix.reels;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Detecta, convierte a AAC y muxea la pista de audio junto al vídeo. */
final class AudioTools {
    private AudioTools() {}

    /** True when the first audio track of the file is AAC. */
    static boolean isAac(Context context, Uri uri) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int track = track(extractor, "audio/");
            return track >= 0 && MediaFormat.MIMETYPE_AUDIO_AAC.equals(
                    extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME));
        } finally {
            extractor.release();
        }
    }

    /**
     * Re-encodes the file's audio as AAC-LC at 44.1 kHz stereo, on the same timeline as the
     * source, so a span chosen on the original still points at the same music.
     */
    static void transcode(Context context, Uri uri, File output) throws Exception {
        File raw = File.createTempFile("reel_transcode_", ".raw", context.getCacheDir());
        try (AudioMixer.Pcm pcm = AudioMixer.decode(context, uri)) {
            if (pcm == null) throw new IOException("La música no tiene pista de audio");
            // Pcm.at interpolates, so any source rate is read at RATE frame by frame.
            long frames = pcm.frames() * AudioMixer.RATE / pcm.sampleRate;
            try (FileOutputStream out = new FileOutputStream(raw)) {
                byte[] bytes = new byte[4096 * AudioMixer.CHANNELS];
                int offset = 0;
                for (long frame = 0; frame < frames; frame++) {
                    for (int channel = 0; channel < AudioMixer.CHANNELS; channel++) {
                        float value = pcm.at(frame / (double) AudioMixer.RATE, channel);
                        short sample = (short) Math.round(Math.max(-1, Math.min(1, value)) * Short.MAX_VALUE);
                        bytes[offset++] = (byte) (sample & 0xff);
                        bytes[offset++] = (byte) ((sample >>> 8) & 0xff);
                    }
                    if (offset == bytes.length) { out.write(bytes, 0, offset); offset = 0; }
                }
                out.write(bytes, 0, offset);
            }
            AudioMixer.encodeAac(raw, output);
        } finally {
            raw.delete();
        }
    }

    /**
     * Copies the video track of video and the AAC track of audio, without re-encoding, into an
     * MP4 at output. The audio runs from audioStartUs to audioEndUs, shifted so that audioStartUs
     * plays at 0, and repeats from audioStartUs until durationUs.
     */
    static void mux(Context context, File video, Uri audio, File output, long durationUs,
                    long audioStartUs, long audioEndUs) throws Exception {
        MediaExtractor videoSource = new MediaExtractor();
        MediaExtractor audioSource = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            videoSource.setDataSource(video.getAbsolutePath());
            audioSource.setDataSource(context, audio, null);
            int videoTrack = track(videoSource, "video/");
            int audioTrack = track(audioSource, "audio/");
            if (videoTrack < 0) throw new IOException("El vídeo generado no tiene imagen");
            if (audioTrack < 0) throw new IOException("La música no tiene pista de audio");
            MediaFormat videoFormat = videoSource.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audioSource.getTrackFormat(audioTrack);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoOut = muxer.addTrack(videoFormat);
            int audioOut = muxer.addTrack(audioFormat);
            muxer.start();
            muxerStarted = true;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            videoSource.selectTrack(videoTrack);
            ByteBuffer buffer = ByteBuffer.allocate(videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            while ((info.size = videoSource.readSampleData(buffer, 0)) >= 0) {
                copy(muxer, videoOut, videoSource, buffer, info, videoSource.getSampleTime());
            }

            audioSource.selectTrack(audioTrack);
            buffer = ByteBuffer.allocate(audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            // Each pass copies the span once, starting at loopUs on the output timeline. A pass
            // that writes nothing (an empty span, or one past the end of the file) ends the loop.
            for (long loopUs = 0; loopUs < durationUs; loopUs += audioEndUs - audioStartUs) {
                audioSource.seekTo(audioStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                boolean written = false;
                while ((info.size = audioSource.readSampleData(buffer, 0)) >= 0) {
                    long time = audioSource.getSampleTime();
                    if (time >= audioEndUs || loopUs + time - audioStartUs >= durationUs) break;
                    if (time < audioStartUs) { audioSource.advance(); continue; }
                    copy(muxer, audioOut, audioSource, buffer, info, loopUs + time - audioStartUs);
                    written = true;
                }
                if (!written) break;
            }
        } finally {
            videoSource.release();
            audioSource.release();
            if (muxer != null) {
                if (muxerStarted) try { muxer.stop(); } catch (Exception ignored) {}
                muxer.release();
            }
        }
    }

    /** Index of the first track whose mime starts with prefix, or -1. */
    private static int track(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    /** Writes the current sample at timeUs, keeping its sync flag, and moves to the next one. */
    private static void copy(MediaMuxer muxer, int track, MediaExtractor source, ByteBuffer buffer,
                             MediaCodec.BufferInfo info, long timeUs) {
        info.offset = 0;
        info.presentationTimeUs = timeUs;
        info.flags = (source.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        muxer.writeSampleData(track, buffer, info);
        source.advance();
    }
}
