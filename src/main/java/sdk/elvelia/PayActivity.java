/*
 * Runs a web payment page in a WebView and turns its final redirect into an activity result. pay
 * builds the page URL and a filter prefix from the same host and client id, then starts this
 * activity for a result with request code 0, and onCreate loads that URL. Every navigation passes
 * through shouldOverrideUrlLoading. There, URLs that begin with the filter are read as a command
 * by handleFilteredUrl, which sets the result and finishes the activity. All other URLs load in
 * the same WebView.
 */
package sdk.elvelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import sdk.base.SDKContext;
import sdk.common.LogUtil;

public class PayActivity extends FragmentActivity {
	private static final String TAG = PayActivity.class.getSimpleName();
	/**
	 * Intent extra keys; PAY_TRANSACTION_ID is the key of the result extra that carries the
	 * transaction id.
	 */
	public static final String URI = "uri";
	public static final String FILTER = "filter";
	public static final String PAY_TRANSACTION_ID = "transacton_id";
	public static final String FILTERED_URL = "filtered_url";
	/**
	 * Result codes passed back through setResult; they lie far from Activity's RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_UNKNOWN = 0x200000;
	public static final int RESULT_SUCCESS = 0x200001;
	public static final int RESULT_FAILED = 0x200002;
	public static final int RESULT_GOOGLE_PLAY = 0x200003;

	/**
	 * Markers looked for anywhere in a filtered URL.
	 */
	private static final String CMD_FAILED = "pay_return_failed";
	private static final String CMD_WAIT = "pay_return_wait";
	private static final String CMD_SUCC = "pay_return_succ";
	private static final String CMD_GOOGLE_PLAY = "pay_google_wallet";

	private WebView webView;
	private String uri;
	private String filter;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_activity_web);
		Intent intent = getIntent();
		if (intent != null) {
			uri = intent.getStringExtra(URI);
			filter = intent.getStringExtra(FILTER);
		}

		webView = (WebView) findViewById(R.id.web_content);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		webView.setWebViewClient(webViewClient);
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
			if (url.startsWith(filter)) {
				handleFilteredUrl(url);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	};

	private void handleFilteredUrl(String url) {
		// The checks run in a fixed order (failed, success, wait, Google wallet), so a URL holding
		// several markers is handled by the first one that matches.
		if (url.contains(CMD_FAILED)) {
			Toast.makeText(this, R.string.sdk_pay_fail, Toast.LENGTH_SHORT).show();
			setResult(RESULT_FAILED);
		} else if (url.contains(CMD_SUCC)) {
			// Takes the text after the last '='; the filter already contains '=', so one is always
			// found. For example "...&command=pay_return_succ&tid=T1" yields T1, while a URL
			// ending in "command=pay_return_succ" yields pay_return_succ itself.
			String transactionId = url.substring(url.lastIndexOf("=") + 1);
			Intent data = new Intent();
			data.putExtra(PAY_TRANSACTION_ID, transactionId);
			setResult(RESULT_SUCCESS, data);
		} else if (url.contains(CMD_WAIT)) {
			// pending payment: no result is set
		} else if (url.contains(CMD_GOOGLE_PLAY)) {
			setResult(RESULT_GOOGLE_PLAY);
		}
		// Finishes for every filtered URL, even an unrecognized command; when no result was set,
		// the caller receives RESULT_CANCELED.
		finish();
	}

	/**
	 * context must be an Activity because of the cast below; the result arrives in its
	 * onActivityResult with request code 0.
	 */
	public static void pay(Context context, String clientId, String uid,
			String verify, long time, String serverId, String roleId) {
		// Passes whether the host app is marked debuggable on to LogUtil.
		LogUtil.setDebuggable((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		LogUtil.trace(true);
		// getHost is joined to "pay/pay.php" with no separator, so it has to end with a slash.
		// Text values are percent-encoded with Uri.encode, time is appended as a number, and plat
		// is always android.
		StringBuilder sb = new StringBuilder(SDKContext.getHost());
		sb.append("pay/pay.php").append("?");
		sb.append("clientId=").append(Uri.encode(clientId)).append("&");
		sb.append("uid=").append(Uri.encode(uid)).append("&");
		sb.append("verify=").append(Uri.encode(verify)).append("&");
		sb.append("time=").append(time).append("&");
		sb.append("serverId=").append(Uri.encode(serverId)).append("&");
		sb.append("roleId=").append(Uri.encode(roleId)).append("&");
		sb.append("plat=").append("android");

		Intent intent = new Intent();
		intent.setClass(context, PayActivity.class);
		intent.putExtra(URI, sb.toString());

		// The filter repeats the page path and the encoded clientId followed by "command=". Only
		// redirects back to the pay page for this client, with command as the second parameter,
		// are treated as results.
		StringBuilder filterBuilder = new StringBuilder(SDKContext.getHost());
		filterBuilder.append("pay/pay.php").append("?");
		filterBuilder.append("clientId=").append(Uri.encode(clientId)).append("&");
		filterBuilder.append("command=");
		intent.putExtra(FILTER, filterBuilder.toString());

		((Activity) context).startActivityForResult(intent, 0);
	}

}
