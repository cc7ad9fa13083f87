/*
 * Stand-in for the phone's MP4 writer: MediaMuxer writes one plain container, big-endian as
 * DataOutputStream writes it. "SMF1", then records to the end of the file:
 *   track:  'T', int n, n times (UTF key, byte type 'i'/'l'/'f'/'s', value); ByteBuffer values
 *           such as csd-0 are left out. Tracks are numbered in the order of these records.
 *   sample: 'S', int track, long presentationTimeUs, int flags, int size, size bytes.
 * MediaFileExtractor and MediaFileRetriever read it back.
 */
package es.dradatix.reels.stubs;

import android.media.MediaMuxer;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

/** Keeps Robolectric's handling of the output file and writes the container into it. */
@Implements(MediaMuxer.class)
public class MediaFileMuxer extends ShadowMediaMuxer {
    private static final Map<Long, DataOutputStream> outputs = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> trackCounts = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        long handle = ShadowMediaMuxer.nativeSetup(fd, format);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fd)));
        out.writeBytes("SMF1");
        outputs.put(handle, out);
        trackCounts.put(handle, 0);
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        DataOutputStream out = outputs.get(handle);
        ArrayList<Integer> kept = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) if (!(values[i] instanceof ByteBuffer)) kept.add(i);
        try {
            out.writeByte('T');
            out.writeInt(kept.size());
            for (int i : kept) {
                out.writeUTF(keys[i]);
                Object value = values[i];
                if (value instanceof Integer) { out.writeByte('i'); out.writeInt((Integer) value); }
                else if (value instanceof Long) { out.writeByte('l'); out.writeLong((Long) value); }
                else if (value instanceof Float) { out.writeByte('f'); out.writeFloat((Float) value); }
                else { out.writeByte('s'); out.writeUTF(String.valueOf(value)); }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return trackCounts.merge(handle, 1, Integer::sum) - 1;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                                                long presentationTimeUs, int flags) {
        DataOutputStream out = outputs.get(handle);
        byte[] data = new byte[size];
        buffer.duplicate().position(offset).get(data);
        try {
            out.writeByte('S');
            out.writeInt(track);
            out.writeLong(presentationTimeUs);
            out.writeInt(flags);
            out.writeInt(size);
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        trackCounts.remove(handle);
        try {
            outputs.remove(handle).flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaMuxer.nativeStop(handle);
    }
}
