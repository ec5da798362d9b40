// Stand-in for Fabric (crash reporting SDK): with() registers each kit once (logged) and keeps it for later lookups.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static final String TAG = "Fabric";

    private static Fabric instance;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    /** Registers the given kits; a kit of a class already registered is ignored. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Kit kit : kits) {
            if (!instance.kits.containsKey(kit.getClass())) {
                instance.kits.put(kit.getClass(), kit);
                Log.i(TAG, "kit " + kit.getClass().getSimpleName() + " " + kit.getVersion());
            }
        }
        return instance;
    }

    /** The registered kit of the given class, or null when none was registered. */
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        return instance == null ? null : cls.cast(instance.kits.get(cls));
    }
}
