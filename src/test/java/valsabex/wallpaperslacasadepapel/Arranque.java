package valsabex.wallpaperslacasadepapel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs Principal under Robolectric to the screen, draws it into target/principal.png and
 * says what started. Not a test (mvn test skips it): README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Principal principal = Robolectric.setupActivity(Principal.class);
        shadowOf(principal.getMainLooper()).idle();

        View pantalla = principal.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        try (FileOutputStream fichero = new FileOutputStream("target/principal.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, fichero);
        }
        System.out.println("Principal arrancada: " + principal.viewPager.getAdapter().getCount() + " páginas en el visor, captura en target/principal.png");
    }
}
