/*
 * Tests the single-stock quote screen, GooSingleActivity, against StubServer. It covers reading
 * and refreshing the quote page, localized titles, retries with a fallback to a google.com.au
 * page, stock types that are not read, clearing of rows, and the chart and news menus. Each test
 * opens the screen with stockId, stockNumber, stockName, stockType and page extras, and most wait
 * until btnRefresh is enabled again, which marks the end of a read. Quote requests are counted
 * from StubServer's log, which startServer clears before each test.
 */
package com.lorrilix.yourstock.alphabet;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.combinechart.CombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Path prefix of quote requests. The request for a stock appends number:type, e.g.
     * /finance/quote/1155:KLSE.
     */
    private static final String QUOTE_PAGE = "/finance/quote/";

    @Before
    public void setUp() {
        startServer();
    }

    private static Intent stock(String number, String name, String type) {
        return new Intent().putExtra("stockId", "/m/1").putExtra("stockNumber", number).putExtra("stockName", name)
                .putExtra("stockType", type).putExtra("page", "1");
    }

    private static GooSingleActivity open(Intent intent) {
        return Robolectric.buildActivity(GooSingleActivity.class, intent).setup().get();
    }

    private static GooSingleActivity openMaybank() {
        GooSingleActivity detail = open(stock("1155", "Malayan Banking Berhad", "KLSE"));
        // The refresh button is disabled while a read runs, so waiting until it is enabled means
        // the page has been read and shown.
        waitFor(() -> detail.findViewById(R.id.btnRefresh).isEnabled());
        return detail;
    }

    private static String text(GooSingleActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void theQuotePageIsReadAndShownAndRefreshReadsItAgain() {
        GooSingleActivity detail = openMaybank();
        assertEquals("Malayan Banking Berhad", text(detail, R.id.tvGooSingletitle));
        assertEquals("Previous close", text(detail, R.id.tvTitle1));
        assertEquals("9.80", text(detail, R.id.tvValue1));
        assertEquals("Primary exchange", text(detail, R.id.tvTitle4));
        assertEquals("KLSE", text(detail, R.id.tvValue4));
        assertEquals("", text(detail, R.id.tvTitle5));
        // The first logged request must be the quote page built from stockNumber 1155 and
        // stockType KLSE.
        assertEquals(QUOTE_PAGE + "1155:KLSE", StubServer.requests.get(0));

        click(detail, R.id.btnRefresh);
        waitFor(() -> detail.findViewById(R.id.btnRefresh).isEnabled());
        // One read on opening plus one after Refresh gives two quote requests.
        assertEquals(2, requestsTo(QUOTE_PAGE));
    }

    @Test
    public void chineseLocaleShowsChineseTitles() {
        Locale locale = Locale.getDefault();
        // Locale.setDefault changes the JVM-wide default, so the finally block restores it;
        // without that, later tests would run with Chinese titles.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            GooSingleActivity detail = openMaybank();
            assertEquals("前次收盤價", text(detail, R.id.tvTitle1));
            assertEquals("成交量", text(detail, R.id.tvTitle2));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedReadsAreRetriedThenTheGoogleAuPageOpens() {
        // With the server down, every read fails.
        StubServer.down = true;
        GooSingleActivity detail = open(stock("1155", "Malayan Banking Berhad", "KLSE"));
        // Pressing back during the read must raise the str_read_stock_quote toast.
        detail.onBackPressed();
        assertEquals(detail.getString(R.string.str_read_stock_quote), ShadowToast.getTextOfLatestToast());

        waitFor(detail::isFinishing);
        // One open makes seven failed quote requests in all. The screen then finishes and opens
        // the google.com.au quote page for 1155:KLSE.
        assertEquals(7, requestsTo(QUOTE_PAGE));
        assertEquals("https://www.google.com.au/finance/quote/1155:KLSE", nextStarted(detail).getDataString());
    }

    @Test
    public void aPageWithoutValuesOpensTheGoogleAuPage() {
        // For stock 0000 the server returns a page with no values. That makes one request with no
        // retry, followed by the same google.com.au fallback.
        GooSingleActivity detail = open(stock("0000", "Nothing", "KLSE"));
        waitFor(detail::isFinishing);
        assertEquals(1, requestsTo(QUOTE_PAGE));
        assertEquals("https://www.google.com.au/finance/quote/0000:KLSE", nextStarted(detail).getDataString());
    }

    @Test
    public void typesListedInQAreNotRead() {
        // For type MUTF the screen reads nothing: refresh is enabled at once and no quote request
        // is logged.
        GooSingleActivity detail = open(stock("PBITTIKAL", "Public Ittikal Fund", "MUTF"));
        assertTrue(detail.findViewById(R.id.btnRefresh).isEnabled());
        assertEquals(0, requestsTo(QUOTE_PAGE));
    }

    @Test
    public void rowsANewQuoteDoesNotFillAreCleared() {
        GooSingleActivity detail = openMaybank();
        Bundle page = new Bundle();
        // Two values but three titles, each list ending with a semicolon.
        page.putString("rtnValue", "1;2;");
        page.putString("rtnTitle", "A;B;C;");
        // QuoteHandler is an inner class, so it is created through the activity instance. Calling
        // handleMessage directly applies the what=1 message at once, without the looper.
        GooSingleActivity.QuoteHandler handler = detail.new QuoteHandler(detail);
        Message message = handler.obtainMessage(1);
        message.setData(page);
        handler.handleMessage(message);
        assertEquals("B", text(detail, R.id.tvTitle2));
        assertEquals("2", text(detail, R.id.tvValue2));
        // Row 3 was filled by the earlier read. The new message has values for two rows only, so
        // row 3 must be blanked, and title C is not shown without a value.
        assertEquals("", text(detail, R.id.tvTitle3));
        assertEquals("", text(detail, R.id.tvValue3));
    }

    @Test
    public void chartMenuOpensTheAppChartOrTheQuotePages() {
        GooSingleActivity detail = openMaybank();
        click(detail, R.id.btnChart);
        clickMenuItem(R.id.menu_app_chart);
        Intent chart = nextStarted(detail);
        assertEquals(CombineChartActivity.class.getName(), chart.getComponent().getClassName());
        // The app chart receives 1155.KL, the number with .KL for a KLSE stock, together with page
        // 0.
        assertEquals("1155.KL", chart.getStringExtra("stockNumber"));
        assertEquals("Malayan Banking Berhad", chart.getStringExtra("stockName"));
        assertEquals("KLSE", chart.getStringExtra("stockType"));
        assertEquals("0", chart.getStringExtra("page"));

        // Each external item gives the same stock in its site's own form: 1155-KU, 1155:KLSE or
        // qcounter=1155.
        Object[][] pages = { { R.id.menu_cnbc_finance, "https://www.cnbc.com/quotes/?symbol=1155-KU" },
                { R.id.menu_google_finance, "https://www.google.com.my/finance/quote/1155:KLSE" },
                { R.id.menu_thestar, "https://www.thestar.com.my/Business/Marketwatch/Stocks?qcounter=1155" } };
        for (Object[] page : pages) {
            // The popup is reopened for each item, because clickMenuItem acts on the latest popup
            // shown.
            click(detail, R.id.btnChart);
            clickMenuItem((Integer) page[0]);
            assertEquals(page[1], nextStarted(detail).getDataString());
        }
    }

    @Test
    public void newsButtonOpensTheStocksNews() {
        GooSingleActivity detail = openMaybank();
        click(detail, R.id.btnNews);
        Intent news = nextStarted(detail);
        assertEquals(StockNewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("Malayan Banking Berhad", news.getStringExtra("stockName"));
        // from is read with a default of -1, so getting 0 proves the extra was set.
        assertEquals(0, news.getIntExtra("from", -1));
    }
}
