/*
 * Fetches an RSS feed on a background thread, then parses its items into maps on the UI thread and
 * lists each title and date. The extra from picks the business headlines (1) or a search for the
 * stock name (any other value). The adapter and the click listener both read headlines, which is
 * only filled on the UI thread before notifyDataSetChanged.
 */
package com.lorrilix.yourstock.rss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.PageReader;

/**
 * Lists news headlines from a Google News feed: about one stock, its name searched (extra from 0),
 * or the business headlines (from 1). Tapping a headline opens it in a browser.
 */
public class StockNewsActivity extends AppCompatActivity {

    /**
     * The URL-encoded stock name is appended after q=.
     */
    private static final String SEARCH_URL = "https://news.google.com/rss/search?hl=en-MY&gl=MY&ceid=MY:en&q=";
    private static final String HEADLINES_URL = "https://news.google.com/rss/headlines/section/topic/BUSINESS?hl=en-MY&gl=MY&ceid=MY:en";

    /**
     * Shared by the adapter and the click listener; list positions index it directly.
     */
    private final List headlines = new ArrayList();
    private SimpleAdapter adapter;

    /**
     * Adds each item of the RSS feed (title, link, pubDate) to items; false when the feed is
     * missing or broken.
     */
    static boolean parseFeed(String feed, List items) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(feed));
            Map item = null;
            // item stays null outside an item element, so channel-level title and link tags are
            // ignored. A closing item tag adds the map collected so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    item = new HashMap();
                } else if (event == XmlPullParser.START_TAG && item != null && ("title".equals(tag) || "link".equals(tag) || "pubDate".equals(tag))) {
                    // nextText moves the parser to the field's end tag, so the loop's next()
                    // continues after it.
                    item.put(tag, parser.nextText().trim());
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    items.add(item);
                    item = null;
                }
            }
            // On a parse error, the items added before it stay in the list.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_news);

        Bundle extras = getIntent().getExtras();
        String stockName = extras.getString("stockName");
        ((TextView) findViewById(R.id.tvT00Title)).setText(stockName);

        adapter = new SimpleAdapter(this, headlines, android.R.layout.simple_list_item_2,
                new String[] { "title", "pubDate" }, new int[] { android.R.id.text1, android.R.id.text2 });
        ListView listView = (ListView) findViewById(R.id.stockList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // Any failure to start a viewer for the link is ignored by the empty catch.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) ((Map) headlines.get(position)).get("link"))));
            } catch (Exception e) {
            }
        });

        // A missing from extra reads as 0, so it also searches the stock name.
        String feedUrl = (extras.getInt("from") == 1) ? HEADLINES_URL : SEARCH_URL + URLEncoder.encode(stockName, StandardCharsets.UTF_8);
        new Thread(() -> {
            String feed = PageReader.read(feedUrl);
            runOnUiThread(() -> showHeadlines(feed));
        }).start();
    }

    private void showHeadlines(String feed) {
        findViewById(R.id.horizontalProgressBar).setVisibility(View.GONE);
        // A null feed throws inside parseFeed's try block, so a failed read also shows the error
        // toast.
        if (!parseFeed(feed, headlines))
            Toast.makeText(this, R.string.str_network_connection_error, Toast.LENGTH_SHORT).show();
        // Runs even after a failure, so items parsed before the error still appear.
        adapter.notifyDataSetChanged();
    }
}
