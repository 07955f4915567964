package com.quadetia.android.lib.model;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds models from cursors or JSON.
 * @param <T> the type of model built
 */
public interface ModelFactory<T> {

    /**
     * @param from a cursor where position currently points to a JSONObject
     * which contains all of T's attributes.
     * @return A built model from 'from'
     */
    public T build(Cursor from);

    /**
     * @param from a JSONObject which contains all of T's attributes.
     * @return A built model from 'from'
     */
    public T build(JSONObject from) throws JSONException;

    /**
     * @param from a cursor where each row is a JSONObject which contains all of
     * T's attributes for each row's element
     * @return a List of built models from 'from'
     */
    public List<T> buildAll(Cursor from);

    /**
     * @param from a JSONArray in which each element is a JSONObject which contains
     * all of T's attributes.
     * @return a List of built models from 'from'
     */
    public List<T> buildAll(JSONArray from) throws JSONException;
}
