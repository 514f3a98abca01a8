/*
 * Spinner adapter over a String array that centers each item's text, showing the selected item at
 * 20sp and drop-down items at the layout's own size.
 */
package com.ellavio.nemt_disptach_hospic_premium.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class SpinCAdapter extends ArrayAdapter<String> {
    private Context context;
    private String[] values;
    Typeface face;
    ArrayList<Object> lista = new ArrayList<Object>();

    public SpinCAdapter(Context context, int textViewResourceId, String[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
        Collections.addAll(lista, values);
    }

    /**
     * The count comes from the values array kept here, the same array given to ArrayAdapter.
     */
    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;

        tv.setGravity(Gravity.CENTER);
        // Text is set from values by position, overwriting what ArrayAdapter put there, so the
        // view shows the array's current entry.
        tv.setText(values[position]);
        tv.setTextSize(20);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;

        tv.setGravity(Gravity.CENTER);
        tv.setText(values[position]);
        return view;
    }
}
