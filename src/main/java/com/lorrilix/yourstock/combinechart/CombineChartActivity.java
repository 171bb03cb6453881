package com.lorrilix.yourstock.combinechart;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.network.PageReader;
import config.AppConfig;

/**
 * Draws one stock's daily closing prices over its volumes, read from the Yahoo Finance chart
 * service. Extras: stockNumber (a Yahoo symbol such as "1155.KL"), stockName, stockType, page.
 */
public class CombineChartActivity extends AppCompatActivity {

    /**
     * Adds the feed's closing prices and volumes to closes and volumes, skipping days without a
     * close; false when the feed is missing or broken.
     */
    static boolean parseChart(String feed, List<Double> closes, List<Long> volumes) {
        try {
            JSONObject result = new JSONObject(feed).getJSONObject("chart").getJSONArray("result").getJSONObject(0);
            JSONObject quote = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0);
            JSONArray close = quote.getJSONArray("close");
            JSONArray volume = quote.getJSONArray("volume");
            for (int i = 0; i < close.length(); i++) {
                if (!close.isNull(i)) {
                    closes.add(close.getDouble(i));
                    volumes.add(volume.optLong(i));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine_chart);

        Bundle extras = getIntent().getExtras();
        String stockNumber = extras.getString("stockNumber");
        ((TextView) findViewById(R.id.tvT00Title)).setText(extras.getString("stockName") + " (" + stockNumber + ")");

        new Thread(() -> {
            String feed = PageReader.read(AppConfig.chartUrl + stockNumber + "?range=1mo&interval=1d");
            runOnUiThread(() -> showChart(feed));
        }).start();
    }

    private void showChart(String feed) {
        findViewById(R.id.horizontalProgressBar).setVisibility(View.GONE);
        List<Double> closes = new ArrayList<>();
        List<Long> volumes = new ArrayList<>();
        if (parseChart(feed, closes, volumes))
            ((CombinedChartView) findViewById(R.id.combinedChart)).setData(closes, volumes);
        else
            Toast.makeText(this, R.string.str_network_connection_error, Toast.LENGTH_SHORT).show();
    }
}
