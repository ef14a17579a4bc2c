// Stand-in for Minecraft's client player (intermediary class_746): a position, and messages to
// the player printed to standard output.
package net.minecraft;

public class class_746 {
    private final double x;
    private final double z;

    public class_746(double x, double z) {
        this.x = x;
        this.z = z;
    }

    /** The chunk the player stands in. */
    public class_1923 method_31476() {
        return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** The player's x. */
    public double method_23317() {
        return x;
    }

    /** The player's z. */
    public double method_23321() {
        return z;
    }

    /** Shows a message to the player, in chat or (overlay) above the hotbar. */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[to player] " + message.getString());
    }
}
