// Stand-in for the Fabric loader's public face, written for the stand-in game in stubs/, which
// creates it once the mods are found.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Set<String> modIds;

    public FabricLoader(Path gameDir, Set<String> modIds) {
        this.gameDir = gameDir;
        this.modIds = Set.copyOf(modIds);
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }
}
