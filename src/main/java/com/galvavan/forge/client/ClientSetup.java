package com.galvavan.forge.client;

/**
 * Wires the client-side hooks.
 */
public final class ClientSetup {

	private ClientSetup() {
	}

	/**
	 * All client hook registration goes through ClientEvents.register.
	 */
	public static void init() {
		ClientEvents.register();
	}
}
