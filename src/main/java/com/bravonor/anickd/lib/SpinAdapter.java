/*
 * Serves SpinObject items to a spinner. Both the closed view and the drop-down rows show getName
 * in place of the adapter's default text, and findItem maps a stored id back to its item.
 */
package com.bravonor.anickd.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter showing each item's name; the layout is a TextView.
 */
public class SpinAdapter extends ArrayAdapter<SpinObject> {

    public SpinAdapter(Context context, int layout, SpinObject[] values) {
        super(context, layout, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super creates or reuses the row from the layout, which must be a TextView for this cast;
        // its text is then replaced with the name.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(getItem(position).getName());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(getItem(position).getName());
        return label;
    }

    /**
     * The item with this id, or null.
     */
    public SpinObject findItem(String id) {
        // Compares ids with equals in list order, so the first match wins when ids repeat; a null
        // argument matches nothing.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId().equals(id)) {
                return getItem(i);
            }
        }
        return null;
    }
}
