// Stand-in for the native side of SDKManager in libcocos2dcpp (see Cocos2dcpp).
package cocos2dcpp;

import com.elvelia.venusgp.SDKManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric swaps these in for SDKManager's native methods; nothing native runs.
 */
@Implements(SDKManager.class)
public class ShadowSDKManager {

    @Implementation
    protected static void nativeSetPlatform(int platform) {
        Cocos2dcpp.record("nativeSetPlatform", platform);
    }

    @Implementation
    protected static void nativeCallback(String key, String cbString) {
        Cocos2dcpp.record("nativeCallback", key, cbString);
    }

    @Implementation
    protected static void nativeCallbackString(String key, String cbString) {
        Cocos2dcpp.record("nativeCallbackString", key, cbString);
    }
}
