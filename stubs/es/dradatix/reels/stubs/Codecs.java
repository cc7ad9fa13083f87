/*
 * Stand-in for the phone's codecs: Robolectric's passthrough MediaCodec, given buffers as large as
 * the frames and samples that the app hands it. So "encoded" video samples are raw NV12 frames
 * and "AAC" samples are 16-bit PCM.
 */
package es.dradatix.reels.stubs;

import android.media.MediaFormat;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

public final class Codecs {
    private Codecs() {}

    /** Robolectric clears the codecs after each test, so whatever runs the app calls this first. */
    public static void install() {
        int frame = 720 * 1280 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(frame, frame, (in, out) -> out.put(in)));
        // WAV music reaches the decoder in samples of MediaFile.WAV_FRAMES stereo frames.
        int wav = MediaFile.WAV_FRAMES * 4;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new CodecConfig(wav, wav, (in, out) -> out.put(in)));
    }
}
