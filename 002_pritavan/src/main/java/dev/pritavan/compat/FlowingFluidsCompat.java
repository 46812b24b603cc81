package dev.pritavan.compat;

import dev.pritavan.Constants;

import java.lang.reflect.Method;

/**
 * Protects our stream water from Flowing Fluids draining it, by exempting our fluids through its
 * {@code FlowingFluidsAPI.getInstance("pritavan").disableThisFluid(fluid, server)} API.
 *
 * <p>The API is reached by reflection, so there is no compile dependency; if the expected methods are missing a
 * one-time warning is logged instead. No-op when the mod is absent.
 */
public final class FlowingFluidsCompat {

    /**
     * A single flag covers both failure paths, so at most one warning is logged per process,
     * however many calls fail.
     */
    private static boolean warned;

    private FlowingFluidsCompat() {}

    /**
     * The same exemption, tried early (while the server starts): a failure stays quiet, since
     * {@link #exemptFluids} runs again once the server has started and warns then.
     */
    public static boolean exemptFluidsEarly(Object server, Object... fluids) {
        boolean wasWarned = warned;
        warned = true;
        try {
            return exemptFluids(server, fluids);
        } finally {
            warned = wasWarned;
        }
    }

    /**
     * Exempts the given fluids from Flowing Fluids' draining. {@code server} may be {@code null}. Returns {@code true}
     * when every fluid was accepted by the API, or when Flowing Fluids is not installed.
     */
    public static boolean exemptFluids(Object server, Object... fluids) {
        Class<?> apiCls;
        try {
            // Class presence alone decides whether Flowing Fluids is installed.
            apiCls = Class.forName("traben.flowing_fluids.api.FlowingFluidsAPI");
        } catch (ClassNotFoundException absent) {
            return true; // Flowing Fluids isn't installed -- nothing to exempt.
        }
        try {
            // The API instance is requested under this mod's id.
            Object api = apiCls.getMethod("getInstance", String.class).invoke(null, "pritavan");
            // An empty fluids list returns true and still logs the success line.
            boolean allOk = true;
            for (Object fluid : fluids) {
                Method disable = null;
                // The overload is chosen by name, arity and the runtime types of the arguments,
                // because nothing here is compiled against the API. A null server skips the
                // second-parameter check and is passed as null.
                for (Method m : apiCls.getMethods()) {
                    if (m.getName().equals("disableThisFluid") && m.getParameterCount() == 2
                            && m.getParameterTypes()[0].isInstance(fluid)
                            && (server == null || m.getParameterTypes()[1].isInstance(server))) {
                        disable = m;
                        break;
                    }
                }
                // A fluid with no matching overload makes the result false, but the remaining
                // fluids are still tried.
                if (disable == null) {
                    allOk = false;
                    continue;
                }
                // An exception here abandons the remaining fluids and falls through to the catch.
                disable.invoke(api, fluid, server);
            }
            if (allOk) {
                Constants.LOG.info("Streams Reflowing: stream water protected from Flowing Fluids draining.");
            } else if (!warned) {
                warned = true;
                Constants.LOG.warn("Streams Reflowing: could not fully protect stream water from Flowing Fluids (API mismatch) -- streams may drain. Consider updating Flowing Fluids.");
            }
            return allOk;
        } catch (ReflectiveOperationException | RuntimeException e) { // incl. NoSuchMethod / IllegalArgument / ClassCast
            if (!warned) {
                warned = true;
                Constants.LOG.warn("Streams Reflowing: could not protect stream water from Flowing Fluids -- streams may drain. ({})", e.toString());
            }
            return false;
        }
    }
}
