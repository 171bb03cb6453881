/*
 * A SimpleAdapter that tints the row at the selected position blue. It clears the tint on every
 * other row, so recycled views don't keep it.
 */
package j1;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;

/**
 * Shows the currencies to choose the base currency from; the current base row is marked.
 */
public class AppConstants extends SimpleAdapter {

    private final int selected;

    public AppConstants(Context context, List rows, int layout, String[] from, int[] to, int theme, int selected) {
        super(context, rows, layout, from, to);
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // selected is a list position; a value outside the list marks no row.
        row.setBackgroundColor((position == selected) ? 0x8877F2FF : Color.TRANSPARENT);
        return row;
    }
}
