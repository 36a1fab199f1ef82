// Stand-in for the game and for the Fabric loader's development launch, written for this mod's
// runs and tests (not the game's code): it finds the mods through their fabric.mod.json, starts
// their client entrypoints, and draws the HUD elements and the open screen in a Swing window.
package net.minecraft;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;

public final class StandInGame {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    public static final int KEY_ESCAPE = 256;

    /** The HUD elements in the order they are drawn; Fabric API's registry edits it. */
    public static final List<Map.Entry<class_2960, HudElement>> HUD = new ArrayList<>();

    private static final boolean[] KEYS = new boolean[349];
    private static boolean mouseDown;
    // The game's GUI scale option; the mod's settings screen fits 854 x 480 only at scale 1.
    static int guiScale;
    private static class_310 client;

    private StandInGame() {
    }

    public static void main(String[] args) throws Exception {
        start(args);
        SwingUtilities.invokeLater(StandInGame::openWindow);
    }

    /**
     * Does what the game and its loader do before the first frame: reads the arguments, finds the
     * mods, sets up the client with a world and a player, and calls each client entrypoint.
     */
    public static class_310 start(String... args) throws ReflectiveOperationException, IOException {
        Path gameDir = Path.of("run");
        String language = "en_us";
        long time = 0L;
        double[] pos = {0.5, 64.0, 0.5};
        float health = 20.0f;
        guiScale = 2;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--lang" -> language = args[++i];
                case "--time" -> time = Long.parseLong(args[++i]);
                case "--pos" -> {
                    for (int axis = 0; axis < 3; axis++) pos[axis] = Double.parseDouble(args[++i]);
                }
                case "--health" -> health = Float.parseFloat(args[++i]);
                case "--guiScale" -> guiScale = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }

        // As in Fabric's development launch, every fabric.mod.json on the class path is one mod.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Set<String> modIds = new LinkedHashSet<>();
        List<String> entrypoints = new ArrayList<>();
        Enumeration<URL> found = loader.getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                modIds.add(mod.get("id").getAsString());
                JsonObject points = mod.getAsJsonObject("entrypoints");
                if (points != null && points.has("client")) {
                    for (JsonElement point : points.getAsJsonArray("client")) entrypoints.add(point.getAsString());
                }
            }
        }
        new FabricLoader(gameDir, modIds);

        HUD.clear();
        HUD.add(Map.entry(class_2960.method_60655("minecraft", "hotbar"), (context, delta) -> { }));
        HUD.add(Map.entry(VanillaHudElements.CHAT, (context, delta) -> { }));
        HUD.add(Map.entry(class_2960.method_60655("minecraft", "subtitles"), (context, delta) -> { }));

        client = new class_310();
        client.field_1687 = new class_638(time);
        client.field_1724 = new class_746(pos[0], pos[1], pos[2], health);
        client.field_1772 = new class_327();
        // Integer division rounds the GUI size down; the game rounds a partial pixel up, so at
        // scale 3 the width is 284 here but 285 in the game.
        client.field_1704 = new class_1041(1L, WIDTH / guiScale, HEIGHT / guiScale);
        client.field_1690 = new class_315(language);

        for (String entrypoint : entrypoints) {
            Class<?> type = Class.forName(entrypoint, true, loader);
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        return client;
    }

    /** Advances the world's time, except while the open screen pauses the game. */
    public static void tick(int ticks) {
        class_437 screen = client.field_1755;
        if (screen != null && screen.method_25421()) return;
        client.field_1687.timeOfDay += ticks;
        client.field_1687.time += ticks;
    }

    /** One frame: a plain background, the HUD elements in their order, then the open screen. */
    public static void drawFrame(class_332 context, int mouseX, int mouseY) {
        context.method_25294(0, 0, client.field_1704.method_4486(), client.field_1704.method_4502(), 0xff6a8caf);
        for (Map.Entry<class_2960, HudElement> element : List.copyOf(HUD)) {
            // Every element gets a tick delta of 0, where the game passes the partial tick.
            element.getValue().render(context, 0.0f);
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, mouseX, mouseY, 0.0f);
        }
    }

    /** A key of the window, by its GLFW code. Esc opens the pause screen or closes the open one. */
    public static void key(int key, boolean down) {
        if (key < 0 || key >= KEYS.length) return;
        boolean pressed = down && !KEYS[key];
        KEYS[key] = down;
        if (pressed && key == KEY_ESCAPE) {
            if (client.field_1755 == null) {
                client.method_1507(new class_437(class_2561.method_30163("Game Menu")));
            } else {
                client.field_1755.method_25419();
            }
        }
    }

    public static void mouse(boolean down) {
        mouseDown = down;
    }

    public static boolean isKeyDown(int key) {
        return key >= 0 && key < KEYS.length && KEYS[key];
    }

    public static boolean isMouseDown() {
        return mouseDown;
    }

    private static void openWindow() {
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] mouse = new int[2];
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.drawImage(frame, 0, 0, null);
            }
        };
        panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        panel.setFocusable(true);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                key(glfwKey(event), true);
            }

            @Override
            public void keyReleased(KeyEvent event) {
                key(glfwKey(event), false);
            }
        });
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                mouseMoved(event);
                if (event.getButton() == MouseEvent.BUTTON1) mouse(true);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                if (event.getButton() == MouseEvent.BUTTON1) mouse(false);
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                mouse[0] = event.getX() / guiScale;
                mouse[1] = event.getY() / guiScale;
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                mouseMoved(event);
            }
        };
        panel.addMouseListener(mouseAdapter);
        panel.addMouseMotionListener(mouseAdapter);

        JFrame window = new JFrame("Minecraft (stand-in)");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setResizable(false);
        window.add(panel);
        window.pack();
        window.setVisible(true);
        panel.requestFocusInWindow();

        // 20 ticks a second, carried over between frames so none is lost.
        long[] last = {System.nanoTime(), 0L};
        new Timer(16, event -> {
            long now = System.nanoTime();
            last[1] += now - last[0];
            last[0] = now;
            int ticks = (int) (last[1] / 50_000_000L);
            last[1] -= ticks * 50_000_000L;
            tick(ticks);
            drawFrame(new class_332(frame), mouse[0], mouse[1]);
            panel.repaint();
        }).start();
    }

    // Letters, digits and punctuation share their codes with GLFW; the rest are mapped here.
    private static int glfwKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) return 290 + code - KeyEvent.VK_F1;
        return switch (code) {
            case KeyEvent.VK_ESCAPE -> KEY_ESCAPE;
            case KeyEvent.VK_ENTER -> 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_INSERT -> 260;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_PAGE_UP -> 266;
            case KeyEvent.VK_PAGE_DOWN -> 267;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_CAPS_LOCK -> 280;
            case KeyEvent.VK_SHIFT -> 340;
            case KeyEvent.VK_CONTROL -> 341;
            case KeyEvent.VK_ALT -> 342;
            case KeyEvent.VK_BACK_QUOTE -> 96;
            case KeyEvent.VK_QUOTE -> 39;
            // Other keys keep their AWT code, unlike the game's GLFW codes: numpad 0 (AWT 96)
            // arrives as GLFW's grave accent.
            default -> code;
        };
    }
}
