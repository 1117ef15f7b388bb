/* Stand-in for Minecraft 1.21.1's net.minecraft.client.User (no registry here serves it). */
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String getName() { return name; }
}
