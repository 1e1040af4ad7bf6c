/*
 * An immutable record of a user, with id, username and role. fromJsonArray turns a JSON array from
 * the API into a list of users, one per element, in order.
 */
package com.fendalia.myproblem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilisateur de l'application (employé, RH, maintenance ou administrateur).
 */
public class User {

    private final int id;
    private final String username;
    private final String role;

    public User(int id, String username, String role) {
        this.id = id;
        this.username = username;
        this.role = role;
    }

    public int getId() { return id; }
    public String getUsername() { return username; }
    public String getRole() { return role; }

    /**
     * Lit une liste d'utilisateurs telle que renvoyée par l'API.
     */
    public static List<User> fromJsonArray(JSONArray arr) throws JSONException {
        List<User> users = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // "role" is kept as the raw string. A missing key or a non-object element throws
            // JSONException and aborts the whole list.
            users.add(new User(obj.getInt("id"), obj.getString("username"), obj.getString("role")));
        }
        return users;
    }
}
