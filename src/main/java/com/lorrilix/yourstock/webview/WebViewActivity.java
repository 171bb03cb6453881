/*
 * Displays a page from the intent's extras in an in-app WebView. It has optional back, forward and
 * reload buttons, all handled by onClick. A subclass can set the intent before calling onCreate to
 * choose the page.
 */
package com.lorrilix.yourstock.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;

/**
 * Shows a web page in the app. Extras: url, company (the title), isJavaScript and
 * buttonLayoutVisibility (the back, forward and reload buttons).
 */
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.tvT00Title)).setText(extras.getString("company"));
        // The buttons are wired even when hidden, so the layout's visibility alone decides whether
        // they can be used.
        findViewById(R.id.llButton).setVisibility(extras.getBoolean("buttonLayoutVisibility") ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnForward).setOnClickListener(this);
        findViewById(R.id.btnRefresh).setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webView);
        // links open in the same view
        webView.setWebViewClient(new WebViewClient());
        // A missing isJavaScript extra reads as false.
        webView.getSettings().setJavaScriptEnabled(extras.getBoolean("isJavaScript"));
        webView.loadUrl(extras.getString("url"));
    }

    @Override
    public void onClick(View v) {
        // The only other view with this listener is btnRefresh, so every remaining click reloads
        // the page.
        if (v.getId() == R.id.btnBack)
            webView.goBack();
        else if (v.getId() == R.id.btnForward)
            webView.goForward();
        else
            webView.reload();
    }
}
