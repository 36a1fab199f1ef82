/*
 * Checks how the mod treats a settings file it cannot use. A bad file falls back to the backup and
 * then to defaults, and single bad values are reset. The next save keeps the old file as .bak and
 * leaves no .tmp behind.
 */
package com.ralrotix.daytimehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFileTest {
    @TempDir
    Path dir;

    @Test
    void damagedFileFallsBackToBackupThenDefaultsAndBadValuesAreMended() throws Exception {
        // maybe is not a boolean, so the file is rejected and the backup's EXPANDED is used.
        // SIDEWAYS is no mode, so the defaults win.
        assertEquals("EXPANDED", startDamaged("restored", "mode=EXPANDED").getProperty("mode"));
        assertEquals("NORMAL", startDamaged("defaults", "mode=SIDEWAYS").getProperty("mode"));

        // keyMode takes the settings key, and keyToggle is out of range: both go back to their defaults.
        // keyPosition takes the theme's default key, so the theme is left unbound.
        Game game = Game.withConfig(dir.resolve("mended"),
                "keyToggle=500\nkeyMode=75\nkeyPosition=79\nscale=5.0\nminimapReserve=-3");
        // N changes the mode from NORMAL to EXPANDED, and that makes the mod save the mended
        // values.
        game.press(78);
        Properties saved = game.config();
        assertEquals(List.of("72", "78", "-1", "EXPANDED", "1.6", "0"), List.of(saved.getProperty("keyToggle"),
                saved.getProperty("keyMode"), saved.getProperty("keyTheme"), saved.getProperty("mode"),
                saved.getProperty("scale"), saved.getProperty("minimapReserve")));
        Path config = game.dir.resolve("config");
        // The backup holds the file as it was before that save.
        assertEquals("500", Game.load(config.resolve("daytimehud.properties.bak")).getProperty("keyToggle"));
        assertFalse(Files.exists(config.resolve("daytimehud.properties.tmp")));
    }

    private Properties startDamaged(String name, String backup) throws Exception {
        Path config = Files.createDirectories(dir.resolve(name).resolve("config"));
        Files.writeString(config.resolve("daytimehud.properties.bak"), backup);
        return Game.withConfig(dir.resolve(name), "hudEnabled=maybe").config();
    }
}
