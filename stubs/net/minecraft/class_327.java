// Stand-in for the game's text renderer, written for the stand-in game in stubs/: a Java2D font
// measured in GUI pixels, the same one the draw context paints with.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public final class class_327 {
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    static final FontRenderContext METRICS = new FontRenderContext(null, true, true);

    public int method_1727(String text) {
        return (int) Math.ceil(FONT.getStringBounds(text, METRICS).getWidth());
    }
}
