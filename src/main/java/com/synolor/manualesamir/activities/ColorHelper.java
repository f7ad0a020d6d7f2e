package com.synolor.manualesamir.activities;

/**
 * Obtiene un color de recursos con la API disponible desde Marshmallow (API 23).
 */

final class ColorHelper {

    /**
     * Call only on API 23 or later, where Context.getColor exists.
     */
    public static int getColor(QuestionsAnswersActivity qa, int resId) {
        return qa.getColor(resId);
    } // getColor
}
