/*
 * Fills a list of payment rows, each showing a date, miles and earnings from a Payment_Helper in
 * profileList. getView inflates payment_row_iem only when no recycled view is passed in, and
 * caches its three TextViews in a ViewHolder set as the tag, so a recycled row is filled again
 * without new lookups.
 */
package com.ellavio.nemt_disptach_hospic_premium.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium.R;

import java.util.ArrayList;

public class PaymentAdapter extends BaseAdapter {
    public ArrayList<Payment_Helper> profileList;
    public Context context;
    public PaymentAdapter(ArrayList<Payment_Helper> profileList, Context context) {

        this.profileList = profileList;
        this.context=context;
    }

    @Override
    public int getCount() {
        return profileList.size();
    }

    public Object getItem(int position) {
        return position;
    }

    /**
     * Ids are positions, so they shift when profileList changes.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        View view=convertView;
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.payment_row_iem,parent,false);
            holder = new ViewHolder();

            holder.tv_date1 = view.findViewById(R.id.tv_date1);
            holder.tv_miles1 = view.findViewById(R.id.tv_miles1);
            holder.tv_earning1 = view.findViewById(R.id.tv_earning1);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // The date must contain at least two hyphens, or parts[2] is out of range. Each piece is
        // trimmed and the first moves to the end, so A - B - C is shown as B-C-A, and any fourth
        // piece is dropped.
        String str=profileList.get(position).getDate();
        String[] parts = str.split("-");

        parts[0]=parts[0].trim();
        parts[1]=parts[1].trim();
        parts[2]=parts[2].trim();

        holder.tv_earning1.setText(profileList.get(position).getEarning());
        holder.tv_miles1.setText(profileList.get(position).getMiles());
        holder.tv_date1.setText(parts[1]+"-"+parts[2]+"-"+parts[0]);
        return view;
    }

    public class ViewHolder {
        TextView tv_date1,tv_earning1,tv_miles1;
    }
}
