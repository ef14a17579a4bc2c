// Stand-in for Minecraft's chunk position (intermediary class_1923), equal by value.
package net.minecraft;

public final class class_1923 {
    /** The chunk's x. */
    public final int field_9181;
    /** The chunk's z. */
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 other && other.field_9181 == field_9181 && other.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        return 31 * field_9181 + field_9180;
    }
}
