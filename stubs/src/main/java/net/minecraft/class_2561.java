// Stand-in for Minecraft's chat text (intermediary class_2561): plain text without styling.
package net.minecraft;

public final class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** A literal text. */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** A text of a string. */
    public static class_2561 method_30163(String text) {
        return new class_2561(text);
    }

    public String getString() {
        return text;
    }
}
