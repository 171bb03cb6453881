package config;

import android.content.Context;
import android.content.SharedPreferences;

import j1.CurrencyCodes;

/**
 * The app's stored settings: the three pages of stocks, shared by the main screen, the editor and
 * the search, the stock indices, the rating answers and the exchange rates. A list holds records
 * "id;type;number;name;f4;f5;f6;f7@@".
 */
public class CurrencySettings {

    /** Uses after the last "later" before the rating screen is asked for again. */
    private static final int RATE_AGAIN_USES = 5;

    private final SharedPreferences prefs;

    public CurrencySettings(Context context) {
        prefs = context.getSharedPreferences("stock_settings", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private static int countRecords(String list) {
        int count = 0;
        for (String record : list.split("@@")) {
            if (!record.isEmpty())
                count++;
        }
        return count;
    }

    public String getCurrentPage() {
        return prefs.getString("currentPage", "1");
    }

    public void setCurrentPage(String page) {
        put("currentPage", page);
    }

    /** The current page as a number. */
    public int getCurrentPageNumber() {
        return Integer.parseInt(getCurrentPage());
    }

    public String getNewStockList(String page) {
        return prefs.getString("page" + page, "");
    }

    public void setStockList(String page, String stocks) {
        put("page" + page, stocks);
    }

    public int getNewStockCount(String page) {
        return countRecords(getNewStockList(page));
    }

    public boolean hasStock(String id, String page) {
        for (String record : getNewStockList(page).split("@@")) {
            if (record.split(";")[0].equals(id))
                return true;
        }
        return false;
    }

    public int getStoreLimit() {
        return AppConfig.MAX_ROWS_PER_PAGE;
    }

    /** The stored stock indices, else the given default list. */
    public String getStockData(String defaultIndices) {
        return prefs.getString("indices", defaultIndices);
    }

    public void saveStockData(String indices) {
        put("indices", indices);
    }

    public int getStockCount(String defaultIndices) {
        return countRecords(getStockData(defaultIndices));
    }

    public int getTheme() {
        return prefs.getInt("theme", AppConfig.THEME_WHITE);
    }

    public boolean isAllsStock() {
        return prefs.getBoolean("allsStock", false);
    }

    public void setAllsStock(boolean allsStock) {
        prefs.edit().putBoolean("allsStock", allsStock).apply();
    }

    public int getRateApp() {
        return prefs.getInt("rateApp", 0);
    }

    public void setRateApp(int rateApp) {
        put("rateApp", rateApp);
    }

    /**
     * Counts this use and tells whether the rating screen may open: never once it was rated or
     * refused, else only after RATE_AGAIN_USES uses since the first check or the last "later".
     */
    public boolean checkRateApp() {
        if (prefs.getBoolean("rateDone", false))
            return false;
        int uses = prefs.getInt("rateUses", 0) + 1;
        put("rateUses", uses);
        return uses >= RATE_AGAIN_USES;
    }

    /** Records "rated" or "never" (true): the rating screen is not asked for again. */
    public void setRateDone(boolean done) {
        prefs.edit().putBoolean("rateDone", done).apply();
    }

    /** Records "later": the uses are counted again from zero. */
    public void setRateLater() {
        put("rateUses", 0);
    }

    /** The configured currencies. */
    public String[] getCurrencies() {
        return CurrencyCodes.codes;
    }

    public String getBaseCurrency() {
        return prefs.getString("baseCurrency", CurrencyCodes.codes[0]);
    }

    public void setBaseCurrency(String currency) {
        put("baseCurrency", currency);
    }

    /** Stored rates, "BASE/CUR-rate" entries joined by ";". */
    public String getRates() {
        return prefs.getString("rates", "");
    }

    public void setRates(String rates) {
        put("rates", rates);
    }

    public String getRateTime() {
        return prefs.getString("rateTime", "");
    }

    public void setRateTime(String time) {
        put("rateTime", time);
    }
}
