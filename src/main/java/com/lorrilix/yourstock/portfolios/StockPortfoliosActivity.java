/*
 * Builds one flat list from the stored pages: for each of pages 1 to 3, a heading row with the
 * page label and its stock count, then one row per stored record. The rows reuse the main screen's
 * item layout and StockListAdapter, which fills each view from the map key matching its id name.
 */
package com.lorrilix.yourstock.portfolios;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;
import config.CurrencySettings;

/**
 * Shows the user's portfolios: the stocks stored on each of the three pages with their last
 * quotes, each page under a heading row.
 */
public class StockPortfoliosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_portfolios);

        CurrencySettings settings = new CurrencySettings(this);
        List rows = new ArrayList();
        // Heading rows fill only the number and name keys, so their price, change and time views
        // get no value.
        for (String page : new String[] { "1", "2", "3" }) {
            Map heading = new HashMap();
            heading.put("tvStockNumber", getString(R.string.str_page) + " " + page);
            heading.put("tvStockName", settings.getNewStockCount(page) + " " + getString(R.string.str_stocks));
            rows.add(heading);

            // Records are split on "@@" and fields on ";". Only records with exactly eight fields
            // become rows, so the empty piece after the trailing "@@" and any malformed entry are
            // skipped. Fields 0 and 1, the id and the type, are not shown.
            for (String record : settings.getNewStockList(page).split("@@")) {
                String[] fields = record.split(";");
                if (fields.length == 8) {
                    Map row = new HashMap();
                    row.put("tvStockNumber", fields[2]);
                    row.put("tvStockName", fields[3]);
                    row.put("tvStrikePrice", fields[4]);
                    row.put("tvChange", fields[5]);
                    row.put("tvChangePercent", fields[6]);
                    row.put("tvTime", fields[7]);
                    rows.add(row);
                }
            }
        }

        ((ListView) findViewById(R.id.stockList)).setAdapter(new StockListAdapter(this, rows,
                R.layout.stock_list_item_main_activity, new String[] { "tvStockNumber", "tvStockName",
                "tvStrikePrice", "tvChange", "tvChangePercent", "tvTime" }, new int[] { R.id.tvStockNumber,
                R.id.tvStockName, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent, R.id.tvTime },
                settings.getTheme()));
    }
}
