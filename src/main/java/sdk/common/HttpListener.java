/*
 * Callbacks HttpUtil invokes as a request starts, streams, ends or fails.
 */
package sdk.common;

public interface HttpListener {
	public boolean onStart();
	public boolean onAdvance(byte[] buffer, int offset, int len);
	public boolean onFinish();
	public void onError(Exception e);
}
