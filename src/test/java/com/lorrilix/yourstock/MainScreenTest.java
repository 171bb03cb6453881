/*
 * Drives the main stock screen and its reminder and rating screens under Robolectric against the
 * StubServer. Each test stores page lists through store(), starts the screen and waits for the
 * refresh button to be enabled again as the sign that loading ended. It then checks the shown
 * rows, the saved lists, the number of price requests and the next started intent. Helpers from
 * TestSupport start the server, count requests, read row text and click views.
 */
package com.lorrilix.yourstock;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import config.CurrencySettings;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The number of requests to this path tells how many quote fetches the screen made.
     */
    private static final String PRICES = "/async/finance_wholepage_price_updates";

    @Before
    public void setUp() {
        startServer();
    }

    private static StockMainActivity startMain() {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // The tests treat an enabled refresh button as the end of loading.
        waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());
        return main;
    }

    /**
     * Joins every row's stock number with spaces, giving "" for an empty list.
     */
    private static String shownNumbers(StockMainActivity main) {
        ListView list = main.findViewById(R.id.stockList);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            numbers.append(rowText(list, i, R.id.tvStockNumber)).append(" ");
        return numbers.toString().trim();
    }

    @Test
    public void startListsStoredStocksAndFetchesTheirQuotes() {
        // The second record's id gets no quote from the server, so its stored values must come
        // back unchanged while the first row is updated.
        store().setStockList("1", MAYBANK + "/m/none;KLSE;9999;Gone Berhad;1.00;+0.01;+1.01%;Dec 1@@");
        StockMainActivity main = startMain();

        ListView list = main.findViewById(R.id.stockList);
        assertEquals("9.86", rowText(list, 0, R.id.tvStrikePrice));
        assertEquals("+0.06", rowText(list, 0, R.id.tvChange));
        assertEquals("+0.61%", rowText(list, 0, R.id.tvChangePercent));
        assertEquals("Dec 16, 4:59:59 PM GMT+8", rowText(list, 0, R.id.tvTime));
        assertEquals("1.00", rowText(list, 1, R.id.tvStrikePrice));
        assertEquals(View.GONE, main.findViewById(R.id.horizontalProgressBar).getVisibility());
        // Fetched quotes are written back into the page list in the same order and record layout.
        assertEquals("/m/07zln7n;KLSE;1155;Malayan Banking Berhad;9.86;+0.06;+0.61%;Dec 16, 4:59:59 PM GMT+8@@"
                + "/m/none;KLSE;9999;Gone Berhad;1.00;+0.01;+1.01%;Dec 1@@", store().getNewStockList("1"));
    }

    @Test
    public void newInstallShowsPageOneEmptyWithoutFetching() {
        StockMainActivity main = startMain();
        assertEquals("", shownNumbers(main));
        // The current page's button is disabled, which marks page 1 as shown.
        assertFalse(main.findViewById(R.id.btnPage1).isEnabled());
        // With no stocks stored, no price request is made at all.
        assertEquals(0, requestsTo(PRICES));
    }

    @Test
    public void refreshButtonFetchesAgain() {
        store().setStockList("1", MAYBANK);
        StockMainActivity main = startMain();
        click(main, R.id.btnGetStockInfo);
        waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());
        // One request at start plus one for the click.
        assertEquals(2, requestsTo(PRICES));
    }

    @Test
    public void pageButtonsSaveShowFetchAndRememberThePage() {
        store().setStockList("1", MAYBANK);
        store().setStockList("2", PUBLIC_BANK);
        StockMainActivity main = startMain();

        // Switching to page 2 saves page 1's fetched prices, shows page 2 and fetches its quotes.
        click(main, R.id.btnPage2);
        waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());
        assertEquals("1295", shownNumbers(main));
        assertEquals("4.35", rowText(main.findViewById(R.id.stockList), 0, R.id.tvStrikePrice));
        assertTrue(store().getNewStockList("1").contains(";9.86;"));
        assertFalse(main.findViewById(R.id.btnPage2).isEnabled());

        // Page 3 is empty, so the count stays at two: one fetch each for pages 1 and 2.
        click(main, R.id.btnPage3);
        assertEquals("", shownNumbers(main));
        assertEquals(2, requestsTo(PRICES));

        assertEquals("3", store().getCurrentPage());
        // A fresh start opens on the remembered page 3.
        assertFalse(startMain().findViewById(R.id.btnPage3).isEnabled());
    }

    @Test
    public void failedFetchIsRetriedSixTimesWhileLoadingBlocksBack() {
        // With the server down every fetch fails: one try and six retries make seven requests
        // before loading ends.
        StubServer.down = true;
        store().setStockList("1", MAYBANK);
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.horizontalProgressBar).getVisibility());
        assertFalse(main.findViewById(R.id.btnEditStock).isEnabled());
        // Back during loading only shows the reading-quotes toast; once loading has ended, back
        // finishes the screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(main.getString(R.string.str_read_stock_quote), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());
        assertEquals(7, requestsTo(PRICES));
        assertEquals(View.GONE, main.findViewById(R.id.horizontalProgressBar).getVisibility());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingARowOpensDetailsOrTheIndexQuotePage() {
        store().setStockList("1", MAYBANK + DOW_JONES);
        StockMainActivity main = startMain();
        // Clears any intent started during launch, so the next one checked is the tap's.
        nextStarted(main);
        ListView list = main.findViewById(R.id.stockList);

        // A stock row opens the detail screen with its id, number, name, type and page as extras.
        list.performItemClick(null, 0, 0);
        Intent detail = nextStarted(main);
        assertEquals(GooSingleActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("/m/07zln7n", detail.getStringExtra("stockId"));
        assertEquals("1155", detail.getStringExtra("stockNumber"));
        assertEquals("Malayan Banking Berhad", detail.getStringExtra("stockName"));
        assertEquals("KLSE", detail.getStringExtra("stockType"));
        assertEquals("1", detail.getStringExtra("page"));

        // An index row instead opens its quote page by address.
        list.performItemClick(null, 1, 1);
        assertEquals("https://www.google.com/finance/quote/.DJI:INDEXDJX", nextStarted(main).getDataString());
    }

    @Test
    public void reminderOpensOnceThenRatingWhenCheckRateAppAllows() {
        store().setStockList("1", MAYBANK);
        StockMainActivity first = startMain();
        // The first start with stocks opens the reminder and sets rateApp to 87.
        assertEquals(RemindingActivity.class.getName(), nextStarted(first).getComponent().getClassName());
        assertEquals(87, store().getRateApp());

        CurrencySettings settings = store();
        // These counted uses move the rating check toward its five-use threshold; the assertions
        // expect it to be reached on the second start after them.
        for (int use = 1; use < 4; use++)
            settings.checkRateApp();
        assertNull(nextStarted(startMain()));
        assertEquals(RateActivity.class.getName(), nextStarted(startMain()).getComponent().getClassName());
    }

    @Test
    public void ratingAnswersAreHonouredByCheckRateApp() {
        CurrencySettings settings = store();
        // Uses one to four return false and the fifth returns true, since RATE_AGAIN_USES is 5.
        for (int use = 1; use < 5; use++)
            assertFalse(settings.checkRateApp());
        assertTrue(settings.checkRateApp());

        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        // "Later" resets the count, so five more uses are needed again.
        button(rate, R.string.str_later).performClick();
        assertTrue(rate.isFinishing());
        for (int use = 1; use < 5; use++)
            assertFalse(settings.checkRateApp());
        assertTrue(settings.checkRateApp());

        rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        rate.onBackPressed();
        assertFalse(settings.checkRateApp());

        rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        // After "never", nine further checks all return false, as they also must after "rate"
        // below.
        button(rate, R.string.str_never).performClick();
        for (int use = 1; use < 10; use++)
            assertFalse(settings.checkRateApp());

        // Clears rateDone, so the rate button is tested from a fresh state.
        settings.setRateDone(false);
        rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        button(rate, R.string.str_rate).performClick();
        // "Rate" opens the store page by a market: address.
        assertTrue(nextStarted(rate).getDataString().startsWith("market://details?id="));
        for (int use = 1; use < 10; use++)
            assertFalse(settings.checkRateApp());
    }

    @Test
    public void reminderOkClosesAndAppButtonOpensTheStore() {
        RemindingActivity reminder = Robolectric.buildActivity(RemindingActivity.class).setup().get();
        click(reminder, R.id.btnOK);
        assertTrue(reminder.isFinishing());
        assertNull(nextStarted(reminder));

        reminder = Robolectric.buildActivity(RemindingActivity.class).setup().get();
        click(reminder, R.id.btnApp);
        assertTrue(reminder.isFinishing());
        // The app button finishes the reminder and opens a store page by a market: address.
        assertEquals("market://details?id=com.lorrilix.xwstock", nextStarted(reminder).getDataString());
    }

    @Test
    public void settingsMenuOpensEachScreen() {
        StockMainActivity main = startMain();
        // Each menu item paired with the screen it must start; the menu is opened anew for every
        // item.
        Object[][] items = { { R.id.menu_exchange_rate, ExchangeRateActivity.class },
                { R.id.menu_stock_indices, StockIndicesMainActivity.class }, { R.id.menu_news, StockWebSiteActivity.class },
                { R.id.menu_finance_news, StockNewsActivity.class }, { R.id.menu_blog, BlogActivity.class },
                { R.id.menu_revision_settings, RemindingActivity.class } };
        for (Object[] item : items) {
            click(main, R.id.btnMainSetting);
            clickMenuItem((Integer) item[0]);
            assertEquals(((Class) item[1]).getName(), nextStarted(main).getComponent().getClassName());
        }
        click(main, R.id.btnMainSetting);
        // The calendar item opens the exchange's calendar by address instead of a screen.
        clickMenuItem(R.id.menu_calendar);
        assertEquals("https://www.bursamalaysia.com/about_bursa/about_us/calendar", nextStarted(main).getDataString());
    }

    @Test
    public void exchangeRateAndIndicesAreRefusedWhileLoading() {
        // The server stays down so loading never ends; both screens must then be refused with the
        // reading-quotes toast.
        StubServer.down = true;
        store().setStockList("1", MAYBANK);
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        for (int id : new int[] { R.id.menu_exchange_rate, R.id.menu_stock_indices }) {
            click(main, R.id.btnMainSetting);
            clickMenuItem(id);
            assertNull(nextStarted(main));
            assertEquals(main.getString(R.string.str_read_stock_quote), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void portfolioButtonOpensPortfolios() {
        StockMainActivity main = startMain();
        click(main, R.id.btnPortfolios);
        assertEquals(StockPortfoliosActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void storedRowsRoundTripWithPlaceholdersAndPageCapacity() {
        // The first record has empty price fields, and 21 more records follow, 22 in all.
        StringBuilder page = new StringBuilder("/m/none;KLSE;0001;Empty Berhad;;;;Dec 1@@");
        for (int i = 2; i <= 22; i++)
            page.append("/m/none").append(i).append(";KLSE;").append(i).append(";Stock ").append(i).append(";1.00;+0.01;+1.01%;Dec 1@@");
        store().setStockList("1", page.toString());
        StockMainActivity main = startMain();

        // Only 20 rows, MAX_ROWS_PER_PAGE, are shown and saved; the rest are dropped.
        assertEquals(20, ((ListView) main.findViewById(R.id.stockList)).getAdapter().getCount());
        String[] saved = store().getNewStockList("1").split("@@");
        assertEquals(20, saved.length);
        // Empty price fields are saved back as "-" placeholders.
        assertEquals("/m/none;KLSE;0001;Empty Berhad;-;-;-;Dec 1", saved[0]);
        assertEquals("/m/none20;KLSE;20;Stock 20;1.00;+0.01;+1.01%;Dec 1", saved[19]);
    }
}
