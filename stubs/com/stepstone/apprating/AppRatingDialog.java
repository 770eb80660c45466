// Stand-in for the rating dialog library, written from the calls that Principal makes: a title, a
// description, five stars with a note for the chosen count, a comment field and two buttons that
// reach the activity's RatingDialogListener.
package com.stepstone.apprating;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.List;

public class AppRatingDialog {
    private final AlertDialog dialog;
    private final LinearLayout contenido;
    private final int animacion;

    private AppRatingDialog(final Builder builder, final FragmentActivity actividad) {
        animacion = builder.animacion;
        contenido = new LinearLayout(actividad);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setPadding(24, 24, 24, 0);

        TextView titulo = texto(actividad, builder.titulo, builder.colorTitulo);
        titulo.setTextSize(20);
        texto(actividad, builder.descripcion, builder.colorDescripcion);

        final RatingBar estrellas = new RatingBar(actividad);
        estrellas.setNumStars(5);
        estrellas.setStepSize(1);
        estrellas.getProgressDrawable().setColorFilter(ContextCompat.getColor(actividad, builder.colorEstrellas), PorterDuff.Mode.SRC_ATOP);
        contenido.addView(estrellas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final TextView nota = texto(actividad, "", builder.colorNota);
        estrellas.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                nota.setText(rating >= 1 ? builder.notas.get((int) rating - 1) : "");
            }
        });
        estrellas.setRating(builder.valoracionInicial);

        final EditText comentario = new EditText(actividad);
        comentario.setHint(builder.pista);
        comentario.setHintTextColor(ContextCompat.getColor(actividad, builder.colorPista));
        comentario.setTextColor(ContextCompat.getColor(actividad, builder.colorComentario));
        contenido.addView(comentario);

        final RatingDialogListener listener = (RatingDialogListener) actividad;
        // The dialog gets only a positive and a negative button, so nothing here ever calls
        // onNeutralButtonClicked; the rating library's builder also offers a neutral button
        // through setNeutralButtonText.
        dialog = new AlertDialog.Builder(actividad)
                .setView(contenido)
                .setPositiveButton(builder.textoPositivo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onPositiveButtonClicked((int) estrellas.getRating(), comentario.getText().toString());
                    }
                })
                .setNegativeButton(builder.textoNegativo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onNegativeButtonClicked();
                    }
                })
                .setCancelable(builder.cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(builder.cancelarFuera);
    }

    private TextView texto(FragmentActivity actividad, String texto, int color) {
        TextView vista = new TextView(actividad);
        vista.setText(texto);
        vista.setTextColor(ContextCompat.getColor(actividad, color));
        contenido.addView(vista);
        return vista;
    }

    public void show() {
        dialog.show();
        contenido.startAnimation(AnimationUtils.loadAnimation(dialog.getContext(), animacion));
    }

    public static class Builder {
        private int colorEstrellas, colorTitulo, colorNota, colorPista, colorDescripcion, colorComentario, animacion;
        private String textoPositivo, textoNegativo, titulo, descripcion, pista;
        private List<String> notas;
        private int valoracionInicial;
        private boolean cancelable = true, cancelarFuera = true;

        public Builder setStarColor(int color) {
            colorEstrellas = color;
            return this;
        }

        public Builder setTitleTextColor(int color) {
            colorTitulo = color;
            return this;
        }

        public Builder setNoteDescriptionTextColor(int color) {
            colorNota = color;
            return this;
        }

        public Builder setHintTextColor(int color) {
            colorPista = color;
            return this;
        }

        public Builder setDescriptionTextColor(int color) {
            colorDescripcion = color;
            return this;
        }

        public Builder setCommentTextColor(int color) {
            colorComentario = color;
            return this;
        }

        public Builder setWindowAnimation(int animacion) {
            this.animacion = animacion;
            return this;
        }

        public Builder setPositiveButtonText(String texto) {
            textoPositivo = texto;
            return this;
        }

        public Builder setNegativeButtonText(String texto) {
            textoNegativo = texto;
            return this;
        }

        public Builder setNoteDescriptions(List<String> notas) {
            this.notas = notas;
            return this;
        }

        public Builder setDefaultRating(int valoracion) {
            valoracionInicial = valoracion;
            return this;
        }

        public Builder setTitle(String titulo) {
            this.titulo = titulo;
            return this;
        }

        public Builder setDescription(String descripcion) {
            this.descripcion = descripcion;
            return this;
        }

        public Builder setHint(String pista) {
            this.pista = pista;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancelar) {
            cancelarFuera = cancelar;
            return this;
        }

        public AppRatingDialog create(FragmentActivity actividad) {
            return new AppRatingDialog(this, actividad);
        }
    }
}
