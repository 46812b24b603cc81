// Stand-in for the Distant Horizons API: DhApiEventRegister, where handlers of DH events are added.
package com.seibel.distanthorizons.api.methods.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DhApiEventRegister {
    private static final Map<Class<?>, List<Object>> HANDLERS = new LinkedHashMap<>();

    private DhApiEventRegister() {
    }

    public static <T> void on(Class<T> eventInterface, T handler) {
        HANDLERS.computeIfAbsent(eventInterface, k -> new ArrayList<>()).add(handler);
    }

    /** The handlers added for {@code eventInterface}, in order. */
    public static <T> List<T> handlers(Class<T> eventInterface) {
        return HANDLERS.getOrDefault(eventInterface, List.of()).stream().map(eventInterface::cast).toList();
    }
}
