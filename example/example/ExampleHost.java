/*
 * Drives the mod headlessly from standard input. The constructor builds a mod event bus and
 * constructs the mod on it. It then registers six client subscriber classes on the NeoForge bus
 * and posts the payload, key mapping, shader and command registration events in that order. main
 * hands each input line to accept, which turns it into a key press and release, a clipboard load,
 * typed characters, a click, a scroll, a timed wait, a command or a chat message, then renders one
 * frame unless it throws. mouseX and mouseY carry the last click position across lines for
 * scrolling and screen rendering.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.garroTo.ScriptBuilderMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Plays NeoForge's and Minecraft's part for the mod: constructs it with the mod bus, registers
 * its event subscribers, posts the registration events, then reads lines from standard input
 * (commands, chat and a few input lines) and runs the game's frames after each.
 */
public final class ExampleHost {
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Filled by the subscribers that answer the RegisterCommandsEvent posted in the constructor;
     * accept executes slash lines against it.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * The last click position in GUI-scaled units, reused by scroll and by the screen's render
     * until the next click.
     */
    private double mouseX, mouseY;

    public ExampleHost() {
        IEventBus modBus = BusBuilder.builder().build();
        // Set before the mod is constructed and the events are posted, so anything reading
        // FMLEnvironment.dist from then on sees the client.
        FMLEnvironment.dist = Dist.CLIENT;
        new ScriptBuilderMod(modBus);
        // Classes are registered rather than instances, so only their static handler methods
        // receive events.
        for (Class<?> subscriber : new Class<?>[] {
                com.garroTo.client.ClientEvents.class, com.garroTo.client.gui.ScriptConsoleHud.class,
                com.garroTo.client.gui.ScreenGuiRenderer.class, com.garroTo.client.camera.RobloxCameraController.class,
                com.garroTo.client.renderer.BloomManager.class, com.garroTo.client.renderer.TextShaderManager.class}) {
            NeoForge.EVENT_BUS.register(subscriber);
        }
        // Posted only after the mod constructor has had the chance to add its listeners to modBus;
        // posting earlier would reach none of them.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(new ArrayList<>()));
        modBus.post(new RegisterShadersEvent(mc.getResourceManager()));
        // Commands go on the game bus, unlike the three mod-bus events above, and end up in
        // dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) host.accept(line);
        System.exit(0);
    }

    /** One line of input, then a frame. */
    public void accept(String line) throws Exception {
        // Splits the trimmed line on runs of whitespace: "click 10  20" gives {"click", "10",
        // "20"}. A blank line gives {""}, which falls to default and is ignored there, and default
        // tests the untrimmed line, so a command must start at the first character.
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "key" -> {
                // "ctrl+<name>" holds Control while the key is pressed.
                String name = words[1].toUpperCase();
                boolean control = name.startsWith("CTRL+");
                int key;
                try {
                    // Looks the key constant up reflectively by name: "ctrl+c" becomes "CTRL+C",
                    // the five-character prefix is dropped, and the static int GLFW_KEY_C is read.
                    key = GLFW.class.getField("GLFW_KEY_" + (control ? name.substring(5) : name)).getInt(null);
                } catch (NoSuchFieldException e) {
                    System.out.println("Unknown key: " + words[1]);
                    // Leaves the switch without pressing anything; the frame after the switch
                    // still runs.
                    break;
                }
                // Control is held only across the press and release below and is cleared
                // afterward, so later keys are not modified.
                GLFW.controlDown = control;
                NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS, 0));
                // The open screen receives keyPressed between the press and release events.
                if (mc.screen != null) mc.screen.keyPressed(key, 0, 0);
                NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_RELEASE, 0));
                GLFW.controlDown = false;
            }
            // Everything after the nine-letter word "clipboard" is a file path, and the whole
            // file's text becomes the clipboard contents.
            case "clipboard" -> mc.keyboardHandler.setClipboard(java.nio.file.Files.readString(java.nio.file.Path.of(line.trim().substring(9).trim())));
            case "type" -> {
                // Text after the four-letter word "type" goes to the open screen one character at
                // a time; with no screen open the characters are dropped.
                for (char c : line.trim().substring(4).trim().toCharArray()) if (mc.screen != null) mc.screen.charTyped(c, 0);
            }
            case "click" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                // The button defaults to 0 when the line gives only coordinates.
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                double scale = mc.getWindow().getGuiScale();
                // The raw cursor position is the GUI coordinate times the GUI scale: at scale 2,
                // "click 10 20" puts the cursor at 20, 40, while the screen still receives 10, 20.
                mc.mouseHandler.setPosition(mouseX * scale, mouseY * scale);
                // A subscriber that cancels the press event keeps the screen from seeing the
                // click; the release is posted and checked separately.
                if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS, 0)).isCanceled() && mc.screen != null) {
                    mc.screen.mouseClicked(mouseX, mouseY, button);
                }
                if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_RELEASE, 0)).isCanceled() && mc.screen != null) {
                    mc.screen.mouseReleased(mouseX, mouseY, button);
                }
            }
            case "scroll" -> {
                double amount = Double.parseDouble(words[1]);
                // Scrolls at the last click position with a horizontal amount of zero.
                if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(amount)).isCanceled() && mc.screen != null) {
                    mc.screen.mouseScrolled(mouseX, mouseY, 0, amount);
                }
            }
            case "wait" -> {
                // Seconds become nanoseconds: "wait 0.5" keeps rendering for 500,000,000 ns, at
                // most about 31 frames given the 16 ms sleep plus each frame's own time.
                long end = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                while (System.nanoTime() < end) {
                    frame();
                    Thread.sleep(16);
                }
            }
            default -> {
                if (line.startsWith("/")) {
                    // Commands run as the server-side player whose UUID matches the client player,
                    // which needs both a singleplayer server and a player.
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    try {
                        // The leading slash is stripped before the text is handed to the
                        // dispatcher.
                        dispatcher.execute(line.substring(1), new CommandSourceStack(player));
                    } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                        // A syntax error prints its message and the input loop continues; any
                        // other exception propagates out of accept.
                        System.out.println(e.getMessage());
                    }
                } else if (!line.isBlank() && !NeoForge.EVENT_BUS.post(new ClientChatEvent(line)).isCanceled()) {
                    System.out.println("<" + mc.player.getGameProfile().getName() + "> " + line);
                }
            }
        }
        frame();
    }

    /**
     * One frame as the game runs it: the clock and the game ticks it owes (each keeps the entities'
     * old positions, as a tick starts), queued tasks, the frame event, the level stages, then the
     * HUD or the open screen.
     */
    public void frame() {
        // advanceTime reports how many whole ticks the clock owes; the cap of 10 keeps a long gap
        // between frames from replaying a large backlog of ticks.
        int ticks = Math.min(10, mc.getTimer().advanceTime(System.currentTimeMillis()));
        for (int i = 0; i < ticks; i++) mc.level.getAllEntities().forEach(net.minecraft.world.entity.Entity::setOldPosAndRot);
        // Queued tasks run before the render events, so work queued so far shows in this frame.
        mc.runTasks();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.getTimer()));
        // The camera is placed before the level-stage events, so their handlers read this frame's
        // camera. Third person means any camera type that is not first person, and the partial
        // tick blends the old positions saved above with the current ones.
        mc.gameRenderer.getMainCamera().setup(mc.level, mc.player, !mc.options.getCameraType().isFirstPerson(), mc.options.getCameraType().isMirrored(), mc.getTimer().getGameTimeDeltaPartialTick(true));
        // Only these two stages are posted, in this order.
        for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_LEVEL}) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), mc.getTimer(), mc.gameRenderer.getMainCamera()));
        }
        GuiGraphics graphics = new GuiGraphics();
        // The HUD event fires only when no screen is open; otherwise the screen renders itself at
        // the last click position with a partial tick of 1.
        if (mc.screen == null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, mc.getTimer()));
        else mc.screen.render(graphics, (int) mouseX, (int) mouseY, 1.0f);
    }
}
