/*
 * Model of one question built straight from a JSON object: the constructor reads the required text
 * fields, the optional comment and each answer in order. Any missing required key or wrongly typed
 * value makes the constructor throw JSONException, so a half-built question is never returned.
 */
package com.synolor.manualesamir.entidades;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pregunta del banco de preguntas, tal como la devuelve el servicio WS_HANDBOOK_QUESTION.
 */
public class AmirQuestion {

    private final String topic;
    private final String subject;
    private final String description;
    private final String comment;
    /**
     * Answers keep the order of the JSON array; getAnswers hands out this same list.
     */
    private final List<AmirAnswer> answers = new ArrayList<>();

    public AmirQuestion(JSONObject json) throws JSONException {
        topic = json.getString("topic");
        subject = json.getString("subject");
        description = json.getString("description");
        // el comentario es opcional
        comment = json.has("comment") ? json.getString("comment") : null;
        JSONArray respuestas = json.getJSONArray("answers");
        for (int i = 0; i < respuestas.length(); i++)
            answers.add(new AmirAnswer(respuestas.getJSONObject(i)));
    }

    public String getTopic() {
        return topic;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public List<AmirAnswer> getAnswers() {
        return answers;
    }

    /**
     * One option of a question; correct is read as a JSON boolean, so a missing flag makes the
     * constructor throw.
     */
    public static class AmirAnswer {

        private final String description;
        private final boolean correct;

        AmirAnswer(JSONObject json) throws JSONException {
            description = json.getString("description");
            correct = json.getBoolean("correct");
        }

        public String getDescription() {
            return description;
        }

        public boolean isCorrect() {
            return correct;
        }
    }
}
