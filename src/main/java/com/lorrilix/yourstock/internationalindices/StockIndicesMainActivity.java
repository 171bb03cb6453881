/*
 * Shows a list of stock indices kept as a stored string of "@@"-separated entries with
 * ";"-separated fields, fetches live quotes for them and saves the results back to that string.
 * Startup runs onCreate, then initStockList builds the row maps and the adapter, then fetchQuotes
 * re-reads storage into those same maps and joins their ids for a PriceUpdateFetcher. The fetcher
 * reports through UiUpdateHandler: a success message leads to applyQuoteResult, which merges
 * values, saves, and clears the loading state, while failure codes trigger a bounded number of
 * refetches. Each row map carries a "uiChange" mark, set to "1" while loading, "2" when the row
 * was updated and "0" after reset; the loading flag blocks the back button. Tapping a row opens
 * that index's Google Finance quote page.
 */
package com.lorrilix.yourstock.internationalindices;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;
import ads.AdManager;
import app.network.PriceUpdateFetcher;
import config.AppConfig;
import config.CurrencySettings;

public class StockIndicesMainActivity extends AppCompatActivity implements View.OnClickListener {
    // Default index list: id;type;number;name;price;change;changePercent;time entries joined by "@@"
    private static final String DEFAULT_INDICES = "/m/0cqyw;INDEXDJX;.DJI;Dow Jones Industrial Average;-;-;-;-@@/m/02853rl;INDEXNASDAQ;.IXIC;Nasdaq Composite;-;-;-;-@@/m/016yss;INDEXSP;.INX;S&P 500 Index;-;-;-;-@@/m/0637tx;INDEXNASDAQ;SOX;PHLX Semiconductor Sector;-;-;-;-@@/m/04zvfw;INDEXRUSSELL;RUT;Russell 2000 Index;-;-;-;-@@/m/02hl6w;INDEXFTSE;UKX;UK FTSE 100 Index;-;-;-;-@@/m/0877z;INDEXDB;DAX;Germany DAX;-;-;-;-@@/m/016j14;INDEXEURO;PX1;France CAC 40;-;-;-;-@@/g/11j48zf1ts;TPE;TAIEX;Taiwan Weighted Stock Index;-;-;-;-@@/m/0b18t;INDEXNIKKEI;NI225;Japan Nikkei 225;-;-;-;-@@/m/04xk2h;SHA;000001;China SSE Composite Index;-;-;-;-@@/m/064nx5v;SHE;399001;China SZSE Component Index;-;-;-;-@@/m/01nj9h;INDEXHANGSENG;HSI;HK Hang Seng Index;-;-;-;-@@/m/074gww;INDEXASX;XAO;Australia All Ordinaries;-;-;-;-@@/m/0ddht5n;NZE;NZ50G;NZX 50 Index;-;-;-;-@@/g/11dzsvy4_p;INDEXBKK;Thailand SET;SET Index;-;-;-;-@@/g/120l2szm;IDX;JII;Jakarta Islamic Index;-;-;-;-@@/m/0602km;INDEXTSI;OSPTX;S&P/TSX Composite Index;-;-;-;-@@/m/04xjcr;INDEXBVMF;IBOV;Brazil IBOVESPA;-;-;-;-@@";

    /**
     * Gives the stored list, its entry count and the theme; the list calls are all passed
     * DEFAULT_INDICES.
     */
    private CurrencySettings settings;
    /**
     * Rows as raw Maps keyed "tvStockId", "tvStockType", "tvStockNumber", "tvStockName",
     * "tvStrikePrice", "tvChange", "tvChangePercent", "tvTime" and "uiChange"; the list object
     * created in initStockList is the one handed to the adapter, and later methods change it in
     * place and then call notifyDataSetChanged.
     */
    private List stockItems;
    private UiUpdateHandler updateHandler;
    private StockListAdapter listAdapter;
    private int theme;
    private Button btnRefresh;
    private AdManager adManager;
    private final String tag;
    private ListView stockListView;
    /**
     * Counts refetches triggered by failure messages; it is reset to 0 in onCreate and on the
     * refresh button, so each user-started refresh gets a fresh budget.
     */
    private int retryCount = 0;
    private boolean refreshing = false;
    private boolean adsEnabled = AppConfig.ENABLE_ADS;
    private boolean fetchPending = false;
    private boolean resultReceived = false;
    /**
     * Shown by onBackPressed when the user tries to leave during a fetch.
     */
    private void showBusyToast() {

        Toast.makeText(this, R.string.str_read_stock_quote, Toast.LENGTH_LONG).show();
    }
 /**
  * Builds the URL as number then type, e.g. ".DJI" and "INDEXDJX" give ".../quote/.DJI:INDEXDJX",
  * and opens it either in the in-app WebViewActivity or in an external browser, depending on
  * AppConfig.USE_WEB_VIEW.
  */
 private void openQuotePage(String stockType, String stockNumber) {
     // Google Finance 報價網址
     String url = "https://www.google.com/finance/quote/" + stockNumber + ":" + stockType;

     if (AppConfig.USE_WEB_VIEW) {
         Intent intent = new Intent();
         Bundle bundle = new Bundle();
         bundle.putString("url", url);
         bundle.putString("company", "Google");
         bundle.putBoolean("enableAdmob", false);
         bundle.putBoolean("isJavaScript", true);
         bundle.putBoolean("buttonLayoutVisibility", false);
         intent.putExtras(bundle);
         intent.setClass(this, WebViewActivity.class);
         startActivity(intent);
     } else {
         try {
             // The selector makes the system resolve the intent as a plain browsable http link, so
             // a browser handles it instead of any app registered for the quote URL; any exception
             // from startActivity, such as no matching app, is caught and nothing is shown.
             Intent browserSelector = new Intent();
             browserSelector.setAction(Intent.ACTION_VIEW)
                     .addCategory(Intent.CATEGORY_BROWSABLE)
                     .setData(Uri.fromParts("http", "", null));
             Intent browserIntent = new Intent()
                     .setAction(Intent.ACTION_VIEW)
                     .addCategory(Intent.CATEGORY_BROWSABLE)
                     .setData(Uri.parse(url));
             browserIntent.setSelector(browserSelector);
             startActivity(browserIntent);
         } catch (Exception e) {
         }
     }

 }

    /**
     * True from showLoading until hideLoading, which is the window in which back presses are
     * refused.
     */
    private boolean loading = false;

    /**
     * Set in onDestroy and cleared in onResume; the handler reads it to stop retrying once the
     * activity is gone.
     */
    private boolean destroyed = false;
    public StockIndicesMainActivity() {
        tag = "StockIndicesActivity";
    }
 @Override
 public void onBackPressed() {
     if (loading) {
         showBusyToast();
         return;
     } else {
         // The result code tells the calling activity this screen closed normally.
         setResult(AppConfig.RESULT_CODE);
         super.onBackPressed();
         return;
     }

 }

@Override
public void onClick(View v) {
     if (v.getId() == R.id.btnGetStockInfo) {
         // A manual refresh restarts the retry budget before marking rows and fetching.
         retryCount = 0;
         markItemsLoading();
         fetchQuotes();
     }
 }

    /**
     * Reloads rows from storage, then joins their ids with "|", e.g. the first two defaults give
     * "/m/0cqyw|/m/02853rl". The loop indexes stockItems up to the stored count, so it relies on
     * loadStockList having produced at least that many rows.
     */
    private void fetchQuotes() {
        int stockSize;
        stockSize = settings.getStockCount(DEFAULT_INDICES);
        if(stockSize>0) {
            loadStockList();
            // Disables the refresh button before the fetch starts.
            markItemsLoading();

            String stockIds = "";
            for (int i = 0; i < stockSize; i++) {
                stockIds = stockIds + ((Map) this.stockItems.get(i)).get("tvStockId");
                if (i < stockSize - 1) stockIds = stockIds + "|";
            }
            startQuoteFetch(stockIds);
        } else {
            // With nothing stored there is nothing to fetch, so the rows are only returned to
            // their idle state.
            resetListState();
        }
    }

    private void disableRefreshButton() {
        btnRefresh.setEnabled(false);
        btnRefresh.setBackgroundResource(R.drawable.img_refresh_down);
    }

    private void hideLoading() {
        loading = false;
        enableRefreshButton();
        ProgressBar pb_horizontal = (ProgressBar) findViewById(R.id.horizontalProgressBar);
        pb_horizontal.setVisibility(View.GONE);
    }

    /**
     * Linear search for the bundle entry "<i>_id" whose value equals stockId; for example, with
     * StockSize 3 and "1_id" = "/m/02853rl", that id gives 1. The value 100 means not found and is
     * the exact sentinel applyQuoteResult checks.
     */
    private int findStockIndex(Bundle data, String stockId) {
        int length = data.getInt("StockSize");

        for (int i = 0; i < length; i++) {
            if (stockId.equals(data.getString(i + "_" + "id"))) {
                return i;
            }
        }
        return 100;
    }
    private void enableRefreshButton() {
        btnRefresh.setEnabled(true);
        btnRefresh.setBackgroundResource(R.drawable.img_refresh_selector);
    }

    /**
     * Re-parses the stored string and writes each entry into the existing row map at the same
     * position, appending maps only when the list is shorter, so the adapter keeps its list
     * object. Every entry must split into at least 8 fields, since indexes 4 to 7 are read.
     */
    private void loadStockList() {
        int size = settings.getStockCount(DEFAULT_INDICES);
        int vector_count = 0;
        if (size > 0) {
            vector_count = 0;
            String array[] = settings.getStockData(DEFAULT_INDICES).split("@@");
            int length = array.length;
            // Never fills more than MAX_ROWS_PER_PAGE rows, even if more entries are stored.
            for (int i = 0; i < length && vector_count < AppConfig.MAX_ROWS_PER_PAGE; i++) {
                String stock_quote[] = array[i].split(";");
// stock_quote[0] = id, stock_quote[1] = 上市櫃專用, stock_quote[2] = stockNumber, stock_quote[3] = stockName, stock_quote[4] = tvStrikePrice, stock_quote[5] = tvChange, stock_quote[6] = 漲跌百分比
                if ("".equals(stock_quote[4])) {
                    stock_quote[4] = "-";
                }
                if ("".equals(stock_quote[5])) {
                    stock_quote[5] = "-";
                }
                if ("".equals(stock_quote[6])) {
                    stock_quote[6] = "-";
                }
                if ("".equals(stock_quote[7])) {
                    stock_quote[7] = "-";
                }

                if (vector_count >= this.stockItems.size()) {
                    Map map = new HashMap();
                    map.put("tvStockId", stock_quote[0]); // id
                    map.put("tvStockType", stock_quote[1]); // tvStockType
                    map.put("tvStockNumber", stock_quote[2]); // stockNumber
                    map.put("tvStockName", stock_quote[3]); // stockName
                    map.put("tvTime", stock_quote[7]);
                    map.put("tvStrikePrice", stock_quote[4]);
                    map.put("tvChange", stock_quote[5]);
                    // Marks each reloaded row as loading.
                    map.put("uiChange", "1");
                    map.put("tvChangePercent", stock_quote[6]);
                    stockItems.add(map);
                } else {
                    Map map = (Map) this.stockItems.get(vector_count);
                    map.put("tvStockId", stock_quote[0]); // id
                    map.put("tvStockType", stock_quote[1]);
                    map.put("tvStockNumber", stock_quote[2]); // stockNumber
                    map.put("tvStockName", stock_quote[3]); // stockName
                    map.put("tvTime", stock_quote[7]);
                    map.put("tvStrikePrice", stock_quote[4]);
                    map.put("tvChange", stock_quote[5]);
                    map.put("uiChange", "1");
                    map.put("tvChangePercent", stock_quote[6]);
                }
                vector_count++;
            }
        }
        // Drop any entries beyond the stored list
        while ((vector_count < this.stockItems.size()) && this.stockItems.get(vector_count) != null) {
            this.stockItems.remove(vector_count);
        }
        // This call has no null check, so the adapter must already exist, which initStockList
        // ensures in onCreate.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Flags up to MAX_ROWS_PER_PAGE rows as loading and disables the refresh button; the adapter
     * check allows use before the adapter exists.
     */
    private void markItemsLoading() {
        refreshing = true;
        disableRefreshButton();

        int loopCounter = 0;
        // Bounded by both MAX_ROWS_PER_PAGE and the list size, so a short list is never over-read.
        while (loopCounter < AppConfig.MAX_ROWS_PER_PAGE && loopCounter < stockItems.size()) {
            Map map = (Map) stockItems.get(loopCounter);
            map.put("uiChange", "1");
            loopCounter++;
        }
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    /**
     * Serializes rows back into the format loadStockList and initStockList parse, e.g.
     * "/m/0cqyw;INDEXDJX;.DJI;Dow Jones Industrial Average;-;-;-;-@@". Every entry, including the
     * last, ends in "@@", which split("@@") tolerates because it drops trailing empty strings.
     * Rows with an empty id are left out.
     */
    private void saveStockList() {
        int counter = 0;
        int size = 0;
        if (stockItems != null) {
            size = stockItems.size();
        }
        // An empty or null list returns before saving, so the stored list is never overwritten
        // with an empty string here.
        if (size == 0) {
            return;
        }
        String data = "";
        for (counter = 0; counter < size; counter++) {
            Map map = (Map) stockItems.get(counter);
            String stockId = (String) map.get("tvStockId");
            String stockNumber = (String) map.get("tvStockNumber");
            String stockName = (String) map.get("tvStockName");
            String liveprice = (String) map.get("tvStrikePrice");
            String change = (String) map.get("tvChange");
            String tvStockType = (String) map.get("tvStockType");
            String changePercent = (String) map.get("tvChangePercent");
            String time = (String) map.get("tvTime");
            if (!stockId.equals("")) {
// stock_quote[0] = id, stock_quote[1] = 上市櫃專用, stock_quote[2] = stockNumber, stock_quote[3] = stockName, stock_quote[4] = tvStrikePrice, stock_quote[5] = tvChange
                if ("".equals(liveprice)) {
                    liveprice = "-";
                }

                if ("".equals(change)) {
                    change = "-";
                }

                if ("".equals(changePercent)) {
                    changePercent = "-";
                }

                if ("".equals(time)) {
                    time = "-";
                }
                data += stockId + ";" + tvStockType + ";" + stockNumber + ";" + stockName + ";" + liveprice + ";" + change + ";" + changePercent + ";" + time + "@@";
            }
        }
        if (settings != null) {
            settings.saveStockData(data);
        }
    }

    /**
     * For each row, finds its position in the result bundle and reads time, price, change percent
     * and change under the key "<position>_" plus the name from QUOTE_KEYS[field][DEFAULT_COLUMN].
     * Empty values become "-" and matched rows are marked "2". Rows whose id is absent from the
     * bundle keep their old values.
     */
    private void applyQuoteResult(Bundle bundle) {

        try {
            int total = AppConfig.COLUMN_IDS.length;
            String time;
            int currentLanguage = AppConfig.DEFAULT_COLUMN;
            String key = "";
            int stockSize = 0, stockCounter = 0;

            NumberFormat formatter = NumberFormat.getInstance();// 小數
            formatter.setMinimumFractionDigits(2);

            stockSize = bundle.getInt("StockSize");
            // The loop runs over the rows; the bundle's own count is read only inside
            // findStockIndex.
            stockSize = stockItems.size();
            for (stockCounter = 0; stockCounter < stockSize; stockCounter++) {
                Map map = (Map) stockItems.get(stockCounter);
                String stockId = (String) map.get("tvStockId");

                int id = findStockIndex(bundle, stockId);
                if (id != 100) {
                    // Example: a row found at bundle position 2 reads keys beginning "2_".
                    key = id + "_";
                    map.put("uiChange", "2");
                    if (bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_TIME][currentLanguage]).equals("")) {
                        map.put("tvTime", "-");
                    } else {
                        time = bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_TIME][currentLanguage]);
                        map.put("tvTime", time);
                    }
                    if (bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_STRIKE_PRICE][currentLanguage]).equals("")) {
                        map.put("tvStrikePrice", "-");
                    } else {
                        map.put("tvStrikePrice", bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_STRIKE_PRICE][currentLanguage]));
                    }
                    if (bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_CHANGE_PERCENT][currentLanguage]).equals("")) {
                        map.put("tvChangePercent", "-");
                    } else {
                        map.put("tvChangePercent", bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_CHANGE_PERCENT][currentLanguage]));
                    }
                    if (bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_CHANGE][currentLanguage]).equals("")) {
                        map.put("tvChange", "-");
                    } else {
                        map.put("tvChange", bundle.getString(key + AppConfig.QUOTE_KEYS[AppConfig.IDX_CHANGE][currentLanguage]));
                    }
                }
            }
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        // Runs after the try block, so even if merging throws, the rows are saved, their marks
        // cleared and the progress bar hidden.
        saveStockList();
        resetListState();
        hideLoading();

    }

    /**
     * Clears every row's loading mark, up to MAX_ROWS_PER_PAGE rows, and re-enables the refresh
     * button.
     */
    private void resetListState() {
        refreshing = false;
        enableRefreshButton();
        for (int i = 0; i < AppConfig.MAX_ROWS_PER_PAGE && i < stockItems.size(); i++) {
            Map map = (Map) stockItems.get(i);
            map.put("uiChange", "0");
        }
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    /**
     * An empty id string starts no fetch and sets no loading state. The fetcher is given
     * updateHandler, through which its result or failure code comes back as a message.
     */
    private void startQuoteFetch(String stockIds) {
        if (!stockIds.isEmpty() && !stockIds.equals("")) {
            // Show the progress bar while the quotes are read
            showLoading(getResourceString(R.string.str_us_stock_info), getResourceString(R.string.str_read_stock_quote));
            // Get Stock information from the Internet
            PriceUpdateFetcher fetcher = new PriceUpdateFetcher(updateHandler, stockIds);
            fetcher.start();
        }
    }
    /**
     * Sets the loading flag checked by onBackPressed and shows the horizontal bar as
     * indeterminate, since no progress amount is known; the title and message are not displayed.
     */
    private void showLoading(String title, String message) {
        loading = true;
        disableRefreshButton();
        ProgressBar pb_horizontal = (ProgressBar) findViewById(R.id.horizontalProgressBar);
        pb_horizontal.setVisibility(View.VISIBLE);
        pb_horizontal.setIndeterminate(true);
    }

    /**
     * Builds a fresh list from storage, keeping only entries with exactly 8 fields and at most
     * MAX_ROWS_PER_PAGE of them, marks every row idle ("0"), then creates the adapter over that
     * list and attaches it. It must run before fetchQuotes, whose reload notifies this adapter.
     */
    private void initStockList() {
        // stock_quote[0] = id, stock_quote[1] = 上市櫃專用, stock_quote[2] = stockNumber, stock_quote[3] = stockName, stock_quote[4] = tvStrikePrice, stock_quote[5] = tvChange, stock_quote[6] = 漲跌百分比
        int size = settings.getStockCount(DEFAULT_INDICES);
        int vector_count = 0, i = 0;
        stockItems = new ArrayList();
        if (size > 0) {
            vector_count = 0;
            String array[] = settings.getStockData(DEFAULT_INDICES).split("@@");
            int length = array.length;
            for (i = 0; i < length && vector_count < AppConfig.MAX_ROWS_PER_PAGE; i++) {
                String stock_quote[] = array[i].split(";");

                if (stock_quote.length == 8) {

                    if ("".equals(stock_quote[4])) {
                        stock_quote[4] = "-";
                    }
                    if ("".equals(stock_quote[5])) {
                        stock_quote[5] = "-";
                    }
                    if ("".equals(stock_quote[6])) {
                        stock_quote[6] = "-";
                    }
                    if ("".equals(stock_quote[7])) {
                        stock_quote[7] = "-";
                    }

                    Map map = new HashMap();
                    map.put("tvStockId", stock_quote[0]); // id
                    map.put("tvStockType", stock_quote[1]);
                    map.put("tvStockNumber", stock_quote[2]); // stockNumber
                    map.put("tvStockName", stock_quote[3]); // stockName
                    map.put("tvStrikePrice", stock_quote[4]); //成交價
                    map.put("tvChange", stock_quote[5]); // 漲跌
                    map.put("uiChange", "0");
                    map.put("tvChangePercent", stock_quote[6]);
                    map.put("tvTime", stock_quote[7]);
                    stockItems.add(map);
                    vector_count++;
                }
            }
        }
        listAdapter = new StockListAdapter(this, stockItems, R.layout.stock_list_item_main_activity, new String[]{"tvStockId", "tvStockType", "tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange",
                "tvPricePercentage", "tvTime", "tvChangePercent", "tvPricePercentage", "tvTime"}, new int[]{R.id.tvStockNumber,
                R.id.tvStockName, R.id.tvTime, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent}, theme);
        stockListView.setAdapter(listAdapter);
    }

    /**
     * The clicked position indexes stockItems directly, which works because the adapter was built
     * over that same list in the same order.
     */
    private void setupItemClick() {
        stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Map map = (Map) stockItems.get(position);
                String stockType = (String) map.get("tvStockType");
                String stockNumber = (String) map.get("tvStockNumber");
                openQuotePage(stockType, stockNumber);
            }
        });
    }

    public String getResourceString(int id) {
        return getString(id);
    }

    /**
     * The white theme and the dark theme set different backgrounds; only the dark theme replaces
     * the list divider, with a light grey one 2 pixels high.
     */
    public void applyTheme(int theme) {
        LinearLayout lloverall = (LinearLayout) findViewById(R.id.llMain);
        LinearLayout llTitle = (LinearLayout) findViewById(R.id.llHeadTitle);
        LinearLayout llbutton = (LinearLayout) findViewById(R.id.llButton);
        TextView tv_title = (TextView) findViewById(R.id.tvT00Title);
        if (theme == AppConfig.THEME_WHITE) {
            lloverall.setBackgroundColor(Color.WHITE);
            llTitle.setBackgroundResource(R.color.white_theme_title_background);
            llbutton.setBackgroundResource(R.color.button_bar_background);
            tv_title.setTextColor(Color.WHITE);
        } else {
            lloverall.setBackgroundColor(Color.BLACK);
            llTitle.setBackgroundResource(R.color.black_theme_title_background);
            tv_title.setTextColor(Color.WHITE);
            llbutton.setBackgroundResource(R.color.black_theme_bar_background);
            stockListView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
            stockListView.setDividerHeight(2);
        }
    }
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views even
     * when the fetcher sends from another thread.
     */
    public class UiUpdateHandler extends Handler {
        public UiUpdateHandler() {
            super(Looper.getMainLooper());
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1: quotes received
                case 1:
                    Bundle bundle = msg.getData();
                    applyQuoteResult(bundle);
                    break;

                // 3, 5, 8: fetch again until destroyed or tried six times
                case 3:
                case 5:
                case 8:
                    // After the first failure retryCount is 0, so it refetches and becomes 1;
                    // refetches continue through 5, and the failure seen at 6 gives up. That
                    // allows six retries after the first attempt, unless the activity is destroyed
                    // sooner.
                    if (destroyed || retryCount > 5) {
                        resetListState();
                        hideLoading();
                    } else {
                        fetchQuotes();
                    }
                    retryCount++;
                    break;
            }
        }
    }
@Override
public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.activity_main_stock_indices);
// Initialize the member variables
     this.updateHandler = new UiUpdateHandler();

     btnRefresh = (Button) findViewById(R.id.btnGetStockInfo);
     btnRefresh.setOnClickListener(this);
     settings = new CurrencySettings(this);
     theme = settings.getTheme();
     // The list view is looked up before applyTheme and initStockList, which both use it; the
     // theme is read before initStockList passes it to the adapter.
     stockListView = (ListView) findViewById(R.id.stockList);
// Configure the application according to the theme setting
     applyTheme(theme);
     initStockList();
     setupItemClick();
     retryCount = 0;
     fetchQuotes();

     if (adsEnabled) {
        adManager = new AdManager(this);
        adManager.initialize();
    }
 }

@Override
public void onDestroy() {
    // Set first, so that failure messages arriving later stop retrying instead of refetching.
    destroyed = true;
    if (adsEnabled) {
        adManager.destroy();
    }
    super.onDestroy();
    hideLoading();
    // Saves the latest quotes so the next launch starts from them instead of placeholders.
    saveStockList();
}

@Override
public void onPause() {
     if (adsEnabled) {
         adManager.pause();
     }
     super.onPause();
}

@Override
public void onResume() {
     // Cleared here so that retries work again once the activity is back in the foreground.
     destroyed = false;
     super.onResume();

     if (adsEnabled) {
         adManager.resume();
     }
 }


}
