// Stand-in for the game's client world, written for the stand-in game in stubs/, which advances its time.
package net.minecraft;

public final class class_638 {
    long timeOfDay;
    long time;

    class_638(long timeOfDay) {
        this.timeOfDay = timeOfDay;
        this.time = timeOfDay;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public long method_8510() {
        return time;
    }
}
