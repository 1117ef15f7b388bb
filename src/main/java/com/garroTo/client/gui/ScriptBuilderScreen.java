/*
 * Provides an in-game client screen for writing, loading and running Lua scripts, with tabs for
 * the editor, a script hub file list, a console and several views delegated to other classes.
 * Layout is recomputed from the screen size on each frame in render, and mouseClicked repeats the
 * same arithmetic for hit testing, so the two must change together. Script text comes from the
 * editor widget or from an off-editor buffer used for large files and pastes, and the run buttons
 * pass it to ScriptExecutionManager and, for the FD buttons, also to the server as a network
 * payload. A static console log, fed through addLog and logStaticConsole from any caller, is
 * capped at 250 lines and outlives the screen. Static client VM and data model references are held
 * here and cleared by resetClient, which also tears down rendering, replication and sound state.
 */
package com.garroTo.client.gui;

import com.garroTo.client.ClientEvents;
import com.garroTo.client.ScriptExecutionManager;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.audio.SoundManager;
import com.garroTo.client.camera.RobloxCameraController;
import com.garroTo.client.dummy.DummyManager;
import com.garroTo.client.renderer.PartWorldRenderer;
import com.garroTo.client.replication.FDReplicationManager;
import com.garroTo.network.ScriptBuilderNetwork;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.RobloxAssetCache;
import com.garroTo.runtime.LuaVM;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Per-instance state (tab, editor, buffer, scroll positions) lives only while the screen exists,
 * but console entries, the client VM and the data model are static and survive closing and
 * reopening the screen.
 */
public class ScriptBuilderScreen extends Screen {

    /**
     * Declaration order is the left-to-right order of the header tabs, both when drawn and when
     * hit-tested; icon names a SilkIcons sprite that is centered as a 16 px square.
     */
    public enum Tab {
        EDITOR("Editor", "script"),
        SCRIPT_HUB("Script Hub", "folder"),
        EXPLORER("Explorer", "workspace"),
        AUDIO("Audio", "sound"),
        MOVESETS("Movesets", "keyboard"),
        CONSOLE("Console", "screengui"),
        STATS("Stats", "chart_bar");

        public final String title;
        public final String icon;
        Tab(String title, String icon) { this.title = title; this.icon = icon; }
    }

    /** Console log severity, each with its display color. */
    public enum LogType {
        /**
         * Colors are ARGB with full alpha; the color of an entry's type is used for every wrapped
         * row of that entry in the console tab.
         */
        PRINT(0xFFB0B0B0),
        WARN(0xFFFFB74D),
        ERROR(0xFFE57373),
        INFO(0xFF64B5F6),
        SUCCESS(0xFF81C784);

        public final int color;
        LogType(int color) { this.color = color; }
    }

    /**
     * Bottom-bar button positioned once by rebuildBottomButtons; mouseClicked runs onClick for the
     * first button in list order that is under the cursor.
     */
    public static class ActionButton {
        public final String label;
        public int x, y, width, height;
        public final int baseColor;
        public final int hoverColor;
        public final int textColor;
        public final String icon;
        public final Runnable onClick;

        public ActionButton(String label, String icon, int x, int y, int width, int height, int baseColor, int hoverColor, int textColor, Runnable onClick) {
            this.label = label;
            this.icon = icon;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.baseColor = baseColor;
            this.hoverColor = hoverColor;
            this.textColor = textColor;
            this.onClick = onClick;
        }

        /**
         * Bounds are inclusive on both edges, so the hit area is width + 1 by height + 1 pixels;
         * the layouts leave 6 or 8 px gaps, so neighbours do not overlap.
         */
        public boolean isHovered(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        public void render(GuiGraphics graphics, Font font, double mouseX, double mouseY) {
            boolean hovered = isHovered(mouseX, mouseY);
            int bg = hovered ? hoverColor : baseColor;

            // Hover swaps the fill and adds a 1 px outline whose corner radius is half the height,
            // matching the rounded ends of the pill.
            RoundedRenderer.drawPill(graphics, x, y, width, height, bg);
            if (hovered) {
                RoundedRenderer.drawRoundedOutline(graphics, x, y, width, height, height / 2f, 1f, RenderUtil.PRIMARY);
            }

            if (icon != null) {
                // Icon is placed 6 px in and vertically centered as a 16 px sprite.
                SilkIcons.render(graphics, icon, x + 6, y + (height - 16) / 2);
            }

            // With an icon, the label center moves right to split the width left after a 14 px
            // icon lane: for x = 0 and width 153 the center is 14 + 69 = 83 instead of 76.
            int textX = icon != null ? x + 14 + (width - 14) / 2 : x + width / 2;
            // Centers the font line vertically, one pixel below exact centering.
            int textY = y + (height - font.lineHeight) / 2 + 1;
            graphics.drawCenteredString(font, label, textX, textY, textColor);
        }
    }

    /** A single console log entry with severity type and timestamp. */
    public static final class LogEntry {
        /**
         * All fields are final, so an entry never changes once added; the timestamp is taken in
         * the constructor.
         */
        public final LogType type;
        public final String message;
        public final long timestamp;

        public LogEntry(LogType type, String message) {
            this.type = type;
            this.message = message;
            // Lines split from one message are created in the same loop, so they carry nearly the
            // same time.
            this.timestamp = System.currentTimeMillis();
        }

        public String getFormattedTime() {
            // Formats with the JVM default time zone on every call; the console tab calls this for
            // every entry on every frame.
            return new SimpleDateFormat("HH:mm:ss").format(new Date(timestamp));
        }
    }

    /**
     * Shared by all screens and writable from any caller; the oldest entries drop first once the
     * size passes MAX_LOG_LINES.
     */
    private static final List<LogEntry> consoleEntries = new ArrayList<>();
    /**
     * The cap counts stored entries, not wrapped display rows, so the console can show more than
     * 250 rows when long messages wrap.
     */
    private static final int MAX_LOG_LINES = 250;
    /** Raw log strings, trimmed alongside the structured entries. */
    private static final List<String> consoleLogs = new ArrayList<>();

    /** Logs a message with full severity type and timestamp. */
    public static void addLog(LogType type, String message) {
        // A null message is ignored silently: nothing is stored and nothing is printed.
        if (message == null) return;
        // Break multi-line messages (e.g. Lua stack traces) into individual entries
        String normalized = message.replace("\r\n", "\n").replace("\r", "\n");
        // String.split drops trailing empty strings and the isEmpty check below drops blank lines
        // in between, so "a\r\nb\n\nc" becomes the three entries "a", "b" and "c".
        String[] lines = normalized.split("\n");
        for (String line : lines) {
            // Carriage returns are already gone after normalizing, so in practice only tabs are
            // replaced, each by four spaces.
            String clean = line.replaceAll("[\r\t]", "    ");
            if (!clean.isEmpty()) {
                consoleEntries.add(new LogEntry(type, clean));
                // Removing index 0 after each add keeps at most MAX_LOG_LINES entries; with 250
                // stored, adding one more evicts the oldest.
                if (consoleEntries.size() > MAX_LOG_LINES) consoleEntries.remove(0);
                // Keep raw string list in sync
                consoleLogs.add(clean);
                // Follows the same add and trim steps as consoleEntries, and both lists are
                // cleared together by the console Clear button, so they stay the same length and
                // order.
                if (consoleLogs.size() > MAX_LOG_LINES) consoleLogs.remove(0);
            }
        }
        // Also mirror to stdout
        System.out.println("[" + type + "] " + message);
    }

    /** Returns the structured console entries, newest last. */
    public static List<LogEntry> getConsoleEntries() { return consoleEntries; }

    /**
     * One visual console row after word wrapping, carrying the color of the entry it came from;
     * renderConsoleTab rebuilds these on every frame.
     */
    public record RenderedLogLine(FormattedCharSequence sequence, int color) {}

    /**
     * Per-instance, so every newly constructed screen opens on the editor tab.
     */
    private Tab currentTab = Tab.EDITOR;
    /**
     * Replaced by a new widget on each init call; init copies the previous widget's text across.
     */
    private MultiLineEditBox codeEditor;
    
    // Core client-side simulation engines
    private static LuaVM clientVM;
    /**
     * Static so the model outlives the screen; the Explorer and Stats tabs receive it, and
     * resetClient sets it to null after clearing its workspace.
     */
    private static DataModel clientDataModel;

    // Large script editing buffer
    private String largeScriptBuffer = null;
    /**
     * Label shown in the editor banner; set by file loads and large pastes, and not reset by any
     * of the shown code.
     */
    private String loadedFileName = "untitled.luau";
    /**
     * Drawn and hit-tested only while largeScriptBuffer is also non-null; opened only by the Load
     * Into Editor pill.
     */
    private boolean showLargeScriptModal = false;

    // Bottom buttons
    private final List<ActionButton> bottomButtons = new ArrayList<>();

    // Script Hub
    private final List<File> scriptHubFiles = new ArrayList<>();
    /**
     * Index of the first visible hub row; it may exceed the valid range between frames and is
     * clamped when rendered.
     */
    private int scriptHubScroll = 0;
    /**
     * Number of wrapped rows scrolled up from the newest row; 0 keeps the view pinned to the
     * bottom.
     */
    private int consoleScroll = 0;

    /**
     * Only the title is set here; widgets and the hub list are built in init.
     */
    public ScriptBuilderScreen() {
        super(Component.literal("Marlowe's Minecraft Script Builder"));
    }

    /**
     * The off-editor buffer takes precedence, so running after a large load or paste runs the
     * whole text, not the placeholder shown in the editor.
     */
    private String getActiveCode() {
        return largeScriptBuffer != null
                ? largeScriptBuffer
                : (codeEditor != null ? codeEditor.getValue() : "");
    }

    @Override
    protected void init() {
        // init runs on first open and on every resize, so the hub list reflects the files on disk
        // at those points.
        refreshScriptHubFiles();

        // Margin is width / 24 held to the range 12..28 px: width 480 gives 20, width 854 gives
        // 35, held to 28. render and mouseClicked repeat this formula.
        int margin = Math.max(12, Math.min(28, this.width / 24));
        int topBarHeight = 32;
        // Below 560 px width the bottom bar uses two rows and 58 px instead of one row and 34 px;
        // rebuildBottomButtons receives the same test.
        int bottomBarHeight = this.width < 560 ? 58 : 34;
        int cardX = margin;
        int cardY = topBarHeight + 10;
        int cardWidth = this.width - margin * 2;
        // Example: an 854x480 screen gives cardHeight = 480 - 42 - 34 - 10 = 394.
        int cardHeight = this.height - cardY - bottomBarHeight - 10;

        // init rebuilds the widget list, so the old editor text is carried forward; only the first
        // init of a screen gets the default text.
        String prevValue = codeEditor != null
                ? codeEditor.getValue()
                : "-- Marlowe's Minecraft Script Builder 1.21.1\nprint('Script Builder Ready!')\n";

        int editorX = cardX + 8;
        int editorY = cardY + 24;
        int editorW = cardWidth - 16;
        // Never below 40 px; with cardHeight 394 the editor is 362 px tall.
        int editorH = Math.max(40, cardHeight - 32);

        codeEditor = new MultiLineEditBox(font, editorX, editorY, editorW, editorH,
                Component.literal("Enter Lua / Luau code..."), Component.literal(""));
        codeEditor.setValue(prevValue);
        // Visibility follows the current tab, so a resize while another tab is open keeps the
        // editor hidden.
        codeEditor.visible = currentTab == Tab.EDITOR;
        addRenderableWidget(codeEditor);

        // Buttons start 4 px above the bottom bar's top edge: at height 480 with one row that is y
        // = 442, and the 24 px buttons end at 466.
        rebuildBottomButtons(cardX, this.height - bottomBarHeight - 4, cardWidth, this.width < 560);
    }

    /**
     * Clears and recreates every bottom button for the given area; each onClick reads the active
     * code only when clicked, not when built.
     */
    private void rebuildBottomButtons(int startX, int startY, int totalWidth, boolean isTwoRow) {
        bottomButtons.clear();
        if (isTwoRow) {
            // Two-row split layout for smaller screens
            int gap = 6;
            // Three buttons share row one with two gaps: a 440 px bar gives (440 - 12) / 3 = 142
            // px each, and integer division leaves any leftover pixels at the right.
            int btnW1 = (totalWidth - gap * 2) / 3;
            int btnH = 22;

            // Run buttons close the screen right after starting the script; without a player the
            // run methods do nothing, but the screen still closes.
            bottomButtons.add(new ActionButton(
                    "Run Local", "control_play",
                    startX, startY,
                    btnW1, btnH,
                    RenderUtil.PRIMARY_CONTAINER, RenderUtil.ACCENT_BLUE, 0xFFFFFFFF,
                    () -> { runLocalScript(getActiveCode()); onClose(); }));

            // Runs locally and also sends the code to the server; see runClientScript.
            bottomButtons.add(new ActionButton(
                    "Run FD", "world",
                    startX + (btnW1 + gap), startY,
                    btnW1, btnH,
                    0xFF2E7D32, RenderUtil.ACCENT_GREEN, 0xFFFFFFFF,
                    () -> { runClientScript(getActiveCode()); onClose(); }));

            bottomButtons.add(new ActionButton(
                    "Reset", "arrow_refresh",
                    startX + (btnW1 + gap) * 2, startY,
                    btnW1, btnH,
                    0xFFE65100, RenderUtil.ACCENT_ORANGE, 0xFFFFFFFF,
                    () -> { resetClient(); logStaticConsole("[INFO] Character & Lua VM reset."); }));

            // Row two splits the width between two buttons: (440 - 6) / 2 = 217 px each.
            int btnW2 = (totalWidth - gap) / 2;
            // 26 px below row one, which is 22 px of button plus a 4 px gap, so both rows fit
            // inside the 58 px bar.
            int row2Y = startY + 26;
            bottomButtons.add(new ActionButton(
                    "Clear Workspace", "delete",
                    startX, row2Y,
                    btnW2, btnH,
                    RenderUtil.ELEVATED_SURFACE, RenderUtil.SURFACE_HIGHLIGHT, RenderUtil.PRIMARY_TEXT,
                    () -> { if (clientDataModel != null) { clientDataModel.getWorkspace().clearAllChildren(); logStaticConsole("[INFO] Cleared client workspace."); } }));

            // Loads the alphabetically first hub file; see promptLoadScriptFile.
            bottomButtons.add(new ActionButton(
                    "Load File...", "folder",
                    startX + btnW2 + gap, row2Y,
                    btnW2, btnH,
                    RenderUtil.ELEVATED_SURFACE, RenderUtil.SURFACE_HIGHLIGHT, RenderUtil.PRIMARY_TEXT,
                    this::promptLoadScriptFile));
        } else {
            // Single-row equal width layout for wider screens
            int count = 5;
            int gap = 8;
            // Five buttons and four gaps: a 798 px bar gives (798 - 32) / 5 = 153 px each.
            int btnW = (totalWidth - gap * (count - 1)) / count;
            int btnH = 24;
            // x advances by one button plus one gap after each add, so the add order here is the
            // left-to-right order on screen.
            int x = startX;

            bottomButtons.add(new ActionButton(
                    "Run Local", "control_play",
                    x, startY,
                    btnW, btnH,
                    RenderUtil.PRIMARY_CONTAINER, RenderUtil.ACCENT_BLUE, 0xFFFFFFFF,
                    () -> { runLocalScript(getActiveCode()); onClose(); }));
            x += btnW + gap;

            bottomButtons.add(new ActionButton(
                    "Run Server (FD)", "world",
                    x, startY,
                    btnW, btnH,
                    0xFF2E7D32, RenderUtil.ACCENT_GREEN, 0xFFFFFFFF,
                    () -> { runClientScript(getActiveCode()); onClose(); }));
            x += btnW + gap;

            // Empties the static data model's workspace without touching the VM; with no model the
            // click does nothing and logs nothing.
            bottomButtons.add(new ActionButton(
                    "Clear", "delete",
                    x, startY,
                    btnW, btnH,
                    RenderUtil.ELEVATED_SURFACE, RenderUtil.SURFACE_HIGHLIGHT, RenderUtil.PRIMARY_TEXT,
                    () -> { if (clientDataModel != null) { clientDataModel.getWorkspace().clearAllChildren(); logStaticConsole("[INFO] Cleared client workspace."); } }));
            x += btnW + gap;

            bottomButtons.add(new ActionButton(
                    "Reset Char", "arrow_refresh",
                    x, startY,
                    btnW, btnH,
                    0xFFE65100, RenderUtil.ACCENT_ORANGE, 0xFFFFFFFF,
                    () -> { resetClient(); logStaticConsole("[INFO] Character & Lua VM reset."); }));
            x += btnW + gap;

            bottomButtons.add(new ActionButton(
                    "Load File...", "folder",
                    x, startY,
                    btnW, btnH,
                    RenderUtil.ELEVATED_SURFACE, RenderUtil.SURFACE_HIGHLIGHT, RenderUtil.PRIMARY_TEXT,
                    this::promptLoadScriptFile));
        }
    }

    /**
     * Rebuilds the hub list from up to five directories, skipping any that do not exist; the two
     * game-directory entries are added only when a game directory is set.
     */
    private void refreshScriptHubFiles() {
        scriptHubFiles.clear();
        Minecraft mc = Minecraft.getInstance();
        // Canonical paths merge one file reached through different directory entries, for example
        // when the working directory is the game directory and both "scripts" entries name one
        // folder.
        Set<String> seenPaths = new HashSet<>();

        List<File> searchDirs = new ArrayList<>();
        if (mc.gameDirectory != null) {
            searchDirs.add(new File(mc.gameDirectory, "scripts"));
            searchDirs.add(new File(mc.gameDirectory, "scriptbuilder/scripts"));
        }
        // Paths relative to the working directory
        searchDirs.add(new File("Scripts"));
        searchDirs.add(new File("scripts"));
        searchDirs.add(new File("run/scripts"));

        for (File dir : searchDirs) {
            if (dir.exists() && dir.isDirectory()) {
                // Suffix matching is case-sensitive, so "A.LUA" is not listed; listFiles returns
                // null on an I/O error, which the next check handles.
                File[] list = dir.listFiles((d, name) ->
                        name.endsWith(".luau") || name.endsWith(".lua") || name.endsWith(".txt") || name.endsWith(".rbxm"));
                if (list != null) {
                    for (File f : list) {
                        try {
                            // getCanonicalPath can throw on I/O errors; the fallback then dedups
                            // with File.equals, which compares the abstract paths as given.
                            String canonical = f.getCanonicalPath();
                            if (seenPaths.add(canonical)) {
                                scriptHubFiles.add(f);
                            }
                        } catch (Exception e) {
                            if (!scriptHubFiles.contains(f)) {
                                scriptHubFiles.add(f);
                            }
                        }
                    }
                }
            }
        }
        // Sorted case-insensitively by file name only; List.sort is stable, so same-named files
        // from different directories keep the order in which they were found.
        scriptHubFiles.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    /**
     * Loads the first file of the sorted hub list: with "b.lua" and "A.luau" present, "A.luau" is
     * loaded. The list is only as current as its last refresh.
     */
    private void promptLoadScriptFile() {
        if (!scriptHubFiles.isEmpty()) {
            loadFileIntoEditor(scriptHubFiles.get(0));
        } else {
            logStaticConsole("[WARN] No script files found in scripts directory.");
        }
    }

    private void loadFileIntoEditor(File f) {
        try {
            // Files.readString decodes as UTF-8 and throws on unreadable or malformed files; the
            // catch below logs the error and leaves the editor, buffer and file name unchanged.
            String content = Files.readString(f.toPath());
            loadedFileName = f.getName();
            // The threshold counts characters, not bytes. Above 30000 the text goes to
            // largeScriptBuffer and the editor shows a two-line placeholder; a 45000-character
            // file is reported as 45000 / 1024 = 43 KB.
            if (content.length() > 30000) {
                largeScriptBuffer = content;
                codeEditor.setValue("-- [Loaded " + f.getName() + " (" + (content.length() / 1024) + " KB)] --\n" +
                        "-- Click 'Run Client (Local)' or 'Run Server (FD)' to execute.\n");
                logStaticConsole("[INFO] Loaded large file into buffer: " + f.getName());
            } else {
                // Clearing the buffer matters here: otherwise getActiveCode would keep returning a
                // previously loaded large file.
                largeScriptBuffer = null;
                codeEditor.setValue(content);
                logStaticConsole("[INFO] Loaded: " + f.getName());
            }
            // Switches to the editor so the loaded text is visible, including when loading from
            // the hub tab.
            currentTab = Tab.EDITOR;
            if (codeEditor != null) codeEditor.visible = true;
        } catch (Exception e) {
            logStaticConsole("[ERROR] Could not load file: " + e.getMessage());
        }
    }

    /** Runs the script for this client's player alone; nothing is sent to the server. */
    private void runLocalScript(String code) {
        // Player id and name come from the local player; with no player nothing runs and nothing
        // is logged.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            ScriptExecutionManager.runScriptForPlayer(mc.player.getUUID(), mc.player.getName().getString(), code);
        }
    }

    /**
     * Public entry that runs the code for this player locally first, then sends a RunScriptPayload
     * with the same id, name and code.
     */
    public void runClientScript(String code) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            UUID playerId = mc.player.getUUID();
            String playerName = mc.player.getName().getString();

            // Run the script locally for this player
            ScriptExecutionManager.runScriptForPlayer(playerId, playerName, code);

            // Then, forward the script to the server for server-side execution
            try {
                // Any Throwable while sending is swallowed, so the local run stands even if the
                // server never receives the script.
                PacketDistributor.sendToServer(new ScriptBuilderNetwork.RunScriptPayload(
                        playerId, playerName, code));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tears down client script state in a fixed sequence, starting with a reset request to the
     * server for this player, then local execution, model, renderer, replication, cache and sound
     * state.
     */
    public static void resetClient() {
        Minecraft mc = Minecraft.getInstance();
        // Ensure server resets its internal state for this player
        if (mc.player != null) {
            try {
                PacketDistributor.sendToServer(new ScriptBuilderNetwork.ResetPlayerPayload(mc.player.getUUID()));
            } catch (Throwable ignored) {}
        }

        // Clear script execution state
        ScriptExecutionManager.resetAll();

        // Existing client-only runtime cleanup
        if (clientDataModel != null) {
            // Children are removed while the model is still referenced, then the static field is
            // dropped; the Explorer and Stats tabs then receive null.
            clientDataModel.getWorkspace().clearAllChildren();
            clientDataModel = null;
        }
        // Only the reference is dropped here; getClientVM returns null until setClientVM is called
        // again.
        clientVM = null;

        // Clear client-side rendering caches and entities
        PartWorldRenderer.setActiveDataModel(null);
        // Rig, dummy, replicated part and synced mob state are cleared after the part renderer's
        // model has been detached.
        RigSyncManager.resetAll();
        DummyManager.clearAllDummies();
        // Also clear replicated FD parts and synced mobs
        FDReplicationManager.clearAll();
        ClientEvents.clearSyncedMobs();
        // Clear remote asset caches so images/models won't persist across resets
        RobloxAssetCache.getInstance().clearCache();
        // Stop any playing sounds
        SoundManager.getInstance().stopAll();

        // Restore local player walk speed
        if (mc.player != null) {
            // Walk speed is restored last and only with a player present; every earlier step runs
            // whether or not a player exists.
            ClientEvents.clearPlayerWalkSpeed(mc.player);
        }
    }

    /**
     * Severity comes from tag text anywhere in the message, checked in the order ERROR, WARN,
     * SUCCESS, INFO, so "[WARN] x [ERROR]" is logged as ERROR and untagged text as PRINT. The tag
     * stays in the stored message. The message must be non-null, since contains runs before
     * addLog's null check.
     */
    public static void logStaticConsole(String message) {
        LogType t = LogType.PRINT;
        if (message.contains("[ERROR]") || message.contains("[LUA ERROR]")) t = LogType.ERROR;
        else if (message.contains("[WARN]")) t = LogType.WARN;
        else if (message.contains("[SUCCESS]")) t = LogType.SUCCESS;
        else if (message.contains("[INFO]")) t = LogType.INFO;
        addLog(t, message);
    }

    /**
     * Draws every frame with layout derived from the current size; mouseClicked repeats this
     * arithmetic for hit testing, so a coordinate change here has to be made there too.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RenderUtil.drawScrim(graphics, this.width, this.height);

        // Main Top Bar
        int margin = Math.max(12, Math.min(28, this.width / 24));
        // Header sits 6 px from the top with a 28 px height, so the card starts 6 px below it at y
        // = 40.
        int topBarY = 6;
        int topBarHeight = 28;
        renderHeader(graphics, margin, topBarY, this.width - margin * 2, topBarHeight, mouseX, mouseY);

        // Tab Contents area
        int cardY = topBarY + topBarHeight + 6;
        int bottomBarHeight = this.width < 560 ? 58 : 34;
        // For an 854x480 screen this is 480 - 40 - 34 - 10 = 396.
        int cardHeight = this.height - cardY - bottomBarHeight - 10;
        int cardWidth = this.width - margin * 2;

        RenderUtil.drawCard(graphics, margin, cardY, cardWidth, cardHeight, 6, RenderUtil.SURFACE, 2f);

        // Editor, Script Hub and Console are drawn by this class; the others are delegated to view
        // classes, and Explorer and Stats receive the static data model, which may be null.
        switch (currentTab) {
            case EDITOR -> renderEditorTab(graphics, margin, cardY, cardWidth, cardHeight, mouseX, mouseY);
            case SCRIPT_HUB -> renderScriptHubTab(graphics, margin, cardY, cardWidth, cardHeight, mouseX, mouseY);
            case EXPLORER -> WorkspaceExplorerView.render(graphics, this.font, margin, cardY, cardWidth, cardHeight, mouseX, mouseY, clientDataModel);
            case AUDIO -> SoundDeckView.render(graphics, this.font, margin, cardY, cardWidth, cardHeight, mouseX, mouseY);
            case MOVESETS -> MovesetDeckView.render(graphics, this.font, margin, cardY, cardWidth, cardHeight, mouseX, mouseY);
            case CONSOLE -> renderConsoleTab(graphics, margin, cardY, cardWidth, cardHeight, mouseX, mouseY);
            case STATS -> PerformanceDebugHud.render(graphics, this.font, margin, cardY, cardWidth, cardHeight, mouseX, mouseY, clientDataModel);
        }

        // Bottom actions
        for (ActionButton btn : bottomButtons) {
            // Bottom buttons draw after the tab content and before the editor and the modal.
            btn.render(graphics, this.font, mouseX, mouseY);
        }

        // Editor needs to render on top of the card
        if (currentTab == Tab.EDITOR && codeEditor != null && codeEditor.visible) {
            // The editor is registered as a widget, yet super.render is not called in this method,
            // so this explicit call is what paints it above the card.
            codeEditor.render(graphics, mouseX, mouseY, partialTick);
        }

        // Modal dialog for large file prompt
        if (showLargeScriptModal && largeScriptBuffer != null) {
            // At 854x480: modalW 380, modalX 237, modalY 172, buttons 171 px wide at y 278; the
            // second starts 10 px after the first, at modalX + 195, leaving 14 px at the right.
            int modalW = Math.min(380, this.width - 32);
            int modalH = 136;
            int modalX = (this.width - modalW) / 2;
            int modalY = (this.height - modalH) / 2;

            // A translucent black fill over the whole screen dims everything drawn before it,
            // including the editor.
            graphics.fill(0, 0, this.width, this.height, 0x88000000);
            RenderUtil.drawSurface(graphics, modalX, modalY, modalW, modalH, 8, RenderUtil.SURFACE);
            RoundedRenderer.drawRoundedOutline(graphics, modalX, modalY, modalW, modalH, 8f, 1f, RenderUtil.ACCENT_ORANGE);

            SilkIcons.render(graphics, "wand", modalX + 14, modalY + 14);
            graphics.drawString(this.font, "Performance Warning", modalX + 36, modalY + 18, 0xFFFFA726, false);
            
            // Limit -1 keeps trailing empty pieces, so text ending in a newline counts one extra
            // line: "a\nb\n" gives 3.
            int lines = largeScriptBuffer.split("\r\n|\r|\n", -1).length;
            graphics.drawString(this.font, "This script has " + lines + " lines (" + (largeScriptBuffer.length() / 1024) + " KB).", modalX + 14, modalY + 38, RenderUtil.PRIMARY_TEXT, false);
            graphics.drawString(this.font, "Rendering and syntax-highlighting this directly", modalX + 14, modalY + 52, RenderUtil.SECONDARY_TEXT, false);
            graphics.drawString(this.font, "in the editor will likely cause UI lag during typing.", modalX + 14, modalY + 66, RenderUtil.SECONDARY_TEXT, false);

            // Modal buttons
            int btnW = (modalW - 38) / 2;
            int btnY = modalY + modalH - 30;
            
            // This geometry is repeated in mouseClicked's modal branch: Load Anyway spans modalX +
            // 14 to + 14 + btnW, Keep Buffer spans modalX + 24 + btnW to + 24 + 2 * btnW.
            RoundedRenderer.drawPill(graphics, modalX + 14, btnY, btnW, 20, RenderUtil.ACCENT_ORANGE);
            graphics.drawCenteredString(this.font, "Load Anyway", modalX + 14 + btnW / 2, btnY + 6, 0xFFFFFFFF);
            
            RoundedRenderer.drawPill(graphics, modalX + 24 + btnW, btnY, btnW, 20, RenderUtil.SURFACE_HIGHLIGHT);
            graphics.drawCenteredString(this.font, "Keep Buffer", modalX + 24 + btnW + btnW / 2, btnY + 6, RenderUtil.PRIMARY_TEXT);
        }
    }

    /**
     * Header controls are laid out right to left from the close button; tabs then fill from the
     * left up to the leftmost control that is shown.
     */
    private void renderHeader(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Draw unified background card for header
        RenderUtil.drawCard(graphics, x, y, width, height, 6, RenderUtil.ELEVATED_SURFACE, 1f);
        
        // The full title is used only when the header is wider than 540 px; the tab start offset
        // below depends on the same test.
        String title = width > 540 ? "Marlowe's Minecraft Script Builder" : "MSB";
        int textY = y + (height - this.font.lineHeight) / 2 + 1;
        SilkIcons.render(graphics, "world", x + 8, y + (height - 16) / 2);
        graphics.drawString(this.font, title, x + 28, textY, RenderUtil.PRIMARY, false);

        // Close button
        int closeW = 20;
        // Close button is 20 px wide and 6 px from the right edge: header x 28 and width 798 place
        // it at 800..820.
        int closeX = x + width - closeW - 6;
        boolean closeHover = mouseX >= closeX && mouseX <= closeX + closeW && mouseY >= y + 4 && mouseY <= y + height - 4;
        int closeBg = closeHover ? RenderUtil.ACCENT_RED : RenderUtil.SURFACE_HIGHLIGHT;
        RoundedRenderer.drawPill(graphics, closeX, y + 4, closeW, height - 8, closeBg);
        graphics.drawCenteredString(this.font, "✕", closeX + closeW / 2, textY, 0xFFFFFF);

        // Camera toggle button
        String camText = RobloxCameraController.isEnabled() ? "Cam: Orbit" : "Cam: Vanilla";
        int camW = this.font.width(camText) + 14;
        int camX = closeX - camW - 6;
        // A toggle is drawn only if it starts more than 340 px into the header, reserving that
        // span for the title and tabs. rigX and partsX chain from the previous toggle's x even
        // when it is hidden, so once one toggle is hidden, every toggle to its left is hidden too.
        if (camX > x + 340) {
            boolean camHover = mouseX >= camX && mouseX <= camX + camW && mouseY >= y + 4 && mouseY <= y + height - 4;
            // The pill stays filled while the camera mode is enabled; hover only changes the fill
            // when it is disabled.
            int camBg = RobloxCameraController.isEnabled() ? RenderUtil.PRIMARY_CONTAINER : (camHover ? RenderUtil.SURFACE_HIGHLIGHT : RenderUtil.SURFACE);
            RoundedRenderer.drawPill(graphics, camX, y + 4, camW, height - 8, camBg);
            graphics.drawCenteredString(this.font, camText, camX + camW / 2, textY, RenderUtil.PRIMARY_TEXT);
        }

        // Rig Mode toggle Button
        String rigText = "Rig: " + RigSyncManager.getRigStyle().displayName;
        // Width comes from the current style's displayName, so this pill and everything to its
        // left can shift after each rig click.
        int rigW = this.font.width(rigText) + 14;
        int rigX = camX - rigW - 6;
        if (rigX > x + 340) {
            boolean rigHover = mouseX >= rigX && mouseX <= rigX + rigW && mouseY >= y + 4 && mouseY <= y + height - 4;
            int rigBg = rigHover ? RenderUtil.SURFACE_HIGHLIGHT : RenderUtil.SURFACE;
            RoundedRenderer.drawPill(graphics, rigX, y + 4, rigW, height - 8, rigBg);
            graphics.drawCenteredString(this.font, rigText, rigX + rigW / 2, textY, RenderUtil.PRIMARY_TEXT);
        }

        // Parts Display Mode toggle button (Smooth ↔ Voxel)
        String partsText = "Parts: " + PartWorldRenderer.getPartStyle().displayName;
        int partsW = this.font.width(partsText) + 14;
        int partsX = rigX - partsW - 6;
        if (partsX > x + 340) {
            boolean partsHover = mouseX >= partsX && mouseX <= partsX + partsW && mouseY >= y + 4 && mouseY <= y + height - 4;
            // Voxel mode is shown filled, the same way as an enabled camera mode.
            int partsBg = PartWorldRenderer.isVoxelMode() ? RenderUtil.PRIMARY_CONTAINER : (partsHover ? RenderUtil.SURFACE_HIGHLIGHT : RenderUtil.SURFACE);
            int partsTextColor = PartWorldRenderer.isVoxelMode() ? RenderUtil.ON_PRIMARY_CONTAINER : RenderUtil.PRIMARY_TEXT;
            RoundedRenderer.drawPill(graphics, partsX, y + 4, partsW, height - 8, partsBg);
            graphics.drawCenteredString(this.font, partsText, partsX + partsW / 2, textY, partsTextColor);
        }

        // Tab navigation row
        boolean compactTabs = width < 660;
        // Tabs start 36 px after the full title when it is shown, otherwise at a fixed 56 or 32 px
        // offset beside the short title.
        int tabStartX = x + (width > 540 ? this.font.width(title) + 36 : (width > 380 ? 56 : 32));
        // Tabs are limited by the leftmost toggle that is shown, or by the 340 px that hidden
        // toggles leave free.
        int tabLimit = partsX > x + 340 ? partsX : rigX > x + 340 ? rigX : camX > x + 340 ? camX : x + 340;
        
        for (Tab tab : Tab.values()) {
            // Below 660 px header width, tabs shrink to 24 px icons with a hover tooltip; full
            // tabs are the label width plus 26 px, with the icon at +5 and the text at +23.
            int tabW = compactTabs ? 24 : this.font.width(tab.title) + 26;
            // A tab is drawn only if it ends 4 px before that limit. Skipped tabs do not advance
            // tabStartX, and mouseClicked skips the same tabs.
            if (tabStartX + tabW < tabLimit - 4) {
                boolean isSelected = currentTab == tab;
                boolean isHover = mouseX >= tabStartX && mouseX <= tabStartX + tabW && mouseY >= y + 4 && mouseY <= y + height - 4;
                
                int tabBg = isSelected ? RenderUtil.PRIMARY_CONTAINER : (isHover ? RenderUtil.SURFACE_HIGHLIGHT : 0x00000000);
                int tabTextColor = isSelected ? RenderUtil.ON_PRIMARY_CONTAINER : RenderUtil.SECONDARY_TEXT;
                
                RoundedRenderer.drawPill(graphics, tabStartX, y + 4, tabW, height - 8, tabBg);
                
                if (compactTabs) {
                    SilkIcons.render(graphics, tab.icon, tabStartX + 4, y + (height - 16) / 2);
                    if (isHover) {
                        graphics.renderTooltip(this.font, Component.literal(tab.title), mouseX, mouseY);
                    }
                } else {
                    SilkIcons.render(graphics, tab.icon, tabStartX + 5, y + (height - 16) / 2);
                    graphics.drawString(this.font, tab.title, tabStartX + 23, textY, tabTextColor, false);
                }
                
                // Only drawn tabs advance the cursor, by their width plus a 3 px gap.
                tabStartX += tabW + 3;
            }
        }
    }

    /**
     * Draws the banner row above the editor widget: file stats, the Load Into Editor pill when a
     * buffer exists, and the snippet pills.
     */
    private void renderEditorTab(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Draw top bar/banner within card
        String stats = loadedFileName;
        if (largeScriptBuffer != null) {
            stats += " • " + (largeScriptBuffer.length() / 1024) + " KB buffer";
        } else if (codeEditor != null) {
            String text = codeEditor.getValue();
            // Empty text counts as one line; otherwise limit -1 keeps trailing empties, so
            // "print(1)\n" is 2 lines. KB uses integer division, so under 1024 characters shows 0
            // KB.
            int lines = text.isEmpty() ? 1 : text.split("\r\n|\r|\n", -1).length;
            stats += " • " + lines + " lines (" + (text.length() / 1024) + " KB)";
        }
        graphics.drawString(this.font, stats, x + 30, y + 8, RenderUtil.SECONDARY_TEXT, false);
        SilkIcons.render(graphics, "page_white_code", x + 10, y + 6);

        // Load Into Editor button if buffered
        if (largeScriptBuffer != null) {
            int btnW = 96;
            // The pill starts 4 px past the end of the stats text, which begins at x + 30;
            // mouseClicked rebuilds the same stats string to find it.
            int btnX = x + 34 + this.font.width(stats);
            boolean hov = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= y + 5 && mouseY <= y + 19;
            RoundedRenderer.drawPill(graphics, btnX, y + 5, btnW, 14, hov ? RenderUtil.ACCENT_ORANGE : RenderUtil.SURFACE_HIGHLIGHT);
            graphics.drawCenteredString(this.font, "⚡ Load Into Editor", btnX + btnW / 2, y + 8, 0xFFFFFFFF);
        }
        
        // Snippet injection helper pills
        int snipX = x + width - 260 + 48;
        // Snippet pills start 212 px from the card's right edge whatever their label widths; each
        // is its text width plus 8 px, with 4 px gaps.
        String[] snippets = {"+Lerp", "+VFX", "+Trail", "+Sound"};
        for (String snip : snippets) {
            int sw = this.font.width(snip) + 8;
            boolean hov = mouseX >= snipX && mouseX <= snipX + sw && mouseY >= y + 5 && mouseY <= y + 19;
            RoundedRenderer.drawPill(graphics, snipX, y + 5, sw, 14, hov ? RenderUtil.PRIMARY_CONTAINER : RenderUtil.SURFACE_HIGHLIGHT);
            graphics.drawCenteredString(this.font, snip, snipX + sw / 2, y + 8, hov ? 0xFFFFFFFF : RenderUtil.PRIMARY_TEXT);
            snipX += sw + 4;
        }
    }

    /**
     * Set when a click lands on the hub scrollbar and cleared on any mouse release; it changes the
     * thumb color and enables mouseDragged's scrolling.
     */
    private boolean isDraggingHubScroll = false;

    /**
     * Draws one page of hub rows starting at the clamped scroll index, each with Load and Run
     * pills, plus a proportional scrollbar when the list does not fit.
     */
    private void renderScriptHubTab(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        graphics.drawString(this.font, "Available Scripts in local storage (" + scriptHubFiles.size() + " files)", x + 12, y + 8, RenderUtil.PRIMARY_TEXT, false);
        
        int itemY = y + 24;
        int itemH = 24;
        // Rows are 24 px plus 4 px spacing, with 34 px reserved for the header text and padding: a
        // 396 px card shows (396 - 34) / 28 = 12 rows.
        int maxVisible = Math.max(1, (height - 34) / (itemH + 4));
        int totalFiles = scriptHubFiles.size();
        int maxScroll = Math.max(0, totalFiles - maxVisible);
        int startIdx = Math.max(0, Math.min(scriptHubScroll, maxScroll));
        // The clamped value is written back, so over-scrolling from mouseScrolled or a shorter
        // list is corrected on the next frame.
        scriptHubScroll = startIdx;

        // Clamping runs before this early return, so the stored scroll is reset to 0 when the list
        // is empty.
        if (scriptHubFiles.isEmpty()) {
            graphics.drawCenteredString(this.font, "No .luau / .lua / .txt files found in .minecraft/scripts/ or Scripts/", x + width / 2, y + height / 2, RenderUtil.SECONDARY_TEXT);
            return;
        }

        // Scrollbar dimensions
        int scrollbarW = 6;
        int scrollbarX = x + width - 12;
        // With a scrollbar, rows lose 8 more pixels so they end before the 6 px bar placed at
        // width - 12.
        int listW = totalFiles > maxVisible ? width - 24 : width - 16;

        for (int i = startIdx; i < Math.min(totalFiles, startIdx + maxVisible); i++) {
            File file = scriptHubFiles.get(i);
            int rowX = x + 8;
            int rowW = listW;

            // Card
            boolean isHover = mouseX >= rowX && mouseX <= rowX + rowW && mouseY >= itemY && mouseY <= itemY + itemH;
            int rowBg = isHover ? RenderUtil.SURFACE_HIGHLIGHT : RenderUtil.ELEVATED_SURFACE;
            RenderUtil.drawSurface(graphics, rowX, itemY, rowW, itemH, 4, rowBg);

            String fName = file.getName();
            // Reported size is at least 1 KB, so tiny or empty files do not show 0 KB; File.length
            // returns 0 for a file that no longer exists.
            long kb = Math.max(1L, file.length() / 1024L);
            int textY = itemY + (itemH - this.font.lineHeight) / 2 + 1;
            graphics.drawString(this.font, fName, rowX + 10, textY, RenderUtil.PRIMARY_TEXT, false);
            // Columns are fixed offsets from the row's right edge: size at -120, Load from -84 to
            // -48, Run from -42 to -8; mouseClicked uses the same offsets.
            graphics.drawString(this.font, kb + " KB", rowX + rowW - 120, textY, RenderUtil.SECONDARY_TEXT, false);

            // Load Button
            int btnLoadW = 36;
            int btnLoadX = rowX + rowW - 84;
            boolean loadHover = mouseX >= btnLoadX && mouseX <= btnLoadX + btnLoadW && mouseY >= itemY + 2 && mouseY <= itemY + itemH - 2;
            RoundedRenderer.drawPill(graphics, btnLoadX, itemY + 2, btnLoadW, itemH - 4, loadHover ? RenderUtil.PRIMARY_CONTAINER : RenderUtil.SURFACE);
            graphics.drawCenteredString(this.font, "Load", btnLoadX + btnLoadW / 2, textY, RenderUtil.PRIMARY_TEXT);

            // Run Button
            int btnRunW = 34;
            int btnRunX = rowX + rowW - 42;
            boolean runHover = mouseX >= btnRunX && mouseX <= btnRunX + btnRunW && mouseY >= itemY + 2 && mouseY <= itemY + itemH - 2;
            RoundedRenderer.drawPill(graphics, btnRunX, itemY + 2, btnRunW, itemH - 4, runHover ? RenderUtil.ACCENT_GREEN : 0xFF2E7D32);
            graphics.drawCenteredString(this.font, "Run", btnRunX + btnRunW / 2, textY, 0xFFFFFFFF);

            itemY += itemH + 4;
        }

        // Scrollbar rendering
        if (totalFiles > maxVisible) {
            int trackY = y + 24;
            // The track spans the visible rows minus the final 4 px gap: 12 rows give 12 * 28 - 4
            // = 332 px.
            int trackH = maxVisible * (itemH + 4) - 4;
            RenderUtil.drawSurface(graphics, scrollbarX, trackY, scrollbarW, trackH, 3, RenderUtil.ELEVATED_SURFACE);

            // Thumb height is the visible fraction of the track, at least 16 px: 12 of 30 files
            // gives 0.4 * 332 = 132 px.
            int thumbH = Math.max(16, (int) ((float) maxVisible / totalFiles * trackH));
            // maxScroll is at least 1 inside this branch, so the division is safe from zero; with
            // maxScroll 18 and startIdx 9 the thumb sits halfway down the 200 px of free track, at
            // trackY + 100.
            int thumbY = trackY + (int) ((float) startIdx / maxScroll * (trackH - thumbH));
            boolean thumbHover = mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + scrollbarW + 2 && mouseY >= thumbY && mouseY <= thumbY + thumbH;
            RoundedRenderer.drawPill(graphics, scrollbarX, thumbY, scrollbarW, thumbH, (thumbHover || isDraggingHubScroll) ? RenderUtil.PRIMARY_CONTAINER : RenderUtil.SURFACE_HIGHLIGHT);
        }
    }

    /**
     * Draws the newest console rows that fit, after wrapping each entry to the card width, with a
     * Clear pill and a scrollbar when the rows overflow.
     */
    private void renderConsoleTab(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        SilkIcons.render(graphics, "application", x + 8, y + 6);
        graphics.drawString(this.font, "Live Execution Logs (" + consoleEntries.size() + " events)", x + 28, y + 10, RenderUtil.PRIMARY_TEXT, false);
        
        // Clear Logs button
        int btnClearW = 46;
        int btnClearX = x + width - btnClearW - 10;
        boolean clearHover = mouseX >= btnClearX && mouseX <= btnClearX + btnClearW && mouseY >= y + 4 && mouseY <= y + 20;
        RoundedRenderer.drawPill(graphics, btnClearX, y + 4, btnClearW, 16, clearHover ? RenderUtil.ACCENT_RED : RenderUtil.SURFACE_HIGHLIGHT);
        graphics.drawCenteredString(this.font, "Clear", btnClearX + btnClearW / 2, y + 8, 0xFFFFFF);

        // Calculate lines for logs with word wrapping
        int maxTextW = width - 24;
        // Every entry is re-wrapped on each frame, 24 px narrower than the card, so width changes
        // take effect immediately.
        List<RenderedLogLine> wrappedLines = new ArrayList<>();
        for (LogEntry entry : consoleEntries) {
            // The time prefix is part of the wrapped text, so continuation rows start at the left
            // edge without it.
            String timeStr = "[" + entry.getFormattedTime() + "] ";
            String fullMessage = timeStr + entry.message;
            List<FormattedCharSequence> split = this.font.split(Component.literal(fullMessage), maxTextW);
            for (FormattedCharSequence seq : split) {
                wrappedLines.add(new RenderedLogLine(seq, entry.type.color));
            }
        }

        // Rows get 2 px of leading; maxLines reserves 34 px for the header and padding.
        int lineH = this.font.lineHeight + 2;
        int maxLines = Math.max(1, (height - 34) / lineH);
        
        int totalLines = wrappedLines.size();
        int maxScroll = Math.max(0, totalLines - maxLines);
        int clampedScroll = Math.max(0, Math.min(consoleScroll, maxScroll));
        consoleScroll = clampedScroll;
        
        // Rows are counted back from the newest: with 50 rows, 30 visible and consoleScroll 5,
        // maxScroll is 20 and rows 15 to 44 are drawn.
        int startIdx = Math.max(0, totalLines - maxLines - clampedScroll);
        int endIdx = Math.min(totalLines, startIdx + maxLines);

        int lineY = y + 26;
        for (int i = startIdx; i < endIdx; i++) {
            RenderedLogLine line = wrappedLines.get(i);
            graphics.drawString(this.font, line.sequence, x + 12, lineY, line.color, false);
            lineY += lineH;
        }

        // Scroll bar
        if (totalLines > maxLines) {
            int barX = x + width - 6;
            int barY = y + 26;
            int barH = height - 32;
            int thumbH = Math.max(8, (int) ((float) maxLines / totalLines * barH));
            // Progress is 1 at the bottom (scroll 0) and 0 at the top; in the example above it is
            // (20 - 5) / 20 = 0.75, and Math.max guards a zero maxScroll.
            float scrollProgress = (float) (maxScroll - clampedScroll) / Math.max(1, maxScroll);
            int thumbY = barY + (int) (scrollProgress * (barH - thumbH));
            RoundedRenderer.drawPill(graphics, barX, thumbY, 3, thumbH, RenderUtil.SURFACE_HIGHLIGHT);
        }
    }

    /**
     * Hit tests run in a fixed order and the first match consumes the click: bottom buttons,
     * header close, camera, rig, parts, tabs, the modal, the active tab's controls, then Screen's
     * default handling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int margin = Math.max(12, Math.min(28, this.width / 24));
        int topBarY = 6;
        int topBarHeight = 28;

        // Check bottom buttons
        for (ActionButton btn : bottomButtons) {
            if (btn.isHovered(mouseX, mouseY)) {
                RenderUtil.playClickSound();
                btn.onClick.run();
                return true;
            }
        }

        // Check header close button
        int width = this.width - margin * 2;
        // width here is the header and card width, not the screen width; the title and compact-tab
        // tests and the console Clear button use it, matching renderHeader's width argument.
        int closeW = 20;
        int closeX = margin + width - closeW - 6;
        if (mouseX >= closeX && mouseX <= closeX + closeW && mouseY >= topBarY + 4 && mouseY <= topBarY + topBarHeight - 4) {
            RenderUtil.playClickSound();
            this.onClose();
            return true;
        }

        // Check Camera toggle button
        String camText = RobloxCameraController.isEnabled() ? "Cam: Orbit" : "Cam: Vanilla";
        int camW = this.font.width(camText) + 14;
        int camX = closeX - camW - 6;
        if (camX > margin + 340) {
            if (mouseX >= camX && mouseX <= camX + camW && mouseY >= topBarY + 4 && mouseY <= topBarY + topBarHeight - 4) {
                RenderUtil.playClickSound();
                // Writes the inverse of the current state, so each click toggles; the label width
                // changes with it, moving the pills on the next frame.
                boolean next = !RobloxCameraController.isEnabled();
                RobloxCameraController.setEnabled(next);
                logStaticConsole("[INFO] Roblox Camera: " + (next ? "Enabled" : "Disabled"));
                return true;
            }
        }

        // Check Rig Mode toggle button
        String rigText = "Rig: " + RigSyncManager.getRigStyle().displayName;
        int rigW = this.font.width(rigText) + 14;
        int rigX = camX - rigW - 6;
        if (rigX > margin + 340) {
            if (mouseX >= rigX && mouseX <= rigX + rigW && mouseY >= topBarY + 4 && mouseY <= topBarY + topBarHeight - 4) {
                RenderUtil.playClickSound();
                RigSyncManager.RigStyle current = RigSyncManager.getRigStyle();
                RigSyncManager.RigStyle next;
                // Cycles MINECRAFT_PROPORTIONS, CLASSIC_R6, VANILLA_MODEL and back; being an
                // exhaustive switch expression, it stops compiling if RigStyle gains a constant
                // without a case here.
                next = switch (current) {
                    case MINECRAFT_PROPORTIONS -> RigSyncManager.RigStyle.CLASSIC_R6;
                    case CLASSIC_R6 -> RigSyncManager.RigStyle.VANILLA_MODEL;
                    case VANILLA_MODEL -> RigSyncManager.RigStyle.MINECRAFT_PROPORTIONS;
                };
                RigSyncManager.setRigStyle(next);
                logStaticConsole("[INFO] Rig Mode: " + next.displayName);
                return true;
            }
        }

        // Check Parts Display Mode toggle button (Smooth ↔ Voxel)
        String partsText = "Parts: " + PartWorldRenderer.getPartStyle().displayName;
        int partsW = this.font.width(partsText) + 14;
        int partsX = rigX - partsW - 6;
        if (partsX > margin + 340) {
            if (mouseX >= partsX && mouseX <= partsX + partsW && mouseY >= topBarY + 4 && mouseY <= topBarY + topBarHeight - 4) {
                RenderUtil.playClickSound();
                PartWorldRenderer.PartStyle current = PartWorldRenderer.getPartStyle();
                // Any style other than SMOOTH goes to SMOOTH, so this click alternates between two
                // states.
                PartWorldRenderer.PartStyle next = (current == PartWorldRenderer.PartStyle.SMOOTH)
                        ? PartWorldRenderer.PartStyle.VOXEL
                        : PartWorldRenderer.PartStyle.SMOOTH;
                PartWorldRenderer.setPartStyle(next);
                logStaticConsole("[INFO] Parts Style: " + next.displayName);
                return true;
            }
        }

        // Tab navs
        String title = width > 540 ? "Marlowe's Minecraft Script Builder" : "MSB";
        boolean compactTabs = width < 660;
        int tabStartX = margin + (width > 540 ? this.font.width(title) + 36 : (width > 380 ? 56 : 32));
        // Same limit as in renderHeader; tabs skipped there are skipped here without advancing
        // tabStartX, which keeps hit areas on the drawn pills.
        int tabLimit = partsX > margin + 340 ? partsX : rigX > margin + 340 ? rigX : camX > margin + 340 ? camX : margin + 340;

        for (Tab tab : Tab.values()) {
            int tabW = compactTabs ? 24 : this.font.width(tab.title) + 26;
            if (tabStartX + tabW < tabLimit - 4) {
                if (mouseX >= tabStartX && mouseX <= tabStartX + tabW && mouseY >= topBarY + 4 && mouseY <= topBarY + topBarHeight - 4) {
                    RenderUtil.playClickSound();
                    currentTab = tab;
                    // Only the editor widget needs showing or hiding; every other tab is painted
                    // by render.
                    if (codeEditor != null) codeEditor.visible = (currentTab == Tab.EDITOR);
                    // The hub list re-scans disk each time its tab is opened.
                    if (currentTab == Tab.SCRIPT_HUB) refreshScriptHubFiles();
                    return true;
                }
                tabStartX += tabW + 3;
            }
        }

        // Modal interaction
        int cardY = topBarY + topBarHeight + 6;
        int bottomBarHeight = this.width < 560 ? 58 : 34;
        int cardHeight = this.height - cardY - bottomBarHeight - 10;
        int cardWidth = this.width - margin * 2;

        // Once reached, the modal consumes every click: its two buttons, outside clicks that close
        // it, and clicks inside it that hit nothing.
        if (showLargeScriptModal && largeScriptBuffer != null) {
            int modalW = Math.min(380, this.width - 32);
            int modalH = 136;
            int modalX = (this.width - modalW) / 2;
            int modalY = (this.height - modalH) / 2;
            int btnW = (modalW - 38) / 2;
            int btnY = modalY + modalH - 30;

            // Load Anyway
            if (mouseX >= modalX + 14 && mouseX <= modalX + 14 + btnW && mouseY >= btnY && mouseY <= btnY + 20) {
                RenderUtil.playClickSound();
                // Load Anyway moves the buffer into the editor and clears it, so getActiveCode
                // returns the editor text from then on.
                if (codeEditor != null) codeEditor.setValue(largeScriptBuffer);
                largeScriptBuffer = null;
                showLargeScriptModal = false;
                logStaticConsole("[INFO] Loaded large script into full editor.");
                return true;
            }
            // Keep Buffer
            if (mouseX >= modalX + 24 + btnW && mouseX <= modalX + 24 + btnW * 2 && mouseY >= btnY && mouseY <= btnY + 20) {
                RenderUtil.playClickSound();
                // Keep Buffer only hides the modal; the buffer stays and is still what the run
                // buttons use.
                showLargeScriptModal = false;
                return true;
            }

            // Outside click to close modal
            if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
                showLargeScriptModal = false;
                return true;
            }
            return true; // consume click inside modal
        }

        // Load Into Editor (in editor tab)
        if (currentTab == Tab.EDITOR) {
            // This string must match renderEditorTab's buffer branch exactly, because the pill's x
            // depends on its width.
            if (largeScriptBuffer != null) {
                String stats = loadedFileName + " • " + (largeScriptBuffer.length() / 1024) + " KB buffer";
                int btnW = 96;
                int btnX = margin + 34 + this.font.width(stats);
                if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= cardY + 5 && mouseY <= cardY + 19) {
                    RenderUtil.playClickSound();
                    showLargeScriptModal = true;
                    return true;
                }
            }

            // Snippet injectors
            int snipX = margin + cardWidth - 260 + 48;
            // Widths and 4 px gaps repeat renderEditorTab's loop, so each hit area lines up with a
            // drawn pill.
            String[] snippets = {"+Lerp", "+VFX", "+Trail", "+Sound"};
            for (String snip : snippets) {
                int sw = this.font.width(snip) + 8;
                if (mouseX >= snipX && mouseX <= snipX + sw && mouseY >= cardY + 5 && mouseY <= cardY + 19) {
                    RenderUtil.playClickSound();
                    insertSnippet(snip);
                    return true;
                }
                snipX += sw + 4;
            }
        }

        // Explorer Clicks
        if (currentTab == Tab.EXPLORER) {
            // Explorer receives the static data model, possibly null, and reports whether it
            // handled the click.
            if (WorkspaceExplorerView.mouseClicked(mouseX, mouseY, button, margin, cardY, cardWidth, cardHeight, getClientDataModel())) {
                return true;
            }
        }

        if (currentTab == Tab.AUDIO) {
            if (SoundDeckView.mouseClicked(mouseX, mouseY, button, margin, cardY, cardWidth, cardHeight)) {
                return true;
            }
        }

        if (currentTab == Tab.MOVESETS) {
            if (MovesetDeckView.mouseClicked(mouseX, mouseY, button, margin, cardY, cardWidth, cardHeight)) {
                return true;
            }
        }

        if (currentTab == Tab.STATS) {
            if (PerformanceDebugHud.mouseClicked(mouseX, mouseY, button, margin, cardY, cardWidth, cardHeight)) {
                return true;
            }
        }

        // Script Hub Load / Run Clicks
        if (currentTab == Tab.SCRIPT_HUB) {
            int itemY = cardY + 24;
            int itemH = 24;
            // Same row math as renderScriptHubTab, but the clamped startIdx is not written back
            // here.
            int maxVisible = Math.max(1, (cardHeight - 34) / (itemH + 4));
            int totalFiles = scriptHubFiles.size();
            int maxScroll = Math.max(0, totalFiles - maxVisible);
            int startIdx = Math.max(0, Math.min(scriptHubScroll, maxScroll));
            
            int scrollbarX = margin + cardWidth - 12;
            // The hit zone is 16 px wide, from 4 px left of the 6 px bar to 6 px past it, and
            // reaches to 10 px above the card bottom rather than to the track end.
            if (totalFiles > maxVisible && mouseX >= scrollbarX - 4 && mouseX <= scrollbarX + 12 && mouseY >= cardY + 24 && mouseY <= cardY + cardHeight - 10) {
                isDraggingHubScroll = true;
                int trackY = cardY + 24;
                int trackH = maxVisible * (itemH + 4) - 4;
                // A click jumps to the cursor's place on the track: at 75% with maxScroll 18,
                // scroll becomes round(13.5) = 14.
                float rel = Math.clamp((float) (mouseY - trackY) / trackH, 0.0f, 1.0f);
                scriptHubScroll = Math.round(rel * maxScroll);
                return true;
            }

            int listW = totalFiles > maxVisible ? cardWidth - 24 : cardWidth - 16;

            // Only visible rows are tested, with itemY advancing 28 px per row as in the drawn
            // list.
            for (int i = startIdx; i < Math.min(totalFiles, startIdx + maxVisible); i++) {
                File file = scriptHubFiles.get(i);
                int rowX = margin + 8;
                int rowW = listW;
                int btnLoadW = 36;
                int btnLoadX = rowX + rowW - 84;

                // Load button
                if (mouseX >= btnLoadX && mouseX <= btnLoadX + btnLoadW && mouseY >= itemY + 2 && mouseY <= itemY + itemH - 2) {
                    RenderUtil.playClickSound();
                    loadFileIntoEditor(file);
                    return true;
                }

                // Run button
                int btnRunW = 34;
                int btnRunX = rowX + rowW - 42;
                if (mouseX >= btnRunX && mouseX <= btnRunX + btnRunW && mouseY >= itemY + 2 && mouseY <= itemY + itemH - 2) {
                    RenderUtil.playClickSound();
                    try {
                        // Run reads the file again from disk and runs its current content without
                        // touching the editor or buffer, locally and on the server; the screen
                        // closes only if reading succeeded.
                        String content = Files.readString(file.toPath());
                        runClientScript(content);
                        this.onClose();
                    } catch (Exception e) {
                        logStaticConsole("[ERROR] Failed to run file: " + e.getMessage());
                    }
                    return true;
                }

                itemY += itemH + 4;
            }
        }

        // Console Clear
        if (currentTab == Tab.CONSOLE) {
            int btnClearW = 46;
            int btnClearX = margin + width - btnClearW - 10;
            if (mouseX >= btnClearX && mouseX <= btnClearX + btnClearW && mouseY >= cardY + 4 && mouseY <= cardY + 20) {
                RenderUtil.playClickSound();
                // Both log lists are cleared together; consoleScroll is left as it is and clamped
                // on the next frame.
                consoleEntries.clear();
                consoleLogs.clear();
                return true;
            }
        }

        // Unhandled clicks reach Screen's default handling, which passes them on to registered
        // widgets such as the editor.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Appends the snippet to the end of the editor text regardless of cursor position; with no
     * editor nothing happens. An unknown type appends nothing but is still logged. While a large
     * buffer is active, the snippet lands in the editor but runs still use the buffer.
     */
    private void insertSnippet(String type) {
        if (codeEditor == null) return;
        String cur = codeEditor.getValue();
        String snippet = switch (type) {
            case "+Lerp" -> "\nlocal function clerp(a, b, t)\n    return a:Lerp(b, t)\nend\n";
            case "+VFX" -> "\nlocal pe = Instance.new('ParticleEmitter')\npe.Rate = 50\npe.Speed = NumberRange.new(5, 10)\npe.Parent = Character.Torso\n";
            case "+Trail" -> "\nlocal tr = Instance.new('Trail')\ntr.Lifetime = 0.5\ntr.Attachment0 = Character.RightArm.RightGripAttachment\ntr.Parent = Character\n";
            case "+Sound" -> "\nlocal s = Instance.new('Sound')\ns.SoundId = 'rbxassetid://6810237730'\ns.Volume = 1\ns:Play()\n";
            default -> "";
        };
        codeEditor.setValue(cur + snippet);
        logStaticConsole("[INFO] Inserted snippet: " + type);
    }

    /**
     * No layout is cached, so the hub geometry is recomputed from the screen size; scroll follows
     * the cursor's absolute position on the track, not dragX or dragY.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingHubScroll && currentTab == Tab.SCRIPT_HUB) {
            int margin = Math.max(12, Math.min(28, this.width / 24));
            int topBarY = 6;
            int topBarHeight = 28;
            int cardY = topBarY + topBarHeight + 6;
            int itemH = 24;
            int bottomBarHeight = this.width < 560 ? 58 : 34;
            int cardHeight = this.height - cardY - bottomBarHeight - 10;
            int maxVisible = Math.max(1, (cardHeight - 34) / (itemH + 4));
            int totalFiles = scriptHubFiles.size();
            
            if (totalFiles > maxVisible) {
                int trackY = cardY + 24;
                int trackH = maxVisible * (itemH + 4) - 4;
                float rel = Math.clamp((float) (mouseY - trackY) / trackH, 0.0f, 1.0f);
                // totalFiles - maxVisible equals the maxScroll used elsewhere and is positive
                // inside this branch.
                scriptHubScroll = Math.round(rel * (totalFiles - maxVisible));
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a scrollbar drag, wherever the cursor is.
        isDraggingHubScroll = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Explorer's handler decides the result; the event does not reach Screen even when that
        // handler declines it.
        if (currentTab == Tab.EXPLORER) {
            return WorkspaceExplorerView.mouseScrolled(scrollY);
        }
        if (currentTab == Tab.SCRIPT_HUB) {
            // Only the lower bound is enforced here. renderScriptHubTab clamps the stored value to
            // maxScroll each frame.
            scriptHubScroll = Math.max(0, scriptHubScroll - (int) Math.signum(scrollY));
            return true;
        }
        if (currentTab == Tab.CONSOLE) {
            // Scrolling up raises consoleScroll by two lines per notch. It is only floored at 0
            // here; render time clamps the stored value against the current wrapped line count.
            consoleScroll = Math.max(0, consoleScroll + (int) Math.signum(scrollY) * 2);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Large pastes are diverted into the buffer; smaller ones fall through to Screen's key
     * handling, which delivers the paste to the focused widget.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Intercept Ctrl+V / Cmd+V for larger clipboard scripts
        if (keyCode == GLFW.GLFW_KEY_V && hasControlDown()) {
            Minecraft mc = Minecraft.getInstance();
            String clipboard = mc.keyboardHandler.getClipboard();
            // The paste threshold is 20000 characters, lower than the 30000 used for files; a
            // 25000-character clipboard is buffered and reported as 24 KB.
            if (clipboard != null && clipboard.length() > 20000) {
                // Without a limit, trailing newlines are not counted, unlike the modal's line
                // count.
                int lines = clipboard.split("\r\n|\r|\n").length;
                largeScriptBuffer = clipboard;
                loadedFileName = "clipboard.luau";
                codeEditor.setValue("-- [Pasted Large Script: " + lines + " lines (" + (clipboard.length() / 1024) + " KB)] --\n" +
                        "-- Click 'Run Client (Local)' or 'Run Server (FD)' to execute.\n" +
                        "-- Click '👁️ View in Editor' at the top to load all lines into the editor.\n");
                logStaticConsole("[INFO] Pasted large script into buffer (" + lines + " lines). Ready to run.");
                // Returning true keeps the editor from receiving the paste, so only the
                // placeholder appears in it.
                return true;
            } else {
                // A small paste drops any buffer, so the editor text, including any placeholder
                // left in it, becomes the active code.
                largeScriptBuffer = null;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Static holder shared with other client code; null after resetClient until set again.
     */
    public static LuaVM getClientVM() {
        return clientVM;
    }

    public static void setClientVM(LuaVM vm) {
        clientVM = vm;
    }

    public static DataModel getClientDataModel() {
        return clientDataModel;
    }

    /**
     * Storing a model whose workspace is present syncs dummies into it at once; null, or a model
     * without a workspace, is just stored.
     */
    public static void setClientDataModel(DataModel dm) {
        clientDataModel = dm;
        if (dm != null && dm.getWorkspace() != null) {
            DummyManager.syncDummiesToWorkspace(dm.getWorkspace());
        }
    }
}
