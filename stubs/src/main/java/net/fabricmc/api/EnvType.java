// Stand-in for the Fabric loader: net.fabricmc.api.EnvType, which side the game runs as.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
