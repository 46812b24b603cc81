package dev.pritavan.client;

import net.minecraft.client.Minecraft;

/**
 * Dev helper: runs StreamTint's debug map on the client thread.
 */
public final class ClientTintDebug {
	private ClientTintDebug() {
	}

	public static void run() {
		// The work is queued on the client thread, so any thread may call this.
		Minecraft.getInstance().execute(StreamTint::debugMap);
	}
}
