// Stand-in for LWJGL's GLFW bindings, written for the stand-in game in stubs/: it reports the
// keys and the left button of the game's Swing window, not of a window GLFW opened.
package org.lwjgl.glfw;

import net.minecraft.StandInGame;

public final class GLFW {
    private GLFW() {
    }

    public static int glfwGetKey(long window, int key) {
        return StandInGame.isKeyDown(key) ? 1 : 0;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return button == 0 && StandInGame.isMouseDown() ? 1 : 0;
    }

    // Letters, digits and punctuation keep their character as their key code.
    public static String glfwGetKeyName(int key, int scancode) {
        // The scancode is ignored, unlike GLFW, which uses it for unknown keys.
        boolean printable = (key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9') || "',-./;=[\\]`".indexOf(key) >= 0;
        return printable ? String.valueOf((char) key).toLowerCase() : null;
    }
}
