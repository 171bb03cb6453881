/*
 * Lists seven stock-related websites as buttons. Each button maps to a page title and a string
 * resource that holds that site's URL. A click resolves the URL and opens it in WebViewActivity or
 * an external browser, depending on AppConfig.USE_WEB_VIEW. When AppConfig.ENABLE_ADS is set, an
 * AdManager banner is created in onCreate. It is then paused, resumed and destroyed together with
 * the activity's lifecycle.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import ads.AdManager;
import config.AppConfig;
import config.CurrencySettings;

public class StockWebSiteActivity extends Activity implements View.OnClickListener
{
	private AdManager adBanner;
	/**
	 * Set once in the constructor. onCreate, onPause, onResume and onDestroy all test this same
	 * flag, so adBanner is only touched when onCreate created it.
	 */
	private boolean useAds;
	private int pageIndex;
	private CurrencySettings helper;

	public StockWebSiteActivity()
	{
		this.useAds = AppConfig.ENABLE_ADS;
	}

	/**
	 * isJavaScript only matters on the WebView path; the external browser ignores it.
	 */
	private void openUrl(final String pageUrl, final String pageTitle, final boolean isJavaScript)
	{
		if ( AppConfig.USE_WEB_VIEW )
		{
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("url", pageUrl);
			extras.putString("company", pageTitle);
			extras.putBoolean("enableAdmob", false);
			// Unlike the other extras here, this one is passed through from the caller instead of
			// being fixed.
			extras.putBoolean("isJavaScript", isJavaScript);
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
				// The selector limits resolution to apps that view browsable http links. A missing
				// browser throws, and the exception is swallowed, so the click does nothing.
				browserSelector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
				Intent goWebpage = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(pageUrl));
				goWebpage.setSelector(browserSelector);
				startActivity(goWebpage);
			}
			catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Needs setContentView to have run first, because each lookup searches the inflated layout.
	 */
	private void bindSiteButtons()
	{
		((Button) findViewById(R.id.btnWebSite1)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWebSite2)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWebSite3)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWebSite4)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWebSite5)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWebSite6)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWebSite7)).setOnClickListener(this);
	}

	public String loadString(int resourceId)
	{
		// Resolves a string resource in the activity's current configuration; onClick uses it to
		// turn a button's resource id into its URL.
		return getString(resourceId);
	}

	@Override
	public void onClick(View vw)
	{
		// If the view id matches none of the seven buttons, resId stays 0, and openUrl still runs
		// with an empty URL and title.
		String pageUrl = "", pageTitle = "";
		// Never changed below, so every site opens with JavaScript enabled.
		boolean isJavaScript = true;
		int resId = 0;

		if (vw.getId() == R.id.btnWebSite1)
		{
			pageTitle = "Bursa Malaysia";
			// For example, btnWebSite1 opens the URL stored in str_website_address_1, under the
			// title "Bursa Malaysia".
			resId = R.string.str_website_address_1;
		}
		else if (vw.getId() == R.id.btnWebSite2)
		{
			pageTitle = "Yahoo";
			resId = R.string.str_website_address_2;
		}
		else if (vw.getId() == R.id.btnWebSite3)
		{
			pageTitle = "Google";
			resId = R.string.str_website_address_3;
		}
		else if (vw.getId() == R.id.btnWebSite4)
		{
			pageTitle = "Stocknews.my";
			resId = R.string.str_website_address_4;
		}
		else if (vw.getId() == R.id.btnWebSite5)
		{
			pageTitle = "MalaysiaStock.Biz";
			resId = R.string.str_website_address_5;
		}
		else if (vw.getId() == R.id.btnWebSite6)
		{
			pageTitle = "The Business Times";
			resId = R.string.str_website_address_6;
		}
		else if (vw.getId() == R.id.btnWebSite7)
		{
			pageTitle = "Investing.com";
			resId = R.string.str_website_address_7;
		}

		// Only a matched button sets a nonzero id, so getString is never called with 0.
		if (resId != 0)
			pageUrl = this.loadString(resId);
		openUrl(pageUrl, pageTitle, isJavaScript);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		helper = new CurrencySettings(this);
		this.pageIndex = helper.getCurrentPageNumber();
		setContentView(R.layout.activity_stock_web_site);

		this.bindSiteButtons();
		// The banner is created after setContentView, once the layout exists.
		if (this.useAds)
		{
			adBanner = new AdManager(this);
			adBanner.initialize();
		}
	}

	@Override
	public void onDestroy()
	{
		if (this.useAds)
		{
			adBanner.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		if (this.useAds)
		{
			// The banner is paused before super.onPause(); on resume it restarts only after
			// super.onResume().
			adBanner.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{

		super.onResume();

		if (this.useAds)
		{
			adBanner.resume();
		}
	}

}
