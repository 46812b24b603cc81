package dev.pritavan.client;

import net.minecraft.client.Minecraft;

/**
 * Client-side entry for the tint debug map.
 */
public final class ClientTintDebug {
	private ClientTintDebug() {
	}

	// Runs the tint debug map on the client thread.
	public static void run() {
		// Callers do not need to be on the client thread.
		Minecraft.m_91087_().execute(dev.pritavan.client.StreamTint::debugMap);
	}
}
