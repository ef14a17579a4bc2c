// Stand-in for Minecraft's screen (intermediary class_437): only its title.
package net.minecraft;

public class class_437 {
    private final class_2561 title;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** The screen's title. */
    public class_2561 method_25440() {
        return title;
    }
}
