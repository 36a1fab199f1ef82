/*
 * Checks that the HUD and the settings screen follow the game's language. Also checks that every
 * file under assets/daytimehud/lang has the keys of en_us, with the same placeholders in the same
 * order, and that each text formats without error.
 */
package com.ralrotix.daytimehud;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {
    /**
     * Matches a percent sign, optional digits and a lowercase letter or a percent sign, such as
     * %s, %d, %2d or %%.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[0-9]*[a-z%]");

    @TempDir
    Path dir;

    @Test
    void textFollowsTheGamesLanguageAndAnUnknownOneFallsBackToEnglish() throws Exception {
        // The mod has no eo_uy file, so that language must give the same English texts as en_us.
        for (String language : List.of("en_us", "eo_uy")) {
            Game game = Game.start(dir.resolve(language), "--lang", language, "--time", "6000", "--pos", "1", "2", "3");
            assertEquals(List.of("Day 0  •  12:00", "X 1  Y 2  Z 3", "Sunset: 5:00", "World 0:05", "Full moon"),
                    game.frame(), language);
        }
        for (String[] c : new String[][]{{"pt_br", "Brasil", "Configurações"}, {"pt_pt", "Portugal", "Definições"}}) {
            Game game = Game.start(dir.resolve(c[0]), "--lang", c[0]);
            // 75 is K, the key that opens the settings screen.
            game.press(75);
            List<String> texts = game.frame();
            // Each Portuguese variant must pick its own file.
            assertTrue(texts.contains("Idioma: Português (" + c[1] + ")")
                    && texts.contains(c[2] + " do DayTimeHUD"), texts.toString());
        }
    }

    @Test
    void everyLanguageFileHasEveryKeyWithTheSamePlaceholders() throws Exception {
        Path folder = Path.of(getClass().getResource("/assets/daytimehud/lang").toURI());
        Properties english = Game.load(folder.resolve("en_us.properties"));
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.toList();
        }
        // Adding or removing a language file changes this count.
        assertEquals(36, files.size());
        for (Path file : files) {
            Properties language = Game.load(file);
            assertEquals(english.keySet(), language.keySet(), file.toString());
            for (String key : english.stringPropertyNames()) {
                String pattern = language.getProperty(key);
                List<String> placeholders = placeholders(english.getProperty(key));
                assertEquals(placeholders, placeholders(pattern), file + " " + key);
                // The arguments the code gives: numbers for %d, texts for %s.
                Object[] args = placeholders.stream().map(p -> p.endsWith("d") ? (Object) 7L : "x").toArray();
                // Locale.ROOT keeps the result independent of the machine's locale.
                assertDoesNotThrow(() -> String.format(Locale.ROOT, pattern, args), file + " " + key);
            }
        }
    }

    private static List<String> placeholders(String pattern) {
        List<String> found = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        while (matcher.find()) found.add(matcher.group());
        return found;
    }
}
