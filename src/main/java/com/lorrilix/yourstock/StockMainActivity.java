/*
 * Shows up to three pages of watched stocks as a list and refreshes their quotes. Each page's rows
 * live in CurrencySettings as one string of '@@'-separated rows, each with eight ';'-separated
 * fields. setupStockListView and fakeReflashScreen parse that string into the row maps in
 * stockList that StockListAdapter draws, and saveStockList writes the maps back. refreshQuotes
 * joins the row ids with '|' and starts a PriceUpdateFetcher with the main-thread MessageHandler,
 * whose message codes lead to updating rows, retrying, or ending the load with an error toast.
 * startRefreshing and finishProcess bracket each load, locking the buttons and setting each row's
 * 'uiChange' mark, while isLoading (set by showProgress, cleared by hideProgressBar) blocks
 * leaving the screen mid-load.
 */
package com.lorrilix.yourstock;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.edit.StockEditActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;
import com.google.android.gms.ads.MobileAds;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockListAdapter;
import ads.AdManager;
import config.AppConfig;
import config.CurrencySettings;
import app.network.PriceUpdateFetcher;

/**
 * Acts as its own click listener for the seven buttons wired in onCreate; onClick dispatches on
 * the clicked view's id.
 */
public class StockMainActivity extends AppCompatActivity implements
        View.OnClickListener {

    private final String tag = "StockMainActivity";

    private Button mButtonRefresh;
    private Button mButtonEdit, mButtonPortfolio;
    private Button mButtonSetting;
    private Button mButtonPage1, mButtonPage2, mButtonPage3;
    private ListView listView;
    /**
     * Row maps keyed 'tvStockId', 'tvStockType', 'tvStockNumber', 'tvStockName', 'tvStrikePrice',
     * 'tvChange', 'tvChangePercent', 'tvTime' and 'uiChange'. setupStockListView creates the list
     * once; later code edits the same maps in place and calls notifyDataSetChanged instead of
     * building a new list.
     */
    private List stockList;
    private StockListAdapter stockAdapter;

    /**
     * Bound to the main looper in its constructor, so messages posted to it are handled on the UI
     * thread, where views may be touched.
     */
    private MessageHandler handler;

    private int selectPosition = 0;

    /**
     * number of rows currently shown in the list
     */
    private int rowCount = 0;
    /**
     * Set by startRefreshing and cleared by finishProcess.
     */
    private boolean isRefreshing = false;

    /**
     * Read once when the activity object is built; adsManager is only created when this is true,
     * and every lifecycle call on it checks this flag first.
     */
    private boolean switchAdmob = AppConfig.ENABLE_ADS;
    private AdManager adsManager;

    /**
     * Persistent store for each page's row string, the current page, the theme and the rating
     * counter; created in onCreate before anything reads from it.
     */
    private CurrencySettings stockStore;

    private long lastClickTime = 0;
    private Toast toast = null;
    /**
     * Created on first use by showToast and then reused, so each message sets new text on one
     * Toast object.
     */
    private Toast toastMsg = null;

    private boolean firstTime = true;
    /**
     * True from showProgress until hideProgressBar; while set, the back button and the
     * exchange-rate and indices menu items show a toast instead of acting.
     */
    private boolean isLoading = false;
    private int themeColorSelect;

    /**
     * Page key "1", "2" or "3", used for every store read and write and for the page buttons'
     * state; loaded from the store in onCreate and changed only by switchPage.
     */
    private String currentPage;
    /**
     * When true, retry messages in MessageHandler end the load instead of fetching again. Set in
     * onDestroy and before opening the exchange-rate or indices screens, cleared in onResume.
     */
    private boolean isGoPause = false;
    private boolean retrying = false;
    /**
     * Counts retry messages since the last reset; MessageHandler holds the limit.
     */
    private int retryCount = 0;

    /**
     * A rateApp below this value makes decideShowRatingDialog open the reminder; at or above it,
     * the rating screen.
     */
    private final int ratingThreshold = 87;

    /**
     * Loaded from the store in onCreate; openReminder raises it to ratingThreshold and stores it.
     */
    private int rateApp;

    /**
     * Registered in onCreate with this activity as lifecycle owner, so it handles back presses for
     * this screen instead of the default finish.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // do not leave while quotes are being read
            if(isLoading) {
                showReadQuoteToast();
            } else {
                finish();
            }
        }
    };

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; openStockEditActivity launches through it, and results go to
     * onEditorResult.
     */
    ActivityResultLauncher<Intent> editorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onEditorResult);

    /**
     * Clears isLoading together with hiding the bar, so the back callback and the menu checks
     * follow the bar's visibility.
     */
    private void hideProgressBar() {
        isLoading = false;
        ProgressBar horizontalProgressBar = (ProgressBar)findViewById(R.id.horizontalProgressBar);
        horizontalProgressBar.setVisibility(View.GONE);
    }

    private void showToast(String msg) {
        if (toastMsg == null)
            toastMsg = Toast.makeText(StockMainActivity.this, msg, Toast.LENGTH_SHORT);
        toastMsg.setText(msg);
        toastMsg.show();
    }

    /**
     * returns the position of the stock id in the quote bundle, or 100 when it is not found
     */
    private int getIndex(Bundle quote, String key) {
        // retrieve how many symbols return
        int returnSize = quote.getInt("StockSize");
        // Sentinel for 'not found'; updateQuoteData compares against the same 100. A bundle
        // without 'StockSize' reads as 0, so the loop is skipped and 100 is returned.
        int retIndex = 100;
        for(int count = 0;count < returnSize;count++) {
            // Ids are stored under '<index>_id'. For example, with StockSize 3 and the key equal
            // to the value of '1_id', the loop stops at count 1 and returns 1.
            String sKey = String.valueOf(count) + "_";
            if(key.equals(quote.getString(sKey + "id"))) {
                retIndex = count;
                break;
            }
        }

        return retIndex;
    }

    /**
     * reload the rows of the current page from the store, the row count may be less than before, so redundant rows are removed
     */
    private void fakeReflashScreen(){
        // count is both the next row position in stockList and, at the end, the number of rows
        // shown.
        int count = 0;

        int recordCount = stockStore.getNewStockCount(currentPage);

        if(recordCount > 0) {

            // String.split drops trailing empty strings, so the '@@' that saveStockList puts after
            // the last row does not produce an extra empty row.
            String[] aAllRows = stockStore.getNewStockList(currentPage).split("@@");
            for (String aEachRow : aAllRows) {

                // Rows beyond the page limit stay in the store but are not shown.
                if (count == AppConfig.MAX_ROWS_PER_PAGE)
                    break;

                // Fields are read by position without a length check, so each stored row needs at
                // least eight fields here.
                String[] aColumns = aEachRow.split(";");

                String mStockId = aColumns[0];
                String mStockType = aColumns[1];
                String mStockNumber = aColumns[2];
                String mStockName = aColumns[3];
                String mStrikePrice = aColumns[4];
                String mChange = aColumns[5];
                String mChangePercent = aColumns[6];
                String mTime = aColumns[7];

                // Empty fields show as '-', matching how saveStockList stores them.
                if ("".equals(mStrikePrice))
                    mStrikePrice="-";
                if ("".equals(mChange))
                    mChange="-";
                if("".equals(mChangePercent))
                    mChangePercent="-";

                if ("".equals(mTime))
                    mTime="-";

                // Existing maps are overwritten in place, and new ones are appended only when the
                // stored page has more rows than the list, so stockList stays the same object.
                if(count >= stockList.size()) {

                    Map vlMap = new HashMap();

                    vlMap.put("tvStockId", mStockId);
                    vlMap.put("tvStockType", mStockType);
                    vlMap.put("tvStockNumber", mStockNumber);
                    vlMap.put("tvStockName", mStockName);
                    vlMap.put("tvTime", mTime);
                    vlMap.put("tvStrikePrice", mStrikePrice);
                    vlMap.put("tvChange", mChange);
                    // Each reloaded row is marked '1', the same mark startRefreshing uses for rows
                    // awaiting a quote.
                    vlMap.put("uiChange", "1");
                    vlMap.put("tvChangePercent", mChangePercent);
                    stockList.add(vlMap);

                } else {

                    Map vlMap = (Map)stockList.get(count);
                    vlMap.put("tvStockId", mStockId);
                    vlMap.put("tvStockType", mStockType);
                    vlMap.put("tvStockNumber", mStockNumber);
                    vlMap.put("tvStockName", mStockName);
                    vlMap.put("tvTime", mTime);
                    vlMap.put("tvStrikePrice", mStrikePrice);
                    vlMap.put("tvChange", mChange);
                    vlMap.put("uiChange", "1");
                    vlMap.put("tvChangePercent", mChangePercent);

                }

                ++count;

            }

        }

        // if the stockList contains more record than valid record in page, remove the rest
        while (count < stockList.size()) {
            // Removing at the same index shifts the next surplus row into it. For example, a list
            // of 4 maps after 2 stored rows loses maps 2 and 3 and ends with size 2. A null
            // element stops the trimming.
            if (stockList.get(count) != null)
                stockList.remove(count);
            else
                break;
        }

        // The item click handler ignores positions at or beyond this count.
        rowCount = count;

        stockAdapter.notifyDataSetChanged();

    }

    /**
     * Rows whose type starts with 'INDEX' open a Google Finance quote page on click instead of the
     * details screen.
     */
    private  boolean isStockIndex(String type) {
        if(type.startsWith("INDEX"))
            return true;
        else
            return false;
    }

    /**
     * Any value other than THEME_WHITE gets the dark colours. Only the dark branch changes the
     * list divider and selector, so listView must already be found, which onCreate ensures.
     */
    public void setThemeColor(int themeColor) {

        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        LinearLayout llHeadTitle = (LinearLayout) findViewById(R.id.llHeadTitle);
        LinearLayout llButton = (LinearLayout) findViewById(R.id.llButton);
        TextView tvT00Title = (TextView) findViewById(R.id.tvT00Title);

        if(themeColor == AppConfig.THEME_WHITE) {
            llMain.setBackgroundColor(0xFFFFFFFF);
            llHeadTitle.setBackgroundResource(R.color.white_theme_title_background);
            llButton.setBackgroundResource(R.color.button_bar_background);

            tvT00Title.setTextColor(Color.WHITE);
        } else {
            llMain.setBackgroundColor(0xFF000000);
            llHeadTitle.setBackgroundResource(R.color.black_theme_title_background);

            tvT00Title.setTextColor(Color.WHITE);

            llButton.setBackgroundResource(R.color.black_theme_bar_background);
            listView.setDivider(new ColorDrawable(Color.parseColor("#FFBDBDBD")));

            listView.setDividerHeight(2);
            listView.setSelector(R.drawable.listview_highlight_balck_theme);

        }

    }

    // disable button that will re-draw the screen
    private void disableRefreshAndEditButton() {

        // The settings button stays enabled; its exchange-rate and indices items check isLoading
        // themselves.
        mButtonRefresh.setEnabled(false);
        mButtonRefresh.setBackgroundResource(R.drawable.img_refresh_down);
        mButtonEdit.setEnabled(false);
        mButtonEdit.setBackgroundResource(R.drawable.img_editor_down);
        mButtonPortfolio.setEnabled(false);
        mButtonPortfolio.setBackgroundResource(R.drawable.img_portfolio_down);
        mButtonPage1.setEnabled(false);
        mButtonPage1.setBackgroundResource(R.drawable.ic_page_1_down);
        mButtonPage2.setEnabled(false);
        mButtonPage2.setBackgroundResource(R.drawable.ic_page_2_down);
        mButtonPage3.setEnabled(false);
        mButtonPage3.setBackgroundResource(R.drawable.ic_page_3_down);

    }

    // set enable to the button that will re-draw the screen
    private void enableRefreshAndEditButton() {

        // All three page buttons come back enabled here, including the current page, so
        // finishProcess calls changePageButtonBackground afterwards to lock the current one again.
        mButtonRefresh.setEnabled(true);
        mButtonRefresh.setBackgroundResource(R.drawable.img_refresh_selector);
        mButtonEdit.setEnabled(true);
        mButtonEdit.setBackgroundResource(R.drawable.img_editor_selector);
        mButtonPortfolio.setEnabled(true);
        mButtonPortfolio.setBackgroundResource(R.drawable.img_portfolio_selector);
        mButtonPage1.setEnabled(true);
        mButtonPage1.setBackgroundResource(R.drawable.ic_page_1_up);
        mButtonPage2.setEnabled(true);
        mButtonPage2.setBackgroundResource(R.drawable.ic_page_2_up);
        mButtonPage3.setEnabled(true);
        mButtonPage3.setBackgroundResource(R.drawable.ic_page_3_up);

    }

    /**
     * Sets the isRefreshing flag, locks the buttons and marks each shown row "1" so the adapter can
     * draw it as pending.
     */
    private void startRefreshing() {
        isRefreshing = true;
        disableRefreshAndEditButton();

        // mark the rows as being refreshed
        for (int count = 0; count < AppConfig.MAX_ROWS_PER_PAGE; count++) {

            // Stops early on pages with fewer rows than MAX_ROWS_PER_PAGE.
            if (count >= stockList.size())
                break;

            Map vlMap= (Map) stockList.get(count);
            vlMap.put("uiChange", "1");

        }

        // Null only before setupStockListView has run, since that is the only place the adapter is
        // assigned.
        if(stockAdapter!=null)
            stockAdapter.notifyDataSetChanged();

    }

    /**
     * Used by switchPage. It locks the buttons and marks the rows, reloads the new page's rows
     * from the store, then fetches their quotes; refreshQuotes repeats the reload and the marking
     * itself.
     */
    private void refreshView(){

        startRefreshing();

        fakeReflashScreen();

        refreshQuotes();

    }

    /**
     * Copies the fetched time, price, change and change percent into each row whose id appears in
     * quoteInfo. isSave is true for a completed fetch, which also saves the rows, ends the load
     * and opens the reminder or rating screen.
     */
    private void updateQuoteData(Bundle quoteInfo, boolean isSave, boolean isFakeRefresh) {

        try {
            int columnCount = AppConfig.COLUMN_IDS.length;
            int defaultColumn = AppConfig.DEFAULT_COLUMN;

            NumberFormat aNumberFormat = NumberFormat.getInstance();
            aNumberFormat.setMinimumFractionDigits(2);

            int listSize = stockList.size();
            String mStockId = "";
            Map vlMap;

            for (int count = 0; count < listSize; count++) {

                vlMap = (Map) stockList.get(count);
                mStockId = (String) vlMap.get("tvStockId");
                // getIndex searches for each row's id; rows not in the result keep their old
                // values.
                int code = getIndex(quoteInfo, mStockId);

                if (code != 100) {

                    // Field keys are '<index>_' plus the name in QUOTE_KEYS at that field's row
                    // and DEFAULT_COLUMN; for example, code 2 reads keys starting with '2_'.
                    String sKey = String.valueOf(code) + "_";
                    // '2' marks the row as updated; finishProcess later resets every row to '0'.
                    vlMap.put("uiChange", "2");
                    String[][] quoteKeys = AppConfig.QUOTE_KEYS;
                    // Empty values become '-', like the stored rows; a missing key would make
                    // equals throw, which the catch below absorbs.
                    if(quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_TIME][defaultColumn]).equals("")){
                        vlMap.put("tvTime", "-");
                    } else {
                        vlMap.put("tvTime", quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_TIME][defaultColumn]));
                    }

                    if(quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_STRIKE_PRICE][defaultColumn]).equals("")){
                        vlMap.put("tvStrikePrice", "-");
                    }else {
                        vlMap.put("tvStrikePrice", quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_STRIKE_PRICE][defaultColumn]));
                    }

                    if (quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_CHANGE_PERCENT][defaultColumn]).equals("")) {
                        vlMap.put("tvChangePercent", "-");
                    } else {
                        vlMap.put("tvChangePercent", quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_CHANGE_PERCENT][defaultColumn]));
                    }

                    if(quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_CHANGE][defaultColumn]).equals("")){
                        vlMap.put("tvChange", "-");
                    }else {
                        vlMap.put("tvChange", quoteInfo.getString(sKey + quoteKeys[AppConfig.IDX_CHANGE][defaultColumn]));
                    }

                }

            }

            if(stockAdapter!=null)
                stockAdapter.notifyDataSetChanged();

            // save the data to local database
            if(isSave) {
                // The save sits inside the try, so an exception in the row loop skips it.
                saveStockList();
            }

        } catch(Exception e){
        }

        // Outside the try, so a completed fetch unlocks the buttons, hides the bar and checks the
        // rating even if copying failed.
        if(isSave) {
            finishProcess();
            hideProgressBar();
            decideShowRatingDialog();
        }
    }

    /**
     * Dispatches on msg.what: 1 carries the quote bundle, 3, 5 and 8 ask for a retry, and 101 and
     * 103 end the load with a network error toast. Other codes are ignored.
     */
    public class MessageHandler extends Handler {

        public  MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle quoteInfo;
            switch(msg.what) {
                case 1:
                    // The message's data Bundle is the quoteInfo that getIndex and updateQuoteData
                    // read.
                    quoteInfo = msg.getData();
                    updateQuoteData(quoteInfo, true, true);
                    break;
                // These codes retry the fetch. Because retryCount is checked before it is
                // incremented, and starts at 0, a new fetch is issued for retryCount 0 to 5. That is
                // at most six retries, and the seventh such message ends loading. retryCount is reset
                // to 0 by the refresh button, by the editor result and in onCreate.
                case 3:
                case 5:
                case 8:
                    // retry until paused or the retry limit is reached
                    if(!isGoPause && retryCount < 6)
                        refreshQuotes();
                    else {
                        // Ends the load without saving, so rows keep their last values.
                        hideProgressBar();
                        finishProcess();
                    }

                    ++retryCount;

                    break;
                case 101:
                case 103:
                    // network error
                    hideProgressBar();
                    finishProcess();
                    showToast(getStringRes(R.string.str_netwrok_error));
                    break;

                default:
                    break;

            }

        }

    }

    /**
     * An empty id string starts nothing, so isLoading and the bar stay as they were. Otherwise the
     * bar is shown before the fetcher starts, so isLoading is already set when results arrive.
     */
    private void getStockQuote(String stockIds, int size) {
        if(stockIds.length() > 0) {
            showProgress(getStringRes(R.string.str_us_stock_info), getStringRes(R.string.str_read_stock_quote));
            new PriceUpdateFetcher(handler,stockIds).start();
        }
    }

    private void setupStockListView() {
        // Runs once, from onCreate, building stockList and the adapter; rows go in with uiChange
        // '0'.
        int stockCount = stockStore.getNewStockCount(currentPage);
        String stockId, stockType, stockNumber, stockName, stockStrikePrice, stockChange, stockChangePercent, stockTime;

        stockList = new ArrayList();
        int index = 0;
        if(stockCount > 0) {

            String[] aAllRows = stockStore.getNewStockList(currentPage).split("@@");
            for (String aEachRow : aAllRows) {

                // since the maximum row is AppConfig.MAX_ROWS_PER_PAGE
                if(index == AppConfig.MAX_ROWS_PER_PAGE)
                    break;

                // Only rows with exactly eight fields are kept, and skipped rows do not count
                // towards the page limit.
                String[] aColumns = aEachRow.split(";");

                if (aColumns.length == 8) {
                    stockId = aColumns[0];
                    stockType = aColumns[1];
                    stockNumber = aColumns[2];
                    stockName = aColumns[3];
                    stockStrikePrice = aColumns[4];
                    stockChange = aColumns[5];
                    stockChangePercent = aColumns[6];
                    stockTime = aColumns[7];

                    if ("".equals(stockStrikePrice))
                        stockStrikePrice="-";
                    if ("".equals(stockChange))
                        stockChange="-";
                    if("".equals(stockChangePercent))
                        stockChangePercent="-";

                    if ("".equals(stockTime))
                        stockTime="-";

                    Map map = new HashMap();
                    map.put("tvStockId", stockId);
                    map.put("tvStockType", stockType);
                    map.put("tvStockNumber", stockNumber);
                    map.put("tvStockName", stockName);
                    map.put("tvStrikePrice", stockStrikePrice);
                    map.put("tvChange", stockChange);
                    map.put("uiChange", "0");
                    map.put("tvChangePercent", stockChangePercent);
                    map.put("tvTime", stockTime);

                    stockList.add(map);
                    ++index;
                }

            }

        }

        // Later updates edit stockList in place and notify this adapter rather than creating
        // another one.
        stockAdapter = new StockListAdapter(
                StockMainActivity.this, stockList,
                R.layout.stock_list_item_main_activity,
                new String[]{"tvStockId", "tvStockType", "tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange", "tvPricePercentage", "tvTime", "tvChangePercent","tvPricePercentage","tvTime"},
                new int[]{R.id.tvStockNumber, R.id.tvStockName,R.id.tvTime, R.id.tvStrikePrice, R.id.tvChange,R.id.tvChangePercent},
                themeColorSelect
        );

        listView.setAdapter(stockAdapter);

    }

    private void setupStockListViewOnItemClickListener() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Positions at or beyond rowCount are ignored. The current rows are saved to the
                // store before either screen is opened.
                if(position < rowCount) {
                    // save the data to local database
                    saveStockList();

                    Map stockMap = (Map) stockList.get(position);
                    String sType = (String) stockMap.get("tvStockType");
                    String sNumber = (String) stockMap.get("tvStockNumber");

                    // Index rows go to a Google Finance page built from number and type; other
                    // rows open GooSingleActivity with the row's fields and the current page.
                    if (isStockIndex(sType)) {
                        openGoogleQuote(sType, sNumber);
                    } else {
                        openStockDetails(position);
                    }
                }
            }

        });

    }

    /**
     * The current page's button shows its down drawable and is disabled, and the others show up
     * and are enabled; for example, on page "2" only btnPage2 is locked.
     */
    private void changePageButtonBackground() {

        if(currentPage.equals("1")){
            mButtonPage1.setBackgroundResource(R.drawable.ic_page_1_down);
            mButtonPage1.setEnabled(false);
        }
        else{
            mButtonPage1.setBackgroundResource(R.drawable.ic_page_1_up);
            mButtonPage1.setEnabled(true);
        }

        if(currentPage.equals("2")){
            mButtonPage2.setBackgroundResource(R.drawable.ic_page_2_down);
            mButtonPage2.setEnabled(false);
        }
        else {
            mButtonPage2.setBackgroundResource(R.drawable.ic_page_2_up);
            mButtonPage2.setEnabled(true);
        }

        if(currentPage.equals("3")){
            mButtonPage3.setBackgroundResource(R.drawable.ic_page_3_down);
            mButtonPage3.setEnabled(false);
        }
        else {
            mButtonPage3.setBackgroundResource(R.drawable.ic_page_3_up);
            mButtonPage3.setEnabled(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The store is opened before the theme and page are read, listView is
        // found before setThemeColor touches its divider, and setupStockListView builds stockList
        // and stockAdapter before refreshQuotes uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, initializationStatus -> { });

        firstTime = true;

        handler = new MessageHandler();

        mButtonRefresh = (Button) findViewById(R.id.btnGetStockInfo);
        mButtonRefresh.setOnClickListener(this);

        mButtonEdit = (Button) findViewById(R.id.btnEditStock);
        mButtonEdit.setOnClickListener(this);

        mButtonPortfolio = (Button) findViewById(R.id.btnPortfolios);
        mButtonPortfolio.setOnClickListener(this);

        mButtonSetting = (Button) findViewById(R.id.btnMainSetting);
        mButtonSetting.setOnClickListener(this);

        mButtonPage1 = (Button) findViewById(R.id.btnPage1);
        mButtonPage1.setOnClickListener(this);

        mButtonPage2 = (Button) findViewById(R.id.btnPage2);
        mButtonPage2.setOnClickListener(this);

        mButtonPage3 = (Button) findViewById(R.id.btnPage3);
        mButtonPage3.setOnClickListener(this);

        stockStore = new CurrencySettings(this);
        rateApp = stockStore.getRateApp();

        themeColorSelect = stockStore.getTheme();

        currentPage = stockStore.getCurrentPage();

        listView = (ListView) findViewById(R.id.stockList);

        TextView tvT00Title = (TextView) findViewById(R.id.tvT00Title);
        tvT00Title.setText(R.string.app_name);

        // change theme color
        setThemeColor(themeColorSelect);

        //initialise listview components
        setupStockListView();

        // Set listener for list item click.
        setupStockListViewOnItemClickListener();

        // Static flag; with it false, openUrl and openGoogleQuote in this class take the
        // external-browser branch.
        AppConfig.USE_WEB_VIEW = false;

        // Gives the first fetch the full retry budget.
        retryCount = 0;

        // get stock quote from web service.
        refreshQuotes();

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // adsManager stays null when ads are off; onPause, onResume and onDestroy check
        // switchAdmob before using it.
        if (switchAdmob) {
            adsManager = new AdManager(StockMainActivity.this);
            adsManager.initialize();
        }

    }

    private void showReadQuoteToast() {
        Toast.makeText(StockMainActivity.this, R.string.str_read_stock_quote, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.btnGetStockInfo:
                // Resetting retryCount gives this load the full retry budget again.
                retryCount = 0;
                startRefreshing();
                refreshQuotes();
                break;

            case R.id.btnPortfolios:
                openStockPortfolios();
                break;

            case R.id.btnEditStock:
                // save the data to database
                saveStockList();

                openStockEditActivity();
                break;

            case R.id.btnPage1: {
                // Saves under the old currentPage before switchPage changes it; in the other
                // order, this page's rows would be written under the new page's key.
                saveStockList();
                switchPage("1");
            }
            break;


            case R.id.btnPage2: {
                saveStockList();
                switchPage("2");
            }
            break;

            case R.id.btnPage3:
                saveStockList();
                switchPage("3");
                break;

            case R.id.btnMainSetting:
                showSettingsMenu(v);
                break;

            default:
                break;
        }

    }

    private void showSettingsMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_settings, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this::onSettingsMenuItem);
        popupMenu.show();
    }

    /**
     * Exchange rate and indices are refused while loading, and they set isGoPause first so pending
     * retry messages stop fetching. Every item, including unknown ones, returns true as handled.
     */
    private boolean onSettingsMenuItem(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_exchange_rate) {
            if (!isLoading) {
                isGoPause = true;
                openExchangeRate();
            } else {
                showReadQuoteToast();
            }
            return true;
        } else if (id == R.id.menu_stock_indices) {
            if (!isLoading) {
                isGoPause = true;
                openStockIndices();
            } else {
                showReadQuoteToast();
            }
            return true;
        } else if (id == R.id.menu_calendar) {
            openCalendar();
            return true;
        } else if (id == R.id.menu_news) {
            openNewsWebsite();
            return true;
        } else if (id == R.id.menu_finance_news) {
            openFinanceNews();
            return true;
        } else if (id == R.id.menu_blog) {
            openBlog();
            return true;
        } else if (id == R.id.menu_revision_settings) {
            openReminder();
            return true;
        }

        return true;
    }

    /** Open Reminder
     *
     */
    public void openReminder() {
        // Raising rateApp to ratingThreshold and storing it makes decideShowRatingDialog choose the
        // rating screen from then on. The reminder is therefore shown once automatically, and later
        // only from the menu.
        rateApp = ratingThreshold;
        // rateApp is raised even when the store is missing, but it is only stored, and the
        // reminder only opened, when the store exists.
        if (stockStore != null) {
            stockStore.setRateApp(rateApp);
            Intent i = new Intent();
            i.setClass(StockMainActivity.this, RemindingActivity.class);
            StockMainActivity.this.startActivity(i);
        }
    }

    /** Open Rating
     *
     */
    public void openRate() {
        // The rating screen opens only when the store's checkRateApp approves.
        if (stockStore != null && stockStore.checkRateApp()) {
            Intent i = new Intent();
            i.setClass(StockMainActivity.this, RateActivity.class);
            StockMainActivity.this.startActivity(i);
        }
    }

    // show the reminder until it has been seen, afterwards the rating screen
    private void decideShowRatingDialog() {
        // Called after each completed fetch. For example, with rateApp 0 the reminder opens and
        // rateApp becomes 87, so later fetches go to openRate.
        if (rateApp < ratingThreshold) {
            openReminder();
        } else {
            openRate();
        }
    }

    private void openExchangeRate() {
        Intent i = new Intent();
        i.setClass(StockMainActivity.this, ExchangeRateActivity.class);
        StockMainActivity.this.startActivity(i);

    }

    private void openBlog() {
        Intent i = new Intent();
        i.setClass(StockMainActivity.this, BlogActivity.class);
        StockMainActivity.this.startActivity(i);
    }

    // open the public holiday
    private void openCalendar(){
        // JavaScript is requested for this page, which only matters when openUrl takes the
        // WebViewActivity branch.
        String url = "https://www.bursamalaysia.com/about_bursa/about_us/calendar";
        openUrl(url, "Bursamalaysia.com", true);
    }

    // open the finance news
    private void openFinanceNews(){
        // launch the stock news service
        Intent i = new Intent();
        // Passes the fixed 'world' number and type and from = 1 to StockNewsActivity.
        Bundle extras = new Bundle();

        extras.putString("stockNumber", "world");
        extras.putString("stockName", getString(R.string.str_finance_news));
        extras.putString("stockType", "world");
        extras.putInt("from", 1);

        i.putExtras(extras);
        i.setClass(StockMainActivity.this, StockNewsActivity.class);
        StockMainActivity.this.startActivity(i);

    }

    private void openGoogleQuote(String stock, String stockId) {
        // The caller passes the type first and the number second, so a row with number N and type
        // T opens '.../quote/N:T'.
        String s = "https://www.google.com/finance/quote/" + stockId + ":"  + stock;
        // Same as openUrl's WebView branch, but with the button layout visible.
        if (AppConfig.USE_WEB_VIEW) {
            Intent i = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url",s);
            extras.putString("company","Google");
            extras.putBoolean("enableAdmob", false);
            extras.putBoolean("isJavaScript", true);
            extras.putBoolean("buttonLayoutVisibility", true);
            i.putExtras(extras);
            i.setClass(StockMainActivity.this, WebViewActivity.class);
            StockMainActivity.this.startActivity(i);
        } else {
            try {
                openUrl(s, "Google", false);
            }catch (Exception ex){

            }
        }

    }

    private void openStockIndices() {
        Intent i = new Intent();
        i.setClass(StockMainActivity.this, StockIndicesMainActivity.class);
        StockMainActivity.this.startActivity(i);

    }

    private void openStockDetails(int arrayindex) {

        int listSize = 0;
        if(stockList != null)
            listSize = stockList.size();

        // An empty or null list returns without opening anything; the caller's rowCount check
        // keeps the index within the list.
        if(listSize == 0)
            return;


        Map stockQuote = (Map)stockList.get(arrayindex);

        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putString("stockId", (String)stockQuote.get("tvStockId"));
        extras.putString("stockNumber", (String)stockQuote.get("tvStockNumber"));
        extras.putString("stockName", (String)stockQuote.get("tvStockName"));
        extras.putString("stockType", (String)stockQuote.get("tvStockType"));

        extras.putString("page", currentPage);

        intent.putExtras(extras);
        intent.setClass(this, GooSingleActivity.class);
        this.startActivity(intent);


    }

    private void openNewsWebsite() {

        Intent i = new Intent();
        i.setClass(StockMainActivity.this, StockWebSiteActivity.class);
        StockMainActivity.this.startActivity(i);

    }

    private void onEditorResult(ActivityResult result) {
        // Only RESULT_OK reloads. refreshQuotes rereads the page from the store through
        // fakeReflashScreen, so edits appear before the new quotes arrive.
        if (result.getResultCode() == RESULT_OK) {

            retryCount = 0;

            // show the read quote on screen, and loop to get quote
            refreshQuotes();

        }
    }

    private void openStockEditActivity() {

        Intent i = new Intent();
        Bundle extras = new Bundle();

        // The editor receives the current page; onClick saved the rows to the store just before.
        extras.putString("page", currentPage);
        i.putExtras(extras);

        i.setClass(StockMainActivity.this, StockEditActivity.class);
        editorLauncher.launch(i);

    }

    private void openUrl(String url, String company, boolean isJavaScript) {

        if (AppConfig.USE_WEB_VIEW) {
            Intent i = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url",url);
            extras.putString("company", company);
            extras.putBoolean("enableAdmob", false);
            extras.putBoolean("isJavaScript", isJavaScript);
            extras.putBoolean("buttonLayoutVisibility", false);
            i.putExtras(extras);
            i.setClass(StockMainActivity.this, WebViewActivity.class);
            StockMainActivity.this.startActivity(i);
        } else {
            try {
                Intent intent = new Intent();
                // This intent serves only as the selector: its empty http URI limits which apps
                // may receive bintent, while bintent carries the real URL.
                intent.setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent bintent = new Intent().setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                // restrict the chooser to browsers
                bintent.setSelector(intent);
                // Any failure to start, such as no matching app, is swallowed silently.
                this.startActivity(bintent);

            }catch(Exception ex){

            }
        }
    }

    private void openStockPortfolios() {
        Intent i = new Intent();
        i.setClass(StockMainActivity.this, StockPortfoliosActivity.class);
        StockMainActivity.this.startActivity(i);

    }


    private void saveStockList() {

        // Writes each row as 'id;type;number;name;price;change;percent;time@@' under currentPage.
        // An empty or null list returns without writing, so that page's stored rows stay as they
        // were.
        int listSize = 0;
        if(stockList != null)
            listSize = stockList.size();

        if(listSize == 0)
            return;

        Map stockQuote;
        String stockData = "";
        // retrieve quote data from passed Quote object.
        for (int count = 0; count < listSize; count++) {
            stockQuote = (Map)stockList.get(count);
            String stockId = (String)stockQuote.get("tvStockId");
            String stockNumber = (String)stockQuote.get("tvStockNumber");
            String stockName = (String)stockQuote.get("tvStockName");
            String stockStrike = (String)stockQuote.get("tvStrikePrice");
            String stockChange = (String)stockQuote.get("tvChange");
            String stockType = (String)stockQuote.get("tvStockType");
            String stockChangePercent = (String)stockQuote.get("tvChangePercent");
            String stockTime = (String)stockQuote.get("tvTime");

            // Rows with an empty id are left out of the saved string.
            if (!stockId.equals("")) {

                // Only the last four fields are replaced when empty. String.split drops trailing
                // empty strings, so an empty last field would leave the row with fewer than eight
                // fields when read back.
                if ("".equals(stockStrike))
                    stockStrike = "-";
                if ("".equals(stockChange))
                    stockChange = "-";
                if ("".equals(stockChangePercent))
                    stockChangePercent = "-";
                if("".equals(stockTime))
                    stockTime = "-";


                stockData += stockId + ";" + stockType + ";" + stockNumber + ";" + stockName + ";" + stockStrike + ";" + stockChange + ";" + stockChangePercent + ";" + stockTime + "@@";


            }
        }

        // save the data to local database
        if(stockStore!=null)
            stockStore.setStockList(currentPage, stockData);

    }

    // display the progress bar
    private void showProgress(String title, String message) {
        // isLoading is set here, not at the start of refreshQuotes, so a page with no ids never
        // enters the loading state.
        isLoading = true;
        ProgressBar horizontalProgressBar = (ProgressBar)findViewById(R.id.horizontalProgressBar);
        horizontalProgressBar.setVisibility(View.VISIBLE);
        horizontalProgressBar.setIndeterminate(true);
    }

    private void switchPage(String page) {
        // The count is read for the new page before currentPage changes. The page choice is stored
        // at once, so the next onCreate opens on it.
        int recordCount = stockStore.getNewStockCount(page);

        stockStore.setCurrentPage(page);

        currentPage = page;

        // An empty page clears the list and fixes the page buttons without any load; the buttons
        // are never locked in this branch.
        if(recordCount <= 0) {

            fakeReflashScreen();

            changePageButtonBackground();

        } else {

            // refresh the stock list
            refreshView();
        }
    }

    private void finishProcess() {

        isRefreshing = false;
        enableRefreshAndEditButton();
        // Must follow enableRefreshAndEditButton, which re-enables every page button.
        changePageButtonBackground();

        // set all items to normal view
        for(int count = 0;count < AppConfig.MAX_ROWS_PER_PAGE;count ++) {
            if (count >= stockList.size())
                break;

            // Rows go back to '0', overwriting both the pending '1' and the updated '2' marks.
            Map vlMap = (Map) stockList.get(count);
            vlMap.put("uiChange", "0");
        }

        if(stockAdapter!=null)
            stockAdapter.notifyDataSetChanged();

    }

    private void refreshQuotes(){

        // The stored count only decides whether the page is empty; the ids come from stockList
        // after fakeReflashScreen, which caps them at MAX_ROWS_PER_PAGE.
        int listSize = stockStore.getNewStockCount(currentPage);

        // fake refresh to remove the unused row
        fakeReflashScreen();

        // An empty page ends here with the buttons unlocked and no fetch started.
        if(listSize <= 0) {
            finishProcess();
            return;
        }

        if(stockList != null)
            listSize = stockList.size();

        if(listSize == 0)
            return;
        else
            startRefreshing();

        Map stockQuote;
        String stockIds = "";
        String stockId;

        // join the stock ids with "|"
        for (int count = 0; count < listSize; count++) {
            // Ids are joined with '|' and no trailing separator; for example, ids A, B, C give
            // 'A|B|C'.
            stockQuote = (Map)stockList.get(count);
            stockId = (String)stockQuote.get("tvStockId");
            stockIds += stockId;
            if(count < (listSize - 1))
                stockIds += "|";
        }

        // start to read quote
        getStockQuote(stockIds, listSize);
    }

    @Override
    public void onDestroy() {
        // Set first, so any retry message arriving during teardown ends the load instead of
        // fetching.
        isGoPause = true;

        if (switchAdmob) {
            adsManager.destroy();
        }

        super.onDestroy();

        // Runs after super.onDestroy and still saves the rows under currentPage.
        hideProgressBar();
        // save the data to local database
        saveStockList();

    }

    @Override
    public void onPause() {
        if (switchAdmob) {
            adsManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Allows retries again after returning from a screen that set isGoPause.
        isGoPause = false;

        super.onResume();

        if (switchAdmob) {
            adsManager.resume();
        }

    }

    /**
     * Thin wrapper over getString, used by MessageHandler and getStockQuote.
     */
    public String getStringRes(int id){
        return getString(id);
    }
}
