package es.dradatix.reels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/** Small inputs made for the tests, and readers for the reels that come out. */
final class Media {
    private Media() {}

    /** A JPEG, red on the left half and blue on the right, with the given EXIF orientation. */
    static Uri photo(Context ctx, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) b.setPixel(x, y, x < 200 ? Color.RED : Color.BLUE);
        return jpeg(ctx, b, orientation);
    }

    static Uri jpeg(Context ctx, Bitmap b, int orientation) throws Exception {
        File f = File.createTempFile("foto_", ".jpg", ctx.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(f);
    }

    /**
     * A clip as the phone's muxer writes it: 90 × 160 NV12 frames at 15 fps, the first half of
     * them in color1 and the rest in color2, and, when level is given, a 44.1 kHz stereo audio
     * track at that constant level in samples of 128 frames.
     */
    static Uri clip(Context ctx, int frames, int color1, int color2, Float level) throws Exception {
        File f = File.createTempFile("clip_", ".mp4", ctx.getCacheDir());
        MediaMuxer muxer = new MediaMuxer(f.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int video = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 90, 160));
        int audio = level == null ? -1 : muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        muxer.start();
        for (int i = 0; i < frames; i++) write(muxer, video, nv12(i < frames / 2 ? color1 : color2), i * 1_000_000L / 15, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        if (level != null) for (long frame = 0; frame < frames * 44100L / 15; frame += 128) write(muxer, audio, pcm(128, 2, level), frame * 1_000_000L / 44100, 0);
        muxer.stop(); muxer.release();
        return Uri.fromFile(f);
    }

    /** An AAC track as the phone's muxer writes it, at rate Hz stereo, one sample every 100 ms; sample i holds the byte i. */
    static Uri aac(Context ctx, int rate, int samples) throws Exception {
        File f = File.createTempFile("musica_", ".m4a", ctx.getCacheDir());
        MediaMuxer muxer = new MediaMuxer(f.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2));
        muxer.start();
        for (int i = 0; i < samples; i++) { byte[] data = new byte[rate / 10 * 4]; java.util.Arrays.fill(data, (byte) i); write(muxer, track, data, i * 100_000L, 0); }
        muxer.stop(); muxer.release();
        return Uri.fromFile(f);
    }

    /** A 16-bit PCM WAV file, silent for silentSeconds and then at level until seconds. */
    static Uri wav(Context ctx, int rate, int channels, double silentSeconds, double seconds, float level) throws Exception {
        File f = File.createTempFile("musica_", ".wav", ctx.getCacheDir());
        int frames = (int) (rate * seconds), silent = (int) (rate * silentSeconds);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * channels * 2);
        b.put(new byte[silent * channels * 2]).put(pcm(frames - silent, channels, level));
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
        return Uri.fromFile(f);
    }

    static void write(MediaMuxer muxer, int track, byte[] data, long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, timeUs, flags);
        muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
    }

    private static byte[] nv12(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        byte[] data = new byte[90 * 160 * 3 / 2];
        java.util.Arrays.fill(data, 0, 90 * 160, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
        for (int i = 90 * 160; i < data.length; i += 2) {
            data[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            data[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
        return data;
    }

    private static byte[] pcm(int frames, int channels, float level) {
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) b.putShort((short) Math.round(level * Short.MAX_VALUE));
        return b.array();
    }

    /** The samples of a file's first track whose mime starts with prefix, with their times. */
    static final class Track {
        MediaFormat format;
        final ArrayList<Long> times = new ArrayList<>();
        final ArrayList<Integer> flags = new ArrayList<>();
        final ArrayList<byte[]> data = new ArrayList<>();

        /** The 16-bit sample of channel 0 playing at timeUs, as a fraction of full scale. */
        float level(long timeUs) {
            int i = times.size() - 1; while (times.get(i) > timeUs) i--;
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int at = (int) ((timeUs - times.get(i)) * rate / 1_000_000L) * channels * 2;
            return ByteBuffer.wrap(data.get(i)).order(ByteOrder.LITTLE_ENDIAN).getShort(at) / 32768f;
        }
    }

    static Track track(Context ctx, Uri uri, String prefix) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, uri, null);
            Track t = new Track();
            for (int i = 0; i < ex.getTrackCount() && t.format == null; i++) {
                if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix)) { t.format = ex.getTrackFormat(i); ex.selectTrack(i); }
            }
            if (t.format == null) return null;
            ByteBuffer buffer = ByteBuffer.allocate(t.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            for (int size; (size = ex.readSampleData(buffer, 0)) >= 0; ex.advance()) {
                byte[] bytes = new byte[size]; buffer.get(bytes);
                t.times.add(ex.getSampleTime()); t.flags.add(ex.getSampleFlags()); t.data.add(bytes);
            }
            return t;
        } finally { ex.release(); }
    }

    /** The reel's frame nearest timeUs. */
    static Bitmap frame(Context ctx, Uri uri, long timeUs) throws Exception {
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        try { mr.setDataSource(ctx, uri); return mr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST); }
        finally { mr.release(); }
    }
}
