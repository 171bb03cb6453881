/*
 * Opens the blog address in the inherited web view screen, with JavaScript and the navigation
 * buttons on.
 */
package com.lorrilix.yourstock.blog;

import android.content.Intent;
import android.os.Bundle;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

/**
 * The app's blog, shown in the app's web view.
 */
public class BlogActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must be replaced before super.onCreate, because that call reads the url,
        // title and flags from these extras.
        setIntent(new Intent()
                .putExtra("url", getString(R.string.str_blog_address))
                .putExtra("company", getString(R.string.str_blog))
                .putExtra("isJavaScript", true)
                .putExtra("buttonLayoutVisibility", true));
        super.onCreate(savedInstanceState);
    }
}
