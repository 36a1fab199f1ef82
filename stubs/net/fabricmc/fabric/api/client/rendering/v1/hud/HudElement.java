// Stand-in for Fabric API's HUD element type, written for the stand-in game in stubs/.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_332;

public interface HudElement {
    void render(class_332 context, float tickDelta);
}
