/*
 * The start command's driver: runs MainActivity in Robolectric and plays the phone's picker and
 * the user's taps. It reads the user's files and choices from the properties file named by
 * -Dreel, answers the activity's own pick requests with file:// Uris, sets the choices in its
 * views, taps Crear, waits for the reel, prints the status text, copies the reel saved in
 * Movies/ReelStudio to "salida" and saves a PNG of the screen to "pantalla". None of the app's
 * logic lives here.
 */
package es.dradatix.reels.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import es.dradatix.reels.MainActivity;
import es.dradatix.reels.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("reel")), StandardCharsets.UTF_8)) { p.load(in); }
        Codecs.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, R.id.fotos, files(p.getProperty("fotos")));
        pick(activity, R.id.videos, files(p.getProperty("videos")));
        pick(activity, R.id.musica, files(p.getProperty("musica")));
        if (p.containsKey("frases")) ((EditText) activity.findViewById(R.id.frases)).setText(p.getProperty("frases"));
        if (p.containsKey("segundos")) ((EditText) activity.findViewById(R.id.segundos)).setText(p.getProperty("segundos"));
        ((CheckBox) activity.findViewById(R.id.sonido)).setChecked(Boolean.parseBoolean(p.getProperty("sonido")));
        ((CheckBox) activity.findViewById(R.id.intro)).setChecked(Boolean.parseBoolean(p.getProperty("intro")));
        ((Spinner) activity.findViewById(R.id.estilo)).setSelection(Integer.parseInt(p.getProperty("estilo", "0")));
        ((Spinner) activity.findViewById(R.id.estiloFinal)).setSelection(Integer.parseInt(p.getProperty("final", "0")));
        ((EditText) activity.findViewById(R.id.textoIntro)).setText(p.getProperty("textoIntro", ""));
        ((EditText) activity.findViewById(R.id.textoFinal)).setText(p.getProperty("textoFinal", ""));
        System.out.println(crear(activity));
        Uri reel = savedReel(activity);
        if (reel != null && p.containsKey("salida")) {
            try (InputStream in = activity.getContentResolver().openInputStream(reel); OutputStream out = new FileOutputStream(p.getProperty("salida"))) {
                in.transferTo(out);
            }
            System.out.println("Reel: " + p.getProperty("salida"));
        }
        if (p.containsKey("pantalla")) {
            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream(p.getProperty("pantalla"))) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
    }

    private static List<Uri> files(String list) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (list != null) for (String name : list.split(",")) if (!name.trim().isEmpty()) uris.add(Uri.fromFile(new File(name.trim()).getAbsoluteFile()));
        return uris;
    }

    /** Taps the button and answers the picker it opens with uris, as the system picker would. */
    public static void pick(Activity activity, int button, List<Uri> uris) {
        if (uris.isEmpty()) return;
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        if (request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            ClipData clip = ClipData.newRawUri(null, uris.get(0));
            for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
            result.setClipData(clip);
        } else {
            result.setData(uris.get(0));
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Crear, runs the main looper until the button is enabled again, and returns the status text. */
    public static String crear(Activity activity) throws InterruptedException {
        View crear = activity.findViewById(R.id.crear);
        crear.performClick();
        for (long end = System.currentTimeMillis() + 600_000; !crear.isEnabled(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("The reel took over 10 minutes");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) activity.findViewById(R.id.estado)).getText().toString();
    }

    /** The newest video in Movies/ReelStudio, or null. */
    public static Uri savedReel(Context context) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                "relative_path LIKE ?", new String[] {"Movies/ReelStudio%"}, "_id DESC")) {
            return c != null && c.moveToFirst() ? Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(0)) : null;
        }
    }
}
