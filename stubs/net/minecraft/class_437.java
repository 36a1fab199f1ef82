// Stand-in for the game's screen, written for the stand-in game in stubs/: a plain screen that
// draws nothing and pauses the game.
package net.minecraft;

public class class_437 {
    private final class_2561 title;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /**
     * This draws nothing, unlike the game's screen, which renders its widgets.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
