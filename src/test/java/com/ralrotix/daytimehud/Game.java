package com.ralrotix.daytimehud;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.StandInGame;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Starts the stand-in game with the mod in a game directory, and records what its frames draw. */
final class Game {
    final Path dir;
    final class_310 client;
    final List<String> texts = new ArrayList<>();
    /** Each fill as {x1, y1, x2, y2, argb, translateX, translateY}: local units and where the matrix puts 0, 0. */
    final List<int[]> fills = new ArrayList<>();

    private Game(Path dir, String... args) throws Exception {
        this.dir = dir;
        // The game directory goes first, so a --gameDir in args would win as the later value.
        client = StandInGame.start(Stream.concat(Stream.of("--gameDir", dir.toString()), Stream.of(args))
                .toArray(String[]::new));
    }

    static Game start(Path dir, String... args) throws Exception {
        return new Game(dir, args);
    }

    /** Starts with this settings file already in the game directory. */
    static Game withConfig(Path dir, String config, String... args) throws Exception {
        // The mod reads this file from the loader's config directory under the game directory.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/daytimehud.properties"), config);
        return new Game(dir, args);
    }

    List<String> frame() {
        return frame(0, 0);
    }

    /**
     * Returns the recording list itself, which the next frame clears; copy it to keep it.
     */
    List<String> frame(int mouseX, int mouseY) {
        texts.clear();
        fills.clear();
        StandInGame.drawFrame(new class_332(new BufferedImage(StandInGame.WIDTH, StandInGame.HEIGHT,
                BufferedImage.TYPE_INT_ARGB)) {
            @Override
            public void method_25294(int x1, int y1, int x2, int y2, int argb) {
                // The translation is taken as the matrix stands when this fill is made.
                fills.add(new int[]{x1, y1, x2, y2, argb, (int) method_51448().m20(), (int) method_51448().m21()});
                super.method_25294(x1, y1, x2, y2, argb);
            }

            @Override
            public void method_51433(class_327 renderer, String text, int x, int y, int argb, boolean shadow) {
                texts.add(text);
                super.method_51433(renderer, text, x, y, argb, shadow);
            }
        }, mouseX, mouseY);
        return texts;
    }

    /** Holds a key for one frame, as the mod polls keys once a frame. */
    void press(int key) {
        StandInGame.key(key, true);
        frame();
        // Releasing and drawing again lets the next press of the same key count as a new one.
        StandInGame.key(key, false);
        frame();
    }

    /**
     * Hovers first, so the screen knows the spot before the button goes down.
     */
    void click(int x, int y) {
        frame(x, y);
        StandInGame.mouse(true);
        frame(x, y);
        StandInGame.mouse(false);
        frame(x, y);
    }

    Properties config() throws IOException {
        return load(dir.resolve("config/daytimehud.properties"));
    }

    /**
     * A missing file throws NoSuchFileException.
     */
    static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
