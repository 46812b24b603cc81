package dev.pritavan.client;

import net.minecraft.class_310;

/**
 * Dev helper: runs StreamTint's debug map on the client thread.
 */
public final class ClientTintDebug {
	private ClientTintDebug() {
	}

	public static void run() {
		// The work is queued on the client thread, so any thread may call this.
		class_310.method_1551().execute(StreamTint::debugMap);
	}
}
