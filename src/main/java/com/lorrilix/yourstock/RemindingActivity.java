/*
 * Shows a reminder screen with a fixed message in tvMsg4 and two buttons, and closes after either
 * one is pressed. The btnOK button only closes the screen. The btnApp button first opens the store
 * listing for a fixed package id. It tries a market: link and, if that throws, opens the web store
 * page through openUrl. openUrl shows the page in WebViewActivity or an external browser,
 * depending on AppConfig.USE_WEB_VIEW.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import config.AppConfig;
import config.CurrencySettings;

public class RemindingActivity extends Activity implements View.OnClickListener
{

	private CurrencySettings helper;
	private Button okButton, appButton;

	private void openMarket()
	{
		try
		{
			// The package id here is hard-coded, not taken from getPackageName(), so this link
			// targets a different listing from the one this app's rate screen uses.
			Uri uri = Uri.parse("market://details?id=com.lorrilix.xwstock");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}
		catch (Exception ex)
		{
			String myUrl = "https://play.google.com/store/apps/details?id=com.lorrilix.xwstock";
			openUrl(myUrl, "Google");
		}
	}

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
				// With the selector set, resolution only considers apps that can view browsable
				// http links. If none exists, the exception is swallowed and nothing opens.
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
	public void onClick(View vw)
	{
		// btnOK only needs the finish() below. Any other registered view, which here means btnApp,
		// opens the store first.
		if (vw.getId() == R.id.btnOK)
		{

		}
		else
		{
			openMarket();
		}
		// Runs on both branches, so the screen closes even when the store fails to open.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		helper = new CurrencySettings(this);
		setContentView(R.layout.activity_reminding);
		TextView warnTextView;

		// The buttons are looked up after setContentView, because findViewById only finds views in
		// the inflated layout.
		okButton = (Button) this.findViewById(R.id.btnOK);
		okButton.setOnClickListener(this);
		appButton = (Button) this.findViewById(R.id.btnApp);
		appButton.setOnClickListener(this);
		warnTextView = (TextView) this.findViewById(R.id.tvMsg4);
		warnTextView.setText(R.string.str_reminding_thanksgiving1);
	}

}
