package config;

import android.app.Activity;

/**
 * Settings fixed in the app and shared by every screen.
 */
public class AppConfig {

    /** Shows the ad banner (AdManager) on the screens that create one. */
    public static final boolean ENABLE_ADS = true;

    /** Pages open in WebViewActivity when set, else in a browser. StockMainActivity assigns it. */
    public static boolean USE_WEB_VIEW = false;

    public static final int THEME_WHITE = 0;

    /** Result that the detail, indices and exchange rate screens give back. */
    public static final int RESULT_CODE = Activity.RESULT_CANCELED;

    /** Result of StockSearchActivity after a stock was added; it differs from RESULT_OK on purpose. */
    public static final int resultOk = Activity.RESULT_FIRST_USER;

    /** Stocks a page holds, and rows the lists show (at least the 19 default indices). */
    public static final int MAX_ROWS_PER_PAGE = 20;

    /**
     * Keys of the price update fields: QUOTE_KEYS[IDX_*][column], one column per entry of
     * COLUMN_IDS.
     */
    public static final String[] COLUMN_IDS = { "google" };
    public static final int DEFAULT_COLUMN = 0;
    public static final int IDX_TIME = 0;
    public static final int IDX_STRIKE_PRICE = 1;
    public static final int IDX_CHANGE = 2;
    public static final int IDX_CHANGE_PERCENT = 3;
    public static final String[][] QUOTE_KEYS = { { "lt" }, { "l" }, { "c" }, { "cp" } };

    /** Exchanges the search lists unless acceptAllSymbols is set. */
    public static final String[] knownSymbols = { "KLSE" };

    /** The search's "all stocks" box: lists every exchange. */
    public static boolean acceptAllSymbols = false;

    /** Shows the "all stocks" box on the search screen. */
    public static final boolean allsStockEnabled = true;

    /** Keys of the search result fields: stockFields[field*][0]. */
    public static final int fieldNumber = 0;
    public static final int fieldName = 1;
    public static final int fieldType = 2;
    public static final int fieldExchDisp = 3;
    public static final String[][] stockFields = { { "t" }, { "nq" }, { "x" }, { "exchDisp" } };

    /** Stock types whose quote page the detail screen does not read. */
    public static final String[] noQuoteTypes = { "MUTF" };

    /** Yahoo Finance: %d picks the query1 or query2 host; the symbol list follows. */
    public static final String sparkUrl = "https://query%d.finance.yahoo.com/v7/finance/spark?symbols=";
    public static final String quoteUrl = "https://query1.finance.yahoo.com/v7/finance/quote?symbols=";
    public static final String chartUrl = "https://query1.finance.yahoo.com/v8/finance/chart/";
}
