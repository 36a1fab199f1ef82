// Stand-in for the game's options, written for the stand-in game in stubs/.
package net.minecraft;

public final class class_315 {
    public String field_1883;

    class_315(String language) {
        field_1883 = language;
    }
}
