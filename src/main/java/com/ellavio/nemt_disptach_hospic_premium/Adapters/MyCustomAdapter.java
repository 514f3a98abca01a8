/*
 * Spinner adapter over a String array that centers each item's text, at 18sp in the closed spinner
 * and at the layout's own size in the drop-down list.
 */
package com.ellavio.nemt_disptach_hospic_premium.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium.R;

public class MyCustomAdapter extends ArrayAdapter<String> {
    private Context context;
    private String[] values;

    public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);

        this.context = context;

        this.values = objects;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Both overrides cast the view that ArrayAdapter builds to TextView, so the layout
        // resource given to the constructor must be a plain TextView.
        View itemView = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) itemView;
        tv.setGravity(Gravity.CENTER);
        return itemView;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;

        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);

        return view;
    }

    // This method for providing the data for customize the spinner or dropdown list layout
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row from R.layout.row on every call and fills spiner_tv from values, so
        // position must lie inside the array.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.row, parent, false);
        TextView label = row.findViewById(R.id.spiner_tv);

        label.setText(values[position]);

        return row;
    }
}
