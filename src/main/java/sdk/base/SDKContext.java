package sdk.base;

public class SDKContext {
	private static final String HOST = "http://www.game-portal.example/";

	private SDKContext() {}

	public static String getHost() {
		return HOST;
	}

	public static String buildThirdAuthUrl(String platform, String clientId, String uuid) {
		return HOST + "auth/auth.php?platform=" + platform + "&clientId=" + clientId + "&uuid=" + uuid;
	}

	// the auth page redirects here when it is done, with result, key and secret in the query
	public static String getThirdAuthResponsePrefix() {
		return HOST + "auth/response.php";
	}
}
