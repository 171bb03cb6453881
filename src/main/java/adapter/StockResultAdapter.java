package adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;

/**
 * Shows the search results: number, name, type and exchange of each match. storeLimit, the stocks
 * a page holds, is checked by the editor before the search opens.
 */
public class StockResultAdapter extends SimpleAdapter {

    public StockResultAdapter(Context context, List results, int layout, String[] from, int[] to, int storeLimit) {
        super(context, results, layout, from, to);
    }
}
