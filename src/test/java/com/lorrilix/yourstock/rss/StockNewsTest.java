/*
 * Drives the news screen and its feed parser. open() passes the stock's number, name, type and
 * "from"; with from 1 the number and type are both "world". It waits until the progress bar is
 * gone, which marks the end of loading. A stock's headlines come from the search feed and the
 * finance headlines from the business section, both served by the stub server.
 */
package com.lorrilix.yourstock.rss;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorrilix.xmystock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StockNewsTest {

    @Before
    public void setUp() {
        startServer();
    }

    private static StockNewsActivity open(String name, int from) {
        Intent intent = new Intent().putExtra("stockNumber", from == 1 ? "world" : "1155").putExtra("stockName", name)
                .putExtra("stockType", from == 1 ? "world" : "KLSE").putExtra("from", from);
        StockNewsActivity news = Robolectric.buildActivity(StockNewsActivity.class, intent).setup().get();
        waitFor(() -> news.findViewById(R.id.horizontalProgressBar).getVisibility() == View.GONE);
        return news;
    }

    @Test
    public void aStocksHeadlinesAreListedAndOpenInTheBrowser() {
        StockNewsActivity news = open("Malayan Banking Berhad", 0);
        ListView list = news.findViewById(R.id.stockList);
        // Only one headline holds the stock's name, fetched by a single search request.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Malayan Banking Berhad raises its dividend payout", rowText(list, 0, android.R.id.text1));
        assertEquals(1, requestsTo("/rss/search"));

        // Clicking a headline opens its link.
        list.performItemClick(null, 0, 0);
        assertEquals("https://www.thestar.com.my/business/news/maybank-dividend", nextStarted(news).getDataString());
    }

    @Test
    public void financeNewsListsTheBusinessHeadlines() {
        StockNewsActivity news = open("Finance news", 1);
        // Finance news lists every business headline, five here.
        assertEquals(5, ((ListView) news.findViewById(R.id.stockList)).getAdapter().getCount());
        assertEquals(1, requestsTo("/rss/headlines/section/topic/BUSINESS"));
    }

    @Test
    public void parseFeedReadsItemsAndRefusesMissingOrBrokenFeeds() {
        List items = new ArrayList();
        // Two items: "&amp;" in the first title must come back as "&", and the second, with no
        // link or date, still counts.
        String feed = "<rss><channel><title>Feed</title><item><title>A &amp; B</title><link>https://a</link>"
                + "<pubDate>Mon</pubDate></item><item><title>C</title></item></channel></rss>";
        assertTrue(StockNewsActivity.parseFeed(feed, items));
        assertEquals(2, items.size());
        assertEquals("A & B", ((Map) items.get(0)).get("title"));
        assertEquals("https://a", ((Map) items.get(0)).get("link"));

        List none = new ArrayList();
        // An empty channel parses with no items, while null and cut-off XML are refused.
        assertTrue(StockNewsActivity.parseFeed("<rss><channel></channel></rss>", none));
        assertEquals(0, none.size());
        assertFalse(StockNewsActivity.parseFeed(null, new ArrayList()));
        assertFalse(StockNewsActivity.parseFeed("<rss><item><title>cut", new ArrayList()));
    }
}
