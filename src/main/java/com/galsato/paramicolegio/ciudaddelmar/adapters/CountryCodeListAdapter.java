/*
 * Shows each country code as a row with the dialling prefix and the country name, read straight
 * from the list given at construction.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;

import java.util.List;

public class CountryCodeListAdapter extends ArrayAdapter<CountryCode> {

    private Context context;
    private List<CountryCode> codes;

    public CountryCodeListAdapter(Context context, List<CountryCode> codes) {
        super(context, R.layout.listitem_country_code, codes);
        this.context = context;
        this.codes = codes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.listitem_country_code, null);

        TextView tvCode = (TextView) v.findViewById(R.id.tvCode);
        TextView tvCountry = (TextView) v.findViewById(R.id.tvCountry);

        // The code gets a leading plus, e.g. 34 gives "+34"; the country name is trimmed of
        // surrounding spaces.
        tvCode.setText("+" + codes.get(position).getCode());
        tvCountry.setText(codes.get(position).getCountryName().trim());

        return v;
    }

}
