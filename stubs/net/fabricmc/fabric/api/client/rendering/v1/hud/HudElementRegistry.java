// Stand-in for Fabric API's HUD registry, written for the stand-in game in stubs/: it edits the
// game's ordered list of HUD elements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.Map;

import net.minecraft.StandInGame;
import net.minecraft.class_2960;

public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    public static void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        List<Map.Entry<class_2960, HudElement>> hud = StandInGame.HUD;
        int index = 0;
        while (index < hud.size() && !hud.get(index).getKey().equals(before)) index++;
        hud.add(index, Map.entry(id, element));
    }
}
