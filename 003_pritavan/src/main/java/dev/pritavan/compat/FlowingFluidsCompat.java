package dev.pritavan.compat;

import dev.pritavan.Constants;

import java.lang.reflect.Method;

/**
 * Protects our stream fluids from <b>Flowing Fluids</b>' draining by
 * registering them as exempt through its API, found by reflection so the mod
 * stays optional.
 */
public final class FlowingFluidsCompat {
    private static boolean warned;

    private FlowingFluidsCompat() {}

    /**
     * Registers the given fluids as exempt from Flowing Fluids draining.
     * Returns true when Flowing Fluids is absent or every fluid was exempted,
     * false when the API could not be used for all of them.
     */
    public static boolean exemptFluids(Object server, Object... fluids) {
        final Class<?> apiCls;
        try {
            // The class is only tested for presence here. Its absence counts as success, so
            // callers see no failure when the mod is not installed.
            apiCls = Class.forName("traben.flowing_fluids.api.FlowingFluidsAPI");
        } catch (ClassNotFoundException absent) {
            return true; // Flowing Fluids not installed
        }
        try {
            Object api = apiCls.getMethod("getInstance", String.class)
                .invoke(null, "pritavan");
            boolean allOk = true;
            for (Object fluid : fluids) {
                // Look the method up by name and argument types; server may be null.
                Method disable = null;
                // The lookup is repeated for each fluid and matched on its runtime type, so
                // different fluids may bind to different overloads; the first match wins.
                for (Method m : apiCls.getMethods())
                    if (m.getName().equals("disableThisFluid")
                        && m.getParameterCount() == 2
                        && m.getParameterTypes()[0].isInstance(fluid)
                        && (server == null || m.getParameterTypes()[1].isInstance(server))) {
                        disable = m;
                        break;
                    }
                // A fluid with no matching method does not stop the loop, so the remaining fluids
                // are still exempted.
                if (disable == null) allOk = false;
                else disable.invoke(api, fluid, server);
            }
            if (allOk)
                Constants.LOG.info("Streams Reflowing: stream water protected from Flowing Fluids draining.");
            else if (!warned) {
                warned = true;
                Constants.LOG.warn("Streams Reflowing: could not fully protect stream water from Flowing Fluids (API mismatch) -- streams may drain. Consider updating Flowing Fluids.");
            }
            return allOk;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                Constants.LOG.warn("Streams Reflowing: could not protect stream water from Flowing Fluids -- streams may drain. ({})", e.toString());
            }
            return false;
        }
    }
}
