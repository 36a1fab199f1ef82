// Stand-in for the game's window, written for the stand-in game in stubs/: its size in GUI pixels.
package net.minecraft;

public final class class_1041 {
    private final long handle;
    private final int scaledWidth;
    private final int scaledHeight;

    class_1041(long handle, int scaledWidth, int scaledHeight) {
        this.handle = handle;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
