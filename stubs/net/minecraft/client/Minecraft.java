/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft (no registry here serves it). */
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The client: a local player in a client level, an integrated server with its level and the
 * server player, options, a window, a font and the task queue that the host runs once a frame.
 * No rendering and no game simulation.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory = new File(System.getProperty("user.dir"));
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Window window = new Window(854, 480, 2);
    private final DeltaTracker timer = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(854, 480);
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager();
    private final IntegratedServer server = new IntegratedServer();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final net.minecraft.client.multiplayer.ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Sets up the world and both players at 0, 64, 0 at once, whereas the game's player and level
     * stay null until a world is joined.
     */
    private Minecraft() {
        List<Entity> entities = new ArrayList<>();
        ServerLevel serverLevel = new ServerLevel(server, entities);
        server.setLevel(serverLevel);
        level = new ClientLevel(entities);
        String name = System.getProperty("scriptbuilder.player", "Player");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        player = new LocalPlayer(level, profile);
        player.setPos(0, 64, 0);
        level.addFreshEntity(player);
        ServerPlayer serverPlayer = new ServerPlayer(serverLevel, profile);
        serverPlayer.setPos(0, 64, 0);
        serverLevel.addFreshEntity(serverPlayer);
        server.getPlayerList().getPlayers().add(serverPlayer);
        connection = new net.minecraft.client.multiplayer.ClientPacketListener(profile);
    }

    /**
     * Creates the client on first call, unlike the game, whose instance is set once startup runs.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Queues a task for the next frame. */
    public void tell(Runnable task) { tasks.add(task); }

    /**
     * Always queues, unlike the game, which runs the task at once when called on its own thread
     * outside a running task.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, as the game does once a frame; tasks queued meanwhile run too. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Makes screen current (null closes it) and initialises it to the window's scaled size. */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }
    public DeltaTracker getTimer() { return timer; }
    public TextureManager getTextureManager() { return textureManager; }
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public net.minecraft.client.resources.SkinManager getSkinManager() { return skinManager; }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }
    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }
    public IntegratedServer getSingleplayerServer() { return server; }
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return connection; }
    /**
     * A fixed 60, not a measured frame rate.
     */
    public int getFps() { return 60; }
    /**
     * A new User from the player's name on each call, not the session user the game keeps.
     */
    public User getUser() { return new User(player.getGameProfile().getName()); }
    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }
}
