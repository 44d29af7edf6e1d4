/*
 * Fabric client entry point; its only startup work is registering the screen event hooks.
 */
package com.galvavan.fabric.client;

import net.fabricmc.api.ClientModInitializer;

public final class GalvaVanClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientEvents.register();
    }
}
