/*
 * Lets SimpleAdapter bind each row first. It then sets the country text again from the row map and
 * paints the name, country and rate black on the white theme, otherwise white.
 */
package j1;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.xmystock.R;

import java.util.List;
import java.util.Map;

import config.AppConfig;

/**
 * Shows the exchange rate rows: "BASE/CUR", the currency's country and the rate, in the theme's
 * text colour.
 */
public class ExchangeRateAdapter extends SimpleAdapter {

    /**
     * Kept so that getView can read the tvCountry value of the row at a position.
     */
    private final List rows;
    private final int textColor;

    public ExchangeRateAdapter(Context context, List rows, int layout, String[] from, int[] to, String amount, int theme, int digits) {
        super(context, rows, layout, from, to);
        this.rows = rows;
        this.textColor = (theme == AppConfig.THEME_WHITE) ? Color.BLACK : Color.WHITE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills it from the from and to mappings
        // first.
        View row = super.getView(position, convertView, parent);
        TextView country = (TextView) row.findViewById(R.id.tvCountry);
        country.setText((String) ((Map) rows.get(position)).get("tvCountry"));
        for (int id : new int[] { R.id.tvName, R.id.tvCountry, R.id.tvRate })
            ((TextView) row.findViewById(id)).setTextColor(textColor);
        return row;
    }
}
