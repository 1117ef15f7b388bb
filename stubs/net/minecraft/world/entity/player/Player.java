/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player (no registry here serves it). */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

public class Player extends net.minecraft.world.entity.LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();

    public Player(net.minecraft.world.level.Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }
    @Override public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(profile.getName()); }
    @Override public String getScoreboardName() { return profile.getName(); }
    public Abilities getAbilities() { return abilities; }

    /** The skin layers this player shows (all, unless changed) and whether it spectates. */
    public final java.util.Set<PlayerModelPart> shownParts = java.util.EnumSet.allOf(PlayerModelPart.class);
    public boolean spectator;
    public boolean isModelPartShown(PlayerModelPart part) { return shownParts.contains(part); }
    public boolean isSpectator() { return spectator; }
    @Override public float getEyeHeight() { return 1.62f; }

    /** Shows the message: chat lines go to standard output. */
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        System.out.println((overlay ? "[ACTION BAR] " : "[CHAT] ") + message.getString());
    }

    public static class Abilities {
        public boolean flying, mayfly, instabuild, invulnerable;
    }
}
