/*
 * Stand-in for the phone's MediaExtractor: reads the files that MediaFile parses (the stand-in
 * container and WAV), with only the calls that the app makes.
 */
package es.dradatix.reels.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class MediaFileExtractor {
    private MediaFile file;
    private final HashSet<Integer> selected = new HashSet<>();
    /** Index in file.samples from which the current sample is looked for. */
    private int position;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        file = MediaFile.open(context, uri);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        file = new MediaFile(Files.readAllBytes(Paths.get(path)));
    }

    @Implementation
    protected int getTrackCount() {
        return file.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(file.tracks.get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    /** The current sample: the first one of a selected track at or after position. */
    private MediaFile.Sample current() {
        for (int i = position; i < file.samples.size(); i++) {
            if (selected.contains(file.samples.get(i).track)) { position = i; return file.samples.get(i); }
        }
        position = file.samples.size();
        return null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        MediaFile.Sample s = current();
        if (s == null) return -1;
        buffer.clear();
        buffer.position(offset);
        buffer.put(s.data);
        buffer.limit(offset + s.data.length).position(offset);
        return s.data.length;
    }

    @Implementation
    protected long getSampleTime() {
        MediaFile.Sample s = current();
        return s == null ? -1 : s.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        MediaFile.Sample s = current();
        return s == null ? -1 : s.sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) return false;
        position++;
        return current() != null;
    }

    /** Moves to the last sync sample of the selected tracks at or before timeUs (the mode the app uses). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (mode != MediaExtractor.SEEK_TO_PREVIOUS_SYNC) throw new UnsupportedOperationException("seek mode " + mode);
        position = 0;
        for (int i = 0; i < file.samples.size(); i++) {
            MediaFile.Sample s = file.samples.get(i);
            if (selected.contains(s.track) && s.sync && s.timeUs <= timeUs) position = i;
        }
    }

    @Implementation
    protected void release() {
        file = null;
    }
}
