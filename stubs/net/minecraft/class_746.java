// Stand-in for the game's client player, written for the stand-in game in stubs/.
package net.minecraft;

public final class class_746 {
    private final double x;
    private final double y;
    private final double z;
    private final float health;

    class_746(double x, double y, double z, float health) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.health = health;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_6032() {
        return health;
    }
}
