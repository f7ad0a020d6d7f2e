package com.synolor.manualesamir.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synolor.manualesamir.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Preguntas por deep link, su resolución y el modal de progreso. */
public class PreguntasTest extends PruebaBase {

    private static QuestionsAnswersActivity abrir(String enlace) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
        return Robolectric.buildActivity(QuestionsAnswersActivity.class, intent).setup().get();
    }

    /** Abre la pregunta y espera a que el servicio conteste: el modal se mostró y ya está cerrado. */
    private static QuestionsAnswersActivity pregunta(String enlace) throws InterruptedException {
        QuestionsAnswersActivity activity = abrir(enlace);
        // The latest dialog right after setup is the progress modal; waiting until it hides means
        // the service has answered.
        Dialog modal = ShadowDialog.getLatestDialog();
        esperar(() -> !modal.isShowing());
        assertFalse(modal.isShowing());
        return activity;
    }

    private static String texto(QuestionsAnswersActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<RelativeLayout> respuestas(QuestionsAnswersActivity activity) {
        LinearLayout contenedor = (LinearLayout) activity.findViewById(R.id.qa_answer_container);
        List<RelativeLayout> filas = new ArrayList<>();
        for (int i = 0; i < contenedor.getChildCount(); i++)
            if (contenedor.getChildAt(i) instanceof RelativeLayout)
                filas.add((RelativeLayout) contenedor.getChildAt(i));
        return filas;
    }

    private static int icono(RelativeLayout fila) {
        ImageView icono = (ImageView) fila.findViewById(R.id.respuesta_item_icon);
        // A hidden icon counts as 0, otherwise the drawable's resource id is returned, so tests
        // can tell the ok icon, the ko icon and no icon apart.
        return icono.getVisibility() == View.VISIBLE ? shadowOf(icono.getDrawable()).getCreatedFromResId() : 0;
    }

    private static boolean visible(QuestionsAnswersActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void muestraLaPreguntaDelEnlace() throws Exception {
        entrar();
        QuestionsAnswersActivity activity = pregunta("amir://MIR/23/45");
        assertEquals("Cardiología", texto(activity, R.id.qa_topic));
        assertEquals("Insuficiencia cardiaca", texto(activity, R.id.qa_subject));
        assertTrue(texto(activity, R.id.qa_description).startsWith("¿Cuál de estos fármacos"));
        List<RelativeLayout> filas = respuestas(activity);
        assertEquals(3, filas.size());
        assertEquals("Enalapril", ((TextView) filas.get(1).findViewById(R.id.respuesta_item_text)).getText().toString());
        // Before resolving, the comment and the result buttons stay hidden.
        assertFalse(visible(activity, R.id.qa_comment));
        assertFalse(visible(activity, R.id.boton_correcto));
        // un toque selecciona la respuesta y otro la deselecciona
        filas.get(0).performClick();
        assertTrue(filas.get(0).isSelected());
        filas.get(0).performClick();
        assertFalse(filas.get(0).isSelected());
    }

    @Test
    public void seleccionCorrectaConDosRespuestasCorrectas() throws Exception {
        entrar();
        QuestionsAnswersActivity activity = pregunta("amir://MIR/23/46");
        List<RelativeLayout> filas = respuestas(activity);
        filas.get(0).performClick();
        // Question 46 has two correct answers, and choosing exactly those two is judged correct:
        // after resolving, the resolve button hides, both chosen rows get the ok icon and the
        // unchosen row gets none.
        filas.get(2).performClick();
        activity.findViewById(R.id.boton_resolver).performClick();
        assertTrue(visible(activity, R.id.boton_correcto));
        assertFalse(visible(activity, R.id.boton_incorrecto));
        assertFalse(visible(activity, R.id.boton_resolver));
        assertEquals(R.drawable.ic_amir_respuesta_ok, icono(filas.get(0)));
        assertEquals(R.drawable.ic_amir_respuesta_ok, icono(filas.get(2)));
        assertEquals(0, icono(filas.get(1)));
        // sin comentario no se muestra
        assertFalse(visible(activity, R.id.qa_comment_title));
    }

    @Test
    public void seleccionIncorrectaMarcaLaFalladaYActivaLaCorrecta() throws Exception {
        entrar();
        QuestionsAnswersActivity activity = pregunta("amir://MIR/23/45");
        List<RelativeLayout> filas = respuestas(activity);
        filas.get(0).performClick();
        // Choosing only row 0 of question 45 is wrong: that row gets the ko icon, the right answer
        // in row 1 is marked activated without an icon, and row 2, neither chosen nor right, stays
        // plain.
        activity.findViewById(R.id.boton_resolver).performClick();
        assertTrue(visible(activity, R.id.boton_incorrecto));
        assertFalse(visible(activity, R.id.boton_correcto));
        assertEquals(R.drawable.ic_amir_respuesta_ko, icono(filas.get(0)));
        assertTrue(filas.get(1).isActivated());
        assertEquals(0, icono(filas.get(1)));
        assertFalse(filas.get(2).isActivated());
        // With a wrong answer and a comment present, the comment is revealed.
        assertTrue(visible(activity, R.id.qa_comment));
        assertTrue(texto(activity, R.id.qa_comment).startsWith("Los IECA"));
    }

    @Test
    public void enlaceIncompletoOSinRedCierraConSuMensaje() throws Exception {
        entrar();
        // A link with only two path parts lacks the question number, so the activity closes with
        // amirref_fracaso.
        QuestionsAnswersActivity activity = abrir("amir://MIR/23");
        assertEquals(activity.getString(R.string.amirref_fracaso), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With the network off, a well-formed link closes with amirref_needs_conectividad instead.
        sinRed();
        activity = abrir("amir://MIR/23/45");
        assertEquals(activity.getString(R.string.amirref_needs_conectividad), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preguntaDesconocidaMuestraElMensajeDelServicio() throws Exception {
        entrar();
        QuestionsAnswersActivity activity = pregunta("amir://MIR/23/99");
        // For an unknown question the toast repeats the text the service returned, not a string
        // resource, and no answer rows are built.
        assertEquals("No existe la pregunta MIR/2023/99", ShadowToast.getTextOfLatestToast());
        assertEquals(0, respuestas(activity).size());
    }
}
