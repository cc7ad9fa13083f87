/*
 * Stand-in for the phone's media file parsers: reads the container that MediaFileMuxer writes,
 * and plain PCM 16-bit WAV files as one "audio/raw" track. Used by MediaFileExtractor and
 * MediaFileRetriever; every value comes from the bytes of the file.
 */
package es.dradatix.reels.stubs;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Turns a byte array that starts with "SMF1" or "RIFF" into a list of track formats and a list of
 * samples in file order. Then, for each track, it sets KEY_MAX_INPUT_SIZE to the size of its
 * largest sample and sets KEY_DURATION when the track has none.
 */
final class MediaFile {
    /** Frames in each sample of a WAV file. */
    static final int WAV_FRAMES = 1024;

    static final class Sample {
        int track;
        long timeUs;
        boolean sync;
        byte[] data;
    }

    final ArrayList<MediaFormat> tracks = new ArrayList<>();
    final ArrayList<Sample> samples = new ArrayList<>();

    static MediaFile open(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            return new MediaFile(in.readAllBytes());
        }
    }

    MediaFile(byte[] bytes) throws IOException {
        String magic = new String(bytes, 0, Math.min(4, bytes.length), "ISO-8859-1");
        if (magic.equals("SMF1")) readContainer(bytes);
        else if (magic.equals("RIFF")) readWav(bytes);
        else throw new IOException("Not a media file: " + magic);
        // As an MP4 extractor does: the largest sample and, unless the file gives it, the last
        // sample's time plus one sample interval.
        for (int t = 0; t < tracks.size(); t++) {
            int largest = 0; long last = 0, before = 0; int count = 0;
            for (Sample s : samples) {
                if (s.track != t) continue;
                largest = Math.max(largest, s.data.length); before = last; last = s.timeUs; count++;
            }
            tracks.get(t).setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest);
            if (!tracks.get(t).containsKey(MediaFormat.KEY_DURATION)) tracks.get(t).setLong(MediaFormat.KEY_DURATION, count > 1 ? 2 * last - before : last);
        }
    }

    private void readContainer(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 4, bytes.length - 4));
        int kind;
        while ((kind = in.read()) != -1) {
            if (kind == 'T') {
                MediaFormat format = new MediaFormat();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    int type = in.readByte();
                    if (type == 'i') format.setInteger(key, in.readInt());
                    else if (type == 'l') format.setLong(key, in.readLong());
                    else if (type == 'f') format.setFloat(key, in.readFloat());
                    else format.setString(key, in.readUTF());
                }
                // A real MP4 extractor reports the duration stored in the file, but this stub
                // drops any stored duration so that the constructor works it out from sample
                // times: samples at 0, 33333 and 66666 give 2 * 66666 - 33333 = 99999.
                format.removeKey(MediaFormat.KEY_DURATION);
                tracks.add(format);
            } else if (kind == 'S') {
                Sample s = new Sample();
                s.track = in.readInt();
                s.timeUs = in.readLong();
                int flags = in.readInt();
                s.data = new byte[in.readInt()];
                in.readFully(s.data);
                // An MP4 lists sync samples for video only; every audio sample is a sync sample.
                s.sync = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        || tracks.get(s.track).getString(MediaFormat.KEY_MIME).startsWith("audio/");
                samples.add(s);
            } else {
                throw new IOException("Bad record " + kind);
            }
        }
    }

    private void readWav(byte[] bytes) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        in.position(12);
        int channels = 0, rate = 0, bits = 0;
        while (in.remaining() >= 8) {
            String id = new String(bytes, in.position(), 4, "ISO-8859-1");
            in.position(in.position() + 4);
            int size = in.getInt(), start = in.position();
            if (id.equals("fmt ")) {
                if (in.getShort() != 1) throw new IOException("WAV is not PCM");
                channels = in.getShort(); rate = in.getInt(); in.getInt(); in.getShort(); bits = in.getShort();
            } else if (id.equals("data")) {
                if (bits != 16) throw new IOException("WAV is not 16-bit");
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                int frameBytes = channels * 2, frames = Math.min(size, in.remaining()) / frameBytes;
                format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / rate);
                tracks.add(format);
                for (int first = 0; first < frames; first += WAV_FRAMES) {
                    Sample s = new Sample();
                    s.timeUs = first * 1_000_000L / rate;
                    s.sync = true;
                    s.data = new byte[Math.min(WAV_FRAMES, frames - first) * frameBytes];
                    in.get(s.data);
                    samples.add(s);
                }
                return;
            }
            in.position(start + size + (size & 1));
        }
        throw new IOException("WAV has no data");
    }
}
