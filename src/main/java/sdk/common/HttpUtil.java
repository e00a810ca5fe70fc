/*
 * Runs blocking HTTP GET and POST requests through one shared Apache HttpClient and streams each
 * successful body to an optional HttpListener. Every public entry point goes through execute. It
 * builds the request, adds a Range header for a resume offset and calls onStart, then feeds the
 * body in 1024-byte chunks to onAdvance and ends with onFinish; on failure it calls onError
 * instead. The result is SUCCESS, FAIL for any exception, or the raw status code when the server
 * answers neither 200 nor 206. getHttpClient creates the client lazily, and after shutdown the
 * next request builds a fresh one.
 */
package sdk.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	/**
	 * SUCCESS and FAIL lie outside the HTTP status range, so callers can tell them apart from the
	 * status codes that execute returns unchanged.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = -1;

	private HttpUtil() {}

	public static int get(String uri, int pos, HttpListener listener) {
		return execute(true, uri, pos, null, false, listener);
	}

	/**
	 * With no listener the body is read and dropped, so only the returned code carries
	 * information.
	 */
	public static int get(String uri, int pos, boolean keepAlive) {
		return execute(true, uri, pos, null, keepAlive, null);
	}

	/**
	 * GET uri with the name/value pairs in params as its query.
	 * @return the body, or null when the server can't be reached or answers no 200/206
	 */
	public static String getString(String uri, String... params) {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder url = new StringBuilder(uri);
		try {
			// Reads params as alternating name/value pairs; a trailing name with no value is
			// skipped because i + 1 must stay in range. For example {"a","x y","b"} appends only
			// "?a=x+y". Values are UTF-8 encoded and null becomes empty, while names are appended
			// unencoded.
			for (int i = 0; i + 1 < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], HTTP.UTF_8));
			}
			// The anonymous listener copies each chunk into body because execute reuses one read
			// buffer across onAdvance calls.
			int ret = get(url.toString(), 0, new HttpListener() {
				public boolean onStart() {
					return true;
				}

				public boolean onAdvance(byte[] buffer, int offset, int len) {
					body.write(buffer, offset, len);
					return true;
				}

				public boolean onFinish() {
					return true;
				}

				public void onError(Exception e) {
				}
			});
			// The collected bytes are decoded as UTF-8 whatever charset the response declares.
			return ret == SUCCESS ? body.toString(HTTP.UTF_8) : null;
		} catch (UnsupportedEncodingException e) {
			// Reached only if UTF-8 were unavailable to URLEncoder or toString.
			LogUtil.e(TAG, e);
			return null;
		}
	}

	/**
	 * POST with an empty form body, no Range header and no keep-alive header.
	 */
	public static int post(String uri, HttpListener listener) {
		return execute(false, uri, 0, null, false, listener);
	}

	public static int post(String uri, int pos, NameValuePair[] params, boolean keepAlive) {
		return execute(false, uri, pos, params, keepAlive, null);
	}

	/**
	 * isGet picks HttpGet or HttpPost. The form entity is built in both cases but attached only to
	 * a POST, so params have no effect on a GET and must already be in the URL.
	 */
	private static int execute(boolean isGet, String url, int pos, NameValuePair[] params, boolean keepAlive,
			HttpListener l) {
		long start = System.currentTimeMillis();

		int ret = SUCCESS;
		UrlEncodedFormEntity entity;
		HttpUriRequest httpreq;
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		if (params != null) {
			for (NameValuePair param : params) {
				parameters.add(param);
			}
		}

		LogUtil.d(TAG, "url:" + url);
		InputStream is = null;
		boolean ok = false;
		try {
			entity = new UrlEncodedFormEntity(parameters);
			if (isGet) {
				httpreq = new HttpGet(url);
			} else {
				httpreq = new HttpPost(url);
				((HttpPost) httpreq).setEntity(entity);
			}
			// A positive pos requests the bytes from that offset onward, e.g. pos 1024 sends
			// "Range: bytes=1024-". A server that honours it replies 206, which counts as success
			// below. Zero or a negative value fetches the whole body.
			if (pos > 0) {
				httpreq.setHeader("Range", "bytes=" + pos + "-");
			}

			if (keepAlive) {
				httpreq.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
			}

			// onStart fires before any connection is made, so a listener can see onStart followed
			// by onError with no data in between.
			if (l != null) {
				l.onStart();
			}

			HttpClient client = getHttpClient();
			// Blocks the calling thread until the response headers arrive; the connect and read
			// timeouts come from getDefaultHttpParams.
			HttpResponse res = client.execute(httpreq);
			int resCode = res.getStatusLine().getStatusCode();
			LogUtil.d(TAG, "resCode:" + resCode + ", ok:" + HttpStatus.SC_OK + ", pc:"
					+ HttpStatus.SC_PARTIAL_CONTENT);
			// Only 200 and 206 are read as success; every other code goes to the else branch and
			// is returned unchanged.
			ok = resCode == HttpStatus.SC_OK || resCode == HttpStatus.SC_PARTIAL_CONTENT;
			if (ok) {
				HttpEntity resEntity = res.getEntity();
				is = resEntity.getContent();
				// One buffer serves every chunk, so onAdvance sees at most 1024 bytes per call and
				// must copy what it keeps before returning.
				byte[] buf = new byte[BUFFER_LEN];
				int len = BUFFER_LEN;
				while (true) {
					len = is.read(buf, 0, BUFFER_LEN);
					if (len == -1) {
						break;
					}
					if (l != null) {
						// Its boolean result is not checked; reading continues until the stream
						// ends.
						l.onAdvance(buf, 0, len);
					}
				}
				if (l != null) {
					l.onFinish();
				}
			} else {
				// Drains the error body so its connection can go back to the pool, which holds
				// only two.
				EntityUtils.consume(res.getEntity());
				if (l != null) {
					l.onError(new Exception("Fetch data error"));
				}
				// unexpected status codes are handed back to the caller as-is
				return resCode;
			}
		} catch (ConnectTimeoutException e) {
			// Every exception inside the try, including one thrown by a listener callback, is
			// reported through onError and yields FAIL.
			ret = onError(l, e);
		} catch (UnsupportedEncodingException e) {
			ret = onError(l, e);
		} catch (ClientProtocolException e) {
			ret = onError(l, e);
		} catch (IOException e) {
			ret = onError(l, e);
		} catch (Exception e) {
			ret = onError(l, e);
		} finally {
			// Closing the content stream also lets the connection be reused after a successful
			// read. This block runs on the early status return too, when is is still null.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.d(TAG, e.toString());
				}
			}
		}

		LogUtil.d(TAG, "execute elapsed " + (System.currentTimeMillis() - start) + " ms");
		return ret;
	}

	/**
	 * Notifies the listener if one is set, logs the exception and returns FAIL, so each catch can
	 * assign the result directly.
	 */
	private static int onError(HttpListener l, Exception e) {
		if (l != null) {
			l.onError(e);
		}
		LogUtil.e(TAG, e);
		return FAIL;
	}

	/**
	 * Settings for the shared client: HTTP/1.1 with UTF-8, Expect: 100-continue on requests with a
	 * body, at most 2 pooled connections in total, 4000 ms to wait for a free one, and 8000 ms
	 * each for connecting and for socket reads.
	 */
	private static HttpParams getDefaultHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
		ConnManagerParams.setTimeout(params, RETRIEVING_CONN_TIME_OUT);
		ConnManagerParams.setMaxTotalConnections(params, 2);
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, CONN_SO_TIME_OUT);

		return params;
	}

	private static SchemeRegistry getSchemeRegistry() {
		// register http & https scheme
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return schReg;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client; the thread-safe
	 * connection manager lets that one client serve several threads.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			// params
			HttpParams params = getDefaultHttpParams();
			// register http & https scheme
			SchemeRegistry schReg = getSchemeRegistry();
			// create tcm
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			// pass the conMgr into the constructor to build an instance
			sHttpClient = new DefaultHttpClient(conMgr, params);
		}
		return sHttpClient;
	}

	/**
	 * Closes all pooled connections and clears the field, so the next getHttpClient call builds a
	 * new client.
	 */
	public static void shutdown() {
		if (sHttpClient != null && sHttpClient.getConnectionManager() != null) {
			sHttpClient.getConnectionManager().shutdown();
			sHttpClient = null;
		}
	}

	private static HttpClient sHttpClient;
	private static final int RETRIEVING_CONN_TIME_OUT = 4000; // ms
	private static final int CONN_TIME_OUT = 8000; // ms
	private static final int CONN_SO_TIME_OUT = 8000; // ms
	private static final int BUFFER_LEN = 1024;
}
