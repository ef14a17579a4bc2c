// Stand-in for Minecraft's client (intermediary class_310): the signed-in user and the player in
// the world, or null before joining one.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    /** The player, or null when not in a world. */
    public class_746 field_1724;
    private final Session session;
    private final Profile profile;

    /** Like the real client, the newest one created is the instance. */
    public class_310(String userName) {
        this.session = new Session(userName);
        this.profile = new Profile(userName);
        instance = this;
    }

    /** The client instance. */
    public static class_310 method_1551() {
        return instance;
    }

    /** The session of the signed-in user. */
    public Session method_1548() {
        return session;
    }

    /** The signed-in user's game profile. */
    public Profile method_53462() {
        return profile;
    }

    public record Session(String userName) {
        /** The user name. */
        public String method_1676() {
            return userName;
        }
    }

    public record Profile(String getName) {
    }
}
