/*
 * Checks notices, hotkeys and the settings screen from the texts and fills Game records and from
 * the settings file. Keys and the mouse button are static state in StandInGame and are read once a
 * frame, so each step sets them, draws a frame and lets go. The fixed click spots match the screen
 * only at GUI scale 1.
 */
package com.ralrotix.daytimehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notices, hotkeys and the settings screen; at GUI scale 1 the whole screen fits the window. */
class ControlsTest {
    private static final int KEY_H = 72;
    private static final int KEY_K = 75;
    private static final int KEY_N = 78;

    @TempDir
    Path dir;

    @Test
    void aNewDayShowsItsBannerAndFlashesTheBox() throws Exception {
        // Days last 24000 ticks and tick 0 shows 06:00, so 23999 is the last minute of day 0 and
        // one more tick starts day 1.
        Game game = Game.start(dir, "--time", "23999");
        assertTrue(game.frame().contains("Day 0  •  05:59"));
        StandInGame.tick(1);
        assertTrue(game.frame().contains("Day 1"), game.texts.toString());
        // The flash is recognised as a fill from local 1, 1 down to y 3.
        assertTrue(game.fills.stream().anyMatch(fill -> fill[0] == 1 && fill[1] == 1 && fill[3] == 3), "flash");
    }

    @Test
    void hotkeysActAndSaveAtOnceButNotWhileAScreenIsOpen() throws Exception {
        Game game = Game.start(dir);
        game.press(KEY_H);
        // A hotkey saves on the press itself.
        assertEquals("false", game.config().getProperty("hudEnabled"));
        assertEquals(List.of("HUD off (H)"), game.frame());
        game.press(KEY_H);
        game.press(KEY_N);
        game.press(80);
        game.press(79);
        assertTrue(game.frame().contains("Theme: Blue"));
        Properties saved = game.config();
        assertEquals(List.of("true", "EXPANDED", "TOP_RIGHT", "BLUE"), List.of(saved.getProperty("hudEnabled"),
                saved.getProperty("mode"), saved.getProperty("position"), saved.getProperty("theme")));

        game.press(StandInGame.KEY_ESCAPE);
        // N held while a screen is open does nothing.
        StandInGame.key(KEY_N, true);
        game.frame();
        // N, still held as the menu closes, fires only once it is pressed again.
        game.press(StandInGame.KEY_ESCAPE);
        StandInGame.key(KEY_N, false);
        assertEquals("EXPANDED", game.config().getProperty("mode"));
        game.press(KEY_K);
        // client.field_1755 is what StandInGame draws as the open screen.
        assertInstanceOf(DayTimeHudSettingsScreen.class, game.client.field_1755);
    }

    @Test
    void settingsRowsSaveLaterOrOnDoneAndDraggingThePreviewMovesTheHud() throws Exception {
        Game game = Game.withConfig(dir, "animations=false", "--guiScale", "1");
        game.press(KEY_K);
        // A settings row saves only after a delay, so mode is not in the file yet; after 300 ms
        // the next frame writes it.
        game.click(100, 115);
        assertEquals(null, game.config().getProperty("mode"));
        Thread.sleep(300);
        game.frame();
        assertEquals("EXPANDED", game.config().getProperty("mode"));
        game.click(370, 65);
        assertTrue(game.frame().contains("Page 2/4"));

        game.frame();
        // The preview is the first fill translated to x 410 or beyond. Holding the button from 5,
        // 5 inside it while the mouse moves by 100, 50 drags it.
        int[] preview = game.fills.stream().filter(fill -> fill[5] >= 410).findFirst().orElseThrow();
        int x = preview[5] + 5;
        int y = preview[6] + 5;
        game.frame(x, y);
        StandInGame.mouse(true);
        game.frame(x, y);
        game.frame(x + 100, y + 50);
        StandInGame.mouse(false);
        game.frame(x + 100, y + 50);

        game.click(342, 421);
        assertNull(game.client.field_1755);
        assertEquals("CUSTOM", game.config().getProperty("position"));
        game.frame();
        // Index 0 is StandInGame's background, so index 1 is the HUD's first fill. It must sit the
        // drag distance from the preview, within one pixel for rounding.
        int[] hud = game.fills.get(1);
        assertTrue(Math.abs(hud[5] - preview[5] - 100) <= 1 && Math.abs(hud[6] - preview[6] - 50) <= 1,
                hud[5] + "," + hud[6]);
    }

    @Test
    void rebindingTakesTheKeyFromItsOwnerAndEscCancels() throws Exception {
        Game game = Game.start(dir, "--guiScale", "1");
        game.press(KEY_K);
        game.click(40, 65);
        game.click(100, 138);
        game.press(KEY_H);
        game.click(100, 184);
        game.press(StandInGame.KEY_ESCAPE);
        assertNull(game.client.field_1755);
        Properties saved = game.config();
        // H moved to keyMode and left keyToggle, its owner by default, unbound as -1. The second
        // rebinding, cancelled by Esc, keeps keyTheme at 79.
        assertEquals(List.of("72", "-1", "79"), List.of(saved.getProperty("keyMode"),
                saved.getProperty("keyToggle"), saved.getProperty("keyTheme")));
        game.press(KEY_H);
        assertEquals("EXPANDED", game.config().getProperty("mode"));
    }
}
