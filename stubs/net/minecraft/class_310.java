// Stand-in for the game's client, written for the stand-in game in stubs/, which fills its fields.
package net.minecraft;

public final class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_327 field_1772;
    public class_1041 field_1704;
    public class_315 field_1690;

    class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * This only stores the screen, unlike the game, which also initializes it.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }
}
