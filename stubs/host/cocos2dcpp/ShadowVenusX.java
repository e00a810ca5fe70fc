// Stand-in for the native side of VenusX in libcocos2dcpp (see Cocos2dcpp).
package cocos2dcpp;

import com.elvelia.venusgp.VenusX;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric uses these for VenusX's native methods; no native code runs.
 */
@Implements(VenusX.class)
public class ShadowVenusX extends ShadowActivity {

    @Implementation
    protected static void handleOnWindowFocusChanged(boolean hasFocus) {
        Cocos2dcpp.record("handleOnWindowFocusChanged", hasFocus);
    }

    @Implementation
    protected static void end() {
        Cocos2dcpp.record("end");
    }

    @Implementation
    protected static void videoCompletion() {
        Cocos2dcpp.record("videoCompletion");
    }
}
