/*
 * Builds a 720x1280, 15 fps H.264 MP4 from photos and video clips, optionally framed by an intro
 * card and a closing text card, then adds audio and publishes the file through MediaStore. create
 * works out the total duration and calls generarVideo, which draws every frame onto one shared
 * ARGB bitmap, converts it to YUV and feeds the encoder. VideoDrain moves the encoder output into
 * a MediaMuxer. Audio then comes from AudioMixer when any clip keeps its own sound, or from
 * AudioTools when only music is used. Scenes pass a running frame counter, tick, from one to the
 * next so timestamps stay continuous, and progress goes out as PROGRESO:n strings rising from 1 to
 * 96.
 */
package es.dradatix.reels;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Crea el vídeo vertical 9:16, renderiza las diapositivas y las transiciones
 * con la API de MediaCodec y publica el MP4 en Movies/ReelStudio.
 */
final class VideoMaker {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private VideoMaker() {}

    /**
     * Frame geometry and rate; every presentation timestamp is tick × 1,000,000 / FPS
     * microseconds, so frame 15 lands at exactly one second.
     */
    static final int W = 720;
    static final int H = 1280;
    static final int FPS = 15;

    /**
     * Status callback; this class only sends it strings of the form PROGRESO: followed by a
     * percentage.
     */
    interface Progress { void say(String mensaje); }

    /**
     * Stock Spanish caption phrases, visible to the rest of the package.
     */
    static final String[] DEFAULTS = {
            "Una idea diferente", "Detalles que importan", "Descubre algo especial",
            "Diseñado para sorprender", "Un toque de personalidad", "Inspira cada día",
            "Pequeños grandes detalles", "Algo nuevo te espera", "A tu manera",
            "Hazlo único", "Cada detalle cuenta", "Dale vida a tus ideas",
            "Hecho para destacar", "Momentos que inspiran", "Una forma de expresarte",
            "Descubre nuevas posibilidades", "El encanto está en los detalles",
            "Pensado para ti", "Creatividad sin límites", "Lo especial está aquí",
            "Tu estilo, tus reglas", "Atrévete a descubrir", "Un mundo de posibilidades",
            "Ideas que cobran vida", "Sencillamente diferente", "Más que una primera impresión",
            "Inspírate con cada detalle", "Algo que merece la pena", "Diferente por naturaleza",
            "Diseñado con intención", "Haz que cada momento cuente", "Tu próxima inspiración",
            "La diferencia se nota", "Descubre tu favorito", "Un detalle, mil posibilidades",
            "Para cada ocasión"
    };

    /**
     * The lists fotos, video, sonido, desde and hasta are parallel, one entry per item; desde and
     * hasta are clip bounds in microseconds and only count for video items. Returns the MediaStore
     * Uri of the published copy. All temporary files are deleted in the finally block whether
     * publishing succeeds or throws.
     */
    static Uri create(Context ctx, ArrayList<Uri> fotos, ArrayList<Boolean> video, ArrayList<Boolean> sonido,
                      ArrayList<Long> desde, ArrayList<Long> hasta, Uri musica, String[] frases,
                      int segEntrada, boolean intro, int estilo, int estiloFinal, String textoIntro,
                      String textoFinal, Progress progreso, long musicaDesde, long musicaHasta) throws Exception {
        // The two optional temp files stay null unless an audio branch creates them, which is why
        // the finally block checks them before deleting.
        File tempVideo = File.createTempFile("video_", ".mp4", ctx.getCacheDir());
        File tempVideoConAudio = null;
        File tempAudioAac = null;
        try {
            // Expected length in microseconds, handed to the audio code: 5 s for the intro and
            // closing cards together (2 s + 3 s in generarVideo), plus each clip's trimmed span or
            // segEntrada seconds per photo. For example, intro plus two 3 s photos and a clip from
            // 1,000,000 to 4,500,000 gives 5 + 6 + 3.5 = 14.5 s.
            long duracion = (intro ? 5_000_000L : 0);
            for (int i = 0; i < fotos.size(); i++) duracion += video.get(i) ? (hasta.get(i) - desde.get(i)) : ((long) segEntrada * 1_000_000L);
            generarVideo(ctx, fotos, video, desde, hasta, frases, segEntrada, intro, estilo, estiloFinal, textoIntro, textoFinal, tempVideo, progreso);
            File realFinal = tempVideo;
            // If any clip keeps its own sound, everything goes through the mixer, which also
            // receives the music. Otherwise only music exists and it is muxed straight onto the
            // silent video.
            if (musica != null || sonido.contains(true)) {
                progreso.say("PROGRESO:88");
                if (sonido.contains(true)) {
                    tempVideoConAudio = File.createTempFile("video_mezcla_", ".mp4", ctx.getCacheDir());
                    AudioMixer.render(ctx, tempVideo, tempVideoConAudio, fotos, video, sonido, desde, hasta, segEntrada, intro,
                            musica, musicaDesde, musicaHasta, duracion);
                    realFinal = tempVideoConAudio;
                } else {
                    Uri pistaAac = musica;
                    // The mux path needs an AAC track, so any other format is first transcoded to
                    // a temporary .m4a.
                    if (!AudioTools.isAac(ctx, musica)) {
                        tempAudioAac = File.createTempFile("musica_aac_", ".m4a", ctx.getCacheDir());
                        AudioTools.transcode(ctx, musica, tempAudioAac);
                        pistaAac = Uri.fromFile(tempAudioAac);
                    }
                    tempVideoConAudio = File.createTempFile("video_musica_", ".mp4", ctx.getCacheDir());
                    AudioTools.mux(ctx, tempVideo, pistaAac, tempVideoConAudio, duracion, musicaDesde, musicaHasta);
                    realFinal = tempVideoConAudio;
                }
            }
            progreso.say("PROGRESO:96");
            // Publishes whichever file ended up final before the finally block removes the
            // temporaries.
            return guardarEnMoviesSafe(ctx, realFinal);
        } finally {
            tempVideo.delete();
            if (tempVideoConAudio != null) tempVideoConAudio.delete();
            if (tempAudioAac != null) tempAudioAac.delete();
        }
    }

    /**
     * Inserts a pending MediaStore row named after the current millisecond time and copies the
     * file into it in 64 KiB chunks. It then clears is_pending so the item becomes visible. If the
     * copy fails, the row is deleted before rethrowing, so no half-written entry remains. The
     * string keys are the MediaStore column names.
     */
    private static Uri guardarEnMoviesSafe(Context ctx, File origen) throws Exception {
        ContentValues v = new ContentValues(); v.put("_display_name", "reel_" + System.currentTimeMillis() + ".mp4"); v.put("mime_type", "video/mp4");
        v.put("relative_path", "Movies/ReelStudio"); v.put("is_pending", 1);
        Uri salida = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        if (salida == null) throw new IOException("No se pudo crear el archivo de salida");
        try (InputStream in = new FileInputStream(origen); OutputStream out = ctx.getContentResolver().openOutputStream(salida)) {
            if (out == null) throw new IOException("No se puede escribir el vídeo");
            byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n);
        } catch (Exception e) { ctx.getContentResolver().delete(salida, null, null); throw e; }
        v.clear(); v.put("is_pending", 0); ctx.getContentResolver().update(salida, v, null, null); return salida;
    }

    /**
     * Configures the AVC encoder for buffer input with no Surface. It renders the optional intro
     * card, each item in order and the optional closing card, then queues an empty end-of-stream
     * buffer and drains until the muxer holds everything. All scenes share marco, canvas and
     * pixels, so they run strictly one after another.
     */
    private static void generarVideo(Context ctx, ArrayList<Uri> fotos, ArrayList<Boolean> video, ArrayList<Long> desde,
                                     ArrayList<Long> hasta, String[] frases, int segEntrada, boolean intro, int estilo,
                                     int estiloFinal, String textoIntro, String textoFinal, File output, Progress progreso) throws Exception {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = null; boolean encoderStarted = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // 3 Mbit/s at 15 fps with a key frame every 2 seconds.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 3_000_000); format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS); format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            try { encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); }
            catch (Exception ignored) {
                // Si el codificador no acepta el formato flexible, se reintenta con NV12
                encoder.release();
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // The muxer's track is not added here; VideoDrain adds it and starts the muxer once
            // the encoder reports its output format. encoderStarted lets cleanup skip stop on an
            // encoder that never started.
            encoder.start(); encoderStarted = true; muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            VideoDrain drain = new VideoDrain(encoder, muxer);
            // A single ARGB frame, its canvas and one pixel array are reused for every frame
            // rather than allocated per frame.
            Bitmap marco = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(marco); int[] pixels = new int[W * H];
            Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.reelstudio_logo);
            if (logo == null) throw new IOException("No se puede cargar el logotipo de ReelStudio");
            // Style 0 means random: nextInt(6) + 1 yields 1 to 6, the styles drawCard knows. The
            // closing card reuses this choice unless estiloFinal is set.
            int fondo = estilo == 0 ? new Random().nextInt(6) + 1 : estilo;
            int fondoFinal = estiloFinal == 0 ? fondo : estiloFinal;
            // Running frame index across all scenes; each scene returns the updated value.
            long tick = 0; progreso.say("PROGRESO:1");
            if (intro) tick = escena(ctx, encoder, drain, canvas, marco, pixels, null, null, textoIntro, 2, fondo, true, tick, progreso, 0, fotos.size() + 2, logo);
            for (int i = 0; i < fotos.size(); i++) {
                // Spreads the items over 5 to 85 percent; with 4 items, i = 2 reports 5 + 40 = 45.
                progreso.say("PROGRESO:" + (5 + (int)(i * 80.0 / Math.max(1, fotos.size()))));
                // Missing, null or out-of-range caption entries become an empty caption, which
                // drawPhoto does not draw.
                String frase = frases != null && i < frases.length && frases[i] != null ? frases[i].trim() : "";
                if (video.get(i)) { tick = videoScene(ctx, encoder, drain, canvas, marco, pixels, fotos.get(i), desde.get(i), hasta.get(i), frase, tick, progreso, i, fotos.size(), logo); continue; }
                // At most two full photos are decoded at once: this one and, only when the next
                // item is also a photo, the next one for the closing crossfade. A following clip
                // gets no crossfade because videoScene fades in from black.
                Bitmap foto = loadPhoto(ctx, fotos.get(i)); Bitmap siguiente = null;
                // Both bitmaps are recycled after the scene, even if encoding throws.
                try {
                    if (i + 1 < fotos.size() && !video.get(i + 1)) siguiente = loadPhoto(ctx, fotos.get(i + 1));
                    tick = escena(ctx, encoder, drain, canvas, marco, pixels, foto, siguiente, frase, segEntrada, fondo, false, tick, progreso, i + 1, fotos.size() + 2, logo);
                } finally { foto.recycle(); if (siguiente != null) siguiente.recycle(); }
            }
            // The closing card lasts 3 s (45 frames) and uses fondoFinal.
            if (intro) tick = escena(ctx, encoder, drain, canvas, marco, pixels, null, null, textoFinal, 3, fondoFinal, true, tick, progreso, fotos.size() + 1, fotos.size() + 2, logo);
            // marco and logo are recycled here, so nothing may be drawn after this point. End of
            // stream is an empty buffer stamped at the next tick, and drain(true) then blocks
            // until the END_OF_STREAM output arrives.
            progreso.say("PROGRESO:85"); marco.recycle(); logo.recycle(); int index = encoder.dequeueInputBuffer(1_000_000); if (index < 0) throw new IOException("El codificador no acepta el fin del vídeo");
            encoder.queueInputBuffer(index, 0, 0, 1_000_000L * tick / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM); drain.drain(true);
        } finally {
            // Cleanup swallows stop failures so release always runs; MediaMuxer.stop throws if the
            // muxer never started, for instance when no output format was ever reported.
            if (encoderStarted) try { encoder.stop(); } catch (Exception ignored) {} encoder.release();
            if (muxer != null) { try { muxer.stop(); } catch (Exception ignored) {} muxer.release(); }
        }
    }

    /**
     * Moves encoded output into the muxer, adding the single video track and starting the muxer on
     * the first format report. With end false it returns as soon as the codec has nothing ready.
     * With end true it waits 100 ms per poll and fails after more than 100 empty polls, about 10
     * seconds.
     */
    private static final class VideoDrain {
        final MediaCodec codec; final MediaMuxer muxer; final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * track stays -1 and started false until the output format arrives.
         */
        int track = -1; boolean started = false;
        VideoDrain(MediaCodec c, MediaMuxer m) { codec = c; muxer = m; }
        void drain(boolean end) throws IOException {
            int intentos = 0;
            while (true) {
                int index = codec.dequeueOutputBuffer(info, end ? 100_000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) { if (!end) return; intentos++; if (intentos > 100) throw new IOException("Tiempo agotado cerrando el vídeo"); continue; }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A second format change would need a new track after start, which MediaMuxer
                    // does not allow.
                    if (started) throw new IOException("Formato de vídeo duplicado");
                    track = muxer.addTrack(codec.getOutputFormat()); muxer.start(); started = true; continue;
                }
                // Other negative status codes carry no buffer and are skipped.
                if (index < 0) continue;
                ByteBuffer data = codec.getOutputBuffer(index); if (data == null) throw new IOException("Fotograma codificado vacío");
                // Codec config data (SPS/PPS) already travels in the format passed to addTrack, so
                // it is dropped instead of being written as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                // Position and limit confine the write to the valid region that info describes.
                if (info.size > 0) { if (!started) throw new IOException("Muxer sin inicializar"); data.position(info.offset); data.limit(info.offset + info.size); muxer.writeSampleData(track, data, info); }
                boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // The end-of-stream buffer is released before returning; the non-blocking mode
                // instead returns on try-again.
                codec.releaseOutputBuffer(index, false); if (last) return;
            }
        }
    }

    /**
     * Renders a trimmed clip by fetching one frame every 1/15 s from MediaMetadataRetriever. Each
     * frame is drawn like a photo, with slow zoom and caption, faded in and out against black,
     * stamped with the logo and encoded. Clip sound is not handled here.
     */
    private static long videoScene(Context ctx, MediaCodec encoder, VideoDrain drain, Canvas canvas, Bitmap marco,
                                    int[] pixels, Uri uri, long desde, long hasta, String frase, long tick, Progress p,
                                    int i, int total, Bitmap logo) throws Exception {
        MediaMetadataRetriever mr = new MediaMetadataRetriever(); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        try { mr.setDataSource(ctx, uri);
            // The frame count rounds up: a span of 2,100,000 µs gives ceil(2.1 × 15) = 32 frames,
            // and an empty span still gives one.
            int frames = Math.max(1, (int)Math.ceil(((hasta - desde) / 1_000_000d) * FPS));
            for (int f = 0; f < frames; f++) {
                // Requests step by 66,666 µs (integer division) and are clamped to hasta − 1 so
                // the last request stays inside the trimmed range.
                long microsegundos = Math.min(hasta - 1, desde + f * 1_000_000L / FPS);
                Bitmap frame = mr.getFrameAtTime(microsegundos, MediaMetadataRetriever.OPTION_CLOSEST); if (frame == null) throw new IOException("No se puede leer el fotograma del vídeo");
                try { drawPhoto(canvas, paint, frame, frase, (float)f / Math.max(1, frames - 1));
                    // fadeFrames is round(15 × 0.7) = 11. Alpha rises over the first 11 frames and
                    // falls over the last 11, so the first and last frames are covered by opaque
                    // black and frame 11 has no overlay.
                    int fadeFrames = Math.max(2, Math.round(FPS * 0.7f)); float alpha = Math.min(1f, Math.min((float)f/fadeFrames, (float)(frames-1-f)/fadeFrames));
                    paint.setShader(null); paint.setColor(Color.BLACK); paint.setAlpha(Math.round((1f-Math.max(0f,alpha)) * 255)); canvas.drawRect(0, 0, W, H, paint); paint.setAlpha(255);
                } finally { frame.recycle(); }
                // Reports once per 15 frames, interpolated within item i and capped at 85.
                if (f % FPS == 0) p.say("PROGRESO:" + Math.min(85, 5 + (int)(((i + (double)f / frames) * 80.0) / Math.max(1,total))));
                drawBrandLogo(canvas, logo);
                // If no input buffer frees within 1 s, pending output is drained once and the
                // dequeue retried; a second failure is an error. getInputImage gives stride-aware
                // planes; when it returns null, the raw buffer is filled as packed NV12 instead.
                marco.getPixels(pixels, 0, W, 0, 0, W, H); int index = encoder.dequeueInputBuffer(1_000_000); if (index < 0) { drain.drain(false); index = encoder.dequeueInputBuffer(1_000_000); } if (index < 0) throw new IOException("Sin espacio para codificar vídeo"); Image image = encoder.getInputImage(index); if (image != null) try { fillYuv(image, pixels); } finally { image.close(); } else { ByteBuffer input = encoder.getInputBuffer(index); if (input == null) throw new IOException("No hay buffer"); fillNv12(input, pixels); }
                // The declared size, W × H × 3 / 2 = 1,382,400 bytes, is an unpadded 4:2:0 frame.
                encoder.queueInputBuffer(index, 0, W * H * 3 / 2, 1_000_000L * tick / FPS, 0); tick++; drain.drain(false);
            } return tick;
        } finally { mr.release(); }
    }

    /**
     * Renders seg seconds of one still scene. With slide true it draws a text card with a 10-frame
     * fade in and out, and foto is ignored. Otherwise it draws a zooming photo and, when siguiente
     * is given, crossfades into it at the end. sig is an offscreen bitmap for the next photo,
     * allocated only when needed and recycled after the loop.
     */
    private static long escena(Context ctx, MediaCodec encoder, VideoDrain drain, Canvas canvas, Bitmap marco, int[] pixels,
                              Bitmap foto, Bitmap siguiente, String frase, int seg, int style, boolean slide, long tick,
                              Progress progreso, int i, int total, Bitmap logo) throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Bitmap sig = siguiente == null ? null : Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888); Canvas cs = sig == null ? null : new Canvas(sig);
        // totalFrames is seg × FPS, so a seg of 0 draws no frames and leaves tick unchanged.
        int totalFrames = seg * FPS;
        for (int f = 0; f < totalFrames; f++) {
            // p runs from 0 to 1 over the scene; a one-frame scene uses 0 to avoid dividing by
            // zero.
            float p = totalFrames == 1 ? 0 : (float)f / (totalFrames - 1);
            if (slide) {
                // Fixed 10-frame ramp: in a 30-frame intro, frames 0 and 29 are fully black and
                // frames 10 to 19 have no overlay.
                drawCard(canvas, paint, style, frase, p); float alpha = Math.min(1, Math.min((float)f / 10, (float)(totalFrames-1-f) / 10)); paint.setShader(null); paint.setColor(Color.BLACK); paint.setAlpha(255 - Math.round(Math.max(0,alpha) * 255)); canvas.drawRect(0, 0, W, H, paint); paint.setAlpha(255);
            } else {
                // The crossfade covers the last min(totalFrames, 11) frames. With 45 frames,
                // nextAlpha goes from 1/11 at f = 34 to 1 at f = 44.
                drawPhoto(canvas, paint, foto, frase, p); int fadeFrames = Math.min(totalFrames, Math.max(2, Math.round(FPS * 0.7f)));
                // The next photo is drawn at p = 0, the zoom its own scene starts with, but
                // without a caption. It is then blended over the current frame using the paint
                // alpha as the fade weight.
                if (siguiente != null && f >= totalFrames - fadeFrames) { float nextAlpha = (float)(f - (totalFrames - fadeFrames) + 1) / fadeFrames; drawPhoto(cs, paint, siguiente, "", 0); paint.setShader(null); paint.setColor(Color.WHITE); paint.setAlpha(Math.round(255 * nextAlpha)); canvas.drawBitmap(sig, 0, 0, paint); paint.setAlpha(255); }
            }
            // The logo is drawn last so fades and crossfades never cover it.
            drawBrandLogo(canvas, logo);
            // Input handling mirrors videoScene: one drain and retry before failing.
            marco.getPixels(pixels, 0, W, 0, 0, W, H); int input = encoder.dequeueInputBuffer(1_000_000); if (input < 0) { drain.drain(false); input = encoder.dequeueInputBuffer(1_000_000); } if (input < 0) throw new IOException("No hay espacio para codificar fotogramas"); Image image = encoder.getInputImage(input); if (image != null) try { fillYuv(image, pixels); } finally { image.close(); }
            else { ByteBuffer buffer = encoder.getInputBuffer(input); if (buffer == null) throw new IOException("El codificador no admite imágenes de entrada"); fillNv12(buffer, pixels); }
            encoder.queueInputBuffer(input, 0, W * H * 3 / 2, 1_000_000L * tick / FPS, 0); tick++; drain.drain(false);
        }
        if (sig != null) sig.recycle(); return tick;
    }

    /**
     * Places the logo in a 104 px square 22 px from the top and right edges, spanning x 594 to 698
     * and y 22 to 126, over a rounded backing 5 px larger on every side. A null or recycled logo
     * is skipped.
     */
    private static void drawBrandLogo(Canvas canvas, Bitmap logo) {
        if (logo == null || logo.isRecycled()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int tam = 104;
        int margen = 22;
        RectF destino = new RectF(W - margen - tam, margen, W - margen, margen + tam);
        paint.setColor(0x99000000);
        canvas.drawRoundRect(new RectF(destino.left - 5, destino.top - 5, destino.right + 5, destino.bottom + 5), 16, 16, paint);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(logo, null, destino, paint);
    }

    /**
     * Opens the stream three times: once for bounds only, once for a downsampled decode and once
     * for EXIF orientation. The sample size doubles until the result is within 1500 × 2000. For
     * example, 4000 × 3000 needs sample 4, giving 1000 × 750, because at sample 2 the width of
     * 2000 still exceeds 1500.
     */
    private static Bitmap loadPhoto(Context ctx, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, options); }
        int sample = 1; while (options.outWidth / sample > 1500 || options.outHeight / sample > 2000) sample *= 2; options.inJustDecodeBounds = false; options.inSampleSize = sample;
        Bitmap bitmap; try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in, null, options); }
        // Any EXIF failure is ignored and the unrotated bitmap is returned. Only the 90, 180 and
        // 270 orientations rotate the image; every other value, including the mirrored ones,
        // leaves it as decoded.
        if (bitmap == null) throw new IOException("No se pudo abrir una fotografía"); try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { ExifInterface exif = new ExifInterface(in); int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) { Matrix matrix = new Matrix(); matrix.postRotate(degrees); Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); bitmap.recycle(); bitmap = rotated; }
        } catch (Exception ignored) {} return bitmap;
    }

    /**
     * Center-crops the photo to fill the frame, scaling by the larger of the two ratios times a
     * zoom that goes from 1.015 to 1.055 as p goes from 0 to 1. For example, a 1000 × 750 bitmap
     * at p = 0 scales by 1.7067 × 1.015 to about 1732 × 1299 and is centered with a negative x. A
     * non-blank caption gets a gradient over the bottom 43% and up to three lines centered at 78%
     * of the height.
     */
    private static void drawPhoto(Canvas canvas, Paint paint, Bitmap photo, String caption, float p) {
        canvas.drawColor(Color.BLACK); float zoom = 1.015f + 0.04f * p; float scale = Math.max(W / (float)photo.getWidth(), H / (float)photo.getHeight()) * zoom;
        float w = photo.getWidth() * scale, h = photo.getHeight() * scale; float x = (W - w) / 2f, y = (H - h) / 2f;
        paint.setAlpha(255); paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(photo, null, new RectF(x, y, x + w, y + h), paint);
        if (caption != null && !caption.trim().isEmpty()) { LinearGradient shade = new LinearGradient(0, H * .57f, 0, H, 0x00000000, 0xD9000000, Shader.TileMode.CLAMP); paint.setShader(shade); canvas.drawRect(0, H * .57f, W, H, paint); paint.setShader(null); drawText(canvas, caption, Color.WHITE, H * .78f, 55, 3, 635); }
    }

    /**
     * Builds a standalone card at p = 0.45 for previews. Style 0, which means random in the video,
     * previews as style 1. The caller owns the returned bitmap.
     */
    static Bitmap cardPreview(int style, String text) { Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b); drawCard(c, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), style == 0 ? 1 : style, text, .45f); return b; }
    /**
     * The style picks a background and two accent colours, then one of six shape layouts. Any
     * style outside 1 to 5 takes the last layout, but only style 6 also switches to that layout's
     * colours. p shifts or rotates a few shapes slightly.
     */
    private static void drawCard(Canvas canvas, Paint paint, int style, String text, float p) {
        int bg = 0xFF101427, a = 0xFF5AF2C9, b = 0xFFBA61F5;
        if (style == 2) { bg = 0xFFF6F5F1; a = 0xFF242424; b = 0xFFE0B45A; }
        if (style == 3) { bg = 0xFFFFD43B; a = 0xFFEF3478; b = 0xFF1877FF; }
        if (style == 4) { bg = 0xFFF0E9E1; a = 0xFF24211D; b = 0xFFDA583A; }
        if (style == 5) { bg = 0xFF102B4A; a = 0xFF4EE0C3; b = 0xFFDB79E5; }
        if (style == 6) { bg = 0xFF151A30; a = 0xFFFFB45A; b = 0xFF71C8FF; }
        canvas.drawColor(bg); paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
        if (style == 1) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(10); for (int i=0;i<5;i++) { paint.setColor(i%2==0?a:b); float radius = 180+i*110+p*40; canvas.drawCircle(W*.65f,H*.37f,radius,paint);} paint.setStyle(Paint.Style.FILL); }
        else if (style == 2) { paint.setColor(b); canvas.drawRect(0,0,W,24,paint); canvas.drawRect(45,150,60,850,paint); paint.setColor(a); canvas.drawCircle(W*.82f,320,110,paint); }
        else if (style == 3) { paint.setColor(b); canvas.save(); canvas.rotate(-22,W/2f,H*.5f); canvas.drawRoundRect(new RectF(-150,180,850,430),90,90,paint); canvas.restore(); paint.setColor(a); canvas.drawCircle(560,900,280,paint); paint.setColor(0xFFFAFAFA); canvas.drawCircle(60,1000,100,paint); }
        else if (style == 4) { paint.setColor(b); canvas.drawRect(55,100,150,1130,paint); canvas.drawRect(0,1080,W,1100,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(a); canvas.drawRect(180,160,650,1020,paint); paint.setStyle(Paint.Style.FILL); }
        else if (style == 5) { LinearGradient g = new LinearGradient(0,0,W,H,a,b,Shader.TileMode.CLAMP); paint.setShader(g); canvas.drawOval(new RectF(-250+p*100,-80,700+p*100,880),paint); paint.setShader(null); paint.setColor(0xAAFFFFFF); canvas.drawOval(new RectF(320,650,1050,1400),paint); }
        else { paint.setColor(b); canvas.save(); canvas.rotate(35+p*10,W/2f,H*.375f); canvas.drawRoundRect(new RectF(40,160,680,800),50,50,paint); canvas.restore(); paint.setColor(a); canvas.drawCircle(540,940,260,paint); paint.setColor(bg); canvas.drawCircle(540,940,155,paint); }
        // Styles 2 and 4 get dark text on a pale panel and the others white text on a dark panel.
        // For every style, the panel, up to four lines of 620 px text centered at 58.5% height,
        // and a short accent bar are drawn on top.
        int phraseInk = style == 2 || style == 4 ? 0xFF161616 : Color.WHITE; paint.setColor(style==2||style==4?0xE8FFFFFF:0xC9001022); canvas.drawRoundRect(new RectF(30,H*.47f,690,H*.72f),28,28,paint); drawText(canvas, text, phraseInk, H*.585f, 66, 4, 620); paint.setColor(a); paint.setAlpha(240); canvas.drawRoundRect(new RectF(260,H*.79f,460,H*.798f),4,4,paint); paint.setAlpha(255);
    }

    /**
     * Wraps words greedily by measured width and keeps maxLines lines, ending the last kept line
     * with an ellipsis. It then centers the block vertically on centerY. A line still wider than
     * maxWidth, such as one long word, shrinks the text size in 2 px steps while it is above 24.
     * The shared paint keeps that smaller size for the lines after it.
     */
    private static void drawText(Canvas canvas, String text, int color, float centerY, float size, int maxLines, int maxWidth) {
        if (text == null || text.trim().isEmpty()) return; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setColor(color); paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); paint.setTextAlign(Paint.Align.CENTER); paint.setShadowLayer(4, 1, 3, 0x77000000);
        ArrayList<String> lines = new ArrayList<>(); String line = ""; for (String word : text.replace('\n',' ').trim().split("\\s+")) { String next = line.isEmpty() ? word : line + " " + word; if (paint.measureText(next) > maxWidth && !line.isEmpty()) { lines.add(line); line = word; } else line = next; } if (!line.isEmpty()) lines.add(line);
        // Characters are trimmed from the last kept line until it plus the ellipsis fits, keeping
        // at least one character.
        if (lines.isEmpty()) return; if (lines.size() > maxLines) { lines = new ArrayList<>(lines.subList(0, maxLines)); String last = lines.get(maxLines-1); while (paint.measureText(last + "…") > maxWidth && last.length() > 1) last = last.substring(0, last.length()-1); lines.set(maxLines-1,last+"…"); }
        // Lines are 1.19 × size apart; three lines at 55 px put the first baseline 65.45 px above
        // centerY.
        float lineHeight = size * 1.19f; float y = centerY - ((lines.size() - 1) * lineHeight) / 2f; for (String item : lines) { while (paint.measureText(item) > maxWidth && paint.getTextSize() > 24) paint.setTextSize(paint.getTextSize() - 2); canvas.drawText(item, W / 2f, y, paint); y += lineHeight; } paint.clearShadowLayer();
    }

    /**
     * Converts ARGB to YUV 4:2:0 with the integer BT.601 formulas, which give Y from 16 to 235
     * before clamping. It writes by absolute index using each plane's row and pixel stride, so
     * planar and semi-planar layouts both work. Chroma comes from the top-left pixel of each 2 × 2
     * block, not an average.
     */
    private static void fillYuv(Image image, int[] argb) {
        Image.Plane[] planes = image.getPlanes(); ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int ys = planes[0].getRowStride(), us = planes[1].getRowStride(), vs = planes[2].getRowStride();
        int yp = planes[0].getPixelStride(), up = planes[1].getPixelStride(), vp = planes[2].getPixelStride();
        for (int row = 0; row < H; row++) for (int col = 0; col < W; col++) {
            int c = argb[row * W + col], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            int Y = ((66*r + 129*g + 25*b + 128) >> 8) + 16; y.put(row * ys + col * yp, (byte)clamp(Y));
            // Only even rows and columns write chroma, at half coordinates: pixel (10, 6) writes
            // chroma entry (5, 3), and pixel (10, 7) writes none.
            if ((row & 1) == 0 && (col & 1) == 0) { int U = ((-38*r - 74*g + 112*b + 128) >> 8) + 128; int V = ((112*r - 94*g - 18*b + 128) >> 8) + 128; u.put((row / 2) * us + (col / 2) * up, (byte)clamp(U)); v.put((row / 2) * vs + (col / 2) * vp, (byte)clamp(V)); }
        }
    }
    /**
     * Used when the encoder offers no Image. It writes W × H luma bytes, then one interleaved U, V
     * pair per 2 × 2 block, taken from its top-left pixel, with no row padding. That makes
     * 1,382,400 bytes in total, the size passed to queueInputBuffer.
     */
    private static void fillNv12(ByteBuffer buffer, int[] argb) {
        ((Buffer) buffer).clear(); for (int c : argb) { int r=(c>>16)&255,g=(c>>8)&255,b=c&255; buffer.put((byte)clamp(((66*r+129*g+25*b+128)>>8)+16)); }
        for (int row=0; row<H; row+=2) for (int col=0; col<W; col+=2) { int c=argb[row*W+col],r=(c>>16)&255,g=(c>>8)&255,b=c&255; buffer.put((byte)clamp(((-38*r-74*g+112*b+128)>>8)+128)); buffer.put((byte)clamp(((112*r-94*g-18*b+128)>>8)+128)); }
    }
    /**
     * Keeps converted components within one unsigned byte, 0 to 255.
     */
    private static int clamp(int value) { return Math.min(255, Math.max(0, value)); }
}
