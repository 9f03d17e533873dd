/*
 * Uses a bare WebView as the entire content view and loads AppConfig.privacyLink. The plain
 * WebViewClient keeps redirects and link taps inside this view instead of handing them to a
 * browser.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import velsalia.tool.app.boomerateloop.promo.AppConfig;

/**
 * Shows the privacy policy page.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(AppConfig.privacyLink);
    }
}
