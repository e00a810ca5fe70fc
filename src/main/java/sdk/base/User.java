/*
 * Immutable record of a signed-in account's uid, time and verify string. It is Serializable so it
 * can travel as an intent extra, and toString leaves verify out.
 */
package sdk.base;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String uid;
	private final long time;
	private final String verify;

	public User(String uid, long time, String verify) {
		this.uid = uid;
		this.time = time;
		this.verify = verify;
	}

	public String getUid() {
		return uid;
	}

	public long getTime() {
		return time;
	}

	public String getVerify() {
		return verify;
	}

	@Override
	public String toString() {
		return "User[uid=" + uid + ", time=" + time + "]";
	}
}
