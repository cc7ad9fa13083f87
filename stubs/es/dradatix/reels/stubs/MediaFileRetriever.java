/*
 * Stand-in for the phone's MediaMetadataRetriever: the length of the files that MediaFile parses,
 * and the frames of the stand-in container's video track (raw NV12) as bitmaps.
 */
package es.dradatix.reels.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class MediaFileRetriever {
    private MediaFile file;

    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        file = MediaFile.open(context, uri);
    }

    /** Only METADATA_KEY_DURATION, in milliseconds: the longest track. */
    @Implementation
    protected String extractMetadata(int key) {
        if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
        long longest = 0;
        for (MediaFormat track : file.tracks) longest = Math.max(longest, track.getLong(MediaFormat.KEY_DURATION));
        return String.valueOf(longest / 1000);
    }

    /** The video sample nearest timeUs, whatever the option, as an ARGB_8888 bitmap. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        int track = -1;
        for (int t = 0; t < file.tracks.size() && track < 0; t++) {
            if (file.tracks.get(t).getString(MediaFormat.KEY_MIME).startsWith("video/")) track = t;
        }
        MediaFile.Sample nearest = null;
        for (MediaFile.Sample s : file.samples) {
            if (s.track == track && (nearest == null || Math.abs(s.timeUs - timeUs) < Math.abs(nearest.timeUs - timeUs))) nearest = s;
        }
        if (nearest == null) return null;
        int w = file.tracks.get(track).getInteger(MediaFormat.KEY_WIDTH), h = file.tracks.get(track).getInteger(MediaFormat.KEY_HEIGHT);
        byte[] nv12 = nearest.data;
        int[] argb = new int[w * h];
        // BT.601 limited range, the inverse of what the encoder input was filled with.
        for (int row = 0; row < h; row++) for (int col = 0; col < w; col++) {
            int c = 298 * ((nv12[row * w + col] & 255) - 16);
            int uv = w * h + (row / 2) * w + (col / 2) * 2;
            int d = (nv12[uv] & 255) - 128, e = (nv12[uv + 1] & 255) - 128;
            argb[row * w + col] = 0xFF000000 | clamp((c + 409 * e + 128) >> 8) << 16
                    | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((c + 516 * d + 128) >> 8);
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }
}
