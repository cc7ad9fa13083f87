/*
 * Collects photos, clips and one music track through the system document picker, keeping per-item
 * parallel lists and spans in microseconds, and hands them to VideoMaker.create to build the reel.
 * onActivityResult fills the lists and appends one caption line per item, and resumir refreshes
 * the summary after each pick. crear reads every view on the UI thread, copies the lists and
 * starts a background thread. Progress arrives as "PROGRESO:n" messages that are posted back to
 * the UI thread, and the final status text is shown when the thread ends.
 */
package es.dradatix.reels;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Pantalla única: elige fotos, vídeos y música, ajusta frases, portada y cierre, y crea el reel
 * en segundo plano.
 */
public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; MUSICA sends
     * the pick to the single music slot instead of the item lists.
     */
    private static final int FOTOS = 1, VIDEOS = 2, MUSICA = 3;

    // Parallel lists, one entry per photo or clip in the order they were added.
    private final ArrayList<Uri> items = new ArrayList<>();
    private final ArrayList<Boolean> video = new ArrayList<>();
    /**
     * Start and end of each item in microseconds; a clip gets 0 and its full duration, a photo 0
     * and 0. crear passes copies of these as inicios and finales.
     */
    private final ArrayList<Long> desde = new ArrayList<>(), hasta = new ArrayList<>();
    /**
     * A single track: each music pick replaces it and resets its span to run from 0 to the file's
     * duration, in microseconds.
     */
    private Uri musica; private long musicaDesde, musicaHasta;

    private TextView resumen, estado; private EditText frases, segundos, textoIntro, textoFinal;
    private CheckBox sonido, intro; private Spinner estilo, estiloFinal; private ImageView vista;
    private ProgressBar progreso; private Button crear;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        resumen = findViewById(R.id.resumen); estado = findViewById(R.id.estado); frases = findViewById(R.id.frases);
        segundos = findViewById(R.id.segundos); textoIntro = findViewById(R.id.textoIntro); textoFinal = findViewById(R.id.textoFinal);
        sonido = findViewById(R.id.sonido); intro = findViewById(R.id.intro); estilo = findViewById(R.id.estilo);
        estiloFinal = findViewById(R.id.estiloFinal); vista = findViewById(R.id.vista); progreso = findViewById(R.id.progreso); crear = findViewById(R.id.crear);
        // Photos and clips allow multiple selection; music is picked as a single file.
        findViewById(R.id.fotos).setOnClickListener(v -> pick("image/*", true, FOTOS));
        findViewById(R.id.videos).setOnClickListener(v -> pick("video/*", true, VIDEOS));
        findViewById(R.id.musica).setOnClickListener(v -> pick("audio/*", false, MUSICA));
        // The spinner also reports its first selection once laid out, which draws the first preview.
        estilo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The preview is drawn from the style position and the opening text as they are
                // when the selection fires; this listener is the only code here that redraws it.
                vista.setImageBitmap(VideoMaker.cardPreview(position, textoIntro.getText().toString()));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        crear.setOnClickListener(v -> crear());
        // The first summary shows zero photos, zero clips and no music.
        resumir();
    }

    private void pick(String type, boolean multiple, int request) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and type
        // filters by mime.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        startActivityForResult(intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple), request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, or one that returns no intent, leaves every list and the music
        // unchanged.
        if (result != RESULT_OK || data == null) return;
        // A multiple selection arrives as ClipData and a single one through getData; when ClipData
        // is present, getData is not read.
        ArrayList<Uri> uris = new ArrayList<>(); ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        try {
            for (Uri uri : uris) {
                // duracion runs before any field is set, so a failure leaves the previous music
                // and span intact.
                if (request == MUSICA) { musicaHasta = duracion(uri); musicaDesde = 0; musica = uri; continue; }
                // Clips run whole, from 0 to their length; photos keep 0 and 0.
                boolean esVideo = request == VIDEOS; long fin = esVideo ? duracion(uri) : 0;
                // All four lists grow together so index i refers to the same item in each. If
                // duracion throws for a clip, that uri and the rest of the batch are skipped, but
                // earlier ones stay added.
                items.add(uri); video.add(esVideo); desde.add(0L); hasta.add(fin);
                // Line i of the captions belongs to item i, so each new item adds one line.
                frases.append((items.size() > 1 ? "\n" : "") + VideoMaker.DEFAULTS[new Random().nextInt(VideoMaker.DEFAULTS.length)]);
            }
        } catch (Exception e) { estado.setText(e.getMessage()); }
        // Runs even after an error, so the counts include the items added before the failure.
        resumir();
    }

    /** Length of the media at uri, in microseconds. */
    private long duracion(Uri uri) throws Exception {
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        // METADATA_KEY_DURATION is in milliseconds, so 2500 becomes 2,500,000 µs. A missing value
        // makes parseLong throw, and the caller shows that message in the status.
        try { mr.setDataSource(this, uri); return Long.parseLong(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L; }
        finally { mr.release(); }
    }

    private void resumir() {
        int clips = 0; for (boolean v : video) if (v) clips++;
        // Photos are the items that are not clips: with 5 items of which 2 are clips, the summary
        // gets 3 and 2.
        resumen.setText(getString(R.string.resumen, items.size() - clips, clips, getString(musica != null ? R.string.con_musica : R.string.sin_musica)));
    }

    private void crear() {
        // The button stays disabled until the background thread posts its result, whether that run
        // succeeds or fails, so runs cannot overlap.
        crear.setEnabled(false); progreso.setProgress(0); estado.setText("");
        // Every view is read here, on the UI thread; the reel is made on a background thread.
        ArrayList<Boolean> conSonido = new ArrayList<>(); for (boolean v : video) conSonido.add(v && sonido.isChecked());
        // Copies, so picks made while the reel is being built cannot change the lists the
        // background thread reads.
        ArrayList<Uri> fotos = new ArrayList<>(items); ArrayList<Boolean> videos = new ArrayList<>(video);
        ArrayList<Long> inicios = new ArrayList<>(desde), finales = new ArrayList<>(hasta);
        Uri pista = musica; long pistaDesde = musicaDesde, pistaHasta = musicaHasta;
        // The limit of -1 keeps trailing empty lines, so "A\n" gives ["A", ""] and an item with an
        // empty caption still has its line.
        String[] lineas = frases.getText().toString().split("\n", -1); String seg = segundos.getText().toString().trim();
        boolean conIntro = intro.isChecked(); int inicio = estilo.getSelectedItemPosition(), cierre = estiloFinal.getSelectedItemPosition();
        String tIntro = textoIntro.getText().toString(), tFinal = textoFinal.getText().toString();
        // Only messages starting with the 9-character "PROGRESO:" prefix are handled:
        // "PROGRESO:42" sets the bar to 42. The callback is invoked from the background thread, so
        // the bar is updated through runOnUiThread.
        VideoMaker.Progress progress = mensaje -> {
            if (mensaje.startsWith("PROGRESO:")) runOnUiThread(() -> progreso.setProgress(Integer.parseInt(mensaje.substring(9))));
        };
        new Thread(() -> {
            String mensaje;
            try {
                // The seconds field is parsed here on the background thread, so non-numeric or
                // empty text throws and its message ends up in the status.
                VideoMaker.create(this, fotos, videos, conSonido, inicios, finales, pista, lineas, Integer.parseInt(seg), conIntro,
                        inicio, cierre, tIntro, tFinal, progress, pistaDesde, pistaHasta);
                mensaje = getString(R.string.guardado);
            } catch (Exception e) { mensaje = e.getMessage(); }
            // mensaje is assigned in both try and catch, so it is not effectively final; fin gives
            // the lambda a copy it can capture.
            String fin = mensaje;
            runOnUiThread(() -> { estado.setText(fin); crear.setEnabled(true); });
        }).start();
    }
}
