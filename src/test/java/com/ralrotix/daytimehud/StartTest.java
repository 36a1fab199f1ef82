/*
 * Starts a game with no settings file and checks that the mod was found through its
 * fabric.mod.json: it wrote default settings, placed its HUD element just before chat and printed
 * its version.
 */
package com.ralrotix.daytimehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void loaderStartsTheModFromFabricModJson() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured for the version check, and the finally block restores it even if
        // start fails.
        System.setOut(new PrintStream(log, true));
        Game game;
        try {
            game = Game.start(gameDir);
        } finally {
            System.setOut(out);
        }

        Properties config = game.config();
        assertEquals(List.of("NORMAL", "72"), List.of(config.getProperty("mode"), config.getProperty("keyToggle")));
        List<String> order = StandInGame.HUD.stream().map(element -> element.getKey().toString()).toList();
        // The mod's element must come right before minecraft:chat in StandInGame.HUD.
        assertEquals(order.indexOf("minecraft:chat") - 1, order.indexOf("daytimehud:day_time"), order.toString());
        assertTrue(log.toString().contains("[DayTimeHUD] v1.0.0"), log.toString());
    }
}
