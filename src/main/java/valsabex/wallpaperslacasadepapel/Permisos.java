package valsabex.wallpaperslacasadepapel;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Explains why the storage permission is needed; the OK button asks for it again.
 */
public class Permisos {

    static void MostrarDialogPermisos(final Principal actividad, String mensaje) {
        new AlertDialog.Builder(actividad)
                .setMessage(mensaje)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actividad.SolicitarPermisos();
                    }
                })
                .show();
    }
}
