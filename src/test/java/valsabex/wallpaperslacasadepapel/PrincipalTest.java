/*
 * Drives Principal under Robolectric through startup, paging and ad counting, the slide-out menu,
 * download, apply, share, rating and permission results. It checks shared preferences, started
 * intents, dialogs, toasts and saved files. Each test starts its own HttpServer, and every card
 * points at it. A test can put a closed latch in puerta to hold an answer while it checks that the
 * main thread moved on, then release it. Work on other threads is awaited by polling while idling
 * the main looper. Delays on the main thread are passed by advancing Robolectric's clock.
 */
package valsabex.wallpaperslacasadepapel;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Each job through Principal as the app joins it. The wallpapers come from a server of the test's
 * own on 127.0.0.1, which serves a 6x4 image at /fondo.png and nothing else, each answer once the
 * door is open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrincipalTest {
    private HttpServer servidor;
    private String urlImagen;
    private Application app;
    private SharedPreferences ajustes;
    private Principal principal;
    private File descargas;
    /**
     * Volatile because the server's handler threads read it while the test thread replaces it. A
     * count of 0 makes await return at once, so answers go out immediately unless a test sets a
     * closed latch.
     */
    private volatile CountDownLatch puerta = new CountDownLatch(0);

    @Before
    public void servirFondo() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] fondo = png.toByteArray();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            try {
                // A latch that is never counted down still lets the answer out after 5 seconds. An
                // interrupt is ignored and the answer is sent as well.
                puerta.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            boolean hay = intercambio.getRequestURI().getPath().equals("/fondo.png");
            // In HttpServer a length of -1 means no body. Any other path, such as the ".no" URL
            // used in the download test, gets a bodiless 404.
            intercambio.sendResponseHeaders(hay ? 200 : 404, hay ? fondo.length : -1);
            if (hay) {
                intercambio.getResponseBody().write(fondo);
            }
            intercambio.close();
        });
        servidor.start();
        urlImagen = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/fondo.png";

        app = RuntimeEnvironment.getApplication();
        // The tests read the counters Anuncios and NumeroDescargas and the flag SeHaValorado from
        // this file.
        ajustes = app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        // As on a device, the public folders stand in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Where the download and share tests expect Wallpaper1.png, Wallpaper2.png and so on.
        descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void pararServidor() {
        servidor.stop(0);
    }

    /** Starts Principal with every card pointing at the test's server. */
    private void arrancar() {
        // Only create runs first. That lets the card list be rewritten in place, at the same
        // length, before start and resume lay out the pager. Collections.fill puts the same
        // Tarjeta in every slot.
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).create();
        Collections.fill(control.get().tarjetas, new Tarjeta(urlImagen));
        principal = control.start().resume().visible().get();
        // Runs main-looper work that startup posted within the first 10 ms.
        esperar(Duration.ofMillis(10));
        // The request for the permission that onCreate makes.
        shadowOf(principal).clearNextStartedActivities();
    }

    private void esperar(Duration tiempo) {
        // Moves Robolectric's paused main-looper clock forward and runs whatever falls due. Real
        // threads are not affected.
        shadowOf(Looper.getMainLooper()).idleFor(tiempo);
    }

    /** Waits for the work that a job does off the main thread. */
    private void esperar(BooleanSupplier hecho) throws InterruptedException {
        // Gives up after 200 rounds of 25 ms, about 5 seconds, without failing. The assert that
        // follows then reports the timeout.
        for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs Runnables that worker threads posted to the main thread, such as setting an
            // image, a toast or a snackbar.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlertDialog ultimoDialogo() {
        // The cast holds for the dialogs used here, which are built with androidx
        // AlertDialog.Builder.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pulsar(int boton) {
        // The 10 ms let the dialog's click handler and what it posts run before the test checks.
        ultimoDialogo().getButton(boton).performClick();
        esperar(Duration.ofMillis(10));
    }

    private PermissionsRequest ultimaPeticion() {
        return shadowOf(principal).getLastRequestedPermission();
    }

    @Test
    public void arrancaConUnaPaginaPorTarjetaYElBotonDeValorarHastaValorar() throws Exception {
        arrancar();
        // 33 is the length of the card list that Principal builds.
        assertEquals(33, principal.viewPager.getAdapter().getCount());
        assertEquals(urlImagen, principal.urlFondoActual);
        final ImageView pagina = (ImageView) principal.viewPager.getChildAt(0);
        esperar(() -> pagina.getDrawable() != null);
        // 6 is the test PNG's width, which shows the page image really came from the local server.
        assertEquals(6, pagina.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, principal.btn_valorar.getVisibility());

        // apply updates the in-memory preferences at once, so the second startup below reads true.
        ajustes.edit().putBoolean("SeHaValorado", true).apply();
        arrancar();
        assertNotEquals(View.VISIBLE, principal.btn_valorar.getVisibility());
    }

    @Test
    public void cadaCambioDePaginaCuentaYElQuintoMuestraElAnuncio() {
        arrancar();
        // Each page change adds 1 to Anuncios: 1, 2, 3, 4. The fifth change, with the stub ad
        // loaded, shows it and resets the count to 0. The stub's show calls onAdClosed, which
        // reloads.
        for (int i = 1; i <= 4; i++) {
            principal.viewPager.setCurrentItem(i);
            assertEquals(i, ajustes.getInt("Anuncios", 0));
        }
        principal.viewPager.setCurrentItem(5);
        assertEquals(0, ajustes.getInt("Anuncios", 0));
        assertTrue("closing the ad loads the next", principal.mInterstitialAd.isLoaded());

        // With no ad ready the count goes on, and the first change after loading shows it.
        principal.mInterstitialAd = new InterstitialAd(principal);
        // The replacement ad was never loaded, so six changes raise the count from 0 to 6 without
        // resetting it.
        for (int i = 6; i <= 11; i++) {
            principal.viewPager.setCurrentItem(i);
        }
        assertEquals(6, ajustes.getInt("Anuncios", 0));
        principal.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The first change after loading shows the ad and resets the count. This ad has no
        // listener, so the stub's show only clears its loaded flag, and nothing reloads it.
        principal.viewPager.setCurrentItem(12);
        assertEquals(0, ajustes.getInt("Anuncios", 0));
        assertFalse(principal.mInterstitialAd.isLoaded());
    }

    @Test
    public void elMenuSubeYEscondeDescargarYAplicar() {
        arrancar();
        principal.btn_mas.performClick();
        // One second lets the opening animation finish.
        esperar(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, principal.btn_descargar.getVisibility());
        assertEquals(View.VISIBLE, principal.btn_aplicarFondo.getVisibility());
        assertEquals(-195f, principal.btn_descargar.getTranslationY(), 0.1f);
        // The end offsets of the opening animation. The second button travels twice as far as the
        // first.
        assertEquals(-390f, principal.btn_aplicarFondo.getTranslationY(), 0.1f);

        principal.btn_mas.performClick();
        // Right after the second click the buttons are still visible. They turn invisible only
        // when the closing animation ends, within 300 ms.
        assertEquals(View.VISIBLE, principal.btn_descargar.getVisibility());
        esperar(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, principal.btn_descargar.getVisibility());
        assertEquals(View.INVISIBLE, principal.btn_aplicarFondo.getVisibility());
        assertEquals(0f, principal.btn_descargar.getTranslationY(), 0.1f);
        assertEquals(0f, principal.btn_aplicarFondo.getTranslationY(), 0.1f);
    }

    @Test
    public void descargarGuardaLaImagenNumeradaSoloConPermiso() throws Exception {
        arrancar();
        // Kept so that a new request object from the click can be told apart from the one onCreate
        // made.
        PermissionsRequest antes = ultimaPeticion();
        principal.btn_descargar.performClick();
        assertNotSame(antes, ultimaPeticion());
        assertEquals(WRITE_EXTERNAL_STORAGE, ultimaPeticion().requestedPermissions[0]);
        assertFalse(new File(descargas, "Wallpaper1.png").exists());

        // The fetch waits off the main thread, which stays free.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A closed latch holds the server's answer. The file still missing after performClick
        // returns shows the click didn't wait for the fetch.
        puerta = new CountDownLatch(1);
        principal.btn_descargar.performClick();
        assertFalse(new File(descargas, "Wallpaper1.png").exists());
        puerta.countDown();
        esperar(() -> principal.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView aviso = principal.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(principal.getString(R.string.imagenDescargada) + " " + descargas, aviso.getText().toString());
        principal.btn_descargar.performClick();
        // NumeroDescargas is read with a default of 1 and rises by one per saved image. Two
        // downloads give Wallpaper1.png and Wallpaper2.png, and the counter ends at 3.
        esperar(() -> ajustes.getInt("NumeroDescargas", 1) == 3);
        assertEquals(6, BitmapFactory.decodeFile(new File(descargas, "Wallpaper1.png").getPath()).getWidth());
        assertEquals(6, BitmapFactory.decodeFile(new File(descargas, "Wallpaper2.png").getPath()).getWidth());
        assertEquals(3, ajustes.getInt("NumeroDescargas", 1));

        // An image that can't be fetched saves nothing and keeps the number.
        principal.urlFondoActual = urlImagen + ".no";
        // A fresh ad with no listener, loaded at once by the stub. The test waits for it to be
        // shown, as the sign that the failed download has run its course.
        principal.mInterstitialAd = new InterstitialAd(principal);
        principal.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        principal.btn_descargar.performClick();
        esperar(() -> !principal.mInterstitialAd.isLoaded());
        // length() is 0 for a missing file as well as an empty one.
        assertEquals(0, new File(descargas, "Wallpaper3.png").length());
        assertEquals(3, ajustes.getInt("NumeroDescargas", 1));
    }

    @Test
    public void aplicarPoneElFondoDeLaPaginaActual() throws Exception {
        arrancar();
        principal.btn_aplicarFondo.performClick();
        // Confirms the dialog that AplicarWallpaper shows for the current page.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(principal.getString(R.string.fondo_aplicado), ShadowToast.getTextOfLatestToast());
        // Width 6 shows the system wallpaper is the test image.
        assertEquals(6, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void compartirEnviaLaImagenGuardadaConElEnlace() throws Exception {
        arrancar();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        puerta = new CountDownLatch(1);
        principal.btn_compartir.performClick();
        // While the server is held there is no chooser, so sharing waits for the image.
        assertNull(shadowOf(principal).getNextStartedActivity());
        puerta.countDown();
        // The counter going from 1 to 2 shows sharing first saved the image as Wallpaper1.png.
        esperar(() -> ajustes.getInt("NumeroDescargas", 1) == 2);
        Intent selector = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // A content: link that the receiving app may read.
        Uri imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver shows the Uri resolves to the saved file.
        try (InputStream leida = app.getContentResolver().openInputStream(imagen)) {
            assertEquals(6, BitmapFactory.decodeStream(leida).getWidth());
        }
        assertTrue(imagen.getPath().endsWith("/Wallpaper1.png"));
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(principal.getString(R.string.textoCompartir) + Principal.urlGP, envio.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, ajustes.getInt("NumeroDescargas", 1));
    }

    @Test
    public void valorarLlevaALaTiendaYLuegoNoSeOfreceMas() {
        arrancar();
        principal.btn_valorar.performClick();
        // The negative button leaves everything as it was, with no flag and no started activity.
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ajustes.getBoolean("SeHaValorado", false));
        assertEquals(View.VISIBLE, principal.btn_valorar.getVisibility());
        assertNull(shadowOf(principal).getNextStartedActivity());

        principal.btn_valorar.performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Principal.urlMarket, shadowOf(principal).getNextStartedActivity().getDataString());
        assertTrue(ajustes.getBoolean("SeHaValorado", false));
        // One second for the button to hide after rating.
        esperar(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, principal.btn_valorar.getVisibility());
    }

    @Test
    public void valorarSinTiendaAbreLaWebYConPocasEstrellasDaLasGracias() {
        arrancar();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. Only
        // the web URL is given a handler below, so the store link fails and Principal falls back
        // to urlGP.
        shadowOf(app).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "navegador";
        web.activityInfo.name = "Navegador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Principal.urlGP)), web);
        principal.onPositiveButtonClicked(4, "");
        assertEquals(Principal.urlGP, shadowOf(principal).getNextStartedActivity().getDataString());

        // With 3 stars no activity starts, only the thanks toast, while 4 stars above opened the
        // link. Both cases set SeHaValorado.
        principal.onPositiveButtonClicked(3, "");
        assertNull(shadowOf(principal).getNextStartedActivity());
        assertEquals(principal.getString(R.string.gracias_valoracion), ShadowToast.getTextOfLatestToast());
        assertTrue(ajustes.getBoolean("SeHaValorado", false));
    }

    @Test
    public void unPermisoDenegadoSeExplicaYSePideOtraVez() {
        arrancar();
        String[] permisos = {WRITE_EXTERNAL_STORAGE};
        // When a rationale should be shown, Principal explains with dialog_message. That dialog's
        // OK asks for the permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        principal.onRequestPermissionsResult(1, permisos, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(principal.getString(R.string.dialog_message), ((TextView) ultimoDialogo().findViewById(android.R.id.message)).getText());
        PermissionsRequest antes = ultimaPeticion();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(antes, ultimaPeticion());

        // When no rationale should be shown, the other text, dialog_permiso, is used.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        principal.onRequestPermissionsResult(1, permisos, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(principal.getString(R.string.dialog_permiso), ((TextView) ultimoDialogo().findViewById(android.R.id.message)).getText());

        // A granted or an interrupted request shows nothing.
        Dialog ultimo = ShadowDialog.getLatestDialog();
        principal.onRequestPermissionsResult(1, permisos, new int[]{PackageManager.PERMISSION_GRANTED});
        // Empty arrays stand for a request that was interrupted before it got an answer.
        principal.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertSame(ultimo, ShadowDialog.getLatestDialog());
    }
}
