/*
 * Draws and handles input for a two-panel explorer over a DataModel. The left panel lists the
 * instance tree of Workspace, Players and, when present, Lighting, ReplicatedStorage and
 * SoundService. The right panel shows the selected instance's properties above Teleport, Delete
 * and Clear Sub buttons. All state is static and shared between render and mouseClicked: the
 * selection, the set of collapsed nodes, the scroll row and the right-click menu. Neither method
 * caches the tree; each rebuilds the visible rows with collectRows in the same root order and
 * repeats the same layout arithmetic, so a click only lands on the row drawn at that spot while
 * both stay identical.
 */
package com.garroTo.client.gui;

import com.garroTo.client.ClientEvents;
import com.garroTo.roblox.instance.Humanoid;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.MinecraftMobModel;
import com.garroTo.roblox.instance.Model;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.instance.Sound;
import com.garroTo.roblox.instance.Weld;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.Players;
import com.garroTo.roblox.services.Workspace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Native Workspace Explorer panel.
 * Hierarchical TreeView with expand/collapse, single shared selection state, and dynamic properties panel.
 */
public class WorkspaceExplorerView {

    /**
     * The one selection read by the tree highlight, the properties panel and the action buttons;
     * it is set by left or right clicks on a row and reset to null by the delete and obliterate
     * actions.
     */
    private static Instance selectedInstance = null;
    /**
     * Nodes absent from this set count as expanded, so every node starts open and a left click on
     * its arrow adds or removes it here.
     */
    private static final Set<Instance> collapsed = new HashSet<>();
    /**
     * Counts rows, not pixels: it is the index of the first visible tree row, raised or lowered by
     * mouseScrolled and clamped by render.
     */
    private static int scrollY = 0;
    /**
     * Menu state set by a right click on a tree row; while it is open, mouseClicked spends every
     * click on the menu before any other handling.
     */
    private static boolean contextMenuOpen = false;
    /**
     * Raw click position; the menu is only clamped to the window when it is drawn or hit-tested,
     * not when this is stored.
     */
    private static int contextMenuX = 0;
    private static int contextMenuY = 0;
    /**
     * The instance the open menu acts on, kept apart from the selection so the menu still targets
     * it even if the selection changes.
     */
    private static Instance contextMenuTarget = null;
    private static DataModel idleFallbackDm = null;

    /**
     * Lazily builds a single DataModel the first time a caller passes null and reuses it on later
     * calls, so anything added to it persists across frames.
     */
    public static DataModel getIdleFallbackDm() {
        if (idleFallbackDm == null) {
            idleFallbackDm = new DataModel(false);
        }
        return idleFallbackDm;
    }

    /**
     * One visible line of the tree: depth drives the 14 px indent, and isExpanded is read from the
     * collapsed set when the rows are collected.
     */
    public record TreeRow(Instance instance, int depth, boolean hasChildren, boolean isExpanded) {}

    /**
     * Lays out both panels, rebuilds the tree rows, draws the visible window of rows, then the
     * properties panel, and finally the context menu so it overlays both. With width 500, splitW
     * is 210, treeW is 198, propX is x + 218 and propW is 274, which leaves 8 px on the right.
     */
    public static void render(GuiGraphics g, Font font, int x, int y, int width, int height, int mouseX, int mouseY, com.garroTo.roblox.services.DataModel dm) {
        // Split panel variables
        int splitW = Math.max(160, (int)(width * 0.42));
        
        // Tree bounds (Left panel)
        int treeX = x + 8;
        int treeY = y + 8;
        int treeW = splitW - 12;
        int treeH = height - 16;
        
        // Properties bounds (Right panel)
        int propX = treeX + treeW + 12;
        int propW = width - (treeW + 28);
        int propH = treeH;
        
        // Render Tree Outline & Header
        RenderUtil.drawSurface(g, treeX, treeY, treeW, treeH, 6f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, treeX, treeY, treeW, treeH, 6f, 1f, RenderUtil.OUTLINE_VARIANT);
        SilkIcons.render(g, "world", treeX + 8, treeY + 6);
        g.drawString(font, "Workspace Explorer", treeX + 28, treeY + 10, RenderUtil.PRIMARY_TEXT, false);
        
        // Collect all rows recursively for tree
        List<TreeRow> rows = new ArrayList<>();
        
        // Either the given model or the shared idle model; getIdleFallbackDm never returns null,
        // so rows are always collected from some model.
        DataModel activeDm = dm != null ? dm : getIdleFallbackDm();
        
        if (activeDm != null) {
            // Players are synced before rows are collected, so any change the sync makes to the
            // tree shows up in this frame's rows.
            ClientEvents.syncMinecraftPlayers(activeDm, Minecraft.getInstance());
            // Roots are added in a fixed order (Workspace, Players, Lighting, ReplicatedStorage,
            // SoundService), and mouseClicked repeats this order so row indices match. collectRows
            // ignores a null root.
            collectRows(activeDm.getWorkspace(), 0, rows);
            if (activeDm.getPlayers() != null) collectRows(activeDm.getPlayers(), 0, rows);
            if (activeDm.getService("Lighting") != null) collectRows(activeDm.getService("Lighting"), 0, rows);
            if (activeDm.getReplicatedStorage() != null) collectRows(activeDm.getReplicatedStorage(), 0, rows);
            if (activeDm.getService("SoundService") != null) collectRows(activeDm.getService("SoundService"), 0, rows);
        }

        int rowH = 20;
        // The 32 px taken off is the 28 px header plus a bottom margin, and at least one row is
        // always shown even in a very short panel.
        int maxRows = Math.max(1, (treeH - 32) / rowH);
        // scrollY is only floored at zero when scrolled, so the upper clamp happens here against
        // the current row count, and the clamped value is kept. With treeH 200, maxRows is
        // (200 - 32) / 20 = 8, and with 20 rows the start row is at most 12.
        int startRow = Math.max(0, Math.min(scrollY, Math.max(0, rows.size() - maxRows)));
        scrollY = startRow;
        
        // Rows start 28 px below the panel top, under the title; mouseClicked measures click
        // offsets from this same line.
        int itemY = treeY + 28;
        // Only the window from startRow onward is drawn, stopping at maxRows or at the end of the
        // list, whichever comes first.
        for (int i = startRow; i < Math.min(rows.size(), startRow + maxRows); i++) {
            TreeRow row = rows.get(i);
            Instance inst = row.instance();
            
            // Each depth level shifts content 14 px, so a row at depth 2 starts its arrow at treeX
            // + 34.
            int indent = row.depth * 14;
            int rx = treeX + 6 + indent;
            
            // Both edges are inclusive, so the pixel shared by two neighbouring rows counts as
            // hovered for both.
            boolean isHover = mouseX >= treeX + 4 && mouseX <= treeX + treeW - 4 && mouseY >= itemY && mouseY <= itemY + rowH;
            boolean isSelected = selectedInstance == inst;
            
            // A selected row keeps its selection color even while hovered.
            if (isSelected) {
                RoundedRenderer.drawRoundedRect(g, treeX + 4, itemY, treeW - 8, rowH, 4f, RenderUtil.PRIMARY_CONTAINER);
            } else if (isHover) {
                RoundedRenderer.drawRoundedRect(g, treeX + 4, itemY, treeW - 8, rowH, 4f, RenderUtil.SURFACE_HIGHLIGHT);
            }
            
            // Tree guide lines
            if (row.depth > 0) {
                // Draws one faint vertical guide for each ancestor level, at the same 14 px step
                // as the indent.
                for (int d = 0; d < row.depth; d++) {
                    int lineX = treeX + 12 + d * 14;
                    g.fill(lineX, itemY, lineX + 1, itemY + rowH, 0x22FFFFFF);
                }
                // Horizontal element connector
                int branchX = treeX + 12 + (row.depth - 1) * 14;
                g.fill(branchX, itemY + rowH / 2, rx, itemY + rowH / 2 + 1, 0x33FFFFFF);
            }
            
            // Toggle arrow
            if (row.hasChildren) {
                String arrow = row.isExpanded ? "▼" : "▶";
                // The arrow brightens only when the pointer is within 12 px of rx; the toggle hit
                // area in mouseClicked is 14 px wide.
                int arrowColor = (isHover && mouseX < rx + 12) ? RenderUtil.PRIMARY_TEXT : RenderUtil.SECONDARY_TEXT;
                g.drawString(font, arrow, rx, itemY + 6, arrowColor, false);
            }
            
            // Draw Silk Icon
            int iconX = rx + 12;
            // The icon is chosen from the class name alone, so two instances of the same class
            // always share an icon.
            String icon = SilkIcons.getIconForClass(inst.getClassName());
            SilkIcons.render(g, icon, iconX, itemY + 2);
            
            // Instance Text
            String label = inst.getName() + " (" + inst.getClassName() + ")";
            int textX = iconX + 18;
            int textColor = isSelected ? RenderUtil.ON_PRIMARY_CONTAINER : RenderUtil.PRIMARY_TEXT;
            
            // Runs after the selection color is picked, so a mob row keeps this color even when
            // selected.
            if (inst instanceof MinecraftMobModel) {
                textColor = 0xFFFF8A80; // Mob rows are highlighted
            }
            
            g.drawString(font, label, textX, itemY + 6, textColor, false);
            
            itemY += rowH;
        }
        
        // Render Properties & Actions Panel
        RenderUtil.drawSurface(g, propX, treeY, propW, propH, 6f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, propX, treeY, propW, propH, 6f, 1f, RenderUtil.OUTLINE_VARIANT);
        SilkIcons.render(g, "wrench", propX + 8, treeY + 6);
        g.drawString(font, "Properties & Actions", propX + 28, treeY + 10, RenderUtil.PRIMARY_TEXT, false);
        
        // Passes an area 28 px below the panel top and 32 px shorter; mouseClicked rebuilds the
        // button row's y from these same offsets.
        renderProperties(g, font, propX, treeY + 28, propW, propH - 32, mouseX, mouseY);

        // Render context menu if open
        if (contextMenuOpen && contextMenuTarget != null) {
            renderContextMenu(g, font, mouseX, mouseY);
        }
    }

    /**
     * Pre-order, depth-first walk: each node adds its own row before its children's rows. A
     * collapsed node still gets its own row, but none of its descendants are visited.
     */
    private static void collectRows(Instance inst, int depth, List<TreeRow> list) {
        if (inst == null) return;
        boolean hasChildren = !inst.getChildren().isEmpty();
        boolean isExpanded = !collapsed.contains(inst);
        list.add(new TreeRow(inst, depth, hasChildren, isExpanded));
        if (hasChildren && isExpanded) {
            for (Instance child : inst.getChildren()) {
                collectRows(child, depth + 1, list);
            }
        }
    }

    /**
     * True for Workspace, Players and DataModel instances and for anything whose name or class
     * name is "Terrain" in any case. It greys out the panel buttons, hides menu entries and blocks
     * teleportToInstance.
     */
    private static boolean isProtectedInstance(Instance inst) {
        if (inst == null) return false;
        String name = inst.getName();
        String cName = inst.getClassName();
        return (inst instanceof Workspace) || 
               "Terrain".equalsIgnoreCase(name) || 
               "Terrain".equalsIgnoreCase(cName) || 
               (inst instanceof Players) || 
               (inst instanceof DataModel);
    }

    /**
     * Shows the selection's icon, name, class and parent, then one block of type-specific rows,
     * then three buttons fixed to the bottom of the area. Only the first matching instanceof
     * branch runs, and MinecraftMobModel is tested first.
     */
    private static void renderProperties(GuiGraphics g, Font font, int x, int y, int width, int height, int mouseX, int mouseY) {
        if (selectedInstance == null) {
            g.drawCenteredString(font, "Select an instance from the Explorer tree", x + width / 2, y + height / 2 - 10, RenderUtil.SECONDARY_TEXT);
            return;
        }
        
        Instance inst = selectedInstance;
        int py = y + 4;
        int rowH = 14;
        
        // Render instance details (properties) rows
        String icon = SilkIcons.getIconForClass(inst.getClassName());
        SilkIcons.render(g, icon, x + 10, py);
        g.drawString(font, inst.getName(), x + 30, py + 4, RenderUtil.PRIMARY, false);
        // The name header takes 22 px; each property row below it takes 14.
        py += 22;
        
        // General Props
        renderPropRow(g, font, x + 10, py, width - 20, "ClassName", inst.getClassName()); py += rowH;
        renderPropRow(g, font, x + 10, py, width - 20, "Parent", inst.getParent() != null ? inst.getParent().getName() : "nil"); py += rowH;
        
        // Instance-specific Properties
        if (inst instanceof MinecraftMobModel mob) {
            // Each mob row falls back to its own placeholder text when the model has no entity.
            renderPropRow(g, font, x + 10, py, width - 20, "Mob Type", mob.getEntity() != null ? mob.getEntity().getType().getDescription().getString() : "Unknown"); py += rowH;
            // Only the first 8 characters of the entity UUID are shown, followed by an ellipsis.
            renderPropRow(g, font, x + 10, py, width - 20, "UUID", mob.getEntity() != null ? mob.getEntity().getUUID().toString().substring(0, 8) + "..." : "nil"); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Entity Health", mob.getEntity() != null ? String.format("%.1f / %.1f", mob.getEntity().getHealth(), mob.getEntity().getMaxHealth()) : "Dead"); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Humanoid Health", String.format("%.1f", mob.getHumanoid().getHealth())); py += rowH;
        } else if (inst instanceof Part p) {
            Vector3 pos = p.getPosition();
            Vector3 size = p.getSize();
            Color3 col = p.getColor();
            renderPropRow(g, font, x + 10, py, width - 20, "Position", String.format("%.2f, %.2f, %.2f", pos.x, pos.y, pos.z)); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Size", String.format("%.2f, %.2f, %.2f", size.x, size.y, size.z)); py += rowH;
            // Color channels are scaled by 255 and truncated by the cast, so a channel of 0.5
            // shows as 127.
            renderPropRow(g, font, x + 10, py, width - 20, "Color3", String.format("RGB(%d, %d, %d)", (int)(col.r * 255), (int)(col.g * 255), (int)(col.b * 255))); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Transparency", String.format("%.2f", p.getTransparency())); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Anchored", String.valueOf(p.isAnchored())); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "CanCollide", String.valueOf(p.isCanCollide())); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Material", p.getMaterial()); py += rowH;
        } else if (inst instanceof Weld w) {
            renderPropRow(g, font, x + 10, py, width - 20, "Part0", w.getPart0() != null ? w.getPart0().getName() : "nil"); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Part1", w.getPart1() != null ? w.getPart1().getName() : "nil"); py += rowH;
        } else if (inst instanceof Sound s) {
            renderPropRow(g, font, x + 10, py, width - 20, "SoundId", s.getSoundId()); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Volume", String.format("%.2f", s.getVolume())); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "Playing", String.valueOf(s.isPlaying())); py += rowH;
        } else if (inst instanceof Humanoid h) {
            renderPropRow(g, font, x + 10, py, width - 20, "Health", String.format("%.1f / %.1f", h.getHealth(), h.getMaxHealth())); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "WalkSpeed", String.format("%.1f", h.getWalkSpeed())); py += rowH;
            renderPropRow(g, font, x + 10, py, width - 20, "State", h.getState().name); py += rowH;
        }
        
        // Render Actions Panel at the bottom of the Properties column
        int btnY = y + height - 26;
        // Three equal buttons with two 6 px gaps; with propW 274, btnW is 80, and the buttons
        // start at x + 10, x + 96 and x + 182.
        int btnW = (width - 32) / 3;
        
        boolean isProtected = isProtectedInstance(inst);
        
        // Action 1: Teleport
        boolean tpAllowed = !isProtected && (inst instanceof Part || inst instanceof MinecraftMobModel || (inst instanceof Model && ((Model)inst).getPrimaryPart() != null));
        RoundedRenderer.drawPill(g, x + 10, btnY, btnW, 20, tpAllowed ? RenderUtil.PRIMARY_CONTAINER : RenderUtil.SURFACE);
        g.drawCenteredString(font, "Teleport", x + 10 + btnW / 2, btnY + 6, tpAllowed ? 0xFFFFFFFF : RenderUtil.SECONDARY_TEXT);
        
        // Action 2: Delete / Destroy
        boolean isMob = inst instanceof MinecraftMobModel || getAncestorMob(inst) != null;
        int deleteBg = isProtected ? RenderUtil.SURFACE : (isMob ? 0xFFD32F2F : RenderUtil.ACCENT_RED);
        String deleteLabel = isMob ? "Obliterate" : "Delete";
        RoundedRenderer.drawPill(g, x + 10 + btnW + 6, btnY, btnW, 20, deleteBg);
        g.drawCenteredString(font, deleteLabel, x + 10 + btnW + 6 + btnW / 2, btnY + 6, isProtected ? RenderUtil.SECONDARY_TEXT : 0xFFFFFFFF);
        
        // Action 3: Clear Sub / Children
        RoundedRenderer.drawPill(g, x + 10 + (btnW + 6) * 2, btnY, btnW, 20, isProtected ? RenderUtil.SURFACE : RenderUtil.SURFACE_HIGHLIGHT);
        g.drawCenteredString(font, "Clear Sub", x + 10 + (btnW + 6) * 2 + btnW / 2, btnY + 6, isProtected ? RenderUtil.SECONDARY_TEXT : RenderUtil.PRIMARY_TEXT);
    }

    /**
     * The value column always starts 100 px to the right of the property name.
     */
    private static void renderPropRow(GuiGraphics g, Font font, int x, int y, int w, String propName, String propValue) {
        g.drawString(font, propName, x, y, RenderUtil.SECONDARY_TEXT, false);
        g.drawString(font, propValue, x + 100, y, RenderUtil.PRIMARY_TEXT, false);
    }

    /**
     * Checks the instance itself first, then walks up through parents, and returns the nearest mob
     * model or null at the root.
     */
    private static MinecraftMobModel getAncestorMob(Instance inst) {
        Instance cur = inst;
        while (cur != null) {
            if (cur instanceof MinecraftMobModel mob) return mob;
            cur = cur.getParent();
        }
        return null;
    }

    /**
     * Entries appear in a fixed order: Obliterate Mob (only under a mob), then Delete, Clear
     * Children and Teleport To (only when unprotected), then Copy Full Path. mouseClicked walks
     * the same order to find which entry was hit.
     */
    private static void renderContextMenu(GuiGraphics g, Font font, int mouseX, int mouseY) {
        if (contextMenuTarget == null) return;
        Instance inst = contextMenuTarget;
        MinecraftMobModel mob = getAncestorMob(inst);
        boolean isProtected = isProtectedInstance(inst);
        
        // Menu size
        int menuW = 160;
        int itemH = 20;
        // The height depends only on whether there is a mob ancestor, so a protected target gets a
        // four- or five-row box with fewer entries drawn in it.
        int itemCount = (mob != null) ? 5 : 4;
        int menuH = itemCount * itemH + 8;
        
        // Clamp screen coordinates so menu doesn't draw off-screen
        int menuX = Math.min(contextMenuX, Minecraft.getInstance().getWindow().getGuiScaledWidth() - menuW - 10);
        int menuY = Math.min(contextMenuY, Minecraft.getInstance().getWindow().getGuiScaledHeight() - menuH - 10);
        
        // Shadow and Bg
        g.fill(menuX - 1, menuY - 1, menuX + menuW + 1, menuY + menuH + 1, 0x55000000);
        RenderUtil.drawSurface(g, menuX, menuY, menuW, menuH, 6f, RenderUtil.SURFACE);
        RoundedRenderer.drawRoundedOutline(g, menuX, menuY, menuW, menuH, 6f, 1f, RenderUtil.OUTLINE_VARIANT);
        
        int curY = menuY + 4;
        
        // Option 1: Obliterate Mob (If ancestor mob exists)
        if (mob != null) {
            // Each entry's hover band is taken from curY before it advances, the same way
            // mouseClicked tests its hit bands.
            boolean hov = mouseX >= menuX + 4 && mouseX <= menuX + menuW - 4 && mouseY >= curY && mouseY <= curY + itemH;
            if (hov) RoundedRenderer.drawRoundedRect(g, menuX + 4, curY, menuW - 8, itemH, 4f, 0x44D32F2F);
            SilkIcons.render(g, "bomb", menuX + 8, curY + 2);
            g.drawString(font, "⚡ Obliterate Mob", menuX + 28, curY + 6, 0xFFFF5252, false);
            curY += itemH;
        }
        
        // Option 2: Delete Instance (Only if not protected)
        if (!isProtected) {
            boolean delHov = mouseX >= menuX + 4 && mouseX <= menuX + menuW - 4 && mouseY >= curY && mouseY <= curY + itemH;
            if (delHov) RoundedRenderer.drawRoundedRect(g, menuX + 4, curY, menuW - 8, itemH, 4f, RenderUtil.SURFACE_HIGHLIGHT);
            SilkIcons.render(g, "delete", menuX + 8, curY + 2);
            g.drawString(font, "Delete Instance", menuX + 28, curY + 6, RenderUtil.PRIMARY_TEXT, false);
            curY += itemH;
        }
        
        // Option 3: Clear Children (Only if not protected)
        if (!isProtected) {
            boolean clrHov = mouseX >= menuX + 4 && mouseX <= menuX + menuW - 4 && mouseY >= curY && mouseY <= curY + itemH;
            if (clrHov) RoundedRenderer.drawRoundedRect(g, menuX + 4, curY, menuW - 8, itemH, 4f, RenderUtil.SURFACE_HIGHLIGHT);
            SilkIcons.render(g, "bin", menuX + 8, curY + 2);
            g.drawString(font, "Clear Children", menuX + 28, curY + 6, RenderUtil.PRIMARY_TEXT, false);
            curY += itemH;
        }
        
        // Option 4: Teleport To (Only if not protected)
        if (!isProtected) {
            boolean tpHov = mouseX >= menuX + 4 && mouseX <= menuX + menuW - 4 && mouseY >= curY && mouseY <= curY + itemH;
            if (tpHov) RoundedRenderer.drawRoundedRect(g, menuX + 4, curY, menuW - 8, itemH, 4f, RenderUtil.SURFACE_HIGHLIGHT);
            SilkIcons.render(g, "world", menuX + 8, curY + 2);
            g.drawString(font, "Teleport To", menuX + 28, curY + 6, RenderUtil.PRIMARY_TEXT, false);
            curY += itemH;
        }
        
        // Option 5: Copy Full Path (Always allowed)
        boolean copyHov = mouseX >= menuX + 4 && mouseX <= menuX + menuW - 4 && mouseY >= curY && mouseY <= curY + itemH;
        if (copyHov) RoundedRenderer.drawRoundedRect(g, menuX + 4, curY, menuW - 8, itemH, 4f, RenderUtil.SURFACE_HIGHLIGHT);
        SilkIcons.render(g, "page_white_copy", menuX + 8, curY + 2);
        g.drawString(font, "Copy Full Path", menuX + 28, curY + 6, RenderUtil.PRIMARY_TEXT, false);
    }

    /**
     * Recomputes the render layout and handles a click in priority order: an open menu, a right
     * click on a row, a left click on a row, then the action buttons. It returns true when the
     * click was used, and false only when nothing matched.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int width, int height, com.garroTo.roblox.services.DataModel dm) {
        int splitW = Math.max(160, (int)(width * 0.42));
        int treeX = x + 8;
        int treeY = y + 8;
        int treeW = splitW - 12;
        int treeH = height - 16;
        
        int propX = treeX + treeW + 12;
        int propW = width - (treeW + 28);
        int propH = treeH;
        
        // 1. Intercept clicks on custom context menu if open
        if (contextMenuOpen && contextMenuTarget != null) {
            MinecraftMobModel mob = getAncestorMob(contextMenuTarget);
            boolean isProtected = isProtectedInstance(contextMenuTarget);
            int menuW = 160;
            int itemH = 20;
            int itemCount = (mob != null) ? 5 : 4;
            int menuH = itemCount * itemH + 8;
            int menuX = Math.min(contextMenuX, Minecraft.getInstance().getWindow().getGuiScaledWidth() - menuW - 10);
            int menuY = Math.min(contextMenuY, Minecraft.getInstance().getWindow().getGuiScaledHeight() - menuH - 10);
            
            // Bands are inclusive and tested top to bottom, so a pixel on the border between two
            // entries goes to the upper one.
            if (mouseX >= menuX && mouseX <= menuX + menuW && mouseY >= menuY && mouseY <= menuY + menuH) {
                int curY = menuY + 4;
                
                // Intercept Obliterate Mob
                if (mob != null) {
                    if (mouseY >= curY && mouseY <= curY + itemH) {
                        // Obliterate acts on the nearest mob ancestor, not the clicked instance:
                        // it kills the entity, then destroys the whole model.
                        mob.killEntity();
                        mob.destroy();
                        if (selectedInstance == mob || selectedInstance == contextMenuTarget) {
                            selectedInstance = null;
                        }
                        RenderUtil.playClickSound();
                        contextMenuOpen = false;
                        return true;
                    }
                    curY += itemH;
                }
                
                // Intercept Delete Instance
                if (!isProtected) {
                    if (mouseY >= curY && mouseY <= curY + itemH) {
                        // Delete kills the entity only when the target is the mob model itself; a
                        // descendant of a mob is just destroyed.
                        if (mob != null && contextMenuTarget == mob) {
                            mob.killEntity();
                        }
                        contextMenuTarget.destroy();
                        if (selectedInstance == contextMenuTarget) {
                            selectedInstance = null;
                        }
                        RenderUtil.playClickSound();
                        contextMenuOpen = false;
                        return true;
                    }
                    curY += itemH;
                }
                
                // Intercept Clear Children
                if (!isProtected) {
                    if (mouseY >= curY && mouseY <= curY + itemH) {
                        // Removes only the target's children; the target and the selection are
                        // left as they are.
                        contextMenuTarget.clearAllChildren();
                        RenderUtil.playClickSound();
                        contextMenuOpen = false;
                        return true;
                    }
                    curY += itemH;
                }
                
                // Intercept Teleport To
                if (!isProtected) {
                    if (mouseY >= curY && mouseY <= curY + itemH) {
                        teleportToInstance(contextMenuTarget);
                        RenderUtil.playClickSound();
                        contextMenuOpen = false;
                        return true;
                    }
                    curY += itemH;
                }
                
                // Intercept Copy Full Path
                if (mouseY >= curY && mouseY <= curY + itemH) {
                    // The dotted path from the root is put on the system clipboard through
                    // Minecraft's keyboard handler.
                    String fullPath = getFullPath(contextMenuTarget);
                    Minecraft.getInstance().keyboardHandler.setClipboard(fullPath);
                    RenderUtil.playClickSound();
                    contextMenuOpen = false;
                    return true;
                }
            }
            
            // Close context menu when clicking anywhere else
            contextMenuOpen = false;
            return true;
        }
        
        DataModel activeDm = dm != null ? dm : getIdleFallbackDm();

        // 2. Right-click on Tree Item -> Open Explorer Context Menu
        if (button == 1 && mouseX >= treeX && mouseX <= treeX + treeW && mouseY >= treeY + 28 && mouseY <= treeY + treeH) {
            // Rows are rebuilt with the same root order as render, so clickedIndex refers to the
            // same list the last frame drew.
            List<TreeRow> rows = new ArrayList<>();
            if (activeDm != null) {
                ClientEvents.syncMinecraftPlayers(activeDm, Minecraft.getInstance());
                collectRows(activeDm.getWorkspace(), 0, rows);
                if (activeDm.getPlayers() != null) collectRows(activeDm.getPlayers(), 0, rows);
                if (activeDm.getService("Lighting") != null) collectRows(activeDm.getService("Lighting"), 0, rows);
                if (activeDm.getReplicatedStorage() != null) collectRows(activeDm.getReplicatedStorage(), 0, rows);
                if (activeDm.getService("SoundService") != null) collectRows(activeDm.getService("SoundService"), 0, rows);
            }

            int rowH = 20;
            int maxRows = Math.max(1, (treeH - 32) / rowH);
            // Same clamp as in render, but the result is not stored back into scrollY here.
            int startRow = Math.max(0, Math.min(scrollY, Math.max(0, rows.size() - maxRows)));
            
            // Converts the click's y offset into a row. With rows starting at y 100, mouseY 145
            // and startRow 3, (145 - 100) / 20 is 2, giving index 5.
            int clickedIndex = startRow + (int)((mouseY - (treeY + 28)) / rowH);
            
            if (clickedIndex >= 0 && clickedIndex < rows.size()) {
                Instance target = rows.get(clickedIndex).instance();
                selectedInstance = target;
                contextMenuTarget = target;
                contextMenuX = (int) mouseX;
                // The click point is stored as is; renderContextMenu and the hit test clamp it to
                // the window.
                contextMenuY = (int) mouseY;
                // A right click also selects the row, so the properties panel follows the menu
                // target.
                contextMenuOpen = true;
                RenderUtil.playClickSound();
                return true;
            }
        }
        
        // 3. Handle Left Clicks on Tree Panel
        if (button == 0 && mouseX >= treeX && mouseX <= treeX + treeW && mouseY >= treeY + 28 && mouseY <= treeY + treeH) {
            List<TreeRow> rows = new ArrayList<>();
            if (activeDm != null) {
                ClientEvents.syncMinecraftPlayers(activeDm, Minecraft.getInstance());
                collectRows(activeDm.getWorkspace(), 0, rows);
                if (activeDm.getPlayers() != null) collectRows(activeDm.getPlayers(), 0, rows);
                if (activeDm.getService("Lighting") != null) collectRows(activeDm.getService("Lighting"), 0, rows);
                if (activeDm.getReplicatedStorage() != null) collectRows(activeDm.getReplicatedStorage(), 0, rows);
                if (activeDm.getService("SoundService") != null) collectRows(activeDm.getService("SoundService"), 0, rows);
            }

            int rowH = 20;
            int maxRows = Math.max(1, (treeH - 32) / rowH);
            int startRow = Math.max(0, Math.min(scrollY, Math.max(0, rows.size() - maxRows)));
            
            int clickedIndex = startRow + (int)((mouseY - (treeY + 28)) / rowH);
            
            if (clickedIndex >= 0 && clickedIndex < rows.size()) {
                TreeRow row = rows.get(clickedIndex);
                Instance inst = row.instance();
                RenderUtil.playClickSound();
                
                // Check if clicking toggle arrow
                int indent = row.depth * 14;
                // The toggle zone runs from rx to rx + 14. Toggling leaves the selection
                // unchanged, so a hidden descendant can stay selected and shown in the properties
                // panel.
                if (row.hasChildren && mouseX >= treeX + 6 + indent && mouseX <= treeX + 6 + indent + 14) {
                    if (collapsed.contains(inst)) collapsed.remove(inst);
                    else collapsed.add(inst);
                } else {
                    // Select Instance
                    selectedInstance = inst;
                }
                return true;
            }
        }
        
        // 4. Handle Click/Action on Properties Action Panel buttons
        if (selectedInstance != null) {
            // Works out to the same y that renderProperties uses for its buttons, given the
            // offsets render passes to it.
            int btnY = treeY + 28 + propH - 32 - 26;
            int btnW = (propW - 32) / 3;
            // Only protection gates these buttons; types that can't be teleported fall through to
            // teleportToInstance, which ignores them.
            boolean isProtected = isProtectedInstance(selectedInstance);
            
            // Action 1: Teleport
            if (!isProtected && mouseX >= propX + 10 && mouseX <= propX + 10 + btnW && mouseY >= btnY && mouseY <= btnY + 20) {
                teleportToInstance(selectedInstance);
                RenderUtil.playClickSound();
                return true;
            }
            
            // Action 2: Delete / Destroy
            if (!isProtected && mouseX >= propX + 10 + btnW + 6 && mouseX <= propX + 10 + btnW + 6 + btnW && mouseY >= btnY && mouseY <= btnY + 20) {
                // Unlike the menu's Delete, this button removes the whole enclosing mob model and
                // kills its entity, even when a descendant is selected.
                MinecraftMobModel mob = getAncestorMob(selectedInstance);
                if (mob != null) {
                    mob.killEntity();
                    mob.destroy();
                } else {
                    selectedInstance.destroy();
                }
                // The selection is cleared whichever branch ran, so the properties panel goes back
                // to its hint text.
                selectedInstance = null;
                RenderUtil.playClickSound();
                return true;
            }
            
            // Action 3: Clear Sub / Children
            if (!isProtected && mouseX >= propX + 10 + (btnW + 6) * 2 && mouseX <= propX + 10 + (btnW + 6) * 2 + btnW && mouseY >= btnY && mouseY <= btnY + 20) {
                selectedInstance.clearAllChildren();
                RenderUtil.playClickSound();
                return true;
            }
        }
        
        return false;
    }

    /**
     * Moves the local player 1 block above the target. Part positions, and a model's primary part,
     * are scaled from studs by ROBLOX_STUD_TO_MC, so with factor f a part at y 10 lands the player
     * at 10f + 1. A mob uses its entity's own world coordinates, which are not scaled.
     */
    private static void teleportToInstance(Instance inst) {
        if (inst == null || isProtectedInstance(inst)) return;
        Minecraft mc = Minecraft.getInstance();
        // Does nothing when there is no local player.
        if (mc.player == null) return;
        
        double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
        if (inst instanceof Part p) {
            Vector3 pos = p.getPosition();
            mc.player.setPos(pos.x * scale, pos.y * scale + 1.0, pos.z * scale);
        } else if (inst instanceof MinecraftMobModel mob && mob.getEntity() != null) {
            mc.player.setPos(mob.getEntity().getX(), mob.getEntity().getY() + 1.0, mob.getEntity().getZ());
        } else if (inst instanceof Model m) {
            // A model moves the player only if its primary part is a Part; otherwise nothing
            // happens.
            if (m.getPrimaryPart() instanceof Part pp) {
                Vector3 pos = pp.getPosition();
                mc.player.setPos(pos.x * scale, pos.y * scale + 1.0, pos.z * scale);
            }
        }
    }

    /**
     * Walks up through parents, inserting each name at the front, and joins them with dots; a
     * chain named Game, Workspace, Tree gives "Game.Workspace.Tree".
     */
    private static String getFullPath(Instance inst) {
        if (inst == null) return "nil";
        List<String> parts = new ArrayList<>();
        Instance cur = inst;
        while (cur != null) {
            parts.add(0, cur.getName());
            cur = cur.getParent();
        }
        return String.join(".", parts);
    }

    /**
     * Any nonzero delta moves the view two rows in the sign's direction, whatever its size. The
     * value is only floored at zero here; render applies the upper bound against the current row
     * count.
     */
    public static boolean mouseScrolled(double scrollYDelta) {
        scrollY = Math.max(0, scrollY + (int) Math.signum(scrollYDelta) * 2);
        return true;
    }
}
