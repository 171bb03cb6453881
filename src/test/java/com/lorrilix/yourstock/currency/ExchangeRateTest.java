/*
 * Tests the exchange-rate screen, its base-currency picker and ExchangeRateReader against
 * StubServer's spark endpoint. The screen builds one row per configured currency, fetches the
 * rates, then shows and stores them with a time; when the fetch fails it falls back to the stored
 * rates. Loading counts as finished when btnGetCurrentInfo is enabled again. The picker's result
 * is handed to the rate screen with receiveResult, and ExchangeRateReader is also driven directly
 * on plain row maps.
 */
package com.lorrilix.yourstock.currency;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.xmystock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRateTest {

    private static final String SPARK = "/v7/finance/spark";

    @Before
    public void setUp() {
        startServer();
    }

    /**
     * The refresh button is disabled while rates load, so enabled means the fetch has ended,
     * whether it succeeded or not.
     */
    private static boolean loaded(ExchangeRateActivity rates) {
        return rates.findViewById(R.id.btnGetCurrentInfo).isEnabled();
    }

    private static String row(ListView list, int position) {
        return rowText(list, position, R.id.tvName) + " " + rowText(list, position, R.id.tvCountry) + " "
                + rowText(list, position, R.id.tvRate);
    }

    @Test
    public void ratesOfTheConfiguredCurrenciesAreFetchedShownAndStored() {
        ExchangeRateActivity rates = Robolectric.buildActivity(ExchangeRateActivity.class).setup().get();
        ListView list = rates.findViewById(R.id.erList);
        // All six rows exist as soon as the screen is built, before any rate arrives.
        assertEquals(6, list.getAdapter().getCount());
        waitFor(() -> loaded(rates));
        assertEquals("MYR/USD United States 0.2237", row(list, 0));
        assertEquals("MYR/JPY Japan 34.3624", row(list, 3));
        // Stored rates are pair-rate entries separated by semicolons, in row order.
        assertTrue(store().getRates().startsWith("MYR/USD-0.2237;MYR/EUR-0.2125;"));
        String time = ((TextView) rates.findViewById(R.id.tvDateTime)).getText().toString();
        // The time shown and the time stored must be the same string.
        assertEquals(time, store().getRateTime());
        // The symbols join the base MYR with each currency code in list order, starting with
        // MYRMYR=X.
        assertTrue(StubServer.requests.get(0).contains("symbols=MYRMYR=X,MYRUSD=X,MYREUR=X,"));

        click(rates, R.id.btnGetCurrentInfo);
        // Back during the refresh raises the str_read_stock_quote toast. The fetch still ends, so
        // two spark requests are logged in all.
        rates.onBackPressed();
        assertEquals(rates.getString(R.string.str_read_stock_quote), ShadowToast.getTextOfLatestToast());
        waitFor(() -> loaded(rates));
        assertEquals(2, requestsTo(SPARK));
    }

    @Test
    public void aFailedFetchShowsTheTimeInRedAndKeepsTheStoredRates() {
        // Rates are stored and the server is taken down, so the screen must fall back to the
        // stored values.
        store().setRates("MYR/USD-0.2200;MYR/EUR-0.2100");
        StubServer.down = true;
        ExchangeRateActivity rates = Robolectric.buildActivity(ExchangeRateActivity.class).setup().get();
        waitFor(() -> loaded(rates));
        // A failed fetch shows the time in red.
        assertEquals(Color.RED, ((TextView) rates.findViewById(R.id.tvDateTime)).getCurrentTextColor());
        assertEquals("MYR/USD United States 0.2200", row(rates.findViewById(R.id.erList), 0));
        assertEquals("MYR/USD-0.2200;MYR/EUR-0.2100", store().getRates());
    }

    @Test
    public void choosingABaseCurrencyRebuildsTheRowsFromTheStoredRatesAndFetches() {
        // The stored rates are USD-based while the stored base is JPY, and the server is down.
        store().setRates("USD/MYR-4.4000;USD/EUR-0.9000");
        store().setBaseCurrency("JPY");
        StubServer.down = true;
        ExchangeRateActivity rates = Robolectric.buildActivity(ExchangeRateActivity.class).setup().get();
        waitFor(() -> loaded(rates));
        click(rates, R.id.btnNationFlag);
        ShadowActivity.IntentForResult opened = shadowOf(rates).getNextStartedActivityForResult();

        BaseCurrencyActivity base = Robolectric.buildActivity(BaseCurrencyActivity.class, opened.intent).setup().get();
        ListView currencies = base.findViewById(R.id.erList);
        // The picker lists seven currencies. Of the backgrounds, only two rows are checked: row 4
        // has the colour 0x8877F2FF and row 0 is transparent.
        assertEquals(7, currencies.getAdapter().getCount());
        assertEquals("USD United States", rowText(currencies, 1, R.id.tvName) + " " + rowText(currencies, 1, R.id.tvCountry));
        assertEquals(0x8877F2FF, ((ColorDrawable) currencies.getAdapter().getView(4, null, currencies).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) currencies.getAdapter().getView(0, null, currencies).getBackground()).getColor());

        // Picking row 1, USD, sets a result and finishes the picker.
        currencies.performItemClick(currencies.getAdapter().getView(1, null, currencies), 1, 1);
        assertTrue(base.isFinishing());
        rates.onBackPressed();
        // Delivers the picker's result code and intent to the rate screen, paired with the intent
        // that opened the picker.
        shadowOf(rates).receiveResult(opened.intent, shadowOf(base).getResultCode(), shadowOf(base).getResultIntent());

        assertEquals("USD", store().getBaseCurrency());
        assertEquals(R.drawable.flag_usd, shadowOf(rates.findViewById(R.id.btnNationFlag).getBackground()).getCreatedFromResId());
        ListView list = rates.findViewById(R.id.erList);
        // The rows are rebuilt at once from the stored USD rates. GBP has no stored rate, so it
        // shows -.
        assertEquals("USD/MYR Malaysia 4.4000", row(list, 0));
        assertEquals("USD/EUR Euro area 0.9000", row(list, 1));
        assertEquals("USD/GBP United Kingdom -", row(list, 2));

        // Once the server is back, the fetch started by the base change succeeds and fills GBP
        // with 0.79.
        StubServer.down = false;
        waitFor(() -> loaded(rates));
        assertEquals("USD/GBP United Kingdom 0.79", row(list, 2));
        // The last request uses USD as the base, listing USDMYR=X before USDUSD=X.
        assertTrue(StubServer.requests.get(StubServer.requests.size() - 1).contains("symbols=USDMYR=X,USDUSD=X,"));
    }

    /**
     * Builds plain maps the way the reader reads them: tvName holds the pair and tvRate starts as
     * -.
     */
    private static List<Map> rows(String... names) {
        List<Map> rows = new ArrayList<>();
        for (String name : names) {
            Map row = new HashMap();
            row.put("tvName", name);
            row.put("tvRate", "-");
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void sparkEntriesAreMatchedToTheirRowsAndBadOnesSkipped() {
        List<Map> rows = rows("MYR/USD", "MYR/EUR", "MYR/XYZ");
        // Entries are matched to rows by symbol, not by order, so MYREUR and MYRUSD land on their
        // rows despite the shuffled list. The MYRXYZ row keeps -.
        new ExchangeRateReader(rows, null, null).fetchRates("MYRMYR=X,MYRXYZ=X,MYREUR=X,MYRUSD=X");
        assertEquals("0.2237", rows.get(0).get("tvRate"));
        assertEquals("0.2125", rows.get(1).get("tvRate"));
        assertEquals("-", rows.get(2).get("tvRate"));

        rows = rows("MYR/XYZ");
        rows.get(0).put("tvRate", "1.5");
        // A skipped entry leaves an existing rate in place instead of resetting it to -.
        new ExchangeRateReader(rows, null, null).fetchRates("MYRXYZ=X");
        assertEquals("1.5", rows.get(0).get("tvRate"));
    }
}
