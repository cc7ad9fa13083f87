/*
 * Drives MainActivity as a user would, picking files through Start, setting fields and checkboxes,
 * then running crear. Each test inspects the saved reel's tracks, frames and audio levels with
 * Media helpers, and its MediaStore entry. Pixel checks use near and text, which allow a
 * per-channel tolerance instead of exact colors. The setup runs the activity through its start
 * lifecycle, so onCreate has wired the buttons and drawn the first preview before any test acts.
 */
package es.dradatix.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import es.dradatix.reels.stubs.Codecs;
import es.dradatix.reels.stubs.Start;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job run through the screen, as a user would, checking the reel saved in Movies/ReelStudio. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The status text each successful run is expected to produce.
     */
    private static final String GUARDADO = "Reel guardado en Movies/ReelStudio";
    private Activity activity;

    @Before public void setUp() {
        Codecs.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void pick(int button, Uri... uris) { Start.pick(activity, button, Arrays.asList(uris)); }
    private void check(int box) { ((CheckBox) activity.findViewById(box)).setChecked(true); }
    private void type(int field, String text) { ((EditText) activity.findViewById(field)).setText(text); }

    /**
     * Each RGB channel must differ by less than 40: 0xFFF01010 counts as red, since every channel
     * is off by 15 or 16.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    /** Whether any pixel of the rows from y0 to y1 is near white, as caption and card text are. */
    private static boolean text(Bitmap frame, int y0, int y1) {
        // Rows from y0 up to but excluding y1, every column, stopping at the first near-white
        // pixel.
        for (int y = y0; y < y1; y++) for (int x = 0; x < frame.getWidth(); x++) if (near(frame.getPixel(x, y), Color.WHITE)) return true;
        return false;
    }

    @Test public void photoReel() throws Exception {
        // Two photos: the first carries a 90° EXIF rotation and the second has normal orientation.
        pick(R.id.fotos, Media.photo(activity, ExifInterface.ORIENTATION_ROTATE_90), Media.photo(activity, ExifInterface.ORIENTATION_NORMAL));
        // One second per photo and one caption line for each.
        type(R.id.segundos, "1"); type(R.id.frases, "Primera\nSegunda");
        assertEquals(GUARDADO, Start.crear(activity));
        Uri reel = Start.savedReel(activity);
        assertEquals(30, Media.track(activity, reel, "video/").times.size());
        // With no music and no clip sound, the reel has no audio track at all.
        assertNull(Media.track(activity, reel, "audio/"));
        // Rotated by EXIF, the first photo's red left half is on top; the second photo is not rotated.
        Bitmap first = Media.frame(activity, reel, 0);
        assertTrue(near(first.getPixel(100, 300), Color.RED)); assertTrue(near(first.getPixel(100, 700), Color.BLUE));
        assertTrue(text(first, 950, 1050));
        assertTrue(near(first.getPixel(646, 74), 0xFFFF9F1C));
        // Frame indices are turned into microseconds through VideoMaker.FPS: frame 20 is at
        // 20,000,000 / FPS µs.
        Bitmap second = Media.frame(activity, reel, 20 * 1_000_000L / VideoMaker.FPS);
        assertTrue(near(second.getPixel(100, 300), Color.RED)); assertTrue(near(second.getPixel(100, 700), Color.RED));
        assertTrue(near(second.getPixel(600, 300), Color.BLUE));
        // The crossfade ends on the next photo as its own scene starts.
        Bitmap fade = Media.frame(activity, reel, 14 * 1_000_000L / VideoMaker.FPS);
        assertTrue(near(fade.getPixel(600, 300), Color.BLUE)); assertTrue(near(fade.getPixel(100, 700), Color.RED));
    }

    @Test public void saving() throws Exception {
        pick(R.id.fotos, Media.photo(activity, ExifInterface.ORIENTATION_NORMAL));
        type(R.id.segundos, "1");
        assertEquals(GUARDADO, Start.crear(activity));
        assertEquals(96, ((ProgressBar) activity.findViewById(R.id.progreso)).getProgress());
        // is_pending 0 means the MediaStore entry was finalized and is visible to other apps.
        try (Cursor c = activity.getContentResolver().query(Start.savedReel(activity),
                new String[] {"is_pending", "mime_type", "_display_name", "relative_path"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0)); assertEquals("video/mp4", c.getString(1));
            assertTrue(c.getString(2).matches("reel_\\d+\\.mp4")); assertTrue(c.getString(3).startsWith("Movies/ReelStudio"));
        }
        // Nothing is left behind in the cache.
        assertEquals(0, activity.getCacheDir().listFiles(f -> !f.getName().startsWith("foto_")).length);
    }

    @Test public void clipReel() throws Exception {
        // 30 frames at 15 fps make 2 s: 15 yellow frames, then 15 cyan ones.
        pick(R.id.videos, Media.clip(activity, 30, Color.YELLOW, Color.CYAN, null));
        assertEquals(GUARDADO, Start.crear(activity));
        Uri reel = Start.savedReel(activity);
        assertEquals(30, Media.track(activity, reel, "video/").times.size());
        // The first frame is faded to black; in the middle the clip shows at full strength.
        assertTrue(near(Media.frame(activity, reel, 0).getPixel(100, 300), Color.BLACK));
        assertTrue(near(Media.frame(activity, reel, 12 * 1_000_000L / VideoMaker.FPS).getPixel(100, 300), Color.YELLOW));
        assertTrue(near(Media.frame(activity, reel, 17 * 1_000_000L / VideoMaker.FPS).getPixel(100, 300), Color.CYAN));
    }

    @Test public void cards() throws Exception {
        pick(R.id.fotos, Media.photo(activity, ExifInterface.ORIENTATION_NORMAL));
        // The intro is enabled with opening style 3; the closing style is left at position 0.
        type(R.id.segundos, "1"); check(R.id.intro); type(R.id.textoIntro, "Hola"); type(R.id.textoFinal, "Adiós");
        ((Spinner) activity.findViewById(R.id.estilo)).setSelection(3);
        assertEquals(GUARDADO, Start.crear(activity));
        Uri reel = Start.savedReel(activity);
        assertEquals(30 + 15 + 45, Media.track(activity, reel, "video/").times.size());
        // Style 3's yellow background on the opening card and, with closing style 0, on the closing one.
        Bitmap opening = Media.frame(activity, reel, 1_000_000L), closing = Media.frame(activity, reel, 67 * 1_000_000L / VideoMaker.FPS);
        assertTrue(near(opening.getPixel(700, 1250), 0xFFFFD43B)); assertTrue(near(closing.getPixel(700, 1250), 0xFFFFD43B));
        assertTrue(text(opening, 700, 800)); assertTrue(text(closing, 700, 800));
        // At 2 s the photo's red left half is showing.
        assertTrue(near(Media.frame(activity, reel, 2_000_000L).getPixel(100, 300), Color.RED));
    }

    @Test public void musicOnly() throws Exception {
        // AAC music is copied as it is; other music is transcoded to 44.1 kHz stereo AAC first.
        Uri aac = Media.aac(activity, 32000, 30);
        pick(R.id.fotos, Media.photo(activity, ExifInterface.ORIENTATION_NORMAL));
        pick(R.id.musica, aac);
        // A 2 s photo keeps the first 20 music samples, at 0 to 1900 ms.
        type(R.id.segundos, "2");
        assertEquals(GUARDADO, Start.crear(activity));
        Media.Track audio = Media.track(activity, Start.savedReel(activity), "audio/");
        assertEquals(32000, audio.format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(20, audio.times.size());
        // Sample 19 matches the source byte for byte, so the AAC track was copied without
        // re-encoding.
        assertTrue(Arrays.equals(Media.track(activity, aac, "audio/").data.get(19), audio.data.get(19)));

        // The second pick replaces the music, while the photo and the 2 s setting from the first
        // run stay. The WAV is mono 22,050 Hz at 0.5 for 3 s.
        pick(R.id.musica, Media.wav(activity, 22050, 1, 0, 3, 0.5f));
        assertEquals(GUARDADO, Start.crear(activity));
        audio = Media.track(activity, Start.savedReel(activity), "audio/");
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, audio.format.getString(MediaFormat.KEY_MIME));
        assertEquals(44100, audio.format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, audio.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(0.5f, audio.level(1_900_000L), 0.001f);
        // The last audio sample starts in the final 50 ms before the 2 s end.
        assertTrue(audio.times.get(audio.times.size() - 1) >= 1_950_000L);
        assertTrue(audio.times.get(audio.times.size() - 1) < 2_000_000L);
    }

    @Test public void clipSoundWithMusic() throws Exception {
        // The clip carries stereo audio at a constant level of 0.4.
        pick(R.id.videos, Media.clip(activity, 30, Color.YELLOW, Color.CYAN, 0.4f));
        pick(R.id.musica, Media.wav(activity, 22050, 1, 0, 3, 0.5f));
        check(R.id.sonido); check(R.id.intro);
        assertEquals(GUARDADO, Start.crear(activity));
        Media.Track audio = Media.track(activity, Start.savedReel(activity), "audio/");
        // Music alone at 0.60 under the opening card, the clip's sound at 0.85 added over the
        // clip, both through tanh; the music loops over the 3 s closing card.
        assertEquals(Math.tanh(0.3), audio.level(1_000_000L), 0.001);
        assertEquals(Math.tanh(0.3 + 0.34), audio.level(2_500_000L), 0.001);
        assertEquals(Math.tanh(0.3), audio.level(6_500_000L), 0.001);
        // The reel ends at 7 s, and its last audio sample is within 10 ms of that.
        assertEquals(7_000_000L, audio.times.get(audio.times.size() - 1), 10_000L);
    }

    @Test public void errorsShowInTheStatus() throws Exception {
        // Clip sound is on, but neither the clip nor any music has audio.
        pick(R.id.videos, Media.clip(activity, 15, Color.YELLOW, Color.CYAN, null));
        check(R.id.sonido);
        assertEquals("No hay sonido para mezclar", Start.crear(activity));
        // After the failure, the button is enabled again and no reel is stored.
        assertTrue(activity.findViewById(R.id.crear).isEnabled());
        assertNull(Start.savedReel(activity));
    }

    @Test public void stylePreview() {
        ImageView vista = activity.findViewById(R.id.vista);
        // Style 0 previews as style 1; choosing style 5 redraws the preview with its background.
        assertEquals(0xFF101427, ((BitmapDrawable) vista.getDrawable()).getBitmap().getPixel(700, 100));
        ((Spinner) activity.findViewById(R.id.estilo)).setSelection(5);
        // setSelection triggers the listener through the main looper, so idling it lets the
        // preview redraw before the pixel is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF102B4A, ((BitmapDrawable) vista.getDrawable()).getBitmap().getPixel(700, 100));
    }
}
