/*
 * Base adapter for one-line lists built on the platform's simple_list_item_1 row. getView reuses a
 * recycled row when one is given and otherwise inflates a new one. It then lets the subclass's
 * drawText fill the row's text1 TextView from the item at that position.
 */
package pl.selletor.hu.glasses.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One-line list rows whose text each subclass draws from its item.
 */
public abstract class GenericArrayAdapter<T> extends ArrayAdapter<T> {

    public GenericArrayAdapter(Context context, ArrayList<T> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
    }

    public abstract void drawText(TextView textView, T object);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        drawText((TextView) v.findViewById(android.R.id.text1), getItem(position));
        return v;
    }
}
