/*
 * An immutable value object for one department, holding its id, name, slug and active flag. Lists
 * of departments are built by fromJsonArray, which reads a JSON array of objects and turns each
 * entry into one instance, in the same order.
 */
package com.fendalia.myproblem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Département destinataire des problèmes.
 */
public class Department {

    private final int id;
    private final String name;
    private final String slug;
    private final boolean active;

    public Department(int id, String name, String slug, boolean active) {
        this.id = id;
        this.name = name;
        this.slug = slug;
        this.active = active;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getSlug() { return slug; }
    public boolean isActive() { return active; }

    /**
     * Lit une liste de départements telle que renvoyée par l'API ou écrite dans le cache.
     */
    public static List<Department> fromJsonArray(JSONArray arr) throws JSONException {
        List<Department> departments = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // A missing "is_active" counts as active; any other number, such as 0 or 2, gives
            // false. A missing "id", "name" or "slug" makes the getter throw JSONException, so the
            // whole call fails and no partial list is returned.
            departments.add(new Department(
                    obj.getInt("id"),
                    obj.getString("name"),
                    obj.getString("slug"),
                    obj.optInt("is_active", 1) == 1));
        }
        return departments;
    }
}
