/*
 * Shows exchange rates from a chosen base currency to every other configured currency and
 * refreshes them over the network. onCreate builds the rows from rates cached in CurrencySettings,
 * builds the query string and starts an ExchangeRateReader. The reader fills the shared rateRows
 * maps in place and posts a message to RefreshHandler, which stamps the time, redraws the list,
 * caches the rates on success and hides the progress bar. Tapping the flag opens
 * BaseCurrencyActivity, and its returned position resets the base currency and repeats the
 * build-and-fetch sequence. While loading is set, back navigation is refused.
 */
package com.lorrilix.yourstock.currency;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.AdManager;
import j1.CurrencyCodes;
import j1.ExchangeRateAdapter;
import config.AppConfig;
import config.CurrencySettings;

/**
 * 外汇
 * 
 */
public class ExchangeRateActivity extends AppCompatActivity implements View.OnClickListener
{
	
	private ExchangeRateReader rateReader;	
	private CurrencySettings settings;
	private AdManager adManager;		
	private ExchangeRateAdapter rateAdapter;
	
	private String requestQuery;
	private String refreshUrl;
	private String chartUrl;
	
	private RefreshHandler refreshHandler;
	
	private ListView rateListView;
	private TextView dateTimeView;
	private Button refreshButton;
	private Button flagButton;
	
	// 标志，加载中
	private boolean loading = false;
	
	// 是否显示广告
	private boolean adsEnabled = AppConfig.ENABLE_ADS;
	
	// 页面暂停
	private boolean paused = false;	
		
	private List rateRows;	
	
	// 选中的主题
	private int selectedTheme;
	
	private SimpleDateFormat dateFormat;
	
	private int refreshCount = 0;
	
	/**
	 * 显示读取中的提示
	 * 
	 */
	private void showReadError() {
		Toast.makeText(this, R.string.str_read_stock_quote, Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * 展示进度条
	 * 
	 */
	private void showProgress(String title, String msg) {
		
		// Set here and cleared only by hideProgress, so onBackPressed keeps the screen open until
		// the handler reports a result.
		loading = true;
		
		disableRefreshButton();
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.horizontalProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
	}

	/**
	 * 选择基础货币
	 * 
	 */
	private void openBaseCurrencyPicker() {
		
		Intent intent = new Intent();
		intent.setClass(this, BaseCurrencyActivity.class);
		
		baseCurrencyLauncher.launch(intent);
	}
	
	// 选择基础货币后回调处理 
	ActivityResultLauncher baseCurrencyLauncher = registerForActivityResult(
	        new ActivityResultContracts.StartActivityForResult(),
	        (ActivityResult result) -> {
	        	// Registered as a field initializer so the launcher exists before the activity
	        	// starts, as registerForActivityResult requires.
	        	onBaseCurrencyResult(result);
	        }
	);
	
	/**
	 * 不可用刷新按钮
	 * 
	 */
	private void disableRefreshButton() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.img_refresh_down);
	}

	/**
	 * 隐藏进度条
	 * 
	 */
	private void hideProgress()	{
		
		loading = false;
		
		enableRefreshButton();
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.horizontalProgressBar);
		progressBar.setVisibility(View.GONE);
	}	
	
	/**
	 * 可用刷新按钮
	 * 
	 */
	private void enableRefreshButton() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.img_refresh_selector);
	}	
	
	/**
	 * 取得国家名
	 * 
	 * @param currencyCode 货币代码
	 * @return String
	 * 
	 */
	private String getCountryName(String currencyCode) {
		
		int ndx = -1;
		int lth = CurrencyCodes.codes.length;
		
		// As in the picker screen, the last matching code wins and an unknown code gives an empty
		// country name.
		for (int i = 0; i < lth; i++){
			if (currencyCode.equals(CurrencyCodes.codes[i])){
				ndx = CurrencyCodes.countryNames[i];
			}
		}		
		
		if (ndx != -1){
			return getStringRes(ndx);
		}
		else{
			return "";
		}				
	}

	/**
	 * 取得基础货币的序号
	 * 
	 * @return int
	 * 
	 */
	private int findSelectedIndex() {
		
		String baseCurrency = settings.getBaseCurrency();
		int lth = CurrencyCodes.codes.length;
		
		// The index is into CurrencyCodes.codes, not into the configured currency list; it is -1
		// when the base currency is not in that table.
		for (int i = 0; i < lth; i++) {
			
			if (baseCurrency.equals(CurrencyCodes.codes[i])) {
				return i;
			}		 
		}
		return -1;
	}	
	
	/**
	 * 缓存维护列表
	 * 
	 */
	private void buildRateRowsFromStorage() {

		// Clears and refills the list created by buildRateList instead of replacing it, so the
		// adapter keeps the same reference; buildRateList must run first.
		rateRows.clear();
		
		String[] currencyNames = settings.getCurrencies();
		String baseCurrency = settings.getBaseCurrency();
		
		int len1 = currencyNames.length;
		int len2 = -1;		
		
		// Cached rates look like "USD/JPY-151.2;USD/EUR-0.93": entries split on ";" and each entry
		// on "-", so the row "USD/JPY" takes "151.2", and an entry with no value part leaves the
		// row at "-".
		String[] storedRates = settings.getRates().split(";");	
		len2 = storedRates.length;	

		// 设定行
		try {
			for (int i = 0; i < len1; i++){
				
				String currencyName = currencyNames[i];
				
				// 排除主货币
				if(currencyName.equals(baseCurrency)){
					// The base currency gets no row, so four configured currencies including the
					// base give three rows.
					continue;
				}				
			
				Map map = new HashMap();
				String rateName = baseCurrency + "/" + currencyNames[i];			
				
				// 汇率初始值
				map.put("tvRate", "-");
				map.put("tvName", rateName);
				
				for(int j = 0; j < len2; j++){
					String[] rates = storedRates[j].split("-");
					if(!rateName.equals(rates[0])){
						continue;
					}					
					if (rates.length >1){
						map.put("tvRate", rates[1]);
					}					
					break;
				}
				
				map.put("tvCountry", getCountryName(currencyNames[i]));
				
				rateRows.add(map);
			}
		}
		catch (Exception e){
			// Any failure empties the list rather than leaving it half built.
			rateRows.clear();
		}
	}
	
	/**
	 * 维护列表
	 * 
	 */
	private void buildRateList() {		
		
		// Replaces rateRows and the adapter with new instances, so later fetches and saveRates
		// work on this list.
		rateRows = new ArrayList();
		
		String[] currencyNames = settings.getCurrencies();
		String baseCurrency = settings.getBaseCurrency();		
		
		rateListView = (ListView) this.findViewById(R.id.erList);
		
		int len1 = currencyNames.length;
		int len2 = -1;
		
		String[] storedRates = settings.getRates().split(";");
		
		len2 = storedRates.length;	

		// 设定行
		try{
			for (int i = 0; i < len1; i++){
				
				String currencyName = currencyNames[i];
				
				// 主货币不表示
				if(currencyName.equals(baseCurrency)){
					continue;
				}				
			
				Map map = new HashMap();
				String rateName = baseCurrency + "/" + currencyNames[i];
				
				map.put("tvName", rateName);
				map.put("tvRate", "-");
				
				for(int j = 0; j < len2; j++){
					String[] rates = storedRates[j].split("-");
					if(!rateName.equals(rates[0])){
						continue;
					}				
					if (rates.length >1){
						map.put("tvRate", rates[1]);
					}								
					break;
				}
				
				map.put("tvCountry", getCountryName(currencyNames[i]));
				
				rateRows.add(map);
			}
		}
		catch (Exception e){
			rateRows.clear();
		}		
		
		// 设定适配器
		rateAdapter = new ExchangeRateAdapter(
				this,
				rateRows,
				R.layout.exchange_rate_list_item,				
				new String[] {"tvName", "tvRate" },
				new int[] {R.id.tvName, R.id.tvRate }, "1000", selectedTheme, 4);

		rateListView.setAdapter(rateAdapter);
	}
	
	/**
	 * 选择基准货币后
	 * 
	 * @param result
	 * 
	 */
	private void onBaseCurrencyResult(ActivityResult result) {
		
		if (result.getResultCode() == RESULT_OK) {
			
			// Falls back to position 0 when the result carries no position extra.
			int position = result.getData().getIntExtra("position", 0);
			
			String[] baseCurrencies = settings.getCurrencies();
			
			settings.setBaseCurrency(baseCurrencies[position]);
			
			updateFlag();
			
			// Order matters: the list and adapter are rebuilt, refilled from the cache, and
			// requestQuery is rebuilt for the new base before the fetch reads it.
			buildRateList();
			
			buildRateRowsFromStorage();
			
			buildQueryUrl();
			
			fetchRates(refreshUrl);			
		}
	}
	
	/**
	 * 取得选择的基础国家货币标志
	 * 
	 */
	private void updateFlag() {
		
		// flags is read at the index found in CurrencyCodes.codes, so both tables must stay in the
		// same order.
		int ndx = findSelectedIndex();

		flagButton.setBackgroundResource(CurrencyCodes.flags[ndx]);
	}	
	
	/**
	 * 读取汇率 
	 * 
	 * @param url
	 * 
	 */
	private void fetchRates(String url) {
		
		String msg = getStringRes(R.string.app_name);
		String title = getStringRes(R.string.str_exchange_rate);
		
		showProgress(msg, title);
				
		// A new reader is created for each fetch because an AsyncTask instance can run only once;
		// it gets the current rateRows and writes prices into those maps directly.
		rateReader = new ExchangeRateReader(rateRows, ExchangeRateActivity.this, refreshHandler);		
		rateReader.execute(new String[] {requestQuery});
	}
	
	/**
	 * 汇率存储
	 * 
	 */
	private void saveRates() {
		
		String rateData = "";
		String rateName = "";
		String rateValue = "";

		int rowsQty = rateRows.size();
		
		// Joins "name-value" pairs with ";" and no trailing separator; rows USD/JPY 151.2 and
		// USD/EUR "-" give "USD/JPY-151.2;USD/EUR--", and on reload the second entry splits to one
		// part, so that row stays "-". No rows saves "".
		for (int i = 0; i < rowsQty; i++){
			Map map = (Map)rateRows.get(i);
			
			rateName = (String)map.get("tvName");
			rateValue = (String)map.get("tvRate");
			
			if (i<rowsQty-1){
				rateData = rateData + rateName + "-" + rateValue + ";";
			}
			else {
				rateData = rateData + rateName + "-" + rateValue;
			}
		}
		
		settings.setRates(rateData);		
	}
	
	private void saveTimestamp(String timestamp) {
		settings.setRateTime(timestamp);
	}
	
	/**
	 * 设定取得外汇的URL
	 * 
	 */
	private void buildQueryUrl() {
		
		refreshUrl= "";
		
		String query = "";
		
		String[] currencyNames = settings.getCurrencies();
		String baseCurrency = settings.getBaseCurrency();
		
		int lth = currencyNames.length;
		
		// The base code is prefixed to every configured code, the base itself included: base USD
		// with currencies USD, JPY gives "USDUSD=X,USDJPY=X".
		for (int i = 0; i < lth; i++) {
			if (i == 0) {
				query = query + baseCurrency + currencyNames[i];
			} else {
				query = query + "," + baseCurrency + "" + currencyNames[i];
			}
			query = query + "=X";
		}
		
		requestQuery = query;
		
		refreshUrl = AppConfig.quoteUrl + query;
		chartUrl = AppConfig.chartUrl + query;
	}

	/**
	 * 取得资源文件里的字符串
	 * 
	 * @param rid
	 * @return String
	 * 
	 */
	public String getStringRes(int rid) {
		return this.getString(rid);
	}
	
	/**
	 * 设定画面
	 * 
	 * @param selectedTheme
	 * 
	 */
	public void applyTheme(int selectedTheme) {
		
		LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		LinearLayout llHeadTitle = (LinearLayout) findViewById(R.id.llHeadTitle);

		LinearLayout llDateTimeBar = (LinearLayout) findViewById(R.id.llDateTimeBar);
		
		TextView tvT00Title = (TextView) findViewById(R.id.tvT00Title);
		
		// Any theme other than white gets the black styling, and only that branch changes the
		// divider, so rateListView must already be set.
		if (selectedTheme == AppConfig.THEME_WHITE) {
			llMain.setBackgroundColor(0xffffffff);
			llHeadTitle.setBackgroundResource(R.color.white_theme_title_background);
			llDateTimeBar.setBackgroundResource(R.color.button_bar_background);	
			tvT00Title.setTextColor(0xffffffff);			
		} 
		else {
			llMain.setBackgroundColor(0xff000000);
			llHeadTitle.setBackgroundResource(R.color.black_theme_title_background);
			llDateTimeBar.setBackgroundResource(R.color.black_theme_bar_background);
			tvT00Title.setTextColor(0xffffffff);	
					
			rateListView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			rateListView.setDividerHeight(2);	
		}
	}
	
	/**
	 * 后退按钮
	 * 
	 */
	public void onBackPressed() {		
		
		// While a fetch runs the user gets a toast and stays on the screen; otherwise
		// AppConfig.RESULT_CODE is returned to the caller.
		if (loading) {
			showReadError();
		}
		else {
			setResult(AppConfig.RESULT_CODE);
			super.onBackPressed();
		}		
	}
	
	/**
	 * 各类事件处理
	 * 
	 */
	@Override
	public void onClick(View view) {
		
		int buttonId = view.getId();
					
		if (buttonId == R.id.btnGetCurrentInfo)	{	
			// A manual refresh reuses the query built for the current base currency.
			refreshCount = 0;
			fetchRates(refreshUrl);
		}
		else if (buttonId == R.id.btnNationFlag) {
			openBaseCurrencyPicker();
		}
	}
	
	/**
	 * 画面第一次打开时
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_exchange_rate);
		
		settings = new CurrencySettings(this);
		selectedTheme = settings.getTheme();
		
		refreshButton = (Button)findViewById(R.id.btnGetCurrentInfo);
		refreshButton.setOnClickListener(this);		
		
		flagButton = (Button)findViewById(R.id.btnNationFlag);
		flagButton.setOnClickListener(this);
		
		dateTimeView = (TextView)findViewById(R.id.tvDateTime);
		dateTimeView.setText(settings.getRateTime());
		
		refreshHandler = new RefreshHandler();
		
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		// The flag and the cached rows come first so the screen shows stored data while the
		// network fetch runs; applyTheme needs rateListView from buildRateList.
		updateFlag();
		buildRateList();
		buildRateRowsFromStorage();
		
		applyTheme(selectedTheme);

		refreshCount = 0;
		
		buildQueryUrl();
		fetchRates(refreshUrl);
		
		// adManager exists only when ads are enabled, and onPause, onResume and onDestroy check
		// the same flag before using it.
		if (adsEnabled)	{
			this.adManager = new AdManager(this);
			adManager.initialize();			
		}	}
	
	/**
	 * 画面关闭时
	 * 
	 */
	@Override
	public void onDestroy() {	
		
		paused = true;

		if (adsEnabled)	{
			adManager.destroy();
		}
		
		super.onDestroy();
		
		// Resets the loading flag and refresh button even when the screen closes mid-fetch.
		hideProgress();
	}
	
	/**
	 * 画面中断时
	 * 
	 */
	@Override
	public void onPause() {
		
		if (adsEnabled) {
			adManager.pause();
		}
		
		super.onPause();
	}
	
	/**
	 * 画面重新复原时
	 * 
	 */
	@Override
	public void onResume() {
		
		paused = false;
		
		super.onResume();

		if (adsEnabled) {
			adManager.resume();
		}	
	}	
	
	// 表示数据更新
    public class RefreshHandler extends Handler	{

    	public RefreshHandler() {
    		// Bound to the main looper so the view updates in handleMessage run on the UI thread.
    		super(Looper.getMainLooper());
    	}
    	
        @Override
        public void handleMessage(Message msg) 	{
        	
        	switch (msg.what) {
            
	            // Success: the reader has already written new prices into rateRows, so the adapter
	            // is redrawn and the rows are cached with the time.
	            case 1: 
	            {
	            	// 汇率读取成功
	            	dateTimeView.setTextColor(Color.WHITE);
	            	
	            	String timestamp = dateFormat.format(new Date());
	            	saveTimestamp(timestamp);	            	
	            	dateTimeView.setText(timestamp);
	            	
	            	rateAdapter.notifyDataSetChanged();
					
					// 保存当日汇率
	            	saveRates();	
	            	
	            	break;
	            }
	            // Failure: the time is still stored and shown, in red, but the cached rates are
	            // not overwritten.
	            case 2: 
	            {
	            	// 汇率读取失败
	            	dateTimeView.setTextColor(Color.RED);

	            	String timestamp = dateFormat.format(new Date());
	            	saveTimestamp(timestamp);	            	
	            	dateTimeView.setText(timestamp);
	            	
	            	rateAdapter.notifyDataSetChanged();
					
					break;
	            }
	            default:
	            {
	            	// Unknown message codes return before hideProgress, leaving the progress state
	            	// unchanged.
	            	return;
	            }
            }
            
        	hideProgress();
        }
    }	
}
