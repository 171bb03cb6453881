/*
 * Shows a rating prompt and records the user's answer through a CurrencySettings helper that
 * onCreate creates. The answer is later (also given by the back key), never, or rate now. Rating
 * tries the store app for this package first. If that fails, it falls back to the store web page
 * through openUrl, which uses WebViewActivity or an external browser depending on
 * AppConfig.USE_WEB_VIEW.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import config.AppConfig;
import config.CurrencySettings;

public class RateActivity extends Activity
{
	/**
	 * Created in onCreate; the back key and the button handlers all call it, so they rely on
	 * onCreate having run.
	 */
	private CurrencySettings rateHelper;

	/**
	 * With AppConfig.USE_WEB_VIEW set, the page opens in WebViewActivity; otherwise it opens in an external
	 * browser.
	 */
	private void openUrl(final String pageUrl, final String pageTitle)
	{
		if ( AppConfig.USE_WEB_VIEW )
		{
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("url", pageUrl);
			extras.putString("company", pageTitle);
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
				// The selector's empty http Uri makes Android resolve the real intent against apps
				// that browse http links, so a browser handles pageUrl. If no app matches, the
				// exception is swallowed and nothing opens.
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

	@Override
	public void onBackPressed()
	{
		// The choice is stored before super.onBackPressed closes the screen.
		rateHelper.setRateLater();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);

		rateHelper = new CurrencySettings(this);

	}

	public void onLater(View vw)
	{
		rateHelper.setRateLater();
		finish();
	}

	public void onNever(View vw)
	{
		rateHelper.setRateDone(true);
		finish();
	}

	/**
	 * rateHelper.setRateDone(true) runs before the store is tried, so it is recorded on both paths.
	 * If no app handles market: links, the web store page opens instead. finish() runs either way.
	 */
	public void onRate(View vw)
	{
		try
		{
			rateHelper.setRateDone(true);
			// getPackageName() makes the store link point at this app itself.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}
		catch (Exception ex)
		{
			String myUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
			openUrl(myUrl, "Google");
		}
		finally
		{
			finish();
		}
	}

}
