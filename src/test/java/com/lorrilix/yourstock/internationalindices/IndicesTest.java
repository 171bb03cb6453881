/*
 * Drives the international indices screen against the stub server. It covers the default list of
 * 19 indices, its quote fetch and what gets stored under the empty key, reading a stored list back
 * instead of the default, and opening an index's quote page. It also covers retrying a failed
 * fetch while back is refused. open() waits for the fetch button to be enabled again, which marks
 * the end of a fetch.
 */
package com.lorrilix.yourstock.internationalindices;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.lorrilix.xmystock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IndicesTest {

    /**
     * Path prefix of the quote requests, counted in the stub server's log.
     */
    private static final String PRICES = "/async/finance_wholepage_price_updates";

    @Before
    public void setUp() {
        startServer();
    }

    private static StockIndicesMainActivity open() {
        StockIndicesMainActivity indices = Robolectric.buildActivity(StockIndicesMainActivity.class).setup().get();
        waitFor(() -> indices.findViewById(R.id.btnGetStockInfo).isEnabled());
        return indices;
    }

    @Test
    public void theDefaultIndicesAreListedFetchedStoredAndOpenTheirQuotePage() {
        StockIndicesMainActivity indices = open();
        ListView list = indices.findViewById(R.id.stockList);
        assertEquals(19, list.getAdapter().getCount());
        assertEquals(".DJI", rowText(list, 0, R.id.tvStockNumber));
        assertEquals("43828.06", rowText(list, 0, R.id.tvStrikePrice));
        assertEquals("-110.58", rowText(list, 0, R.id.tvChange));
        // Row 2 shows "-", as when the reply holds no quote for it.
        assertEquals("-", rowText(list, 2, R.id.tvStrikePrice));
        // The fetched list is stored under the empty key as ";"-separated records, each ended by
        // "@@".
        assertTrue(store().getStockData("").startsWith(
                "/m/0cqyw;INDEXDJX;.DJI;Dow Jones Industrial Average;43828.06;-110.58;-0.25%;Dec 15, 4:15:00 PM GMT-5@@"));
        assertEquals(19, store().getStockCount(""));

        click(indices, R.id.btnGetStockInfo);
        waitFor(() -> indices.findViewById(R.id.btnGetStockInfo).isEnabled());
        // Two in all: one from opening, one from the button, so one request covers every index.
        assertEquals(2, requestsTo(PRICES));

        list.performItemClick(null, 9, 9);
        // The quote page address is built from the index's ticker and exchange.
        assertEquals("https://www.google.com/finance/quote/NI225:INDEXNIKKEI", nextStarted(indices).getDataString());
    }

    @Test
    public void theStoredListIsReadBackInsteadOfTheDefault() {
        // Two stored records with old values; only the .IXIC one gets new values from the fetch,
        // and X keeps its own.
        store().saveStockData("/m/02853rl;INDEXNASDAQ;.IXIC;Nasdaq Composite;1.00;+1;+1%;old@@/m/x;INDEXX;X;Index X;2.00;-;-;-@@");
        ListView list = open().findViewById(R.id.stockList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("/m/02853rl;INDEXNASDAQ;.IXIC;Nasdaq Composite;19926.72;+23.88;+0.12%;Dec 15, 4:15:00 PM GMT-5@@"
                + "/m/x;INDEXX;X;Index X;2.00;-;-;-@@", store().getStockData(""));
    }

    @Test
    public void aFailedFetchIsRetriedSixTimesWhileBackIsRefused() {
        StubServer.down = true;
        StockIndicesMainActivity indices = Robolectric.buildActivity(StockIndicesMainActivity.class).setup().get();
        // While the first fetch is still running, back only shows a toast.
        indices.onBackPressed();
        assertEquals(indices.getString(R.string.str_read_stock_quote), ShadowToast.getTextOfLatestToast());
        assertFalse(indices.isFinishing());

        waitFor(() -> indices.findViewById(R.id.btnGetStockInfo).isEnabled());
        // Seven requests: the first fetch and six retries, each answered 503; once they end, back
        // closes the screen.
        assertEquals(7, requestsTo(PRICES));
        indices.onBackPressed();
        assertTrue(indices.isFinishing());
    }
}
