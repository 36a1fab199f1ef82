/*
 * Checks what the HUD draws for set times, positions, health and settings: its texts in each mode,
 * its values at the edges of a day, its tint and where its box sits. Each case starts a game in
 * its own directory. boxAt reads the box's place from the translation of the fill that follows the
 * frame's background.
 */
package com.ralrotix.daytimehud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTest {
    @TempDir
    Path dir;

    @Test
    void hudShowsEachModeWithItsIconAndHidesInMenusAndWhenDead() throws Exception {
        String[] world = {"--time", "6000", "--pos", "1", "2", "3"};
        Game minimal = Game.withConfig(dir.resolve("minimal"), "mode=MINIMAL", world);
        // Sunset is at 12000, so 6000 ticks are left; at 20 ticks a second that is 300 s, shown as
        // 5:00.
        assertEquals(List.of("Day 0  •  12:00  •  X 1  Y 2  Z 3", "Sunset: 5:00"), minimal.frame());
        // Only the RGB bits are compared, so the icon's alpha does not matter.
        assertTrue(minimal.fills.stream().anyMatch(fill -> (fill[4] & 0xffffff) == 0xffc13b), "sun icon");

        Game expanded = Game.withConfig(dir.resolve("expanded"), "mode=EXPANDED", world);
        assertEquals(List.of("Days passed: 0", "Time: 12:00", "Position: X 1  Y 2  Z 3", "Sunset in 5:00",
                "World time: 0 h 5 min", "Moon: Full moon"), expanded.frame());
        StandInGame.key(StandInGame.KEY_ESCAPE, true);
        // Esc opens the game menu, and the HUD draws nothing under it.
        assertEquals(List.of(), expanded.frame());
        // Key states are static, so a key still down here would not count as a new press in the
        // next test.
        StandInGame.key(StandInGame.KEY_ESCAPE, false);

        assertEquals(List.of(), Game.start(dir.resolve("dead"), "--health", "0").frame());
    }

    @Test
    void timeCountdownWorldTimeAndMoonAtTheDaysEdges() throws Exception {
        // At 20 ticks a second, the one tick left at 11999 is 0.05 s and shows as 0:01. World
        // shows hours:minutes, so 12000 ticks (600 s) is 0:10, and 72000 ticks is 1:00 and day 3.
        String[][] cases = {
                {"11999", "Day 0  •  17:59|X 0  Y 64  Z 0|Sunset: 0:01|World 0:09|Full moon"},
                {"12000", "Day 0  •  18:00|X 0  Y 64  Z 0|Sunrise: 10:00|World 0:10|Full moon"},
                {"18000", "Day 0  •  00:00|X 0  Y 64  Z 0|Sunrise: 5:00|World 0:15|Full moon"},
                {"72000", "Day 3  •  06:00|X 0  Y 64  Z 0|Sunset: 10:00|World 1:00|Waning crescent"},
                {"-1", "Day -1  •  05:59|X 0  Y 64  Z 0|Sunrise: 0:01|World 0:00|Waxing gibbous"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], String.join("|", Game.start(dir.resolve(c[0]), "--time", c[0]).frame()));
        }
    }

    @Test
    void twelveHourClockChunkCoordinatesAndEmptyHud() throws Exception {
        String config = "mode=MINIMAL\nshowCountdown=false\ntimeFormat=H12\ncoordinateFormat=CHUNK";
        String[] pos = {"--pos", "-0.5", "64", "-16.5"};
        // Positions are floored, so -0.5 becomes -1 and -16.5 becomes -17; chunk -2 is floor(-17 /
        // 16).
        assertEquals(List.of("Day 0  •  12:00 AM  •  X -1  Y 64  Z -17  (chunk -1, -2)"),
                Game.withConfig(dir.resolve("night"), config, "--time", "18000", pos[0], pos[1], pos[2], pos[3]).frame());
        assertEquals("Day 0  •  12:00 PM", Game.withConfig(dir.resolve("noon"), config + "\nshowCoordinates=false",
                "--time", "6000").frame().get(0));
        assertEquals(List.of("All fields are off"), Game.withConfig(dir.resolve("empty"), "showDay=false\n"
                + "showTime=false\nshowCoordinates=false\nshowCountdown=false\nshowWorldTime=false\nshowMoon=false").frame());
    }

    @Test
    void backgroundTintRunsOnWithoutAJumpAtSunrise() throws Exception {
        int[] tints = new int[2];
        String[] times = {"23999", "0"};
        for (int i = 0; i < times.length; i++) {
            Game game = Game.start(dir.resolve(times[i]), "--time", times[i]);
            game.frame();
            // Past the first frames of the fade-in, whose background is fully transparent.
            Thread.sleep(100);
            game.frame();
            tints[i] = game.fills.get(1)[4];
        }
        // Shifts 0, 8 and 16 compare blue, green and red to within 1; alpha is left out.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((tints[0] >> shift & 0xff) - (tints[1] >> shift & 0xff)) <= 1,
                    Integer.toHexString(tints[0]) + " " + Integer.toHexString(tints[1]));
        }
    }

    @Test
    void boxKeepsItsMarginAndAvoidsTheMinimapAndHotbar() throws Exception {
        // With no minimap mod, the top edge keeps the 7 px margin.
        assertEquals(7, boxAt("position=TOP_RIGHT")[1]);
        Path minimap = Files.createDirectories(dir.resolve("minimap"));
        Files.writeString(minimap.resolve("fabric.mod.json"), "{\"id\": \"journeymap\"}");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // StandInGame.start finds mods through the context class loader. A fabric.mod.json with a
        // minimap mod's id makes that mod count as loaded, which pushes the box down to 96.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{minimap.toUri().toURL()}, loader));
        try {
            assertEquals(96, boxAt("position=TOP_RIGHT")[1]);
        } finally {
            // Restoring the loader keeps the extra mod out of later starts.
            Thread.currentThread().setContextClassLoader(loader);
        }
        // Avoiding the hotbar lifts a bottom box by 74 px.
        assertEquals(boxAt("position=BOTTOM_LEFT\navoidOverlap=false")[1] - 74, boxAt("position=BOTTOM_LEFT")[1]);
        // A custom spot at the far corner is clamped to the same 7 px margin as the preset corner.
        assertArrayEquals(boxAt("position=BOTTOM_RIGHT\navoidOverlap=false"),
                boxAt("position=CUSTOM\ncustomX=1\ncustomY=1\navoidOverlap=false"));
    }

    private int[] boxAt(String config) throws Exception {
        // A new directory for each call keeps each settings file apart. Animations are off, so the
        // box is already in place on the first frame.
        Game game = Game.withConfig(Files.createTempDirectory(dir, "box"), config + "\nanimations=false");
        game.frame();
        int[] background = game.fills.get(1);
        return new int[]{background[5], background[6]};
    }
}
