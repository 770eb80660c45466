/*
 * Runs the main screen of a wallpaper app: a swipeable pager of remote images, with floating
 * buttons to save, share or apply the image in view and to rate the app. A page-change listener
 * keeps urlFondoActual pointing at the current image, and every action reads that one field.
 * Saving and sharing fetch the image, write it as a numbered PNG in the public Downloads folder
 * and advance a counter kept in the "Ajustes" preferences, which also hold an ad counter and a
 * rated flag. Banner and interstitial ads load at start, and the interstitial is shown after
 * saves, shares and roughly every fifth page change when one is ready.
 */
package valsabex.wallpaperslacasadepapel;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.stepstone.apprating.AppRatingDialog;
import com.stepstone.apprating.listener.RatingDialogListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rating dialog is built with create(Principal.this), so its button presses come back through
 * the three RatingDialogListener callbacks at the end of this class.
 */
public class Principal extends AppCompatActivity implements RatingDialogListener {
    ViewPager viewPager;
    List<Tarjeta> tarjetas;
    Adaptador adaptador;
    /**
     * Static, so these are shared class-wide and hold whatever the most recent onCreate wrote;
     * urlMarket opens the store app directly, and urlGP is the web fallback and the link appended
     * to shared text.
     */
    static String urlGP,urlMarket,urlDeveloper;

    FloatingActionButton btn_mas,btn_descargar,btn_aplicarFondo,btn_compartir,btn_valorar;
    /**
     * Tracks whether the save and apply buttons are expanded, so one tap on btn_mas opens the menu
     * and the next closes it.
     */
    boolean estaFABAbierto = false;
    /**
     * Offsets the two menu buttons slide back to when the menu closes.
     */
    float posicionInicialDescargar,posicionInicialAplicarFondo;
    /**
     * Empty until the pager reports a scroll, and then it always holds the image URL of the page
     * in view; save, share and apply all read it.
     */
    String urlFondoActual = "";
    Animation animacion;

    /**
     * Next file number, reloaded from "NumeroDescargas" before each save or share and written back
     * after a successful one.
     */
    static int numDesc;
    SharedPreferences preferences;

    InterstitialAd mInterstitialAd;
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        urlGP = "https://play.google.com/store/apps/details?id=" + getPackageName();
        urlMarket = "market://details?id=" + getPackageName();
        urlDeveloper = "https://play.google.com/store/apps/developer?id=Sample+Developer";


        // Every read and write of the counters and the rated flag in this class goes through the
        // private "Ajustes" preferences file.
        preferences = this.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // An interstitial can be shown only once per load, so the listener below requests a fresh
        // ad on close; that lets isLoaded() turn true again for the next save, share or
        // page-change check.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.AnuncioIntersticial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }
        });


        // List order is page order, and onPageScrolled indexes this same list by pager position to
        // pick the current URL.
        tarjetas = new ArrayList<>();
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1103715.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/e5/2b/b9/e52bb993dfee9c44703d143b4b290fc8.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/c2/1e/6c/c21e6c6050b3d58d286bd92db833baca.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1096655.jpg"));
        tarjetas.add(new Tarjeta("https://a-static.besthdwallpaper.com/la-casa-de-papel-cautivo-papel-pintado-1080x1920-7734_165.jpg"));
        tarjetas.add(new Tarjeta("https://a-static.besthdwallpaper.com/ninas-a-la-casa-de-papel-papel-pintado-1080x1920-7732_165.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/81/ea/78/81ea782dc714ff0e3f8274cbd45db5ab.jpg"));
        tarjetas.add(new Tarjeta("https://a-static.besthdwallpaper.com/tokio-gratuita-papel-pintado-1080x1920-7501_165.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/b7/c4/b2/b7c4b2416ecca8bdc6409c22a61b6361.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/6d/f8/bb/6df8bbb1006844e05e5ba07778320544.jpg"));
        tarjetas.add(new Tarjeta("https://a-static.besthdwallpaper.com/equipo-la-casa-de-papel-papel-pintado-1080x1920-7739_165.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/8d/9b/15/8d9b1508959b8f50b7b865992edc8ea4.jpg"));
        tarjetas.add(new Tarjeta("https://a-static.besthdwallpaper.com/reina-de-nairobi-papel-pintado-1080x1920-7736_165.jpg"));
        tarjetas.add(new Tarjeta("https://a-static.besthdwallpaper.com/nairobi-y-tokio-papel-pintado-1080x1920-7730_165.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1096656.jpg"));
        tarjetas.add(new Tarjeta("https://66.media.tumblr.com/3c5dbefd607bd7875e2d8e002d843302/tumblr_p82gbfb8ol1wsw78so1_1280.jpg"));
        tarjetas.add(new Tarjeta("https://i.imgur.com/BN6ppmZ.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/83/2d/54/832d54c0679d06cf524e37280f8dd16d.jpg"));
        tarjetas.add(new Tarjeta("https://image.winudf.com/v2/image/Y29tLndGdWxsSGRMYUNhc2VEZVBhcGVsXzc3OTMzMjBfc2NyZWVuXzJfMTUzNzY2OTQ2MF8wOTE/screen-2.jpg?fakeurl=1&type=.jpg"));
        tarjetas.add(new Tarjeta("https://mfiles.alphacoders.com/853/853388.jpg"));
        tarjetas.add(new Tarjeta("https://em.wattpad.com/2b3ab4fdb1d6def47d89bb6d5a567b8d548495c0/68747470733a2f2f73332e616d617a6f6e6177732e636f6d2f776174747061642d6d656469612d736572766963652f53746f7279496d6167652f7a5a6c645f454e6e3868466f42513d3d2d3536343238303432392e313532373736383363636134336536633833353837343938303533332e6a7067"));
        tarjetas.add(new Tarjeta("https://66.media.tumblr.com/3c5dbefd607bd7875e2d8e002d843302/tumblr_p82gbfb8ol1wsw78so1_1280.jpg"));
        tarjetas.add(new Tarjeta("https://d.wattpad.com/story_parts/163/images/15bb46bbca94d28d889273167654.jpg"));
        tarjetas.add(new Tarjeta("https://media2.trover.com/T/5c0e8798a9b7b14e3a004b48/fixedw_large_4x.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/4c/83/79/4c8379f0d5a085ddc3ce757a0f4e9364.png"));
        tarjetas.add(new Tarjeta("https://imgcdn.wallpapersite.me/backgrounds/1440x2560-berlin-money-heist-4k-wallpaper.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/c1/f1/50/c1f1508ff7c5620df9992cd8d08c1026.png"));
        tarjetas.add(new Tarjeta("https://images-na.ssl-images-amazon.com/images/I/71g5vrMVm5L._AC_SL1185_.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/fd/ac/4e/fdac4e6cf2f04d96084b52ac3b1edf06.png"));
        tarjetas.add(new Tarjeta("https://www.itl.cat/pngfile/big/247-2470426_la-casa-de-papel-dali.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1096676.jpg"));
        tarjetas.add(new Tarjeta("https://data.whicdn.com/images/307881657/original.jpg"));
        tarjetas.add(new Tarjeta("https://fsa.zobj.net/crop.php?r=HH6HiQLa0tZKWP0Q5ni_oT88v0CQ1bKoHg1M3442TrnTpXzyxaV7rlLsc2GUsAhYK39nKTxbTlZ5orP3OY4yGH75AF6haLAJ5H5rDKAHv79OgvjNTsie0azbD9Izm3sBi_rtNxBfPukdKEIT"));


        btn_mas = findViewById(R.id.BTN_Mas);
        // A single button toggles the menu, using estaFABAbierto to choose between opening and
        // closing.
        btn_mas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!estaFABAbierto) {
                    showFABMenu();
                } else {
                    closeFABMenu();
                }
            }
        });
        btn_descargar = findViewById(R.id.BTN_Descargar);
        btn_aplicarFondo = findViewById(R.id.BTN_AplicarFondo);
        btn_compartir = findViewById(R.id.BTN_Compartir);
        btn_valorar = findViewById(R.id.BTN_Valorar);

        // The animation starts on every launch, even when the button is about to be hidden, and is
        // cancelled only after a positive rating.
        animacion = AnimationUtils.loadAnimation(this, R.anim.moving);
        btn_valorar.startAnimation(animacion);

        preferences = this.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        // The rate button appears only while "SeHaValorado" is false; onPositiveButtonClicked sets
        // it to true.
        if (!preferences.getBoolean("SeHaValorado", false)) {
            btn_valorar.show();
        } else {
            btn_valorar.hide();
        }
        btn_valorar.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                // The flag is read again on each tap, so once a rating is sent, later taps do
                // nothing. The dialog cannot be dismissed by back or an outside touch, so it
                // closes only through one of its buttons.
                preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                if (!preferences.getBoolean("SeHaValorado", false)) {
                    new AppRatingDialog.Builder()
                            .setStarColor(R.color.color2)
                            .setTitleTextColor(R.color.color4)
                            .setNoteDescriptionTextColor(R.color.color4)
                            .setHintTextColor(R.color.color4)
                            .setDescriptionTextColor(R.color.color4)
                            .setCommentTextColor(R.color.color1)
                            .setWindowAnimation(R.anim.slide_down)
                            .setPositiveButtonText(getString(R.string.enviar_valoracion))
                            .setNegativeButtonText(getString(R.string.mas_tarde))
                            .setNoteDescriptions(Arrays.asList(getString(R.string.rate1), getString(R.string.rate2), getString(R.string.rate3), getString(R.string.rate4), getString(R.string.rate5)))
                            .setDefaultRating(5)
                            .setTitle(getString(R.string.valorar_titulo))
                            .setDescription(getString(R.string.valorar_comentario))
                            .setHint(getString(R.string.valorar_texto))
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .create(Principal.this)
                            .show();
                }
            }
        });

        btn_descargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 (M) the permission is granted at install, so only newer versions
                // check it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The fetch and the save run off the main thread, one job at a time, so a
                    // download and a share never take the same number.
                    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DescargarImagen(v);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs after the save attempt whether it succeeded or
                                    // not, because DescargarImagen's IOException is only printed
                                    // above.
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Request code 1 is used for every permission request here;
                    // onRequestPermissionsResult does not tell them apart.
                    ActivityCompat.requestPermissions(Principal.this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });

        btn_aplicarFondo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the current URL on, so applying needs no storage permission and no
                // local file.
                setWallpaper();
            }
        });

        btn_compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Off the main thread, on the same worker as the download.
                    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Share uses the same "NumeroDescargas" counter and file name pattern
                            // as a download. With the default of 1, the first share writes
                            // Wallpaper1.png and stores 2.
                            Intent shareImage = new Intent(Intent.ACTION_SEND);
                            shareImage.setType("image/jpeg");
                            preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                            numDesc = preferences.getInt("NumeroDescargas", 1);

                            final String directorio = Environment.DIRECTORY_DOWNLOADS;
                            final String nombreImagen = ("Wallpaper" + numDesc);
                            Bitmap imagenADescargar = null;

                            try {
                                // An empty or invalid urlFondoActual makes new URL throw
                                // MalformedURLException, an IOException, so it is printed and the
                                // bitmap stays null.
                                URL url = new URL(urlFondoActual);
                                URLConnection connection = url.openConnection();
                                InputStream input = connection.getInputStream();
                                imagenADescargar = BitmapFactory.decodeStream(input);
                                input.close();
                            } catch (IOException e) {
                                System.out.println(e);
                            }

                            File FicheroLocal;
                            FicheroLocal = Environment.getExternalStoragePublicDirectory(directorio);

                            File file = new File(FicheroLocal, nombreImagen + ".png");

                            // If opening fails, fOut stays null and compress then throws into the
                            // catch below, which checks for null before closing.
                            FileOutputStream fOut = null;
                            try {
                                fOut = new FileOutputStream(file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            try {
                                // A null bitmap throws NullPointerException here, which the
                                // catch(Exception) below handles like a write failure by deleting
                                // the file.
                                imagenADescargar.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.flush();
                                fOut.close();


                                // FileProvider turns the file into a content URI under the
                                // authority "<package>.fileprovider", and that authority must
                                // match a provider declared for this app. The read-grant flag lets
                                // the chosen app open it without storage permission.
                                shareImage.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Principal.this, getPackageName() + ".fileprovider", file));
                                shareImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareImage.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.textoCompartir) + urlGP);
                                startActivity(Intent.createChooser(shareImage, "Share Image"));

                                // The counter moves only after the chooser has started, so a
                                // failed share reuses the same number next time.
                                numDesc = numDesc + 1;
                                SharedPreferences.Editor editor = getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit();
                                editor.putInt("NumeroDescargas", numDesc);
                                editor.apply();

                            } catch (Exception e) {
                                // Failures here are only logged, and the unfinished file is removed;
                                // the ad check below still runs either way.
                                try {
                                    if (fOut != null) {
                                        fOut.close();
                                    }
                                    file.delete();
                                    // The wrap is caught at once, so the failure is only printed
                                    // with its cause and the ad check below still runs.
                                    throw new IOException(e);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(Principal.this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });

        // Permission is also asked at startup, so the save and share buttons usually find it
        // already granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if(checkSelfPermission(WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        // The adapter gets the same list that the page listener indexes, so pager positions and
        // list indices match.
        adaptador = new Adaptador(tarjetas, Principal.this);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adaptador);
        viewPager.setPadding(30, 0, 30, 0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page. While swiping from page 3 to 4 it stays 3
                // until the pager settles, when it is called with position 4 and offset 0, so the
                // field ends up on the page in view.
                urlFondoActual = tarjetas.get(position).getImagen();
            }

            @Override
            public void onPageSelected(int position) {
                // The increment goes through apply(), which updates the in-memory preferences at
                // once, so the read just below already sees the new value. For example, on the
                // fifth selection the counter reaches 5 and an ad is shown if one is loaded.
                SumarAnuncios();

                preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                // The counter resets only when an ad is actually shown. If none is loaded it keeps
                // growing, and the next selection after loading (6, 7, …) shows one.
                if (preferences.getInt("Anuncios", 0) >= 5) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("Anuncios", 0);
                        editor.apply();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void showFABMenu(){
        // Buttons are made visible before they slide so the upward motion can be seen.
        estaFABAbierto = true;
        btn_descargar.setVisibility(View.VISIBLE);
        btn_aplicarFondo.setVisibility(View.VISIBLE);

        // The apply button moves twice as far as the save button, which stacks them at 195 and 390
        // pixels above their start.
        btn_descargar.animate().translationY(-195.0f);
        btn_aplicarFondo.animate().translationY(-390.0f);
    }

    @SuppressLint("RestrictedApi")
    private void closeFABMenu(){
        estaFABAbierto = false;
        // These animations start at once, but visibility changes only after the delay below.
        btn_descargar.animate().translationY(posicionInicialDescargar);
        btn_aplicarFondo.animate().translationY(posicionInicialAplicarFondo);

        // The 300 ms wait lets the slide-back be seen before the buttons disappear; hiding them
        // right away would cut the animation off.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btn_descargar.setVisibility(View.INVISIBLE);
                btn_aplicarFondo.setVisibility(View.INVISIBLE);
            }
        },300); //delay
    }

    /**
     * Saves the current wallpaper as Downloads/Wallpaper<n>.png, shows a snackbar with the folder,
     * bumps n and triggers a media scan. Fetch errors are printed and leave the bitmap null. Runs off
     * the main thread, which shows the snackbar.
     */
    public void DescargarImagen(View v) throws IOException {
        // The folder name is a shared Environment constant, so the file lands in public storage,
        // not app-private storage.
        final String directorio = Environment.DIRECTORY_DOWNLOADS;

        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        numDesc = preferences.getInt("NumeroDescargas",1);
        // With no stored count the first save is Wallpaper1.png; after that, "NumeroDescargas"
        // holds 2 and the next save is Wallpaper2.png.
        final String nombreImagen = ("Wallpaper"+ numDesc);
        Bitmap imagenADescargar = null;

        try {
            URL url = new URL(urlFondoActual);
            URLConnection connection = url.openConnection();
            InputStream input = connection.getInputStream();
            imagenADescargar = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            System.out.println(e);
        }

        File FicheroLocal;
        FicheroLocal = Environment.getExternalStoragePublicDirectory(directorio);
        // Creates the Downloads folder if it is missing before the file is opened.
        FicheroLocal.mkdirs();
        File file = new File (FicheroLocal, nombreImagen+".png");
        // Opened outside the try, so a failure to create the file leaves as FileNotFoundException
        // straight to the caller, with no partial file to remove.
        OutputStream fOut = new FileOutputStream(file);
        try {
            imagenADescargar.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            // The method runs on a worker thread, and a Snackbar must be created on the main
            // thread, so it is posted there; it names the folder, not the file.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(v, getResources().getString(R.string.imagenDescargada)+" "+FicheroLocal, Snackbar.LENGTH_LONG)
                            .setActionTextColor(getResources().getColor(R.color.color2))
                            .setAction(getResources().getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .show();
                }
            });
            // The counter is advanced only after the PNG has been fully written and closed, so a
            // failed save reuses the same number.
            numDesc = numDesc + 1;
            SharedPreferences.Editor editor = getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit();
            editor.putInt("NumeroDescargas", numDesc);
            editor.apply();

            // The scan registers the new file with the media store so gallery apps can list it;
            // the completion callback does nothing.
            MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

        }catch(Exception e)
        {
            // Any failure while writing removes the unfinished file and becomes an IOException with
            // its cause. The caller only prints it, so no snackbar appears and the counter stays put.
            fOut.close();
            file.delete();
            throw new IOException(e);
        }
    }

    /**
     * Same check as at startup: it asks only on API 23 and above, and only when the permission is
     * not yet granted.
     */
    public void SolicitarPermisos() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if(checkSelfPermission(WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since each request here asks for that one permission.
        // An empty array, as when the request is interrupted, shows nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0 && grantResults[0]!= PackageManager.PERMISSION_GRANTED)
        {
            explicarUsoPermiso();
        }
    }

    private void explicarUsoPermiso() {
        // shouldShowRequestPermissionRationale is true after a plain denial and false once the
        // user has chosen not to be asked again, so each case gets its own message.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this,WRITE_EXTERNAL_STORAGE))
        {
            Permisos.MostrarDialogPermisos(Principal.this,getResources().getString(R.string.dialog_message));
        }
        else {
            Permisos.MostrarDialogPermisos(Principal.this,getResources().getString(R.string.dialog_permiso));
        }
    }

    private void setWallpaper() {
        // Passes the URL of the page in view, which is still empty if the pager has not reported a
        // scroll yet.
        AplicarWallpaper.MostrarDialogoAplicar(Principal.this,this,urlFondoActual,null);
    }

    /**
     * Read-increment-write on "Anuncios", starting from 0 when the key is missing, so the first
     * page change stores 1.
     */
    private void SumarAnuncios() {
        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

        int valor = preferences.getInt("Anuncios", 0);

        valor += 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Anuncios", valor);
        editor.apply();
    }

    @Override
    public void onPositiveButtonClicked(int rate, String comment) {
        // Ratings of 4 or 5 open the store page: the market: URI is tried first, and if no app can
        // handle it, the https page opens in a browser. Ratings of 1 to 3 only show a thanks
        // toast.
        if (rate >= 4) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlMarket));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGP));
                startActivity(intent2);
            }
        } else {
            Toast.makeText(this, getString(R.string.gracias_valoracion), Toast.LENGTH_SHORT).show();
        }
        // The flag is set after either branch, so any sent rating, high or low, hides the rate
        // button for good.
        SharedPreferences.Editor editor = getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit();
        editor.putBoolean("SeHaValorado", true);
        editor.apply();
        animacion.cancel();
        btn_valorar.hide();
    }

    /**
     * Leaves "SeHaValorado" false, so choosing later keeps the rate button visible and tappable.
     */
    @Override
    public void onNegativeButtonClicked() {
    }

    @Override
    public void onNeutralButtonClicked() {
    }
}
