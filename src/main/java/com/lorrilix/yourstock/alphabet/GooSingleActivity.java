/*
 * Shows one stock's quote details in nine title/value rows. The stock comes from the intent extras
 * stockNumber, stockName and stockType. fetchQuote hands a Google Finance URL and a main-thread
 * QuoteHandler to a PageScrapeTask. The handler then shows the ';'-separated result, retries, or
 * opens the page itself in a browser view and closes. The loading flag is shared between
 * showLoading and hideLoading. While it is set, the refresh button stays disabled and the back key
 * only shows a toast. A popup on the chart button opens the in-app chart or an external quote
 * site, and the news button opens StockNewsActivity.
 */
package com.lorrilix.yourstock.alphabet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.combinechart.CombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import ads.AdManager;
import config.AppConfig;
import app.network.PageScrapeTask;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class GooSingleActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Read from the "stockNumber" extra; it is the symbol used in every quote, chart and news
	 * link.
	 */
	private String stockCode;
	private String stockType;
	private String stockName;
	private String stockId;
	private AdManager adBanner;
	private Button chartButton, newsButton, refreshButton;
	/**
	 * stopRefresh is set in onCreate for types listed in AppConfig.noQuoteTypes and makes fetchQuote
	 * do nothing.
	 */
	private boolean useAds, stopRefresh;
	/**
	 * Created in onCreate before the first fetchQuote, because each PageScrapeTask is given this
	 * handler to report to.
	 */
	private QuoteHandler handler;
	private boolean safeExit;
	/**
	 * True from showLoading until hideLoading. onBackPressed refuses to leave, and the news click
	 * keeps refresh disabled, while it is true.
	 */
	private boolean loading;
	/**
	 * Set in onDestroy and cleared in onResume; QuoteHandler checks it before it retries or opens
	 * the fallback page.
	 */
	private boolean destroyed;
	/**
	 * Counts retry messages (what == 5). It is reset to 0 in onCreate and on each manual refresh,
	 * and retries stop once it reaches 6.
	 */
	private int refreshCount;

	/**
	 * Parallel to dataTitleIds: index j of both arrays is one on-screen row, and both lengths cap
	 * how many rows showValues fills.
	 */
	private final int[] dataValueIds = new int[]
	{ R.id.tvValue1, R.id.tvValue2, R.id.tvValue3, R.id.tvValue4, R.id.tvValue5, R.id.tvValue6, R.id.tvValue7, R.id.tvValue8, R.id.tvValue9 };
	private final int[] dataTitleIds = new int[]
	{ R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3, R.id.tvTitle4, R.id.tvTitle5, R.id.tvTitle6, R.id.tvTitle7, R.id.tvTitle8, R.id.tvTitle9 };

	/**
	 * Matched by position with ChineseTitles, so both arrays must keep the same order and length.
	 */
	private final String[] EnglishTitles =
	{ "Previous close", "Day range", "Year range", "Market cap", "Volume", "P/E ratio", "Dividend yield", "Primary exchange", "CDP Climate Change Score" };

	private final String[] ChineseTitles =
	{ "前次收盤價", "當日股價範圍", "一年股價範圍", "總市值", "成交量", "本益比", "殖利率", "證券交易所", "CDP氣候變遷分數" };

	public GooSingleActivity()
	{
		this.useAds = AppConfig.ENABLE_ADS;
		this.stopRefresh = false;
		this.safeExit = false;
		this.loading = false;
		this.destroyed = false;
		this.refreshCount = 0;
	}

	private void showReadQuoteToast()
	{
		Toast.makeText(this, R.string.str_read_stock_quote, Toast.LENGTH_LONG).show();
	}

	private void openGoogleFinance()
	{
		String pageUrl = "https://www.google.com.my/finance/quote/" + this.stockCode + ":" + this.stockType;
		openWebPage(pageUrl, "Google", true, true);
	}

	private void showChartMenu(View vw)
	{
		// Anchored to the view that was clicked, which is the chart button.
		PopupMenu popup = new PopupMenu(this, vw);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_stock_goo_chart, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
				case R.id.menu_app_chart:
					openChart();
					break;
				case R.id.menu_cnbc_finance:
					openCnbc();
					break;
				case R.id.menu_google_finance:
					openGoogleFinance();
					break;
				case R.id.menu_thestar:
					openTheStar();
					break;
				}
				// Returns true for every item, including ids the switch does not handle.
				return true;
			}
		});

		popup.show();
	}

	private void openTheStar()
	{
		// toUpperCase() uses the default locale, and the symbol is appended to the query string as
		// it is.
		String url = "https://www.thestar.com.my/Business/Marketwatch/Stocks?qcounter=" + this.stockCode.toUpperCase();
		openWebPage(url, "The Star", true, true);
	}

	/**
	 * The refresh button is disabled before loading is set, and the progress bar spins with no
	 * measured progress until hideLoading hides it.
	 */
	private void showLoading(String msg)
	{
		this.disableRefresh();
		this.loading = true;
		ProgressBar progreesBar = (ProgressBar) findViewById(R.id.horizontalProgressBar);
		progreesBar.setVisibility(View.VISIBLE);
		progreesBar.setIndeterminate(true);
	}

	/**
	 * enableAdmob is always false here; bEnableToolButton only sets buttonLayoutVisibility in the
	 * WebView.
	 */
	private void openWebPage(final String url, final String pageTitle, final boolean showAds, final boolean bEnableToolButton)
	{
		if ( AppConfig.USE_WEB_VIEW )
		{
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("url", url);
			extras.putString("company", pageTitle);
			extras.putBoolean("enableAdmob", false);
			extras.putBoolean("isJavaScript", true);
			extras.putBoolean("buttonLayoutVisibility", bEnableToolButton);
			intent.putExtras(extras);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
		}
		else
		{
			try
			{
				Intent browserSelector = new Intent();
				browserSelector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
				Intent goWebpage = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
				goWebpage.setSelector(browserSelector);
				startActivity(goWebpage);
			}
			catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Clears both texts of all nine rows. An exception (for example, a view missing from the
	 * layout) stops the loop at that row and is swallowed.
	 */
	private void clearValues()
	{
		try
		{
			for (int j = 0; j < this.dataValueIds.length; j++)
			{
				TextView tvValue = (TextView) findViewById(this.dataValueIds[j]);
				tvValue.setText("");
				TextView tvTitle = (TextView) findViewById(this.dataTitleIds[j]);
				tvTitle.setText("");
			}
		}
		catch (Exception ex)
		{

		}
	}

	private void disableRefresh()
	{
		this.refreshButton.setEnabled(false);
		this.refreshButton.setBackgroundResource(R.drawable.img_refresh_down);
	}

	private void hideLoading()
	{
		ProgressBar progreesBar = (ProgressBar) findViewById(R.id.horizontalProgressBar);
		progreesBar.setVisibility(View.GONE);
		this.loading = false;
		this.enableRefresh();
	}

	private void enableRefresh()
	{
		this.refreshButton.setEnabled(true);
		this.refreshButton.setBackgroundResource(R.drawable.img_refresh_selector);
	}

	/**
	 * Needs an exact, case-sensitive match. For example, "Volume" sits at index 4, so it returns
	 * ChineseTitles[4]; an unknown title comes back unchanged.
	 */
	private String translateToChinese(String englishTitle)
	{
		for (int j = 0; j < this.EnglishTitles.length; j++)
		{
			if (this.EnglishTitles[j].equals(englishTitle))
				return this.ChineseTitles[j];
		}

		return englishTitle;
	}

	/**
	 * Loading stops first, then the .au quote page opens, then this activity closes, whichever way
	 * the page was opened.
	 */
	private void fallbackToGoogleAu()
	{
		String pageUrl = "https://www.google.com.au/finance/quote/" + this.stockCode + ":" + this.stockType;
		this.hideLoading();
		if ( AppConfig.USE_WEB_VIEW )
		{
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("url", pageUrl);
			extras.putString("company", "Google");
			extras.putBoolean("enableAdmob", false);
			extras.putBoolean("isJavaScript", true);
			extras.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(extras);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
		}
		else
		{
			try
			{
				Intent browserSelector = new Intent();
				browserSelector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
				Intent goWebpage = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(pageUrl));
				goWebpage.setSelector(browserSelector);
				startActivity(goWebpage);
			}
			catch (Exception ex)
			{

			}
		}

		this.finish();
	}

	/**
	 * Both strings are ';'-separated and the row count follows title, capped at 9. The rows are
	 * cleared first. With title "A;B;C" and data "1;2", rows 1 and 2 fill, then dataLine[2]
	 * throws. The catch leaves row 3 empty; a null string is dropped the same way.
	 */
	private void showValues(String data, String title)
	{
		this.clearValues();
		try
		{
			String[] dataLine = data.split(";");
			String[] dataRow = title.split(";");

			int size = dataRow.length;
			if (size > this.dataTitleIds.length)
				size = this.dataTitleIds.length;
			// A default locale string such as "zh_TW" starts with "zh", so it gets translated
			// titles; every other locale shows the scraped titles as they are.
			String lang = Locale.getDefault().toString();

			for (int j = 0; j < size; j++)
			{
				if (j >= this.dataTitleIds.length)
					break;

				TextView tvValue = (TextView) findViewById(this.dataValueIds[j]);
				tvValue.setText(dataLine[j]);

				TextView tvTitle = (TextView) findViewById(this.dataTitleIds[j]);
				if (lang.startsWith("zh"))
					tvTitle.setText(this.translateToChinese(dataRow[j]));
				else
					tvTitle.setText(dataRow[j]);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * For a stock type blocked by stopRefresh, this returns before showLoading, so the refresh
	 * button stays enabled and no task starts.
	 */
	private void fetchQuote()
	{
		if (this.stopRefresh)
			return;

		this.showLoading(this.stockCode + ": " + this.stockName);
		String[] contents = new String[1];
		String googleUrl = "https://www.google.com/finance/quote/" + this.stockCode + ":" + this.stockType;
		contents[0] = googleUrl;
		// The result arrives asynchronously as a message to handler; this method does not wait for
		// it.
		PageScrapeTask task = new PageScrapeTask(this, this.handler);
		task.execute(contents);
	}

	private void bindButtons()
	{
		chartButton = (Button) this.findViewById(R.id.btnChart);
		chartButton.setOnClickListener(this);

		newsButton = (Button) this.findViewById(R.id.btnNews);
		newsButton.setOnClickListener(this);

		refreshButton = (Button) this.findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(this);
	}

	private void openChart()
	{
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// The chart gets the code with a ".KL" suffix, while the news screen gets the bare code.
		extras.putString("stockNumber", this.stockCode + ".KL");
		extras.putString("stockName", this.stockName);
		extras.putString("stockType", this.stockType);
		extras.putString("page", "0");
		intent.putExtras(extras);
		intent.setClass(this, CombineChartActivity.class);
		startActivity(intent);
	}

	private void openCnbc()
	{
		// For example, code "abc" becomes the symbol "ABC-KU". This page opens with its tool
		// buttons hidden.
		String cnbcSymbol = this.stockCode.toUpperCase() + "-KU";
		String pageUrl = "https://www.cnbc.com/quotes/?symbol=" + cnbcSymbol;
		openWebPage(pageUrl, "CNBC", true, false);
	}

	@Override
	public void onBackPressed()
	{
		// While a quote is loading, the back key is swallowed. Otherwise the result code is set
		// before super closes the screen, so the caller receives it.
		if (this.loading)
		{
			this.showReadQuoteToast();
		}
		else
		{
			setResult(AppConfig.RESULT_CODE);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View vw)
	{
		if (vw.getId() == R.id.btnRefresh)
		{
			// A manual refresh gives the quote a full new set of retries.
			this.refreshCount = 0;
			this.fetchQuote();
		}
		else if (vw.getId() == R.id.btnNews)
		{
			// Refresh stays disabled while the news screen is launched.
			this.disableRefresh();
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("stockNumber", this.stockCode);
			extras.putString("stockName", this.stockName);
			extras.putString("stockType", this.stockType);
			extras.putInt("from", 0);
			intent.putExtras(extras);
			intent.setClass(this, StockNewsActivity.class);
			startActivity(intent);
			// A quote fetch still loading keeps the button off until hideLoading.
			if (!this.loading)
				this.enableRefresh();
		}
		else if (vw.getId() == R.id.btnChart)
		{
			this.showChartMenu(vw);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_goo_single);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		this.stockCode = extras.getString("stockNumber");
		this.stockName = extras.getString("stockName");
		this.stockType = extras.getString("stockType");
		this.stockId = extras.getString("stockId");

		// quotes are not fetched for the stock types listed in AppConfig.noQuoteTypes
		this.stopRefresh = false;
		String[] types = AppConfig.noQuoteTypes;
		for (String stockType : types)
		{
			// The loop variable shadows the field; this.stockType is the type from the intent.
			if (stockType.equals(this.stockType))
			{
				this.stopRefresh = true;
				break;
			}
		}

		TextView tvStockName = (TextView) this.findViewById(R.id.tvGooSingletitle);
		tvStockName.setText(this.stockName);

		// Must run before fetchQuote, because showLoading disables refreshButton.
		this.bindButtons();
		this.clearValues();
		// The handler keeps only a weak reference to this activity.
		this.handler = new QuoteHandler(this);

		this.refreshCount = 0;
		this.fetchQuote();

		if (this.useAds)
		{
			this.adBanner = new AdManager(this);
			this.adBanner.initialize();
		}
	}

	@Override
	public void onDestroy()
	{
		// Set first, so that messages arriving after this point neither retry nor open the
		// fallback page; hideLoading afterwards hides the bar and clears loading.
		this.destroyed = true;
		if (this.useAds)
		{
			this.adBanner.destroy();
		}
		super.onDestroy();
		this.hideLoading();
	}

	@Override
	public void onPause()
	{
		if (this.useAds)
		{
			this.adBanner.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		this.destroyed = false;
		super.onResume();

		if (this.useAds)
		{
			this.adBanner.resume();
		}
	}

	/**
	 * Runs on the main looper, so its calls can update views. It checks the weak reference for
	 * null, but then makes its calls through the enclosing GooSingleActivity.this.
	 */
	public class QuoteHandler extends Handler
	{
		private final WeakReference activityRef;

		public QuoteHandler(GooSingleActivity activity)
		{
			super(Looper.getMainLooper());
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GooSingleActivity activity = (GooSingleActivity) activityRef.get();
			if (activity != null)
			{
				boolean bBreak = false;

				// Code 1 carries a result and code 5 asks for a retry; any other code ends without
				// touching the screen.
				switch (msg.what)
				{
				case 1:
				{
					Bundle b = msg.getData();
					String returnVal = b.getString("rtnValue");
					String rtnTitle = b.getString("rtnTitle");
					// An empty value string means nothing was scraped; unless this activity is destroyed,
					// the fallback page opens and it finishes, so hideLoading is skipped below.
					if ("".equals(returnVal))
					{
						if (false == GooSingleActivity.this.destroyed)
							GooSingleActivity.this.fallbackToGoogleAu();
						bBreak = true;
					}
					else
						GooSingleActivity.this.showValues(returnVal, rtnTitle);
				}
					break;
				case 5:
				{
					// retry a few times before falling back to the Google Finance page
					if (false == GooSingleActivity.this.destroyed)
					{
						// refreshCount is checked before it is incremented. Counts 0 to 5 each
						// fetch again, which gives six retries; the seventh code-5 message, at
						// count 6, opens the fallback.
						if (GooSingleActivity.this.refreshCount < 6)
							GooSingleActivity.this.fetchQuote();
						else
						{
							// fallbackToGoogleAu calls hideLoading again before opening the page.
							GooSingleActivity.this.hideLoading();
							GooSingleActivity.this.fallbackToGoogleAu();
						}
						GooSingleActivity.this.refreshCount++;
						bBreak = true;
					}
				}
					break;
				default:
					bBreak = true;
					break;
				}

				// Reached after values are shown, and for a code-5 message once the activity is
				// destroyed, so loading ends in both cases.
				if (false == bBreak)
					GooSingleActivity.this.hideLoading();
			}
		}
	}

}
