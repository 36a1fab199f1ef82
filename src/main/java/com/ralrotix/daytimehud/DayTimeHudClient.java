/*
 * Draws a Minecraft client HUD box showing the in-game day, clock, coordinates, a countdown to
 * sunset or sunrise, total world time and the moon phase. It also provides an in-game settings
 * screen, hotkeys and a properties file for its options. Every game, Fabric and GLFW member is
 * reached through reflection by trying a list of names in order, so most lookups return null and
 * simply hide a value instead of failing. Each frame the registered HUD element calls renderHud.
 * renderHud reads game state into a HudSnapshot, turns it into localized lines in HudRenderData,
 * and lays out and draws the box with renderHudBox. One static CONFIG is shared by the HUD, the
 * hotkeys, the settings screen and the load and save code, and most changes only mark a debounced
 * save that flushScheduledSaveIfNeeded later writes.
 */
package com.ralrotix.daytimehud;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;

/**
 * Every field and helper is static. The only instance entry point is onInitializeClient. The
 * settings screen reaches this class through the public static methods renderSettingsScreen,
 * consumeSettingsCloseRequest and onSettingsClosed, so all UI state lives in the static fields
 * below.
 */
public final class DayTimeHudClient implements ClientModInitializer {
    private static final String MOD_ID = "daytimehud";
    private static final String VERSION = "1.0.0";

    /**
     * buildSnapshot splits the raw day counter by this value into a whole day number and a tick
     * within the day from 0 to 23999.
     */
    private static final int TICKS_PER_DAY = 24_000;

    /**
     * isKeyPressed and isMousePressed compare the integer returned by GLFW against this value, so
     * any other state counts as not pressed.
     */
    private static final int GLFW_PRESS = 1;
    private static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    private static final int KEY_ESCAPE = 256;

    /**
     * Default bindings for the five hotkey actions. HudConfig.reset, defaultKey and the load
     * fallbacks in tryLoadConfig all use them.
     */
    private static final int KEY_H = 72;
    private static final int KEY_K = 75;
    private static final int KEY_N = 78;
    private static final int KEY_O = 79;
    private static final int KEY_P = 80;

    /**
     * The single mutable options object. Rendering reads it, and hotkeys, settings rows, the
     * preview drag and loading write to it, all without copying.
     */
    private static final HudConfig CONFIG = new HudConfig();
    /**
     * Holds the key state seen for each action on the previous frame. handleHotkeys fires an
     * action only when this changes from false to true, so holding a key fires it once.
     */
    private static final EnumMap<HotkeyAction, Boolean> LAST_ACTION_STATE =
            new EnumMap<>(HotkeyAction.class);

    /**
     * Shared by the HUD callback and the settings screen. After the first caught failure, later
     * failures print nothing, so an error that repeats every frame logs a single stack trace.
     */
    private static volatile boolean renderErrorPrinted;
    /**
     * Set before the load is tried, so loadSprites never retries, even when the first attempt
     * threw.
     */
    private static volatile boolean resourcesLoaded;

    private static Sprite sunSprite;
    /**
     * Indexed by moon phase 0 to 7, as computed in buildSnapshot. An entry stays null if loading
     * threw before reaching it, and renderHudBox then skips the icon.
     */
    private static final Sprite[] moonSprites = new Sprite[8];

    /**
     * Wall-clock deadline for the current notification. renderNotificationOnly draws nothing once
     * the current time passes it.
     */
    private static long notificationUntilMs;
    private static String notificationText = "";

    /**
     * Start time of the HUD fade-in. It stays 0 until the first level is seen, and renderHudBox
     * reads 0 as "no fade".
     */
    private static long worldFadeStartedMs;
    /**
     * Compared by reference. Any new level object restarts the fade and clears day tracking.
     */
    private static Object lastLevelIdentity;
    /**
     * Long.MIN_VALUE means no day has been seen yet for the current level, so the next frame sets
     * a baseline and does not count a new day.
     */
    private static long lastRenderedDay = Long.MIN_VALUE;
    /**
     * While the current time is below this value, renderHudBox pulses a highlight strip along the
     * top of the box.
     */
    private static long newDayAnimationUntilMs;
    /**
     * Detected once at startup. When true, resolveHudBounds reserves at least 96 px at the top
     * right even if the configured reserve is smaller.
     */
    private static boolean knownMinimapInstalled;

    /**
     * Refreshed from the game options at the start of every HUD and settings frame, so tr follows
     * a language change immediately.
     */
    private static Lang currentLang = Lang.ENGLISH;

    /**
     * Index of the settings page, from 0 to 3. The arrow buttons wrap it with floorMod.
     */
    private static int settingsPage;
    /**
     * Mouse state from the previous settings frame. A click is a change from up to down, so this
     * starts as true when the screen opens, which ignores a button that is already held.
     */
    private static boolean settingsLastMouseDown;
    /**
     * Set by the Done button and cleared when read by consumeSettingsCloseRequest.
     */
    private static boolean settingsCloseRequested;
    /**
     * Reset at the start of each settings frame. Any widget that takes the click sets it, so the
     * same click cannot also start a preview drag.
     */
    private static boolean settingsClickConsumed;
    /**
     * The slider that captured the last press. It keeps following the mouse while the button stays
     * down, even outside its row, until the button is released.
     */
    private static SliderId activeSlider;
    /**
     * True while the preview box is being dragged. The offsets keep the grab point under the
     * cursor.
     */
    private static boolean previewDragging;
    private static double previewDragOffsetX;
    private static double previewDragOffsetY;
    /**
     * The action whose new key is being captured, or null when no capture is running.
     */
    private static HotkeyAction waitingForHotkey;
    /**
     * Blocks key capture until a frame in which no key is down, so a key already held when capture
     * begins is not taken as the new binding.
     */
    private static boolean waitForAllKeysReleased;
    /**
     * Previous pressed state for each key code from 0 to 348, the same upper bound that
     * validateHotkeys accepts. updateHotkeyCapture uses it to detect new presses.
     */
    private static final boolean[] SETTINGS_KEY_STATES = new boolean[349];

    /**
     * Deadline of a pending debounced save. 0 means nothing is pending.
     */
    private static long settingsSaveDueMs;

    @Override
    public void onInitializeClient() {
        // Config and sprites are loaded before the HUD element is registered, because the first
        // render reads both.
        loadConfig();
        loadSprites();
        knownMinimapInstalled = detectMinimapMod();
        // Every action starts as released, so a key already held on the first frame counts as a
        // press.
        for (HotkeyAction action : HotkeyAction.values()) {
            LAST_ACTION_STATE.put(action, false);
        }

        try {
            Class<?> registryClass = Class.forName(
                    "net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry"
            );
            Class<?> elementClass = Class.forName(
                    "net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement"
            );
            Class<?> vanillaClass = Class.forName(
                    "net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements"
            );

            // The value of the CHAT constant is an identifier. Its runtime class is used as the
            // identifier type, both to build this mod's id and to look up attachElementBefore.
            Object beforeElement = vanillaClass.getField("CHAT").get(null);
            Class<?> identifierClass = beforeElement.getClass();
            Object ourId = createIdentifier(identifierClass, MOD_ID, "day_time");

            // Object methods are answered locally, so the proxy can be logged, hashed and compared
            // without calling renderHud.
            InvocationHandler hudHandler = (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "toString" -> "DayTimeHudElement";
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    };
                }

                // Any other call with at least one argument is treated as the render callback,
                // with args[0] as the draw context. Render errors are swallowed here so one bad
                // frame cannot break the game's HUD pass.
                if (args != null && args.length >= 1) {
                    try {
                        renderHud(args[0]);
                    } catch (Throwable renderError) {
                        if (!renderErrorPrinted) {
                            renderErrorPrinted = true;
                            System.err.println("[DayTimeHUD] Не удалось отрисовать HUD:");
                            renderError.printStackTrace();
                        }
                    }
                }
                return null;
            };

            // The proxy is created in the class loader of the HudElement interface, so the
            // registry accepts it as that type.
            Object hudElement = Proxy.newProxyInstance(
                    elementClass.getClassLoader(),
                    new Class<?>[]{elementClass},
                    hudHandler
            );

            Method attach = registryClass.getMethod(
                    "attachElementBefore",
                    identifierClass,
                    identifierClass,
                    elementClass
            );
            // Static call that places the new element directly before the chat layer, under the id
            // daytimehud:day_time.
            attach.invoke(null, beforeElement, ourId, hudElement);

            System.out.println("[DayTimeHUD] v" + VERSION + " запущен. HUD зарегистрирован.");
        } catch (Throwable e) {
            System.err.println("[DayTimeHUD] Ошибка запуска мода:");
            e.printStackTrace();
        }
    }

    /**
     * Builds a namespaced identifier in three stages: known static factory names, then any static
     * factory that takes two Strings, then a constructor that takes two Strings.
     */
    private static Object createIdentifier(Class<?> identifierClass, String namespace, String path)
            throws ReflectiveOperationException {
        // A named factory is used only if it is static and returns the identifier type. A missing
        // name just moves on to the next one.
        for (String name : List.of("fromNamespaceAndPath", "of", "method_60655")) {
            try {
                Method method = identifierClass.getDeclaredMethod(name, String.class, String.class);
                if (Modifier.isStatic(method.getModifiers())
                        && identifierClass.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    return method.invoke(null, namespace, path);
                }
            } catch (NoSuchMethodException ignored) {
            }
        }

        // Scans the whole class hierarchy. The first matching factory that returns a non-null
        // result wins, and reflective failures are skipped.
        for (Method method : allMethods(identifierClass)) {
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers())
                    || !identifierClass.isAssignableFrom(method.getReturnType())
                    || !Arrays.equals(params, new Class<?>[]{String.class, String.class})) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object result = method.invoke(null, namespace, path);
                if (result != null) return result;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Last resort. If no such constructor exists, NoSuchMethodException reaches the catch in
        // onInitializeClient and the HUD is not registered.
        Constructor<?> constructor = identifierClass.getDeclaredConstructor(String.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(namespace, path);
    }

    /**
     * Loads the sun image and the eight moon-phase images from the mod's own resources into pixel
     * arrays, which drawSprite later draws pixel by pixel.
     */
    private static void loadSprites() {
        if (resourcesLoaded) return;
        resourcesLoaded = true;

        try {
            // Loads the sun first, then moon_0 to moon_7. A failure stops the loop, so later moon
            // phases stay null.
            sunSprite = readSprite("/assets/daytimehud/sun.png");
            for (int i = 0; i < moonSprites.length; i++) {
                moonSprites[i] = readSprite("/assets/daytimehud/moon_" + i + ".png");
            }
        } catch (Throwable e) {
            System.err.println("[DayTimeHUD] Не удалось загрузить иконки HUD:");
            e.printStackTrace();
        }
    }

    /**
     * Both a missing resource and an image that ImageIO cannot decode become an IOException, and
     * loadSprites reports it.
     */
    private static Sprite readSprite(String resourcePath) throws IOException {
        try (InputStream stream = DayTimeHudClient.class.getResourceAsStream(resourcePath)) {
            if (stream == null) throw new IOException("Ресурс не найден: " + resourcePath);
            BufferedImage image = ImageIO.read(stream);
            if (image == null) throw new IOException("Не удалось прочитать PNG: " + resourcePath);
            return Sprite.from(image);
        }
    }

    /**
     * Runs once per HUD frame. It handles hotkeys, decides whether the box is visible, detects a
     * change of level or day, then builds and draws the box and any notification.
     */
    private static void renderHud(Object context) throws ReflectiveOperationException {
        Object minecraft = getMinecraftInstance();
        if (minecraft == null) return;

        updateLanguage(minecraft);
        // The settings screen is recognised by comparing class names, not by an instanceof check.
        Object currentScreen = getDirectFieldValue(minecraft, "field_1755", "currentScreen", "screen");
        boolean settingsScreenOpen = currentScreen != null
                && currentScreen.getClass().getName().equals(DayTimeHudSettingsScreen.class.getName());

        // Hotkeys are polled even while the HUD is disabled, so the toggle key can turn it back
        // on. While any other screen is open, the key edges are cleared instead.
        if (!settingsScreenOpen) {
            handleHotkeys(minecraft, currentScreen == null);
        }

        // A disabled HUD still draws notifications during normal play, so the "disabled" message
        // from the toggle key is visible.
        if (!CONFIG.hudEnabled) {
            if (currentScreen == null) {
                renderNotificationOnly(context, minecraft);
            }
            return;
        }

        // The settings screen draws its own preview, so the live box is skipped there whatever
        // autoHideMenus says.
        if (settingsScreenOpen) return;
        if (currentScreen != null && CONFIG.autoHideMenus) return;

        Object level = getDirectFieldValue(minecraft, "field_1687", "level", "world");
        Object player = getDirectFieldValue(minecraft, "field_1724", "player");
        // No level or player, for example on the title screen, means there is nothing to show.
        if (level == null || player == null) return;
        if (CONFIG.autoHideDeath && isPlayerDead(player)) return;

        // A new level object restarts the fade-in and clears the day baseline, so switching worlds
        // is not reported as a new day.
        if (lastLevelIdentity != level) {
            lastLevelIdentity = level;
            worldFadeStartedMs = System.currentTimeMillis();
            lastRenderedDay = Long.MIN_VALUE;
        }

        HudSnapshot snapshot = buildSnapshot(level, player);
        if (snapshot == null) return;

        // Fires only when the day number rises between frames. Example: 5 then 6 starts an 1800 ms
        // flash and a notification. Turning time backwards fires nothing.
        if (lastRenderedDay != Long.MIN_VALUE && snapshot.passedDays > lastRenderedDay) {
            newDayAnimationUntilMs = System.currentTimeMillis() + 1_800L;
            showNotification(tr("notification.new_day", snapshot.passedDays));
        }
        lastRenderedDay = snapshot.passedDays;

        // Read only after the day check, so a missing font still leaves day tracking correct.
        Object font = getDirectFieldValue(minecraft, "field_1772", "font", "textRenderer");
        if (font == null) return;

        IntSize screen = getScreenSize(minecraft);
        HudRenderData data = buildRenderData(snapshot);
        // The live HUD passes preview=false, which turns on overlap avoidance, the fade-in and the
        // new-day flash.
        renderHudBox(context, font, screen, data, snapshot, false);
        renderNotificationOnly(context, minecraft);
    }

    /**
     * Converts the level's time and the player's position into one immutable record. It returns
     * null only when the day time cannot be read, and renderHud then skips the frame.
     */
    private static HudSnapshot buildSnapshot(Object level, Object player) {
        Long rawDayTime = tryInvokeLong(level, "method_8532", "getDayTime", "getTimeOfDay");
        if (rawDayTime == null) return null;

        long dayTime = rawDayTime;
        Long rawGameTime = tryInvokeLong(level, "method_8510", "getTime", "getGameTime");
        // Without a separate game-time reading, the day counter clamped at 0 stands in for elapsed
        // world time.
        long gameTime = rawGameTime != null ? rawGameTime : Math.max(0L, dayTime);
        // floorDiv and floorMod keep negative counters consistent. dayTime -1 gives day -1 and
        // tick 23999, not day 0 and tick -1.
        long passedDays = Math.floorDiv(dayTime, TICKS_PER_DAY);
        int dayFraction = Math.floorMod(dayTime, TICKS_PER_DAY);
        // Always in the range 0 to 7, so it can index moonSprites and the keys moon.0 to moon.7.
        int moonPhase = Math.floorMod(passedDays, 8);

        // Tick 0 is 06:00. A day maps to 1440 minutes, shifted by six hours. Example: tick 6000
        // gives 360 minutes, so hour (6+6)%24 = 12 and minute 0. Tick 18000 gives hour 0.
        int minecraftMinutes = (int) (dayFraction * 1_440L / TICKS_PER_DAY);
        int hour = ((minecraftMinutes / 60) + 6) % 24;
        int minute = minecraftMinutes % 60;

        int blockX = 0;
        int blockY = 0;
        int blockZ = 0;
        boolean coordsReady = false;
        // Coordinates are shown only if all three readings succeed. Otherwise formatCoordinates
        // prints the "unavailable" text.
        Double x = tryInvokeDouble(player, "method_23317", "getX");
        Double y = tryInvokeDouble(player, "method_23318", "getY");
        Double z = tryInvokeDouble(player, "method_23321", "getZ");
        if (x != null && y != null && z != null) {
            // floor, not a cast, so negative positions round toward the block the player stands
            // in. x = -0.5 gives block -1.
            blockX = (int) Math.floor(x);
            blockY = (int) Math.floor(y);
            blockZ = (int) Math.floor(z);
            coordsReady = true;
        }

        // Ticks 0 to 11999 count as day and count down to 12000. The rest count down to 24000.
        // Adding 19 rounds up to whole seconds at 20 ticks per second: 10 ticks left gives
        // (10+19)/20 = 1 second, not 0.
        boolean day = dayFraction < 12_000;
        int rawSecondsLeft = day ? (12_000 - dayFraction + 19) / 20 : (TICKS_PER_DAY - dayFraction + 19) / 20;
        long secondsLeft = Math.max(0L, rawSecondsLeft);

        // World time comes from total game ticks. 600000 ticks is 30000 seconds, which is 8 hours
        // and 20 minutes.
        long totalSeconds = Math.max(0L, gameTime / 20L);
        long worldHours = totalSeconds / 3600L;
        long worldMinutes = (totalSeconds % 3600L) / 60L;

        return new HudSnapshot(
                dayTime, dayFraction, passedDays, moonPhase, hour, minute,
                coordsReady, blockX, blockY, blockZ,
                day, secondsLeft / 60L, secondsLeft % 60L, worldHours, worldMinutes
        );
    }

    /**
     * Builds the text lines and their colors for the active mode and the enabled data toggles,
     * then picks the icon. Both the live HUD and the preview use it.
     */
    private static HudRenderData buildRenderData(HudSnapshot s) {
        String time = formatTime(s.hour24, s.minute);
        String coordinates = formatCoordinates(s);
        String moonName = tr("moon." + s.moonPhase);
        String nextEvent = s.daytime ? tr("sunset") : tr("sunrise");
        // Seconds are always padded to two digits, so 307 seconds reads "5:07" after the
        // translated event name.
        String countdown = nextEvent + ": " + s.eventMinutes + ":" + String.format(Locale.ROOT, "%02d", s.eventSeconds);
        String untilEvent = tr(s.daytime ? "until.sunset" : "until.sunrise", s.eventMinutes, s.eventSeconds);
        String worldTimeCompact = tr("world_time.compact", s.playedHours, s.playedMinutes);
        String worldTimeLong = tr("world_time.long", s.playedHours, s.playedMinutes);

        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // Minimal mode joins day, time and coordinates into one line with dividers, and puts the
        // countdown on a second line.
        if (CONFIG.mode == HudMode.MINIMAL) {
            StringBuilder line = new StringBuilder();
            if (CONFIG.showDay) line.append(tr("day.short", s.passedDays));
            if (CONFIG.showTime) {
                appendDivider(line);
                line.append(time);
            }
            if (CONFIG.showCoordinates) {
                appendDivider(line);
                line.append(coordinates);
            }
            // If every part is turned off, no joined line is added, so an all-off minimal HUD
            // falls through to the empty placeholder.
            if (!line.isEmpty()) {
                lines.add(line.toString());
                colors.add(timeTextColor());
            }
            if (CONFIG.showCountdown) {
                lines.add(countdown);
                colors.add(timeTextColor());
            }
        } else if (CONFIG.mode == HudMode.NORMAL) {
            // Normal mode keeps day and time together on one line, and gives every other enabled
            // value its own line with a short form.
            if (CONFIG.showDay || CONFIG.showTime) {
                StringBuilder line = new StringBuilder();
                if (CONFIG.showDay) line.append(tr("day.short", s.passedDays));
                if (CONFIG.showTime) {
                    appendDivider(line);
                    line.append(time);
                }
                lines.add(line.toString());
                colors.add(timeTextColor());
            }
            if (CONFIG.showCoordinates) {
                lines.add(coordinates);
                colors.add(primaryTextColor());
            }
            if (CONFIG.showCountdown) {
                lines.add(countdown);
                colors.add(timeTextColor());
            }
            if (CONFIG.showWorldTime) {
                lines.add(worldTimeCompact);
                colors.add(primaryTextColor());
            }
            if (CONFIG.showMoon) {
                lines.add(moonName);
                colors.add(moonTextColor());
            }
        } else {
            // Expanded mode, the only remaining value, puts each value on its own line inside a
            // labeled translation pattern. It uses the long countdown and world-time forms.
            if (CONFIG.showDay) {
                lines.add(tr("day.long", s.passedDays));
                colors.add(primaryTextColor());
            }
            if (CONFIG.showTime) {
                lines.add(tr("time.long", time));
                colors.add(timeTextColor());
            }
            if (CONFIG.showCoordinates) {
                lines.add(tr("coordinates.long", coordinates));
                colors.add(primaryTextColor());
            }
            if (CONFIG.showCountdown) {
                lines.add(untilEvent);
                colors.add(timeTextColor());
            }
            if (CONFIG.showWorldTime) {
                lines.add(worldTimeLong);
                colors.add(primaryTextColor());
            }
            if (CONFIG.showMoon) {
                lines.add(tr("moon.long", moonName));
                colors.add(moonTextColor());
            }
        }

        // Ensures at least one line, so the box always has a height and a visible message when
        // every toggle is off.
        if (lines.isEmpty()) {
            lines.add(tr("hud.empty"));
            colors.add(primaryTextColor());
        }

        // lines and colors are always filled in pairs, so colors[i] always belongs to lines[i].
        int[] colorArray = colors.stream().mapToInt(Integer::intValue).toArray();
        // The sun is shown by day and the current moon phase by night. The chosen sprite may be
        // null if loading failed.
        return new HudRenderData(lines.toArray(String[]::new), colorArray, moonName, worldTimeCompact,
                s.daytime ? sunSprite : moonSprites[s.moonPhase]);
    }

    /**
     * Adds a divider only between parts, never before the first one.
     */
    private static void appendDivider(StringBuilder line) {
        if (!line.isEmpty()) line.append("  •  ");
    }

    /**
     * 12-hour form maps hour 0 to 12 AM and hour 13 to 1 PM. The 24-hour form pads both fields to
     * two digits, for example 06:05.
     */
    private static String formatTime(int hour24, int minute) {
        if (CONFIG.timeFormat == TimeFormat.H12) {
            int hour = hour24 % 12;
            if (hour == 0) hour = 12;
            return String.format(Locale.ROOT, "%d:%02d %s", hour, minute, hour24 < 12 ? "AM" : "PM");
        }
        return String.format(Locale.ROOT, "%02d:%02d", hour24, minute);
    }

    /**
     * The chunk index is found with floorDiv by 16, so negative blocks land in the correct chunk.
     * Block -430 is in chunk -27, not -26.
     */
    private static String formatCoordinates(HudSnapshot s) {
        if (!s.coordinatesAvailable) return tr("unavailable");
        int chunkX = Math.floorDiv(s.blockX, 16);
        int chunkZ = Math.floorDiv(s.blockZ, 16);
        return switch (CONFIG.coordinateFormat) {
            case LABELED -> String.format(Locale.ROOT, "X %d  Y %d  Z %d", s.blockX, s.blockY, s.blockZ);
            case COMPACT -> String.format(Locale.ROOT, "%d  %d  %d", s.blockX, s.blockY, s.blockZ);
            case COMMAS -> String.format(Locale.ROOT, "%d, %d, %d", s.blockX, s.blockY, s.blockZ);
            case BRACKETS -> String.format(Locale.ROOT, "[%d, %d, %d]", s.blockX, s.blockY, s.blockZ);
            case CHUNK -> tr("coordinates.chunk", s.blockX, s.blockY, s.blockZ, chunkX, chunkZ);
        };
    }

    /**
     * Measures the lines, sizes and places the box, draws it with an optional matrix transform,
     * and returns its screen bounds after the slide offset. Preview calls skip the fade, the
     * new-day flash and overlap avoidance.
     */
    private static HudBounds renderHudBox(
            Object context,
            Object font,
            IntSize screen,
            HudRenderData data,
            HudSnapshot snapshot,
            boolean preview
    ) throws ReflectiveOperationException {
        int textWidth = 0;
        for (String line : data.lines) {
            textWidth = Math.max(textWidth, stringWidth(font, line));
        }

        // Minimal mode is tighter. Example in normal mode with 5 lines: height 11*5 + 5*2 + 1 =
        // 66, or 56 at scale 0.85.
        int lineHeight = CONFIG.mode == HudMode.MINIMAL ? 10 : 11;
        int padding = CONFIG.mode == HudMode.MINIMAL ? 4 : 6;
        int verticalPadding = CONFIG.mode == HudMode.MINIMAL ? 3 : 5;
        // Icon column width is padding, plus 16 px per icon scale, plus a 4 px gap. Normal mode
        // with scale-1 icons gives 6+16+4 = 26. Width is then text width plus 26 plus 6, but never
        // less than 120, or 205 in expanded mode.
        int iconAreaWidth = padding + (CONFIG.showIcons ? 16 * CONFIG.iconScale : 0) + (CONFIG.showIcons ? 4 : 0);
        int totalWidth = Math.max(
                textWidth + iconAreaWidth + padding,
                CONFIG.mode == HudMode.EXPANDED ? 205 : 120
        );
        int totalHeight = lineHeight * data.lines.length + verticalPadding * 2 + 1;
        // Scale is clamped again here, to the same range the slider and loader use, so an
        // out-of-range value cannot shrink the box to nothing.
        float scale = clamp(CONFIG.scale, 0.60f, 1.60f);
        int scaledWidth = Math.max(1, Math.round(totalWidth * scale));
        int scaledHeight = Math.max(1, Math.round(totalHeight * scale));

        HudBounds bounds = resolveHudBounds(screen, scaledWidth, scaledHeight, preview);
        long now = System.currentTimeMillis();
        float reveal = 1.0f;
        int slideOffset = 0;
        // Fade-in over 650 ms with an ease-out curve. At 325 ms the reveal is 0.875 and the box
        // sits round(0.125*14) = 2 px above its final place.
        if (!preview && CONFIG.animations && worldFadeStartedMs > 0L) {
            reveal = easeOut(clamp((now - worldFadeStartedMs) / 650.0f, 0.0f, 1.0f));
            slideOffset = Math.round((1.0f - reveal) * 14.0f);
        }

        int x = bounds.x;
        int y = bounds.y - slideOffset;

        // The tint follows the time of day and is scaled by the opacity setting. A disabled
        // background gives alpha 0, and the fill below is then skipped.
        int background = CONFIG.showBackground
                ? applyAlpha(dynamicBackgroundColor(snapshot.ticksToday, now), CONFIG.backgroundAlpha * reveal)
                : 0;
        // The border is drawn a little more opaque than the background, capped at fully opaque,
        // and fades in with the box.
        int border = applyAlpha(CONFIG.theme.borderColor, Math.min(1.0f, CONFIG.backgroundAlpha + 0.15f) * reveal);

        // When the transform is applied, drawing happens at the origin in unscaled units and the
        // matrix moves and scales it. Otherwise the box is drawn directly at its screen position,
        // using its scaled size.
        boolean transformed = pushTransform(context, x, y, scale);
        int drawX = transformed ? 0 : x;
        int drawY = transformed ? 0 : y;
        int drawWidth = transformed ? totalWidth : scaledWidth;
        int drawHeight = transformed ? totalHeight : scaledHeight;

        try {
            if (((background >>> 24) & 0xff) != 0) {
                fill(context, drawX, drawY, drawX + drawWidth, drawY + drawHeight, background);
            }
            drawBorder(context, drawX, drawY, drawWidth, drawHeight, border);

            // Pulses between 0.16 and 0.40 of full alpha along the top inner strip until the
            // new-day deadline passes.
            if (!preview && CONFIG.animations && now < newDayAnimationUntilMs) {
                double pulse = (Math.sin(now / 75.0) + 1.0) / 2.0;
                int flash = applyAlpha(0xffffffff, 0.16f + (float) pulse * 0.24f);
                fill(context, drawX + 1, drawY + 1, drawX + drawWidth - 1, drawY + 3, flash);
            }

            int textY = drawY + verticalPadding;
            int iconX = drawX + padding;
            int textX = drawX + iconAreaWidth;

            // Each line is drawn 11 px (10 in minimal mode) below the previous one, with its alpha
            // scaled by the fade-in.
            for (int i = 0; i < data.lines.length; i++) {
                drawString(context, font, data.lines[i], textX, textY + lineHeight * i,
                        applyAlpha(data.colors[i], reveal), true);
            }

            if (CONFIG.showIcons && data.currentIcon != null) {
                // At night, with animations on, a faint pulsing square in the moon text color is
                // drawn behind the icon.
                if (CONFIG.animations && !snapshot.daytime) {
                    int glow = applyAlpha(moonTextColor(), (0.10f + 0.08f * (float) Math.sin(now / 260.0)) * reveal);
                    fill(context, iconX - 1, textY - 2, iconX + 16 * CONFIG.iconScale + 1,
                            textY + 16 * CONFIG.iconScale, glow);
                }
                drawSprite(context, data.currentIcon, iconX, textY - 2, CONFIG.iconScale, reveal);
            }
        } finally {
            // Pops only the matrix this call pushed, even if drawing threw.
            if (transformed) popTransform(context);
        }

        return new HudBounds(x, y, scaledWidth, scaledHeight);
    }

    /**
     * Picks the top-left corner: from the preset or the custom fraction, then shifted away from
     * other HUD elements if enabled, then kept at least 7 px inside the screen.
     */
    private static HudBounds resolveHudBounds(IntSize screen, int width, int height, boolean preview) {
        int margin = 7;
        int x;
        int y;

        if (CONFIG.position == HudPosition.CUSTOM) {
            // A custom position stores fractions of the free space. Screen 427 wide with a 112 px
            // box leaves 315, and customX 0.5 gives x = round(157.5) = 158.
            x = Math.round(CONFIG.customX * Math.max(1, screen.width - width));
            y = Math.round(CONFIG.customY * Math.max(1, screen.height - height));
        } else {
            x = CONFIG.position.resolveX(screen.width, width);
            y = CONFIG.position.resolveY(screen.height, height);
        }

        // The box counts as "right" when its center is past the screen middle, and "upper" when
        // its top edge is above the middle.
        if (!preview && CONFIG.avoidOverlap) {
            boolean right = x + width / 2 > screen.width / 2;
            boolean upper = y < screen.height / 2;
            boolean lower = !upper;
            int reserve = knownMinimapInstalled
                    ? Math.max(96, CONFIG.minimapReserve)
                    : CONFIG.minimapReserve;

            // Top-right boxes are pushed down past the minimap reserve. With a known minimap mod
            // and reserve 0, y moves from 7 down to 96.
            if (right && upper && reserve > 0) {
                y = Math.max(y, reserve);
            }

            // Lower boxes are lifted, 74 px on the left and 44 px on the right.
            if (!right && lower) {
                y = y - 74;
            } else if (right && lower) {
                y = y - 44;
            }
        }

        // The inner max keeps the upper bound at least equal to the margin, so a box wider than
        // the screen is pinned at x = 7.
        x = clamp(x, margin, Math.max(margin, screen.width - width - margin));
        y = clamp(y, margin, Math.max(margin, screen.height - height - margin));
        return new HudBounds(x, y, width, height);
    }

    /**
     * Background tint by tick. Ticks above 22000 fade from night toward day, on through sunrise at
     * 0 to full day at 2000, 10000 to 13000 go day to sunset, and 13000 to 15000 go sunset to
     * night. Everything else is night. With animations off, the theme's flat background is used.
     */
    private static int dynamicBackgroundColor(int ticks, long now) {
        int base = CONFIG.theme.backgroundColor;
        if (!CONFIG.animations) return base;

        int day = CONFIG.theme.dayBackgroundColor;
        int sunset = CONFIG.theme.sunsetBackgroundColor;
        int night = CONFIG.theme.nightBackgroundColor;

        // Example: tick 1000 blends (1000+2000)/4000 = 0.75 of the way from night to day. Tick
        // 23000 blends 0.25, and 24000 would meet tick 0 at 0.5.
        if (ticks < 10_000) return blend(night, day, clamp((ticks + 2_000) / 4_000.0f, 0.0f, 1.0f));
        if (ticks < 13_000) return blend(day, sunset, (ticks - 10_000) / 3_000.0f);
        if (ticks < 15_000) return blend(sunset, night, (ticks - 13_000) / 2_000.0f);
        if (ticks > 22_000) return blend(night, day, (ticks - 22_000) / 4_000.0f);
        return night;
    }

    /**
     * Interpolates each ARGB channel separately. Halfway from alpha 0 to alpha 255 gives
     * round(127.5) = 128.
     */
    private static int blend(int from, int to, float t) {
        float k = clamp(t, 0.0f, 1.0f);
        int fa = (from >>> 24) & 0xff, fr = (from >>> 16) & 0xff, fg = (from >>> 8) & 0xff, fb = from & 0xff;
        int ta = (to >>> 24) & 0xff, tr = (to >>> 16) & 0xff, tg = (to >>> 8) & 0xff, tb = to & 0xff;

        int a = Math.round(fa + (ta - fa) * k);
        int r = Math.round(fr + (tr - fr) * k);
        int g = Math.round(fg + (tg - fg) * k);
        int b = Math.round(fb + (tb - fb) * k);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Scales the color's existing alpha rather than replacing it. Alpha 200 with multiplier 0.5
     * becomes 100, and the multiplier is clamped to the range 0 to 1.
     */
    private static int applyAlpha(int color, float multiplier) {
        int alpha = clamp(Math.round(((color >>> 24) & 0xff) * clamp(multiplier, 0.0f, 1.0f)), 0, 255);
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * Pushes, translates and scales the context's matrix stack by reflection. It returns true only
     * when all three steps succeed, and the caller must then call popTransform exactly once.
     */
    private static boolean pushTransform(Object context, int x, int y, float scale) {
        Object matrices = null;
        boolean pushed = false;

        try {
            Method getter = findNoArgMethod(context.getClass(), "method_51448");
            if (getter == null) getter = findNoArgMethod(context.getClass(), "getMatrices");
            if (getter == null) return false;

            getter.setAccessible(true);
            matrices = getter.invoke(context);

            Method push = findMethod(matrices.getClass(), "pushMatrix");
            Method translate = findMethod(matrices.getClass(), "translate", float.class, float.class);
            Method scaleMethod = findMethod(matrices.getClass(), "scale", float.class, float.class);
            if (push == null || translate == null || scaleMethod == null) return false;

            push.invoke(matrices);
            pushed = true;
            translate.invoke(matrices, (float) x, (float) y);
            scaleMethod.invoke(matrices, scale, scale);
            return true;
        } catch (Throwable ignored) {
            // If translate or scale fails after the push, the pushed matrix is popped here so the
            // stack stays balanced. Returning false makes the caller draw without a transform.
            if (pushed && matrices != null) {
                try {
                    Method pop = findMethod(matrices.getClass(), "popMatrix");
                    if (pop != null) pop.invoke(matrices);
                } catch (Throwable inner) {
                    // Не удалось корректно вернуть матрицу.
                }
            }
            return false;
        }
    }

    /**
     * Looks up the matrix stack the same way as pushTransform. Failures are ignored because this
     * runs inside a finally block.
     */
    private static void popTransform(Object context) {
        try {
            Method getter = findNoArgMethod(context.getClass(), "method_51448");
            if (getter == null) getter = findNoArgMethod(context.getClass(), "getMatrices");
            if (getter == null) return;

            getter.setAccessible(true);
            Object matrices = getter.invoke(context);
            Method pop = findMethod(matrices.getClass(), "popMatrix");
            if (pop != null) pop.invoke(matrices);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the current notification in a bar 18 px high, centered horizontally 10 px from the
     * top, for 2400 ms after showNotification.
     */
    private static void renderNotificationOnly(Object context, Object minecraft) throws ReflectiveOperationException {
        if (notificationText == null || notificationText.isEmpty()) return;
        if (System.currentTimeMillis() > notificationUntilMs) return;

        Object font = getDirectFieldValue(minecraft, "field_1772", "font", "textRenderer");
        if (font == null) return;

        IntSize screen = getScreenSize(minecraft);
        // Text width plus 6 px on each side. Odd leftover space rounds the x position down.
        int width = stringWidth(font, notificationText) + 12;
        int height = 18;
        int x = (screen.width - width) / 2;
        int y = 10;

        fill(context, x, y, x + width, y + height, 0xcc000000);
        drawBorder(context, x, y, width, height, 0x80ffffff);
        drawString(context, font, notificationText, x + 6, y + 5, 0xffffffff, true);
    }

    /**
     * Draws four 1 px strips inside the given rectangle. A color with zero alpha draws nothing.
     */
    private static void drawBorder(
            Object context,
            int x,
            int y,
            int width,
            int height,
            int color
    ) throws ReflectiveOperationException {
        if (((color >>> 24) & 0xff) == 0) return;
        fill(context, x, y, x + width, y + 1, color);
        fill(context, x, y + height - 1, x + width, y + height, color);
        fill(context, x, y, x + 1, y + height, color);
        fill(context, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Draws each pixel as a scale-by-scale filled square, skipping fully transparent pixels. A
     * 16x16 sprite can cost up to 256 fill calls.
     */
    private static void drawSprite(
            Object context,
            Sprite sprite,
            int x,
            int y,
            int scale,
            float opacity
    ) throws ReflectiveOperationException {
        for (int py = 0; py < sprite.height; py++) {
            for (int px = 0; px < sprite.width; px++) {
                int color = sprite.pixels[py * sprite.width + px];
                if (((color >>> 24) & 0xff) == 0) continue;

                int drawColor = applyAlpha(color, opacity);
                fill(context, x + px * scale, y + py * scale,
                        x + (px + 1) * scale, y + (py + 1) * scale, drawColor);
            }
        }
    }

    /**
     * Health that cannot be read counts as alive, so the HUD stays visible.
     */
    private static boolean isPlayerDead(Object player) {
        Number health = tryInvokeNumber(player, "method_6032", "getHealth");
        return health != null && health.floatValue() <= 0.0f;
    }

    /**
     * Fires actions on key presses from the raw window state, but only when no screen is open. Any
     * failure skips the frame's key handling without affecting drawing.
     */
    private static void handleHotkeys(Object minecraft, boolean noScreenOpen) {
        if (!noScreenOpen) {
            clearHotkeyEdges();
            return;
        }

        try {
            long window = getWindowHandle(minecraft);
            if (window == 0L) return;

            for (HotkeyAction action : HotkeyAction.values()) {
                int keyCode = CONFIG.getKey(action);
                // A negative code means the action is unbound and never fires.
                boolean pressed = keyCode >= 0 && isKeyPressed(window, keyCode);
                boolean previous = LAST_ACTION_STATE.getOrDefault(action, false);

                if (pressed && !previous) {
                    runHotkeyAction(action, minecraft);
                }

                LAST_ACTION_STATE.put(action, pressed);
            }
        } catch (Throwable ignored) {
            // Ошибка чтения клавиши не должна прерывать отрисовку HUD.
        }
    }

    private static void clearHotkeyEdges() {
        // Stored as held, so a key still down when the screen closes makes no edge.
        for (HotkeyAction action : HotkeyAction.values()) {
            LAST_ACTION_STATE.put(action, true);
        }
    }

    /**
     * Applies one hotkey action and shows its notification. Anything changed is saved right away
     * instead of waiting for the debounce.
     */
    private static void runHotkeyAction(HotkeyAction action, Object minecraft) {
        switch (action) {
            case TOGGLE -> {
                CONFIG.hudEnabled = !CONFIG.hudEnabled;
                scheduleSave();
                showNotification(tr(CONFIG.hudEnabled ? "notification.enabled" : "notification.disabled", keyName(CONFIG.keyToggle)));
            }
            case SETTINGS -> openSettingsScreen(minecraft);
            case MODE -> {
                CONFIG.mode = CONFIG.mode.next();
                scheduleSave();
                showNotification(tr("notification.mode", modeName(CONFIG.mode)));
            }
            case POSITION -> {
                CONFIG.position = CONFIG.position.next();
                scheduleSave();
                showNotification(tr("notification.position", positionName(CONFIG.position)));
            }
            case THEME -> {
                CONFIG.theme = CONFIG.theme.next();
                scheduleSave();
                showNotification(tr("notification.theme", themeName(CONFIG.theme)));
            }
        }
        // A forced flush writes only if a save was scheduled. Opening the settings screen
        // schedules nothing.
        flushScheduledSaveIfNeeded(true);
    }

    /**
     * Resets the settings UI state and opens the screen. A failure is reported as a notification
     * and does not propagate.
     */
    private static void openSettingsScreen(Object minecraft) {
        try {
            settingsPage = 0;
            waitingForHotkey = null;
            activeSlider = null;
            previewDragging = false;
            // Treats the button as already held and waits for all keys to be released. The hotkey
            // that opened the screen is usually still down, and SETTINGS_KEY_STATES was just
            // cleared.
            settingsLastMouseDown = true;
            waitForAllKeysReleased = true;
            Arrays.fill(SETTINGS_KEY_STATES, false);

            DayTimeHudSettingsScreen screen = new DayTimeHudSettingsScreen();
            // First looks for a named one-argument method that accepts the screen's superclass.
            Method setScreen = findCompatibleMethod(
                    minecraft.getClass(),
                    List.of("method_1507", "setScreen"),
                    screen.getClass().getSuperclass()
            );

            if (setScreen == null) {
                // Fallback: any one-argument method whose parameter accepts this screen. The first
                // such method in hierarchy order is used.
                for (Method method : allMethods(minecraft.getClass())) {
                    if (method.getParameterCount() != 1) continue;
                    if (method.getParameterTypes()[0].isAssignableFrom(screen.getClass())) {
                        setScreen = method;
                        break;
                    }
                }
            }

            if (setScreen == null) throw new NoSuchMethodException("MinecraftClient.setScreen");
            setScreen.setAccessible(true);
            setScreen.invoke(minecraft, screen);
        } catch (Throwable e) {
            System.err.println("[DayTimeHUD] Не удалось открыть настройки:");
            e.printStackTrace();
            showNotification(tr("settings.open_error"));
        }
    }

    /**
     * Draws the whole settings UI in one immediate-mode pass. It polls the left mouse button
     * itself, lets widgets react to a press in the same call that draws them, then handles the
     * preview drag, the capture overlay and a due save.
     */
    public static void renderSettingsScreen(Object graphics, int mouseX, int mouseY, float delta) {
        try {
            Object minecraft = getMinecraftInstance();
            if (minecraft == null) return;
            updateLanguage(minecraft);

            Object font = getDirectFieldValue(minecraft, "field_1772", "font", "textRenderer");
            if (font == null) return;

            IntSize screen = getScreenSize(minecraft);
            long window = getWindowHandle(minecraft);
            // Without a window handle the mouse reads as up, so no clicks or drags happen.
            boolean mouseDown = window != 0L && isMousePressed(window, GLFW_MOUSE_BUTTON_LEFT);
            boolean mouseClicked = mouseDown && !settingsLastMouseDown;
            boolean mouseReleased = !mouseDown && settingsLastMouseDown;
            settingsClickConsumed = false;

            // Key capture runs before any drawing, so a key bound this frame already shows on the
            // hotkeys page. Releasing the mouse ends any slider or preview drag.
            updateHotkeyCapture(window);
            if (mouseReleased) {
                activeSlider = null;
                previewDragging = false;
            }

            fill(graphics, 0, 0, screen.width, screen.height, 0xe30a0e17);
            drawCenteredString(graphics, font, tr("settings.title"), screen.width / 2, 14, 0xffffffff);
            drawCenteredString(graphics, font, tr("settings.language", currentLang.displayName),
                    screen.width / 2, 28, 0xff9cb6d8);

            int panelX = 18;
            int panelY = 48;
            // Panel width is half the screen, kept between 280 and 382. A screen 427 wide gives
            // 213, raised to 280. Height is the screen height minus 90, but at least 220.
            int panelWidth = Math.min(382, Math.max(280, screen.width / 2));
            int panelHeight = Math.max(220, screen.height - 90);
            fill(graphics, panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xc7182232);
            drawBorder(graphics, panelX, panelY, panelWidth, panelHeight, 0x805a82b3);

            int navY = panelY + 8;
            // The arrow buttons wrap the page: going back from page 0 gives page 3.
            if (drawButton(graphics, font, panelX + 8, navY, 30, 18, "‹", mouseX, mouseY, mouseClicked)) {
                settingsPage = Math.floorMod(settingsPage - 1, 4);
            }
            if (drawButton(graphics, font, panelX + panelWidth - 38, navY, 30, 18, "›", mouseX, mouseY, mouseClicked)) {
                settingsPage = Math.floorMod(settingsPage + 1, 4);
            }
            drawCenteredString(graphics, font, tr("settings.page", settingsPage + 1, 4),
                    panelX + panelWidth / 2, navY + 5, 0xffffffff);

            int rowX = panelX + 8;
            int rowY = panelY + 34;
            int rowWidth = panelWidth - 16;
            int rowHeight = 20;
            int gap = 3;
            int footerY = panelY + panelHeight - 26;
            // On a short screen the last rows run under the footer; a click on its band is the
            // footer buttons' alone.
            boolean rowClicked = mouseClicked && !contains(panelX, footerY, panelWidth, 18, mouseX, mouseY);

            // Each page gets rowClicked, not the raw click. Only the appearance and behavior pages
            // host sliders that need mouseDown.
            switch (settingsPage) {
                case 0 -> renderAppearancePage(graphics, font, rowX, rowY, rowWidth, rowHeight, gap,
                        mouseX, mouseY, mouseDown, rowClicked);
                case 1 -> renderDataPage(graphics, font, rowX, rowY, rowWidth, rowHeight, gap,
                        mouseX, mouseY, mouseDown, rowClicked);
                case 2 -> renderBehaviorPage(graphics, font, rowX, rowY, rowWidth, rowHeight, gap,
                        mouseX, mouseY, mouseDown, rowClicked);
                case 3 -> renderHotkeysPage(graphics, font, rowX, rowY, rowWidth, rowHeight, gap,
                        mouseX, mouseY, rowClicked);
            }

            if (drawButton(graphics, font, panelX + 8, footerY, 120, 18, tr("settings.reset"),
                    mouseX, mouseY, mouseClicked)) {
                // Resets and saves right away, then returns to the first page.
                resetConfig();
                settingsPage = 0;
                showNotification(tr("notification.reset"));
            }
            if (drawButton(graphics, font, panelX + panelWidth - 108, footerY, 100, 18, tr("settings.done"),
                    mouseX, mouseY, mouseClicked)) {
                // Only sets a flag. Closing is left to the caller of consumeSettingsCloseRequest.
                settingsCloseRequested = true;
            }

            int previewX = panelX + panelWidth + 10;
            HudBounds previewBounds = renderSettingsPreview(graphics, font, screen, previewX, mouseX, mouseY);
            // Dragging can start only from the right of the panel, and only when the preview area
            // was wide enough to draw.
            boolean canDragPreview = previewBounds != null && mouseX >= previewX;

            // A press on the preview starts a drag only if no row or button took the click first.
            if (mouseClicked && !settingsClickConsumed && canDragPreview
                    && previewBounds.contains(mouseX, mouseY)) {
                previewDragging = true;
                previewDragOffsetX = mouseX - previewBounds.x;
                previewDragOffsetY = mouseY - previewBounds.y;
                settingsClickConsumed = true;
            }

            // Turns the dragged corner into custom fractions. Screen 427, box 112: the free width
            // is 315, and a corner at x = 190 gives customX ≈ 0.603, which resolveHudBounds maps
            // back to 190.
            if (mouseDown && previewDragging) {
                int availableX = Math.max(1, screen.width - previewBounds.width);
                int availableY = Math.max(1, screen.height - previewBounds.height);
                int newX = clamp((int) Math.round(mouseX - previewDragOffsetX), 7, availableX - 7);
                int newY = clamp((int) Math.round(mouseY - previewDragOffsetY), 7, availableY - 7);
                CONFIG.customX = clamp(newX / (float) availableX, 0.0f, 1.0f);
                CONFIG.customY = clamp(newY / (float) availableY, 0.0f, 1.0f);
                CONFIG.position = HudPosition.CUSTOM;
                scheduleSave();
            }

            // Overlay shown while waiting for a key, 36 px above the bottom edge.
            if (waitingForHotkey != null) {
                String text = tr("settings.press_key", hotkeyName(waitingForHotkey));
                int width = stringWidth(font, text) + 24;
                int x = (screen.width - width) / 2;
                int y = screen.height - 36;
                fill(graphics, x, y, x + width, y + 22, 0xee000000);
                drawBorder(graphics, x, y, width, 22, 0xffa8c7ff);
                drawCenteredString(graphics, font, text, screen.width / 2, y + 7, 0xffffffff);
            }

            // Writes a pending save only after its 250 ms debounce has passed.
            flushScheduledSaveIfNeeded(false);
            // Updated last, so every widget in this frame saw the same press edge.
            settingsLastMouseDown = mouseDown;
        } catch (Throwable e) {
            if (!renderErrorPrinted) {
                renderErrorPrinted = true;
                System.err.println("[DayTimeHUD] Ошибка экрана настроек:");
                e.printStackTrace();
            }
        }
    }

    /**
     * Appearance rows are spaced h + gap = 23 px apart. Each row flips or cycles one option on
     * click and schedules a save.
     */
    private static void renderAppearancePage(
            Object gr, Object font, int x, int y, int w, int h, int gap,
            int mouseX, int mouseY, boolean mouseDown, boolean click
    ) throws ReflectiveOperationException {
        int row = 0;
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.hud"), onOff(CONFIG.hudEnabled), mouseX, mouseY, click)) {
            CONFIG.hudEnabled = !CONFIG.hudEnabled;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.mode"), modeName(CONFIG.mode), mouseX, mouseY, click)) {
            CONFIG.mode = CONFIG.mode.next();
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.position"), positionName(CONFIG.position), mouseX, mouseY, click)) {
            CONFIG.position = CONFIG.position.next();
            scheduleSave();
        }
        // Scale and opacity share the slider logic. Their text shows the stored value as a
        // percentage, so 0.85 reads "85%".
        renderSliderRow(gr, font, SliderId.SCALE, x, y + row++ * (h + gap), w, h, tr("setting.scale"),
                CONFIG.scale, 0.60f, 1.60f,
                String.format(Locale.ROOT, "%.0f%%", CONFIG.scale * 100.0f), mouseX, mouseY, mouseDown, click);
        renderSliderRow(gr, font, SliderId.OPACITY, x, y + row++ * (h + gap), w, h, tr("setting.opacity"),
                CONFIG.backgroundAlpha, 0.15f, 1.00f,
                String.format(Locale.ROOT, "%.0f%%", CONFIG.backgroundAlpha * 100.0f), mouseX, mouseY, mouseDown, click);
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.icon_size"),
                Integer.toString(CONFIG.iconScale), mouseX, mouseY, click)) {
            // Icon size cycles between 1 and 2.
            CONFIG.iconScale = CONFIG.iconScale >= 2 ? 1 : CONFIG.iconScale + 1;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.theme"), themeName(CONFIG.theme), mouseX, mouseY, click)) {
            CONFIG.theme = CONFIG.theme.next();
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.text_color"),
                textColorName(CONFIG.textColor), mouseX, mouseY, click)) {
            CONFIG.textColor = CONFIG.textColor.next();
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.background"), onOff(CONFIG.showBackground), mouseX, mouseY, click)) {
            CONFIG.showBackground = !CONFIG.showBackground;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row * (h + gap), w, h, tr("setting.icons"), onOff(CONFIG.showIcons), mouseX, mouseY, click)) {
            CONFIG.showIcons = !CONFIG.showIcons;
            scheduleSave();
        }
    }

    /**
     * Toggles which values appear in the HUD and cycles the time and coordinate formats.
     */
    private static void renderDataPage(
            Object gr, Object font, int x, int y, int w, int h, int gap,
            int mouseX, int mouseY, boolean mouseDown, boolean click
    ) throws ReflectiveOperationException {
        int row = 0;
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.day"), onOff(CONFIG.showDay), mouseX, mouseY, click)) {
            CONFIG.showDay = !CONFIG.showDay;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.time"), onOff(CONFIG.showTime), mouseX, mouseY, click)) {
            CONFIG.showTime = !CONFIG.showTime;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.coordinates"), onOff(CONFIG.showCoordinates), mouseX, mouseY, click)) {
            CONFIG.showCoordinates = !CONFIG.showCoordinates;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.countdown"), onOff(CONFIG.showCountdown), mouseX, mouseY, click)) {
            CONFIG.showCountdown = !CONFIG.showCountdown;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.world_time"), onOff(CONFIG.showWorldTime), mouseX, mouseY, click)) {
            CONFIG.showWorldTime = !CONFIG.showWorldTime;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.moon"), onOff(CONFIG.showMoon), mouseX, mouseY, click)) {
            CONFIG.showMoon = !CONFIG.showMoon;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.time_format"),
                timeFormatName(CONFIG.timeFormat), mouseX, mouseY, click)) {
            CONFIG.timeFormat = CONFIG.timeFormat.next();
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row * (h + gap), w, h, tr("setting.coordinate_format"),
                coordinateFormatName(CONFIG.coordinateFormat), mouseX, mouseY, click)) {
            CONFIG.coordinateFormat = CONFIG.coordinateFormat.next();
            scheduleSave();
        }
    }

    private static void renderBehaviorPage(
            Object gr, Object font, int x, int y, int w, int h, int gap,
            int mouseX, int mouseY, boolean mouseDown, boolean click
    ) throws ReflectiveOperationException {
        int row = 0;
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.animations"), onOff(CONFIG.animations), mouseX, mouseY, click)) {
            CONFIG.animations = !CONFIG.animations;
            // Switching animations restarts the fade-in, so the change shows at once.
            worldFadeStartedMs = System.currentTimeMillis();
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.avoid_overlap"), onOff(CONFIG.avoidOverlap), mouseX, mouseY, click)) {
            CONFIG.avoidOverlap = !CONFIG.avoidOverlap;
            scheduleSave();
        }
        // The minimap reserve slider runs from 0 to 180 px and its value snaps to 5 px steps.
        renderSliderRow(gr, font, SliderId.MINIMAP_RESERVE, x, y + row++ * (h + gap), w, h,
                tr("setting.minimap_reserve"), CONFIG.minimapReserve, 0.0f, 180.0f,
                CONFIG.minimapReserve + " px", mouseX, mouseY, mouseDown, click);
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.auto_hide_menus"), onOff(CONFIG.autoHideMenus), mouseX, mouseY, click)) {
            CONFIG.autoHideMenus = !CONFIG.autoHideMenus;
            scheduleSave();
        }
        if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.auto_hide_death"), onOff(CONFIG.autoHideDeath), mouseX, mouseY, click)) {
            CONFIG.autoHideDeath = !CONFIG.autoHideDeath;
            scheduleSave();
        }
        // Language has no setting. This row only reports automatic detection, and click is passed
        // as false.
        settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, tr("setting.language_auto"), tr("automatic"), mouseX, mouseY, false);
        // Selects the custom position. The actual spot comes from dragging the preview.
        if (settingCycleRow(gr, font, x, y + row * (h + gap), w, h, tr("setting.custom_position"), tr("setting.drag_preview"), mouseX, mouseY, click)) {
            CONFIG.position = HudPosition.CUSTOM;
            scheduleSave();
        }
    }

    /**
     * One row per action, in enum order. Clicking a row starts capture for that action, and
     * waiting for release first keeps the current key from being taken as the new one.
     */
    private static void renderHotkeysPage(
            Object gr, Object font, int x, int y, int w, int h, int gap,
            int mouseX, int mouseY, boolean click
    ) throws ReflectiveOperationException {
        int row = 0;
        for (HotkeyAction action : HotkeyAction.values()) {
            int key = CONFIG.getKey(action);
            String value = waitingForHotkey == action
                    ? tr("settings.waiting")
                    : keyName(key);
            if (settingCycleRow(gr, font, x, y + row++ * (h + gap), w, h, hotkeyName(action), value, mouseX, mouseY, click)) {
                waitingForHotkey = action;
                waitForAllKeysReleased = true;
            }
        }
        // The help text is wrapped below the last row, 7 px down.
        drawWrappedText(gr, font, tr("settings.hotkey_help"), x + 4,
                y + row * (h + gap) + 7, w - 8, 0xffaec4e5);
    }

    /**
     * Draws a sample HUD to the right of the panel and returns its bounds for hit testing, or null
     * when the area is narrower than 150 px.
     */
    private static HudBounds renderSettingsPreview(
            Object gr, Object font, IntSize screen, int x, int mouseX, int mouseY
    ) throws ReflectiveOperationException {
        int width = screen.width - x - 12;
        if (width < 150) return null;

        drawCenteredString(gr, font, tr("settings.preview"), x + width / 2, 51, 0xffffffff);
        drawCenteredString(gr, font, tr("settings.drag_preview"), x + width / 2, 64, 0xff9cb6d8);
        HudSnapshot snapshot = getPreviewSnapshot();
        HudRenderData data = buildRenderData(snapshot);
        HudPosition oldPosition = CONFIG.position;
        float oldCustomX = CONFIG.customX;
        float oldCustomY = CONFIG.customY;
        // Unless a drag is running, the preview is pinned with a temporary custom position. During
        // a drag it uses the real config, so it follows the cursor.
        boolean temporaryPosition = !previewDragging;
        if (temporaryPosition) {
            CONFIG.position = HudPosition.CUSTOM;
            // The fractions are chosen for a box about 210 by 100 px. With that size the preview's
            // corner lands at about x + 18 and y = 86.
            CONFIG.customX = clamp((x + 18) / (float) Math.max(1, screen.width - 210), 0.0f, 1.0f);
            CONFIG.customY = clamp(86.0f / Math.max(1, screen.height - 100), 0.0f, 1.0f);
        }

        HudBounds bounds;
        try {
            bounds = renderHudBox(gr, font, screen, data, snapshot, true);
        } finally {
            // The saved position is restored even if drawing threw, so the preview never changes
            // the real config.
            if (temporaryPosition) {
                CONFIG.position = oldPosition;
                CONFIG.customX = oldCustomX;
                CONFIG.customY = oldCustomY;
            }
        }

        // Hovering the preview outlines it, 2 px outside the box, to show that it can be dragged.
        if (bounds.contains(mouseX, mouseY)) {
            drawBorder(gr, bounds.x - 2, bounds.y - 2, bounds.width + 4, bounds.height + 4, 0xffa8c7ff);
        }
        return bounds;
    }

    /**
     * Uses live world data when a level and player exist. Otherwise it uses a fixed sample, day 5
     * at noon, so the preview always has content.
     */
    private static HudSnapshot getPreviewSnapshot() {
        try {
            Object minecraft = getMinecraftInstance();
            if (minecraft != null) {
                Object level = getDirectFieldValue(minecraft, "field_1687", "level", "world");
                Object player = getDirectFieldValue(minecraft, "field_1724", "player");
                if (level != null && player != null) {
                    HudSnapshot real = buildSnapshot(level, player);
                    if (real != null) return real;
                }
            }
        } catch (Throwable ignored) {
        }

        return new HudSnapshot(120_000L, 6_000, 5L, 5, 12, 0, true,
                124, 68, -430, true, 5L, 0L, 7L, 32L);
    }

    /**
     * Draws one label and value row and reports a click on it. Callers apply the change themselves
     * when it returns true.
     */
    private static boolean settingCycleRow(
            Object gr, Object font, int x, int y, int w, int h,
            String label, String value, int mouseX, int mouseY, boolean click
    ) throws ReflectiveOperationException {
        boolean hovered = contains(x, y, w, h, mouseX, mouseY);
        fill(gr, x, y, x + w, y + h, hovered ? 0xb33b506e : 0x9a26364c);
        drawBorder(gr, x, y, w, h, hovered ? 0xffa8c7ff : 0x604f6a8d);
        drawString(gr, font, label, x + 6, y + 6, 0xffffffff, true);
        // The value is right-aligned 7 px from the row's edge.
        drawString(gr, font, value, x + w - stringWidth(font, value) - 7, y + 6,
                hovered ? 0xffffe082 : 0xffb9d4f5, true);
        if (click && hovered) {
            settingsClickConsumed = true;
            return true;
        }
        return false;
    }

    /**
     * Draws a row with a value track and knob. A click on the row captures the slider, and while
     * the button stays down the mouse x sets the value directly.
     */
    private static void renderSliderRow(
            Object gr, Object font, SliderId id, int x, int y, int w, int h,
            String label, float value, float min, float max, String text,
            int mouseX, int mouseY, boolean mouseDown, boolean click
    ) throws ReflectiveOperationException {
        boolean hovered = contains(x, y, w, h, mouseX, mouseY);
        fill(gr, x, y, x + w, y + h, hovered ? 0xb33b506e : 0x9a26364c);
        drawBorder(gr, x, y, w, h, hovered ? 0xffa8c7ff : 0x604f6a8d);
        drawString(gr, font, label, x + 6, y + 4, 0xffffffff, true);
        drawString(gr, font, text, x + w - stringWidth(font, text) - 7, y + 4, 0xffffe082, true);

        int sliderX = x + 6;
        int sliderY = y + h - 5;
        int sliderWidth = w - 12;
        fill(gr, sliderX, sliderY, sliderX + sliderWidth, sliderY + 2, 0x805a6b80);
        // The guard on the divisor keeps an empty range from dividing by zero. Scale 0.85 in the
        // range 0.60 to 1.60 puts the knob a quarter of the way along.
        float normalized = clamp((value - min) / Math.max(0.0001f, max - min), 0.0f, 1.0f);
        int knobX = sliderX + Math.round(normalized * sliderWidth);
        fill(gr, knobX - 2, sliderY - 2, knobX + 3, sliderY + 4, 0xffa8c7ff);

        if (click && hovered) {
            activeSlider = id;
            settingsClickConsumed = true;
        }
        // Scale and opacity snap to 0.05 steps, and the reserve to 5 px steps. On a 252 px track,
        // the midpoint gives scale 1.10 and reserve 90.
        if (mouseDown && activeSlider == id) {
            float sliderValue = min + (max - min) * clamp((mouseX - sliderX) / (float) Math.max(1, sliderWidth), 0.0f, 1.0f);
            switch (id) {
                case SCALE -> CONFIG.scale = Math.round(sliderValue * 20.0f) / 20.0f;
                case OPACITY -> CONFIG.backgroundAlpha = Math.round(sliderValue * 20.0f) / 20.0f;
                case MINIMAP_RESERVE -> CONFIG.minimapReserve = Math.round(sliderValue / 5.0f) * 5;
            }
            scheduleSave();
        }
    }

    /**
     * Draws a button and returns true on a click inside it, marking the click as consumed.
     */
    private static boolean drawButton(
            Object gr, Object font, int x, int y, int w, int h, String label,
            int mouseX, int mouseY, boolean click
    ) throws ReflectiveOperationException {
        boolean hovered = contains(x, y, w, h, mouseX, mouseY);
        fill(gr, x, y, x + w, y + h, hovered ? 0xdd4a6791 : 0xc02c405e);
        drawBorder(gr, x, y, w, h, hovered ? 0xffffffff : 0x708aa8cc);
        drawCenteredString(gr, font, label, x + w / 2, y + 5, 0xffffffff);
        if (click && hovered) {
            settingsClickConsumed = true;
            return true;
        }
        return false;
    }

    private static void drawCenteredString(Object gr, Object font, String text, int centerX, int y, int color)
            throws ReflectiveOperationException {
        drawString(gr, font, text, centerX - stringWidth(font, text) / 2, y, color, true);
    }

    /**
     * Greedy word wrap on single spaces with an 11 px line step. A single word wider than the
     * width is kept whole on its own line.
     */
    private static void drawWrappedText(
            Object gr, Object font, String text, int x, int y, int width, int color
    ) throws ReflectiveOperationException {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int currentY = y;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && stringWidth(font, candidate) > width) {
                drawString(gr, font, line.toString(), x, currentY, color, true);
                line = new StringBuilder(word);
                currentY += 11;
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) {
            drawString(gr, font, line.toString(), x, currentY, color, true);
        }
    }

    /**
     * Scans every key code from 32 to 348 each frame and tracks presses. While capture is armed,
     * the first newly pressed key becomes the binding and ESC cancels. When several keys go down
     * in one frame, the lowest code wins.
     */
    private static void updateHotkeyCapture(long window) {
        if (window == 0L) return;

        try {
            boolean anyPressed = false;
            for (int key = 32; key < SETTINGS_KEY_STATES.length; key++) {
                boolean pressed = isKeyPressed(window, key);
                anyPressed |= pressed;

                if (waitingForHotkey != null && !waitForAllKeysReleased
                        && pressed && !SETTINGS_KEY_STATES[key]) {
                    if (key == KEY_ESCAPE) {
                        waitingForHotkey = null;
                    } else {
                        CONFIG.setKey(waitingForHotkey, key);
                        // Binding a key removes it from every other action, so no two actions
                        // share a code.
                        CONFIG.removeDuplicateHotkeys(waitingForHotkey, key);
                        showNotification(tr("notification.hotkey", hotkeyName(waitingForHotkey), keyName(key)));
                        waitingForHotkey = null;
                        scheduleSave();
                    }
                }
                // Recorded for every key, even during capture, so the next frame's edge test stays
                // correct.
                SETTINGS_KEY_STATES[key] = pressed;
            }

            // Arms capture only after a frame in which nothing is held.
            if (waitForAllKeysReleased && !anyPressed) {
                waitForAllKeysReleased = false;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the close request and clears it, so each Done click is reported once.
     */
    public static boolean consumeSettingsCloseRequest() {
        boolean result = settingsCloseRequested;
        settingsCloseRequested = false;
        return result;
    }

    /**
     * Saves at once instead of waiting for the debounce. Marking all keys as held stops a key
     * still down, such as ESC, from firing an action in game.
     */
    public static void onSettingsClosed() {
        waitingForHotkey = null;
        activeSlider = null;
        previewDragging = false;
        saveConfig();
        clearHotkeyEdges();
    }

    /**
     * Restores defaults, writes them, and replays the fade-in.
     */
    private static void resetConfig() {
        CONFIG.reset();
        saveConfig();
        worldFadeStartedMs = System.currentTimeMillis();
    }

    /**
     * Each change moves the deadline 250 ms further, so a slider drag saves once after it stops
     * changing.
     */
    private static void scheduleSave() {
        settingsSaveDueMs = System.currentTimeMillis() + 250L;
    }

    /**
     * With force, a pending save is written at once. Otherwise it waits for the deadline.
     */
    private static void flushScheduledSaveIfNeeded(boolean force) {
        if (settingsSaveDueMs == 0L) return;
        if (!force && System.currentTimeMillis() < settingsSaveDueMs) return;
        saveConfig();
        settingsSaveDueMs = 0L;
    }

    /**
     * Replaces any current notification and restarts its 2400 ms timer.
     */
    private static void showNotification(String text) {
        notificationText = text;
        notificationUntilMs = System.currentTimeMillis() + 2_400L;
    }

    /**
     * GLFW is looked up by reflection on every call. The result counts as pressed only when it
     * equals GLFW_PRESS.
     */
    private static boolean isMousePressed(long window, int button) throws ReflectiveOperationException {
        Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
        Method method = glfw.getMethod("glfwGetMouseButton", long.class, int.class);
        return ((Integer) method.invoke(null, window, button)) == GLFW_PRESS;
    }

    private static boolean isKeyPressed(long window, int keyCode) throws ReflectiveOperationException {
        Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
        Method method = glfw.getMethod("glfwGetKey", long.class, int.class);
        return ((Integer) method.invoke(null, window, keyCode)) == GLFW_PRESS;
    }

    /**
     * Prefers GLFW's layout-aware name for printable keys, upper-cased. Otherwise it uses a fixed
     * table for common special keys, and finally "KEY <code>".
     */
    private static String keyName(int keyCode) {
        if (keyCode < 0) return tr("unbound");
        try {
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Object raw = glfw.getMethod("glfwGetKeyName", int.class, int.class).invoke(null, keyCode, 0);
            if (raw instanceof String name && !name.isBlank()) {
                return name.toUpperCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
        }

        return switch (keyCode) {
            case KEY_ESCAPE -> "ESC";
            case 257 -> "ENTER";
            case 258 -> "TAB";
            case 259 -> "BACKSPACE";
            case 260 -> "INSERT";
            case 261 -> "DELETE";
            case 262 -> "RIGHT";
            case 263 -> "LEFT";
            case 264 -> "DOWN";
            case 265 -> "UP";
            case 266 -> "PAGE UP";
            case 267 -> "PAGE DOWN";
            case 268 -> "HOME";
            case 269 -> "END";
            case 280 -> "CAPS LOCK";
            case 290 -> "F1";
            case 291 -> "F2";
            case 292 -> "F3";
            case 293 -> "F4";
            case 294 -> "F5";
            case 295 -> "F6";
            case 296 -> "F7";
            case 297 -> "F8";
            case 298 -> "F9";
            case 299 -> "F10";
            case 300 -> "F11";
            case 301 -> "F12";
            default -> "KEY " + keyCode;
        };
    }

    /**
     * Uses the Fabric config directory when the loader is available, otherwise a path relative to
     * the working directory.
     */
    private static Path getConfigFile() {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object result = loaderClass.getMethod("getConfigDir").invoke(loader);
            if (result instanceof Path path) {
                return path.resolve(MOD_ID + ".properties");
            }
        } catch (Throwable ignored) {
        }
        return Path.of("config", MOD_ID + ".properties");
    }

    /**
     * The backup sits next to the main file with ".bak" added to its name.
     */
    private static Path getBackupFile() {
        Path main = getConfigFile();
        return main.resolveSibling(main.getFileName() + ".bak");
    }

    /**
     * Loads the options with recovery. A missing file is created with defaults, a broken file
     * falls back to the backup, and when both fail the defaults are written.
     */
    private static void loadConfig() {
        Path file = getConfigFile();
        Path backup = getBackupFile();

        if (!Files.exists(file)) {
            CONFIG.reset();
            saveConfig();
            return;
        }

        if (tryLoadConfig(file)) return;

        System.err.println("[DayTimeHUD] Основной конфиг повреждён. Пробую резервную копию.");
        // The broken main file is deleted before saving. saveConfig copies an existing main file
        // over the backup first, and that would otherwise destroy the good backup.
        if (Files.exists(backup) && tryLoadConfig(backup)) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
            saveConfig();
            return;
        }

        // A failed read may have set some fields already. Resetting puts every field back in a
        // known state.
        CONFIG.reset();
        saveConfig();
    }

    /**
     * Reads every field from one file, clamping numbers into their ranges. Any malformed value,
     * such as a bad boolean, number or enum name, makes the whole file count as unreadable.
     */
    private static boolean tryLoadConfig(Path file) {
        Properties p = new Properties();
        try (InputStream stream = Files.newInputStream(file)) {
            p.load(stream);

            CONFIG.hudEnabled = getBoolean(p, "hudEnabled", true);
            CONFIG.mode = getEnum(p, "mode", HudMode.class, HudMode.NORMAL);
            CONFIG.position = getEnum(p, "position", HudPosition.class, HudPosition.TOP_LEFT);
            CONFIG.theme = getEnum(p, "theme", HudTheme.class, HudTheme.CLASSIC);
            CONFIG.textColor = getEnum(p, "textColor", TextColorStyle.class, TextColorStyle.DEFAULT);
            CONFIG.scale = clamp(getFloat(p, "scale", 0.85f), 0.60f, 1.60f);
            CONFIG.backgroundAlpha = clamp(getFloat(p, "backgroundAlpha", 0.78f), 0.15f, 1.0f);
            CONFIG.iconScale = clamp(getInt(p, "iconScale", 1), 1, 2);
            CONFIG.customX = clamp(getFloat(p, "customX", 0.02f), 0.0f, 1.0f);
            CONFIG.customY = clamp(getFloat(p, "customY", 0.02f), 0.0f, 1.0f);
            CONFIG.animations = getBoolean(p, "animations", true);
            CONFIG.avoidOverlap = getBoolean(p, "avoidOverlap", true);
            CONFIG.minimapReserve = clamp(getInt(p, "minimapReserve", 0), 0, 180);
            CONFIG.autoHideMenus = getBoolean(p, "autoHideMenus", true);
            CONFIG.autoHideDeath = getBoolean(p, "autoHideDeath", true);
            CONFIG.showBackground = getBoolean(p, "showBackground", true);
            CONFIG.showIcons = getBoolean(p, "showIcons", true);
            CONFIG.showDay = getBoolean(p, "showDay", true);
            CONFIG.showTime = getBoolean(p, "showTime", true);
            CONFIG.showCoordinates = getBoolean(p, "showCoordinates", true);
            CONFIG.showCountdown = getBoolean(p, "showCountdown", true);
            CONFIG.showWorldTime = getBoolean(p, "showWorldTime", true);
            CONFIG.showMoon = getBoolean(p, "showMoon", true);
            CONFIG.timeFormat = getEnum(p, "timeFormat", TimeFormat.class, TimeFormat.H24);
            CONFIG.coordinateFormat = getEnum(p, "coordinateFormat",
                    CoordinateFormat.class, CoordinateFormat.LABELED);
            CONFIG.keyToggle = getInt(p, "keyToggle", KEY_H);
            CONFIG.keySettings = getInt(p, "keySettings", KEY_K);
            CONFIG.keyMode = getInt(p, "keyMode", KEY_N);
            CONFIG.keyPosition = getInt(p, "keyPosition", KEY_P);
            CONFIG.keyTheme = getInt(p, "keyTheme", KEY_O);
            // Checked after all five keys are read, so conflicts are resolved in enum order.
            CONFIG.validateHotkeys();
            return true;
        } catch (Throwable e) {
            System.err.println("[DayTimeHUD] Не удалось прочитать " + file + ": " + e);
            return false;
        }
    }

    /**
     * Copies the current file to the backup, writes a temporary file, then moves it over the main
     * file, so a failed write never leaves a half-written config.
     */
    private static void saveConfig() {
        Path file = getConfigFile();
        Path backup = getBackupFile();
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");

        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            }

            Properties p = new Properties();
            p.setProperty("version", VERSION);
            p.setProperty("hudEnabled", Boolean.toString(CONFIG.hudEnabled));
            p.setProperty("mode", CONFIG.mode.name());
            p.setProperty("position", CONFIG.position.name());
            p.setProperty("theme", CONFIG.theme.name());
            p.setProperty("textColor", CONFIG.textColor.name());
            p.setProperty("scale", Float.toString(CONFIG.scale));
            p.setProperty("backgroundAlpha", Float.toString(CONFIG.backgroundAlpha));
            p.setProperty("iconScale", Integer.toString(CONFIG.iconScale));
            p.setProperty("customX", Float.toString(CONFIG.customX));
            p.setProperty("customY", Float.toString(CONFIG.customY));
            p.setProperty("animations", Boolean.toString(CONFIG.animations));
            p.setProperty("avoidOverlap", Boolean.toString(CONFIG.avoidOverlap));
            p.setProperty("minimapReserve", Integer.toString(CONFIG.minimapReserve));
            p.setProperty("autoHideMenus", Boolean.toString(CONFIG.autoHideMenus));
            p.setProperty("autoHideDeath", Boolean.toString(CONFIG.autoHideDeath));
            p.setProperty("showBackground", Boolean.toString(CONFIG.showBackground));
            p.setProperty("showIcons", Boolean.toString(CONFIG.showIcons));
            p.setProperty("showDay", Boolean.toString(CONFIG.showDay));
            p.setProperty("showTime", Boolean.toString(CONFIG.showTime));
            p.setProperty("showCoordinates", Boolean.toString(CONFIG.showCoordinates));
            p.setProperty("showCountdown", Boolean.toString(CONFIG.showCountdown));
            p.setProperty("showWorldTime", Boolean.toString(CONFIG.showWorldTime));
            p.setProperty("showMoon", Boolean.toString(CONFIG.showMoon));
            p.setProperty("timeFormat", CONFIG.timeFormat.name());
            p.setProperty("coordinateFormat", CONFIG.coordinateFormat.name());
            p.setProperty("keyToggle", Integer.toString(CONFIG.keyToggle));
            p.setProperty("keySettings", Integer.toString(CONFIG.keySettings));
            p.setProperty("keyMode", Integer.toString(CONFIG.keyMode));
            p.setProperty("keyPosition", Integer.toString(CONFIG.keyPosition));
            p.setProperty("keyTheme", Integer.toString(CONFIG.keyTheme));

            try (OutputStream stream = Files.newOutputStream(temporary)) {
                p.store(stream, "DayTimeHUD v" + VERSION + " settings");
            }

            // Tries an atomic replace first, and falls back to a plain replace where the file
            // system cannot do atomic moves.
            try {
                Files.move(temporary, file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable e) {
            System.err.println("[DayTimeHUD] Не удалось сохранить конфиг:");
            e.printStackTrace();
            // Removes a leftover temporary file after any failure.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only "true" or "false" are accepted, in any case. Anything else throws, so tryLoadConfig
     * treats the file as damaged instead of quietly reading false.
     */
    private static boolean getBoolean(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key);
        if (value == null) return fallback;
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("Invalid boolean: " + key);
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Surrounding spaces are trimmed. A non-numeric value throws and fails the whole load.
     */
    private static int getInt(Properties p, String key, int fallback) {
        String value = p.getProperty(key);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    private static float getFloat(Properties p, String key, float fallback) {
        String value = p.getProperty(key);
        return value == null ? fallback : Float.parseFloat(value.trim());
    }

    /**
     * Needs the exact constant name after trimming, so a lower-case name throws and fails the
     * load.
     */
    private static <E extends Enum<E>> E getEnum(
            Properties p,
            String key,
            Class<E> type,
            E fallback
    ) {
        String value = p.getProperty(key);
        return value == null ? fallback : Enum.valueOf(type, value.trim());
    }

    /**
     * Returns true if any id in this fixed list is loaded. This only affects the top-right reserve
     * in resolveHudBounds.
     */
    private static boolean detectMinimapMod() {
        for (String id : List.of(
                "xaerominimap",
                "xaeros_minimap",
                "journeymap",
                "voxelmap",
                "ftbchunks",
                "map_atlases",
                "betterpvp"
        )) {
            if (isModLoaded(id)) return true;
        }
        return false;
    }

    /**
     * Any reflection failure counts as not loaded.
     */
    private static boolean isModLoaded(String id) {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            return (Boolean) loaderClass.getMethod("isModLoaded", String.class).invoke(loader, id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the game's language code every frame. A non-string value keeps the current language,
     * and a failure falls back to English.
     */
    private static void updateLanguage(Object minecraft) {
        try {
            Object options = getDirectFieldValue(minecraft, "field_1690", "options");
            Object code = options == null ? null : getDirectFieldValue(options, "field_1883", "language");
            if (code instanceof String value) {
                currentLang = Lang.fromMinecraftCode(value);
            }
        } catch (Throwable ignored) {
            currentLang = Lang.ENGLISH;
        }
    }

    /**
     * Formats with Locale.ROOT. If the pattern and arguments do not match, the raw pattern is
     * returned instead of throwing, so a broken translation still shows text.
     */
    private static String tr(String key, Object... args) {
        String pattern = currentLang.text(key);
        try {
            return String.format(Locale.ROOT, pattern, args);
        } catch (RuntimeException ignored) {
            return pattern;
        }
    }

    private static String onOff(boolean value) {
        return tr(value ? "on" : "off");
    }

    /**
     * Enum names become translation keys by lower-casing, so HudMode.EXPANDED looks up
     * mode.expanded.
     */
    private static String modeName(HudMode value) {
        return tr("mode." + value.name().toLowerCase(Locale.ROOT));
    }

    private static String positionName(HudPosition value) {
        return tr("position." + value.name().toLowerCase(Locale.ROOT));
    }

    private static String themeName(HudTheme value) {
        return tr("theme." + value.name().toLowerCase(Locale.ROOT));
    }

    private static String textColorName(TextColorStyle value) {
        return tr("text_color." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The three color helpers return the text-style override, or the theme's color when the style
     * is DEFAULT.
     */
    private static int primaryTextColor() {
        return CONFIG.textColor.primary(CONFIG.theme.primaryTextColor);
    }

    private static int timeTextColor() {
        return CONFIG.textColor.time(CONFIG.theme.timeTextColor);
    }

    private static int moonTextColor() {
        return CONFIG.textColor.moon(CONFIG.theme.moonTextColor);
    }

    private static String timeFormatName(TimeFormat value) {
        return value == TimeFormat.H24 ? tr("time_format.24") : tr("time_format.12");
    }

    private static String coordinateFormatName(CoordinateFormat value) {
        return tr("coordinate_format." + value.name().toLowerCase(Locale.ROOT));
    }

    private static String hotkeyName(HotkeyAction value) {
        return tr("hotkey." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Finds the client singleton in three steps: known class names, known static getter names,
     * then any static no-argument method that returns the client type with a non-null value. It
     * returns null when none works.
     */
    private static Object getMinecraftInstance() throws ReflectiveOperationException {
        Class<?> minecraftClass = null;
        for (String className : List.of("net.minecraft.class_310", "net.minecraft.client.Minecraft")) {
            try {
                minecraftClass = Class.forName(className);
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (minecraftClass == null) return null;

        for (String name : List.of("method_1551", "getInstance")) {
            Method method = findNoArgMethod(minecraftClass, name);
            if (method != null
                    && Modifier.isStatic(method.getModifiers())
                    && minecraftClass.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method.invoke(null);
            }
        }

        for (Method method : allMethods(minecraftClass)) {
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != 0
                    || !minecraftClass.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            method.setAccessible(true);
            Object result = method.invoke(null);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Tries each name through the whole class hierarchy. The first field that exists and can be
     * read returns its value, even a null value.
     */
    private static Object getDirectFieldValue(Object owner, String... names) {
        if (owner == null) return null;
        for (String name : names) {
            Field field = findField(owner.getClass(), name);
            if (field == null) continue;
            try {
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static Double tryInvokeDouble(Object owner, String... names) {
        Number value = tryInvokeNumber(owner, names);
        return value == null ? null : Double.valueOf(value.doubleValue());
    }

    private static Long tryInvokeLong(Object owner, String... names) {
        Number value = tryInvokeNumber(owner, names);
        return value == null ? null : Long.valueOf(value.longValue());
    }

    /**
     * Accepts only methods that return a primitive or a Number. A boolean getter passes the type
     * check but returns no Number, so it is skipped.
     */
    private static Number tryInvokeNumber(Object owner, String... names) {
        if (owner == null) return null;
        for (String name : names) {
            Method method = findNoArgMethod(owner.getClass(), name);
            if (method == null
                    || (!method.getReturnType().isPrimitive()
                    && !Number.class.isAssignableFrom(method.getReturnType()))) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object raw = method.invoke(owner);
                if (raw instanceof Number value) return value;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * 0 means no window. Callers treat it as "no input this frame".
     */
    private static long getWindowHandle(Object minecraft) throws ReflectiveOperationException {
        Object window = getDirectFieldValue(minecraft, "field_1704", "window");
        if (window == null) return 0L;

        for (String name : List.of("method_4490", "getHandle")) {
            Method method = findNoArgMethod(window.getClass(), name);
            if (method != null && method.getReturnType() == long.class) {
                method.setAccessible(true);
                return (Long) method.invoke(window);
            }
        }
        return 0L;
    }

    /**
     * Returns the GUI-scaled screen size. Missing readings fall back to 320 by 240, and each side
     * is kept at least 1.
     */
    private static IntSize getScreenSize(Object minecraft) {
        Object window = getDirectFieldValue(minecraft, "field_1704", "window");
        if (window == null) return new IntSize(320, 240);

        Integer width = tryInvokeInt(window, "method_4486", "getScaledWidth", "getScaledWindowWidth", "getGuiScaledWidth");
        Integer height = tryInvokeInt(window, "method_4502", "getScaledHeight", "getScaledWindowHeight", "getGuiScaledHeight");
        return new IntSize(Math.max(width == null ? 320 : width, 1), Math.max(height == null ? 240 : height, 1));
    }

    private static Integer tryInvokeInt(Object owner, String... names) {
        if (owner == null) return null;
        for (String name : names) {
            Method method = findNoArgMethod(owner.getClass(), name);
            if (method == null || method.getReturnType() != int.class) continue;
            try {
                method.setAccessible(true);
                return (Integer) method.invoke(owner);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Tries named width methods, then any int method that takes a String. As a last resort it
     * estimates 6 px per character, with a minimum of 1.
     */
    private static int stringWidth(Object font, String text) throws ReflectiveOperationException {
        for (String name : List.of("method_1727", "width", "getWidth")) {
            Method method = findMethod(font.getClass(), name, String.class);
            if (method != null && method.getReturnType() == int.class) {
                method.setAccessible(true);
                return (Integer) method.invoke(font, text);
            }
        }

        for (Method method : allMethods(font.getClass())) {
            if (method.getReturnType() == int.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{String.class})) {
                method.setAccessible(true);
                return (Integer) method.invoke(font, text);
            }
        }
        return Math.max(1, text.length() * 6);
    }

    /**
     * Calls the context's five-int fill method. If none exists it throws, and the surrounding
     * render catch logs the error once.
     */
    private static void fill(
            Object context,
            int left,
            int top,
            int right,
            int bottom,
            int color
    ) throws ReflectiveOperationException {
        for (String name : List.of("method_25294", "fill")) {
            Method method = findMethod(context.getClass(), name,
                    int.class, int.class, int.class, int.class, int.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(context, left, top, right, bottom, color);
                return;
            }
        }
        throw new NoSuchMethodException("DrawContext.fill");
    }

    /**
     * Prefers a text method that takes an explicit shadow flag. A shadowed request can fall back
     * to a five-argument shadow method. Otherwise it throws.
     */
    private static void drawString(
            Object context,
            Object font,
            String text,
            int x,
            int y,
            int color,
            boolean shadow
    ) throws ReflectiveOperationException {
        for (String methodName : List.of("method_51433", "drawText")) {
            for (Method method : allMethods(context.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                if (!method.getName().equals(methodName) || p.length != 6) continue;
                if (!p[0].isInstance(font) || p[1] != String.class || p[2] != int.class
                        || p[3] != int.class || p[4] != int.class || p[5] != boolean.class) continue;
                method.setAccessible(true);
                method.invoke(context, font, text, x, y, color, shadow);
                return;
            }
        }

        if (shadow) {
            for (String methodName : List.of("method_25303", "drawTextWithShadow")) {
                for (Method method : allMethods(context.getClass())) {
                    Class<?>[] p = method.getParameterTypes();
                    if (!method.getName().equals(methodName) || p.length != 5) continue;
                    if (!p[0].isInstance(font) || p[1] != String.class || p[2] != int.class
                            || p[3] != int.class || p[4] != int.class) continue;
                    method.setAccessible(true);
                    method.invoke(context, font, text, x, y, color);
                    return;
                }
            }
        }
        throw new NoSuchMethodException("DrawContext.drawText");
    }

    /**
     * Scans the whole hierarchy for a named one-argument method whose parameter accepts the
     * argument type, and returns the first match.
     */
    private static Method findCompatibleMethod(
            Class<?> owner,
            List<String> names,
            Class<?> argument
    ) {
        for (Method method : allMethods(owner)) {
            if (names.contains(method.getName())
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(argument)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Walks superclasses until a declared field matches. Interfaces are not searched.
     */
    private static Field findField(Class<?> owner, String name) {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Method findNoArgMethod(Class<?> owner, String name) {
        return findMethod(owner, name);
    }

    /**
     * Same superclass walk for methods with an exact parameter list. A method declared only on an
     * interface is not found.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... params) {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Collects declared methods from the class upward, so subclass methods come before inherited
     * ones.
     */
    private static List<Method> allMethods(Class<?> owner) {
        List<Method> result = new ArrayList<>();
        Class<?> current = owner;
        while (current != null) {
            result.addAll(Arrays.asList(current.getDeclaredMethods()));
            current = current.getSuperclass();
        }
        return result;
    }

    /**
     * Half-open test: a point on the right or bottom edge is outside, matching how fill covers the
     * rectangle.
     */
    private static boolean contains(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Cubic ease-out: 0.5 maps to 0.875, so the motion slows near its end.
     */
    private static float easeOut(float value) {
        float inv = 1.0f - value;
        return 1.0f - inv * inv * inv;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Declaration order matters. It is the row order on the hotkeys page, the polling order in
     * handleHotkeys, and the priority order in validateHotkeys.
     */
    private enum HotkeyAction {
        TOGGLE,
        SETTINGS,
        MODE,
        POSITION,
        THEME
    }

    private enum HudMode {
        MINIMAL,
        NORMAL,
        EXPANDED;

        /**
         * Each next() cycles through the constants in declaration order and wraps to the first.
         */
        HudMode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Preset corners are fixed 7 px from the edges. CUSTOM resolves to the top-left here, but
     * resolveHudBounds uses the stored fractions for it instead.
     */
    private enum HudPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        CUSTOM;

        HudPosition next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * A right-side box sits 7 px from the right edge. If the box is wider than the screen, it
         * stays at 7.
         */
        int resolveX(int width, int boxWidth) {
            int margin = 7;
            return switch (this) {
                case TOP_LEFT, BOTTOM_LEFT, CUSTOM -> margin;
                case TOP_RIGHT, BOTTOM_RIGHT -> Math.max(margin, width - boxWidth - margin);
            };
        }

        int resolveY(int height, int boxHeight) {
            int margin = 7;
            return switch (this) {
                case TOP_LEFT, TOP_RIGHT, CUSTOM -> margin;
                case BOTTOM_LEFT, BOTTOM_RIGHT -> Math.max(margin, height - boxHeight - margin);
            };
        }
    }

    /**
     * Constructor order: flat background, border, primary, time and moon text colors, then the
     * day, sunset and night tints used by dynamicBackgroundColor.
     */
    private enum HudTheme {
        CLASSIC(0xe0000000, 0x90ffffff, 0xffffffff, 0xffffe082, 0xffb3e5fc,
                0xd018202c, 0xd044281e, 0xd00c1222),
        BLUE(0xe0182740, 0xa06aa9ff, 0xffffffff, 0xffbde0fe, 0xffe2f3ff,
                0xd0183554, 0xd0443252, 0xd00d1830),
        MINIMAL(0xb0000000, 0x60ffffff, 0xffffffff, 0xffffffff, 0xffffffff,
                0xa0101010, 0xa01e1510, 0xa0080a10),
        SOLAR(0xdd2c1a12, 0xa0ffb36b, 0xffffffff, 0xffffd27a, 0xffc7d9ff,
                0xd02c2314, 0xd05b2512, 0xd00d1322);

        final int backgroundColor;
        final int borderColor;
        final int primaryTextColor;
        final int timeTextColor;
        final int moonTextColor;
        final int dayBackgroundColor;
        final int sunsetBackgroundColor;
        final int nightBackgroundColor;

        HudTheme(
                int backgroundColor,
                int borderColor,
                int primaryTextColor,
                int timeTextColor,
                int moonTextColor,
                int dayBackgroundColor,
                int sunsetBackgroundColor,
                int nightBackgroundColor
        ) {
            this.backgroundColor = backgroundColor;
            this.borderColor = borderColor;
            this.primaryTextColor = primaryTextColor;
            this.timeTextColor = timeTextColor;
            this.moonTextColor = moonTextColor;
            this.dayBackgroundColor = dayBackgroundColor;
            this.sunsetBackgroundColor = sunsetBackgroundColor;
            this.nightBackgroundColor = nightBackgroundColor;
        }

        HudTheme next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * DEFAULT's zero colors are never returned, because each getter returns the theme's fallback
     * for DEFAULT.
     */
    private enum TextColorStyle {
        DEFAULT(0, 0, 0),
        WHITE(0xffffffff, 0xffffffff, 0xffffffff),
        GOLD(0xffffd166, 0xffffe29a, 0xffffd166),
        AQUA(0xff9debff, 0xffc6f4ff, 0xff9debff),
        GREEN(0xffa8f0a5, 0xffd1ffc9, 0xffa8f0a5),
        PURPLE(0xffd2b3ff, 0xffe4d2ff, 0xffd2b3ff);

        final int primary;
        final int time;
        final int moon;

        TextColorStyle(int primary, int time, int moon) {
            this.primary = primary;
            this.time = time;
            this.moon = moon;
        }

        int primary(int fallback) {
            return this == DEFAULT ? fallback : primary;
        }

        int time(int fallback) {
            return this == DEFAULT ? fallback : time;
        }

        int moon(int fallback) {
            return this == DEFAULT ? fallback : moon;
        }

        TextColorStyle next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private enum TimeFormat {
        H24,
        H12;

        TimeFormat next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private enum CoordinateFormat {
        LABELED,
        COMPACT,
        COMMAS,
        BRACKETS,
        CHUNK;

        CoordinateFormat next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private enum SliderId {
        SCALE,
        OPACITY,
        MINIMAP_RESERVE
    }

    /**
     * Each constant names a display language and the resource file that holds its translations.
     * Translations load lazily on first lookup.
     */
    private enum Lang {
        ENGLISH("English", "en_us"),
        RUSSIAN("Русский", "ru_ru"),
        UKRAINIAN("Українська", "uk_ua"),
        GERMAN("Deutsch", "de_de"),
        FRENCH("Français", "fr_fr"),
        SPANISH("Español", "es_es"),
        PORTUGUESE_BRAZIL("Português (Brasil)", "pt_br"),
        PORTUGUESE_PORTUGAL("Português (Portugal)", "pt_pt"),
        ITALIAN("Italiano", "it_it"),
        POLISH("Polski", "pl_pl"),
        TURKISH("Türkçe", "tr_tr"),
        DUTCH("Nederlands", "nl_nl"),
        CZECH("Čeština", "cs_cz"),
        SLOVAK("Slovenčina", "sk_sk"),
        ROMANIAN("Română", "ro_ro"),
        HUNGARIAN("Magyar", "hu_hu"),
        GREEK("Ελληνικά", "el_gr"),
        SWEDISH("Svenska", "sv_se"),
        NORWEGIAN("Norsk", "nb_no"),
        DANISH("Dansk", "da_dk"),
        FINNISH("Suomi", "fi_fi"),
        CHINESE_SIMPLIFIED("简体中文", "zh_cn"),
        CHINESE_TRADITIONAL("繁體中文", "zh_tw"),
        JAPANESE("日本語", "ja_jp"),
        KOREAN("한국어", "ko_kr"),
        ARABIC("العربية", "ar_sa"),
        HEBREW("עברית", "he_il"),
        INDONESIAN("Bahasa Indonesia", "id_id"),
        VIETNAMESE("Tiếng Việt", "vi_vn"),
        THAI("ไทย", "th_th"),
        HINDI("हिन्दी", "hi_in"),
        BULGARIAN("Български", "bg_bg"),
        CROATIAN("Hrvatski", "hr_hr"),
        CATALAN("Català", "ca_es"),
        SERBIAN_CYRILLIC("Српски", "sr_sp"),
        SERBIAN_LATIN("Srpski", "sr_cs");

        final String displayName;
        final String resourceCode;
        /**
         * Volatile so the lazily loaded map is published whole to any thread that reads it.
         */
        private volatile Map<String, String> translations;

        Lang(String displayName, String resourceCode) {
            this.displayName = displayName;
            this.resourceCode = resourceCode;
        }

        /**
         * Double-checked lazy load. The map is loaded once per language even if lookups race.
         */
        String text(String key) {
            Map<String, String> map = translations;
            if (map == null) {
                synchronized (this) {
                    map = translations;
                    if (map == null) {
                        map = loadTranslations(resourceCode);
                        translations = map;
                    }
                }
            }

            String value = map.get(key);
            if (value != null) return value;
            // A missing key falls back to English, and a key missing from English too shows the
            // key itself.
            return this == ENGLISH ? key : ENGLISH.text(key);
        }

        /**
         * A missing or unreadable file yields an empty or partial map, so its lookups fall back to
         * English.
         */
        private static Map<String, String> loadTranslations(String resourceCode) {
            Map<String, String> result = new HashMap<>();
            String resourcePath = "/assets/daytimehud/lang/" + resourceCode + ".properties";
            try (InputStream stream = DayTimeHudClient.class.getResourceAsStream(resourcePath)) {
                if (stream == null) {
                    System.err.println("[DayTimeHUD] Файл языка не найден: " + resourcePath);
                    return result;
                }

                Properties properties = new Properties();
                // Reads through a UTF-8 reader. Properties.load on a raw stream would decode as
                // ISO-8859-1.
                properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                for (String key : properties.stringPropertyNames()) {
                    result.put(key, properties.getProperty(key));
                }
            } catch (IOException e) {
                System.err.println("[DayTimeHUD] Ошибка загрузки языка " + resourceCode + ':');
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Normalizes the code to lower case with underscores, then matches it. Special cases come
         * first: Serbian script, Brazilian versus other Portuguese, and Traditional versus
         * Simplified Chinese. Unmatched codes such as en_gb give English.
         */
        static Lang fromMinecraftCode(String raw) {
            String code = raw == null ? "" : raw.toLowerCase(Locale.ROOT).replace('-', '_');
            if (code.equals("sr_sp") || code.equals("sr_rs") || code.startsWith("sr_cyrl")) {
                return SERBIAN_CYRILLIC;
            }
            if (code.equals("sr_cs") || code.startsWith("sr_latn")) {
                return SERBIAN_LATIN;
            }
            // pt_br must be tested before the general pt_ prefix, and zh_tw, zh_hk and zh_mo
            // before zh_.
            if (code.startsWith("pt_br")) return PORTUGUESE_BRAZIL;
            if (code.startsWith("pt_")) return PORTUGUESE_PORTUGAL;
            if (code.startsWith("zh_tw") || code.startsWith("zh_hk")
                    || code.startsWith("zh_mo") || code.contains("hant")) {
                return CHINESE_TRADITIONAL;
            }
            if (code.startsWith("zh_") || code.contains("hans")) return CHINESE_SIMPLIFIED;
            if (code.startsWith("nb_") || code.startsWith("nn_") || code.startsWith("no_")) {
                return NORWEGIAN;
            }
            if (code.startsWith("he_") || code.startsWith("iw_")) return HEBREW;

            if (code.startsWith("ru_")) return RUSSIAN;
            if (code.startsWith("uk_")) return UKRAINIAN;
            if (code.startsWith("de_")) return GERMAN;
            if (code.startsWith("fr_")) return FRENCH;
            if (code.startsWith("es_")) return SPANISH;
            if (code.startsWith("it_")) return ITALIAN;
            if (code.startsWith("pl_")) return POLISH;
            if (code.startsWith("tr_")) return TURKISH;
            if (code.startsWith("nl_")) return DUTCH;
            if (code.startsWith("cs_")) return CZECH;
            if (code.startsWith("sk_")) return SLOVAK;
            if (code.startsWith("ro_")) return ROMANIAN;
            if (code.startsWith("hu_")) return HUNGARIAN;
            if (code.startsWith("el_")) return GREEK;
            if (code.startsWith("sv_")) return SWEDISH;
            if (code.startsWith("da_")) return DANISH;
            if (code.startsWith("fi_")) return FINNISH;
            if (code.startsWith("ja_")) return JAPANESE;
            if (code.startsWith("ko_")) return KOREAN;
            if (code.startsWith("ar_")) return ARABIC;
            if (code.startsWith("id_")) return INDONESIAN;
            if (code.startsWith("vi_")) return VIETNAMESE;
            if (code.startsWith("th_")) return THAI;
            if (code.startsWith("hi_")) return HINDI;
            if (code.startsWith("bg_")) return BULGARIAN;
            if (code.startsWith("hr_")) return CROATIAN;
            if (code.startsWith("ca_")) return CATALAN;
            return ENGLISH;
        }
    }

    /**
     * Plain mutable holder for every option. The constructor applies defaults, and tryLoadConfig,
     * the settings UI and the hotkeys overwrite fields directly.
     */
    private static final class HudConfig {
        boolean hudEnabled;
        HudMode mode;
        HudPosition position;
        HudTheme theme;
        TextColorStyle textColor;
        float scale;
        float backgroundAlpha;
        int iconScale;
        float customX;
        float customY;
        boolean animations;
        boolean avoidOverlap;
        int minimapReserve;
        boolean autoHideMenus;
        boolean autoHideDeath;
        boolean showBackground;
        boolean showIcons;
        boolean showDay;
        boolean showTime;
        boolean showCoordinates;
        boolean showCountdown;
        boolean showWorldTime;
        boolean showMoon;
        TimeFormat timeFormat;
        CoordinateFormat coordinateFormat;
        int keyToggle;
        int keySettings;
        int keyMode;
        int keyPosition;
        int keyTheme;

        HudConfig() {
            reset();
        }

        void reset() {
            hudEnabled = true;
            mode = HudMode.NORMAL;
            position = HudPosition.TOP_LEFT;
            theme = HudTheme.CLASSIC;
            textColor = TextColorStyle.DEFAULT;
            scale = 0.85f;
            backgroundAlpha = 0.78f;
            iconScale = 1;
            customX = 0.02f;
            customY = 0.02f;
            animations = true;
            avoidOverlap = true;
            minimapReserve = 0;
            autoHideMenus = true;
            autoHideDeath = true;
            showBackground = true;
            showIcons = true;
            showDay = true;
            showTime = true;
            showCoordinates = true;
            showCountdown = true;
            showWorldTime = true;
            showMoon = true;
            timeFormat = TimeFormat.H24;
            coordinateFormat = CoordinateFormat.LABELED;
            keyToggle = KEY_H;
            keySettings = KEY_K;
            keyMode = KEY_N;
            keyPosition = KEY_P;
            keyTheme = KEY_O;
        }

        /**
         * Maps each action to its key field. Key codes are GLFW codes, with -1 meaning unbound.
         */
        int getKey(HotkeyAction action) {
            return switch (action) {
                case TOGGLE -> keyToggle;
                case SETTINGS -> keySettings;
                case MODE -> keyMode;
                case POSITION -> keyPosition;
                case THEME -> keyTheme;
            };
        }

        void setKey(HotkeyAction action, int keyCode) {
            switch (action) {
                case TOGGLE -> keyToggle = keyCode;
                case SETTINGS -> keySettings = keyCode;
                case MODE -> keyMode = keyCode;
                case POSITION -> keyPosition = keyCode;
                case THEME -> keyTheme = keyCode;
            }
        }

        /**
         * Unbinds every other action that uses keyCode. The changed action keeps it.
         */
        void removeDuplicateHotkeys(HotkeyAction changed, int keyCode) {
            for (HotkeyAction action : HotkeyAction.values()) {
                if (action != changed && getKey(action) == keyCode) {
                    setKey(action, -1);
                }
            }
        }

        /**
         * Valid key codes are -1 (unbound) through 348. A key already used by an earlier action in
         * enum order sends the later action back to its default key, or unbinds it when an earlier
         * action holds that default too.
         */
        void validateHotkeys() {
            Map<Integer, HotkeyAction> occupied = new HashMap<>();
            for (HotkeyAction action : HotkeyAction.values()) {
                int key = getKey(action);
                // Example: TOGGLE and SETTINGS both on KEY_K. SETTINGS is then out of line, but
                // its default KEY_K is held by TOGGLE, so it becomes -1. A code of 400 falls back
                // to the action's default.
                if (key < -1 || key > 348 || (key >= 0 && occupied.containsKey(key))) {
                    int fallback = defaultKey(action);
                    setKey(action, occupied.containsKey(fallback) ? -1 : fallback);
                    key = getKey(action);
                }
                if (key >= 0) occupied.put(key, action);
            }
        }

        private int defaultKey(HotkeyAction action) {
            return switch (action) {
                case TOGGLE -> KEY_H;
                case SETTINGS -> KEY_K;
                case MODE -> KEY_N;
                case POSITION -> KEY_P;
                case THEME -> KEY_O;
            };
        }
    }

    /**
     * ARGB pixels in row-major order: pixel (px, py) is at index py * width + px.
     */
    private static final class Sprite {
        final int width;
        final int height;
        final int[] pixels;

        Sprite(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }

        /**
         * getRGB converts any image type to packed ARGB ints, so alpha is always in the top byte
         * where drawSprite checks it.
         */
        static Sprite from(BufferedImage source) {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getRGB(0, 0, width, height, pixels, 0, width);
            return new Sprite(width, height, pixels);
        }
    }

    /**
     * One frame's values. ticksToday runs 0 to 23999, moonPhase 0 to 7, and eventMinutes and
     * eventSeconds split the countdown.
     */
    private record HudSnapshot(
            long dayTime,
            int ticksToday,
            long passedDays,
            int moonPhase,
            int hour24,
            int minute,
            boolean coordinatesAvailable,
            int blockX,
            int blockY,
            int blockZ,
            boolean daytime,
            long eventMinutes,
            long eventSeconds,
            long playedHours,
            long playedMinutes
    ) {
    }

    /**
     * The drawn lines with colors in parallel arrays, plus the icon for the current time of day.
     */
    private record HudRenderData(
            String[] lines,
            int[] colors,
            String moonName,
            String worldTimeCompact,
            Sprite currentIcon
    ) {
    }

    /**
     * Screen-space box after scaling. contains uses the same half-open test as the static
     * contains.
     */
    private record HudBounds(int x, int y, int width, int height) {
        boolean contains(int px, int py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * GUI-scaled screen size, always at least 1 by 1 as built by getScreenSize.
     */
    private record IntSize(int width, int height) {
    }
}
