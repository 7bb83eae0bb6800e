package hooks;

import android.util.Log;

/**
 * Called from constructors that want their construction noted; logs the class made.
 */
public class ConstructorHook {
    public static void onConstruct(Object constructed) {
        Log.d("ConstructorHook", "constructed " + constructed.getClass().getName());
    }
}
