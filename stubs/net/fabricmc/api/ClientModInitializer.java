// Stand-in for the Fabric loader's client entrypoint type, written for the stand-in game in stubs/.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
