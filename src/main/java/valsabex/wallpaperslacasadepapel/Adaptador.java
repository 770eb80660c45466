/*
 * Feeds a ViewPager with one inflated tarjeta layout per Tarjeta, and uses the inflated View
 * itself as the page key, so isViewFromObject and destroyItem work on the same object that
 * instantiateItem returns. instantiateItem starts a background download for that page's URL. The
 * decoded bitmap comes back to the main thread through the ImageView's post queue.
 */
package valsabex.wallpaperslacasadepapel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * One page per card of the list it is given, in the list's order. Each page's image is fetched off
 * the main thread; until it arrives, or if it can't be fetched, the page keeps its plain colour.
 */
public class Adaptador extends PagerAdapter {
    /**
     * Stored by reference, so getCount and instantiateItem see changes the caller makes to the
     * list's entries.
     */
    private List<Tarjeta> tarjetas;
    private Context context;

    public Adaptador(List<Tarjeta> tarjetas, Context context) {
        this.tarjetas = tarjetas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return tarjetas.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key that instantiateItem hands back is the page view itself, so identity is the
        // whole test.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View vista = LayoutInflater.from(context).inflate(R.layout.tarjeta, container, false);
        final ImageView imagen = vista.findViewById(R.id.imagen);
        final String urlImagen = tarjetas.get(position).getImagen();

        // A new thread for each page that gets built. Network reads are not allowed on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection connection = new URL(urlImagen).openConnection();
                    InputStream input = connection.getInputStream();
                    // decodeStream gives null for bytes that are not an image, and
                    // setImageBitmap(null) then leaves the page without an image.
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // Views may only be touched on the main thread, so the bitmap is handed over
                    // through the view's own queue.
                    imagen.post(new Runnable() {
                        @Override
                        public void run() {
                            imagen.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // A failed fetch is only printed, and the page is left as inflated.
                    System.out.println(e);
                }
            }
        }).start();

        container.addView(vista);
        return vista;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}
