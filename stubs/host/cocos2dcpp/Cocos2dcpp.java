// Stand-in for the engine's native game library (libcocos2dcpp), with ShadowSDKManager and
// ShadowVenusX: each native call is printed as "cocos2dcpp: NAME(ARG, ARG)" and kept in calls.
package cocos2dcpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dcpp {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        line.append(')');
        System.out.println("cocos2dcpp: " + line);
        calls.add(line.toString());
    }
}
