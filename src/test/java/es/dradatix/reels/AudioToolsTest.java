/*
 * Runs AudioTools under Robolectric against files built by Media, reading the output back with
 * Media.track. The tests check that mux copies video samples as they are and loops an audio span,
 * that isAac reads only the first audio track, and that transcode keeps silence and sound at their
 * original times.
 */
package es.dradatix.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import es.dradatix.reels.stubs.Codecs;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {
    private Context ctx;

    @Before public void setUp() {
        Codecs.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test public void muxCopiesVideoAndLoopsTheAudioSpan() throws Exception {
        Uri clip = Media.clip(ctx, 10, Color.RED, Color.BLUE, null);
        File out = File.createTempFile("mux_", ".mp4", ctx.getCacheDir());
        // Music samples every 100 ms, sample i holding byte i; the span 300–700 ms plays from 0.
        AudioTools.mux(ctx, new File(clip.getPath()), Media.aac(ctx, 8000, 10), out, 2_500_000L, 300_000L, 700_000L);
        Media.Track source = Media.track(ctx, clip, "video/"), video = Media.track(ctx, Uri.fromFile(out), "video/");
        assertEquals(source.times, video.times);
        assertEquals(source.flags, video.flags);
        assertEquals(MediaExtractor.SAMPLE_FLAG_SYNC, (int) video.flags.get(0));
        Media.Track audio = Media.track(ctx, Uri.fromFile(out), "audio/");
        // Spans of 400 ms repeat until 2.5 s: samples at 0, 100, …, 2400 ms.
        assertEquals(25, audio.times.size());
        // Passes start at 0, 400, …, 2400 ms. The last pass writes only its first sample, because
        // the next one would land at 2500, which is not below durationUs; that gives 6 × 4 + 1
        // samples holding bytes 3, 4, 5, 6 in turn.
        for (int k = 0; k < 25; k++) {
            assertEquals(k * 100_000L, (long) audio.times.get(k));
            assertEquals(3 + k % 4, audio.data.get(k)[0]);
        }
    }

    @Test public void isAacLooksAtTheFirstAudioTrack() throws Exception {
        assertTrue(AudioTools.isAac(ctx, Media.aac(ctx, 8000, 2)));
        // The WAV's first audio track is PCM, not AAC.
        assertFalse(AudioTools.isAac(ctx, Media.wav(ctx, 8000, 1, 0, 0.5, 0.5f)));
        // A clip made with a null level has no audio track, so track returns -1 and the result is
        // false.
        assertFalse(AudioTools.isAac(ctx, Media.clip(ctx, 2, Color.RED, Color.BLUE, null)));
    }

    @Test public void transcodeKeepsTheTimeline() throws Exception {
        File out = File.createTempFile("aac_", ".m4a", ctx.getCacheDir());
        // Mono 22,050 Hz, silent until 0.5 s and then at 0.5 until 1 s; transcode reads it as
        // 44,100 frames of 44.1 kHz stereo.
        AudioTools.transcode(ctx, Media.wav(ctx, 22050, 1, 0.5, 1, 0.5f), out);
        Media.Track audio = Media.track(ctx, Uri.fromFile(out), "audio/");
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, audio.format.getString(MediaFormat.KEY_MIME));
        assertEquals(0L, (long) audio.times.get(0));
        assertEquals(0f, audio.level(450_000L), 0.001f);
        assertEquals(0.5f, audio.level(550_000L), 0.001f);
        // The last sample must start within 20 ms of the source's end at 1 s.
        assertEquals(1_000_000L, audio.times.get(audio.times.size() - 1), 20_000L);
    }
}
