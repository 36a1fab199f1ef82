package com.ralrotix.daytimehud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {
    @TempDir
    Path dir;

    @Test
    void hudShowsEnglishTextsAndAnUnknownLanguageFallsBackToEnglish() throws Exception {
        for (String language : List.of("en_us", "eo_uy")) {
            Game game = Game.start(dir.resolve(language), "--lang", language, "--time", "6000", "--pos", "1", "2", "3");
            assertEquals(List.of("Day 0  •  12:00", "X 1  Y 2  Z 3", "Sunset: 5:00", "World 0:05", "Full moon"),
                    game.frame(), language);
        }
    }
}
