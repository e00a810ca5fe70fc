/*
 * Shows a page in a WebView with JavaScript on and follows each navigation in the same view. When
 * a URL starts with the filter prefix, it returns that URL under FILTERED_URL with RESULT_OK and
 * closes. UserActivity uses it for third-party sign-in and reads the URL in its onActivityResult.
 */
package sdk.elvelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sdk.common.LogUtil;

public class WebActivity extends FragmentActivity {

    private static final String TAG = WebActivity.class.getSimpleName();

    private WebView webView;

    public static final String URI = "uri";
    public static final String FILTER = "filter";
    public static final String FILTERED_URL = "filtered_url";
    private String uri;
    private String filter;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_web);

        Intent intent = getIntent();
        // Without an intent, uri and filter stay null.
        if(intent != null) {
            uri = intent.getStringExtra(URI);
            filter = intent.getStringExtra(FILTER);
        }

        webView = (WebView) findViewById(R.id.web_content);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus();

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture, which some sign-in pages need.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.setWebViewClient(webViewClient);
        // The client is set first so the very first load is already watched.
        webView.loadUrl(uri);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.d(TAG, "onPageStarted, url:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.d(TAG, "onPageFinished, url:" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.d(TAG, "onReceivedError, url:" + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d(TAG, "shouldOverrideUrlLoading, url:" + url);
            // A URL matching the filter ends the flow and is handed back to the caller
            if(url.startsWith(filter)) {
                Intent it = new Intent();
                it.putExtra(FILTERED_URL, url);
                setResult(RESULT_OK, it);
                finish();
            } else {
                view.loadUrl(url);
            }
            // Always true, because the URL is either ended here or loaded again by hand in this
            // view.
            return true;
        }

    };
}
