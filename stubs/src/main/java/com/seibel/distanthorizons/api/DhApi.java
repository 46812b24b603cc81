// Stand-in for the Distant Horizons API: com.seibel.distanthorizons.api.DhApi, its entry points.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;

public final class DhApi {
    private DhApi() {
    }

    /** Parts of the API that exist once Distant Horizons has started. */
    public static final class Delayed {
        /** Makes block-state wrappers; set by Distant Horizons when it starts. */
        public static IDhApiWrapperFactory wrapperFactory;

        private Delayed() {
        }
    }
}
