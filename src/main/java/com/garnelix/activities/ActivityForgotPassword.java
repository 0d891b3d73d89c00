/*
 * Loads the server's lost-password page inside the app's own WebView under a header whose left
 * text is a glyph from the bundled fa-solid font. The system back key ends this screen and starts
 * a fresh login screen.
 */
package com.garnelix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnelix.R;
import com.garnelix.constants.Defines;
import com.garnelix.utilities.GlobalHeaderUtil;

/**
 * Shows the server's lost-password page. Login finished itself when opening this screen, so back
 * opens login again.
 */
public class ActivityForgotPassword extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        GlobalHeaderUtil.setGlobalHeaderLeftText(this, "\uF060", tf,
                new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this));

        WebView webView = findViewById(R.id.webview_forgot_password);
        // A plain WebViewClient keeps links tapped on the page inside this WebView instead of
        // handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        // The address is the server_url string resource with Defines.PATH_LOST_PASSWORD appended
        // as is, so no separator is added between them.
        webView.loadUrl(getString(R.string.server_url) + Defines.PATH_LOST_PASSWORD);
    }

    @Override
    public void onBackPressed() {
        // Login finished itself when this screen opened, so it is started anew; finishing here
        // keeps this page off the stack under it.
        startActivity(new Intent(this, ActivityLogin.class));
        finish();
    }
}
