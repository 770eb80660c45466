/*
 * Shows a yes/no dialog and, on yes, sets the wallpaper on a new thread, then reports the outcome
 * with a Toast on the UI thread. The bitmap passed in is used as it is. Only when it is null is
 * url downloaded and decoded, so a caller that already holds the page's image avoids the network.
 */
package valsabex.wallpaperslacasadepapel;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks to confirm, then sets the image as the device wallpaper. The image is fetched from url
 * off the main thread when the caller does not already have it.
 */
public class AplicarWallpaper {

    /**
     * actividad hosts the dialog and runs the Toast on its UI thread, while context serves
     * WallpaperManager and the Toast itself.
     */
    static void MostrarDialogoAplicar(final Context context, final Activity actividad, final String url, final Bitmap imagen) {
        new AlertDialog.Builder(actividad)
                .setMessage(R.string.aplicar_pregunta)
                .setPositiveButton(R.string.aplicar_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download and setBitmap are blocking I/O, so they run off the main
                        // thread. Network access on the main thread throws.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Starts as the error text and changes only after setBitmap
                                // returns. An IOException from the fetch or from setBitmap, or an
                                // undecodable image, all end in fondo_error.
                                int mensaje = R.string.fondo_error;
                                try {
                                    Bitmap fondo = imagen;
                                    if (fondo == null) {
                                        URLConnection connection = new URL(url).openConnection();
                                        InputStream input = connection.getInputStream();
                                        fondo = BitmapFactory.decodeStream(input);
                                        input.close();
                                    }
                                    // decodeStream returns null for data it can't decode, so no
                                    // wallpaper is set and the error message stays.
                                    if (fondo != null) {
                                        WallpaperManager.getInstance(context).setBitmap(fondo);
                                        mensaje = R.string.fondo_aplicado;
                                    }
                                } catch (IOException e) {
                                    System.out.println(e);
                                }

                                // mensaje is reassigned above, so the inner Runnable needs this
                                // effectively final copy.
                                final int texto = mensaje;
                                // Toasts must be shown from the UI thread, not from this worker.
                                actividad.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, texto, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.aplicar_no, null)
                .show();
    }
}
