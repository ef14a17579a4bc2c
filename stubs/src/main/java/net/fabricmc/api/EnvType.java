// Stand-in for the Fabric loader's EnvType: which side of the game a class belongs to.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
