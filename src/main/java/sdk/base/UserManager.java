/*
 * Sends account actions (login, register, quick registration, binding a device uuid to an email,
 * and registration from a third-party key and secret) to the portal and reports each one through a
 * UserActionListener. Each public method only names its action and form fields. request turns the
 * action into the page user/<action>.php on SDKContext's host, fetches it on a new thread and
 * builds a User from a code-0 reply.
 */
package sdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.common.HttpUtil;
import sdk.common.LogUtil;

public class UserManager {
	private static final String TAG = UserManager.class.getSimpleName();

	private static UserManager instance;

	private UserManager() {}

	/**
	 * Lazily creates the one shared instance; it is synchronized so that two threads calling at
	 * once still get the same object.
	 */
	public static synchronized UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	public interface UserActionListener {
		void onSuccess(String action, User user);

		void onFail(String action, int code);
	}

	public void login(String clientId, String email, String password, UserActionListener l) {
		request("login", l, "clientId", clientId, "email", email, "password", password);
	}

	public void register(String clientId, String email, String password, UserActionListener l) {
		request("register", l, "clientId", clientId, "email", email, "password", password);
	}

	public void quickRegister(String clientId, String uuid, UserActionListener l) {
		request("quick_register", l, "clientId", clientId, "uuid", uuid);
	}

	public void bind(String clientId, String email, String password, String uuid, UserActionListener l) {
		request("bind", l, "clientId", clientId, "email", email, "password", password, "uuid", uuid);
	}

	public void registerByAuth(String clientId, String key, String secret, UserActionListener l) {
		request("auth_register", l, "clientId", clientId, "key", key, "secret", secret);
	}

	// asks the portal off the UI thread and calls back once, on that thread
	private void request(final String action, final UserActionListener l, final String... params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = HttpUtil.getString(SDKContext.getHost() + "user/" + action + ".php", params);
				// Starts as a failure, so an unreachable portal (null body) ends in onFail with
				// HttpUtil.FAIL.
				int code = HttpUtil.FAIL;
				User user = null;
				if (body != null) {
					try {
						JSONObject json = new JSONObject(body);
						code = json.getInt("code");
						if (code == 0) {
							// A code-0 reply must also carry uid, time and verify; if any is
							// missing, getString or getLong throws and the catch turns the whole
							// answer into HttpUtil.FAIL.
							user = new User(json.getString("uid"), json.getLong("time"), json.getString("verify"));
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e);
						code = HttpUtil.FAIL;
					}
				}
				// Exactly one of onSuccess or onFail runs. A non-zero server code passes through
				// unchanged, so a reply of {"code":3} reaches onFail with 3.
				if (user != null) {
					l.onSuccess(action, user);
				} else {
					l.onFail(action, code);
				}
			}
		}, TAG + "-" + action).start();
	}
}
