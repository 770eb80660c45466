// Fills a gap of Robolectric 4.18.1 on SDK 35: its WallpaperManager shadow names this SDK 36 class,
// and without it WallpaperManager can't be loaded. Nothing calls it on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
