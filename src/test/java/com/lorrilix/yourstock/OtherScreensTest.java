/*
 * Checks, under Robolectric, the screens outside the stock list and detail: the news-site buttons,
 * the blog and generic web pages, the portfolio summary and the ad banner on several screens. Each
 * test builds its activity fresh with Robolectric.buildActivity(...).setup(), which runs create,
 * start and resume, then reads views or the intents the screen started. Portfolio data is written
 * to the app store before the activity is built, so the screen finds it when it is created.
 */
package com.lorrilix.yourstock;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.edit.StockEditActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Before
    public void setUp() {
        // Starts StubServer and resets its down flag and request log, so one test's failures or
        // request counts do not leak into the next.
        startServer();
    }

    @Test
    public void eachNewsWebSiteButtonOpensItsSite() {
        StockWebSiteActivity sites = Robolectric.buildActivity(StockWebSiteActivity.class).setup().get();
        // This array and the address array below are parallel: button i must open address string
        // i, so both must keep seven entries in the same order.
        int[] buttons = { R.id.btnWebSite1, R.id.btnWebSite2, R.id.btnWebSite3, R.id.btnWebSite4, R.id.btnWebSite5,
                R.id.btnWebSite6, R.id.btnWebSite7 };
        int[] addresses = { R.string.str_website_address_1, R.string.str_website_address_2, R.string.str_website_address_3,
                R.string.str_website_address_4, R.string.str_website_address_5, R.string.str_website_address_6,
                R.string.str_website_address_7 };
        for (int i = 0; i < buttons.length; i++) {
            // click also idles the main looper, so the started intent is already recorded.
            // nextStarted removes the intent it returns, so each pass sees only its own button's
            // intent.
            click(sites, buttons[i]);
            assertEquals(sites.getString(addresses[i]), nextStarted(sites).getDataString());
        }
    }

    @Test
    public void blogShowsTheBlogPage() {
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        assertEquals(blog.getString(R.string.str_blog), ((TextView) blog.findViewById(R.id.tvT00Title)).getText().toString());
        // The shadow records the last URL handed to the WebView, so this checks what the page was
        // asked to load, not that it rendered.
        assertEquals(blog.getString(R.string.str_blog_address), shadowOf((WebView) blog.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webViewShowsTheTitleAndPageWithJavaScriptAndButtonsAsAsked() {
        // The extras drive the screen: url and company set the page and the title, isJavaScript
        // sets the WebView setting, and buttonLayoutVisibility false hides the button row as GONE.
        Intent page = new Intent().putExtra("url", "https://www.investing.com").putExtra("company", "Investing.com")
                .putExtra("isJavaScript", true).putExtra("buttonLayoutVisibility", false);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("Investing.com", ((TextView) web.findViewById(R.id.tvT00Title)).getText().toString());
        assertEquals("https://www.investing.com", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, web.findViewById(R.id.llButton).getVisibility());

        // The same Intent is reused with both flags flipped. A new activity is built because the
        // screen reads its extras when it is created.
        page.putExtra("isJavaScript", false).putExtra("buttonLayoutVisibility", true);
        web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertFalse(((WebView) web.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, web.findViewById(R.id.llButton).getVisibility());
    }

    @Test
    public void portfoliosShowTheStocksOfTheThreePagesWithTheirLastQuotes() {
        // Page 1 gets a record with a quote, page 3 an unquoted Public Bank record, and page 2 is
        // left empty. Fields are split by semicolons and each record ends with @@.
        store().setStockList("1", "/m/07zln7n;KLSE;1155;Malayan Banking Berhad;9.86;+0.06;+0.61%;Dec 16@@");
        store().setStockList("3", PUBLIC_BANK);
        ListView list = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get().findViewById(R.id.stockList);
        // Five rows: one header per page plus the stock on page 1 and the stock on page 3. Row 0
        // is Page 1, row 1 is 1155, row 2 is Page 2 with 0 stocks, row 3 is the page 3 header and
        // row 4 is 1295.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Page 1", rowText(list, 0, R.id.tvStockNumber));
        assertEquals("1155", rowText(list, 1, R.id.tvStockNumber));
        assertEquals("9.86", rowText(list, 1, R.id.tvStrikePrice));
        assertEquals("+0.61%", rowText(list, 1, R.id.tvChangePercent));
        assertEquals("Page 2", rowText(list, 2, R.id.tvStockNumber));
        assertEquals("0 stocks", rowText(list, 2, R.id.tvStockName));
        assertEquals("1295", rowText(list, 4, R.id.tvStockNumber));
    }

    /**
     * Takes the first child of the content frame as the layout root and returns its last child.
     * Each screen listed below must therefore place its AdView last in its root ViewGroup, or the
     * cast fails with ClassCastException.
     */
    private static AdView banner(Activity screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (AdView) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void screensWithAdsShowTheBannerAndPassTheirLifecycleToIt() {
        // StockEditActivity and GooSingleActivity both need a stock in their intent, and the same
        // extras serve both.
        Intent stock = new Intent().putExtra("stockNumber", "1155").putExtra("stockName", "Malayan Banking Berhad")
                .putExtra("stockType", "KLSE").putExtra("page", "1");
        ActivityController<?>[] screens = { Robolectric.buildActivity(StockMainActivity.class),
                Robolectric.buildActivity(StockEditActivity.class, stock), Robolectric.buildActivity(StockIndicesMainActivity.class),
                Robolectric.buildActivity(GooSingleActivity.class, stock), Robolectric.buildActivity(StockWebSiteActivity.class),
                Robolectric.buildActivity(ExchangeRateActivity.class) };
        for (ActivityController<?> screen : screens) {
            // setup() leaves the activity resumed, so the banner must already report resumed.
            AdView banner = banner(screen.setup().get());
            assertEquals("resumed", banner.state);
            screen.pause();
            assertEquals("paused", banner.state);
            // The activity is resumed again first, so the teardown runs in normal lifecycle order
            // through pause, stop and destroy.
            screen.resume().pause().stop().destroy();
            assertEquals("destroyed", banner.state);
        }
        // Checked once after the loop: building these screens must have initialised MobileAds.
        assertTrue(MobileAds.initialized);
    }
}
