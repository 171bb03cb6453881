package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrilix.xmystock.R;

import java.util.List;
import java.util.Map;

import config.AppConfig;

/**
 * Shows stock rows. Each view of to is filled from the row map's value under the view's id name,
 * such as tvStrikePrice, so from only names the row's keys. A falling change shows red, a rising
 * one green. uiChange "1" tints a row whose quote is being read, "2" one just updated.
 */
public class StockListAdapter extends BaseAdapter {

    private final Context context;
    private final List rows;
    private final int layout;
    private final int[] to;
    private final int textColor;

    public StockListAdapter(Context context, List rows, int layout, String[] from, int[] to, int theme) {
        this.context = context;
        this.rows = rows;
        this.layout = layout;
        this.to = to;
        this.textColor = (theme == AppConfig.THEME_WHITE) ? Color.BLACK : Color.WHITE;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        Map map = (Map) rows.get(position);

        String change = String.valueOf(map.get("tvChange"));
        int changeColor = change.startsWith("-") ? Color.RED : change.startsWith("+") ? 0xFF2E7D32 : textColor;

        for (int id : to) {
            TextView view = (TextView) row.findViewById(id);
            view.setText((String) map.get(context.getResources().getResourceEntryName(id)));
            view.setTextColor((id == R.id.tvChange || id == R.id.tvChangePercent) ? changeColor : textColor);
        }

        String state = (String) map.get("uiChange");
        row.setBackgroundColor("1".equals(state) ? 0x40808080 : "2".equals(state) ? 0x40FFC107 : Color.TRANSPARENT);
        return row;
    }
}
