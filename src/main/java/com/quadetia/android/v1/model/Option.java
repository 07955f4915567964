package com.quadetia.android.v1.model;

import android.content.Context;

/**
 * One entry of an options list: an icon and a text, and a type that tells the list's click
 * handler what the entry does. The type, icon and text can change after construction.
 */
public class Option {

    private final Context context;
    private int type;
    private int icon;
    private int text;

    /**
     * @param icon a drawable resource id
     * @param text a string resource id, resolved with the context
     */
    public Option(final Context context, final int type, final int icon, final int text) {
        this.context = context;
        this.type = type;
        this.icon = icon;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the drawable resource id of the icon
     */
    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getText() {
        return context.getString(text);
    }

    public void setText(int text) {
        this.text = text;
    }
}
