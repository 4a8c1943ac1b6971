/*
 * Carries a login result and converts it both ways with org.json: getFromJson builds an instance
 * from text, and toJson writes one back. toJson leaves out fields that are null, and getFromJson
 * reads absent keys back as null, except logged, which becomes false.
 */
package com.maven.mavenflip.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser {
    /**
     * Boxed so it can be null: a new instance holds null until set, while getFromJson always sets
     * true or false.
     */
    private Boolean logged;
    private String nome;
    private String email;
    private String token;
    private String message;
    private String tipo;

    public Boolean getLogged() {
        return logged;
    }

    public void setLogged(Boolean logged) {
        this.logged = logged;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /** Null for an empty or unreadable text. */
    public static LoginUser getFromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            LoginUser user = new LoginUser();
            // optBoolean yields false for a missing key or for a value it cannot read as a
            // boolean.
            user.setLogged(o.optBoolean("logged"));
            // The null fallback keeps absent keys null instead of turning them into empty strings.
            user.setNome(o.optString("nome", null));
            user.setEmail(o.optString("email", null));
            user.setToken(o.optString("token", null));
            user.setMessage(o.optString("message", null));
            user.setTipo(o.optString("tipo", null));
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        try {
            // put with a null value removes the key in org.json, so a user with only logged true
            // and a token serializes to just those two entries.
            return new JSONObject().put("logged", logged).put("nome", nome).put("email", email)
                    .put("token", token).put("message", message).put("tipo", tipo).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
