// Stand-in for the game's draw context, written for the stand-in game in stubs/: it paints with
// Java2D into an image, through its matrix stack and the GUI scale.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.joml.Matrix3x2fStack;

public class class_332 {
    private final Graphics2D graphics;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public class_332(BufferedImage target) {
        graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setFont(class_327.FONT);
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        applyTransform();
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * The renderer argument is ignored: this stub always paints with the Java2D font set in its
     * constructor, unlike the game, which draws with the text renderer it is passed.
     */
    public void method_51433(class_327 renderer, String text, int x, int y, int argb, boolean shadow) {
        applyTransform();
        if (shadow) {
            graphics.setColor(new Color((argb & 0xff000000) | ((argb & 0xfcfcfc) >> 2), true));
            graphics.drawString(text, x + 1, y + 8);
        }
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 7);
    }

    private void applyTransform() {
        AffineTransform transform = AffineTransform.getScaleInstance(StandInGame.guiScale, StandInGame.guiScale);
        transform.concatenate(new AffineTransform(matrices.m00(), matrices.m01(), matrices.m10(),
                matrices.m11(), matrices.m20(), matrices.m21()));
        graphics.setTransform(transform);
    }
}
