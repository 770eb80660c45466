package valsabex.wallpaperslacasadepapel;

/**
 * One wallpaper card: the URL of its image.
 */
public class Tarjeta {
    private String imagen;

    public Tarjeta(String imagen) {
        this.imagen = imagen;
    }

    public String getImagen() {
        return imagen;
    }
}
