/*
 * Paints a player's screen GUI trees on top of the game HUD after each frame's GUI pass, and
 * routes mouse clicks back to the buttons in that tree. Local elements are laid out recursively:
 * each UDim2 position and size is resolved against the parent's rectangle in GUI-scaled pixels,
 * then shifted by the anchor point. Replicated screen GUIs of other players are flat records
 * placed on a fixed 1920×1080 canvas and stretched to the screen. dispatchMouseClick repeats the
 * same layout math in clickElement, so any change to placement in renderGuiElement must be
 * mirrored there or clicks will land away from what is drawn. Shared inputs are the active
 * DataModel from PartWorldRenderer and the remote states held by FDReplicationManager.
 */
package com.garroTo.client.gui;

import com.garroTo.client.RobloxCameraMode;
import com.garroTo.client.renderer.PartWorldRenderer;
import com.garroTo.client.replication.FDReplicationManager;
import com.garroTo.network.replication.ReplicationData;
import com.garroTo.roblox.instance.GuiObject;
import com.garroTo.roblox.instance.ImageButton;
import com.garroTo.roblox.instance.ImageLabel;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.ScreenGui;
import com.garroTo.roblox.instance.TextButton;
import com.garroTo.roblox.instance.TextLabel;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.UDim2;
import com.garroTo.roblox.math.Vector2;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.Player;
import com.garroTo.roblox.services.RobloxAssetCache;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Dibuja los {@link ScreenGui} del {@link Player} local
 * sobre la HUD del juego, junto con los ScreenGui replicados de jugadores
 * remotos y la mira del modo shift-lock.
 *
 * Las posiciones replicadas se interpretan relativas a un lienzo lógico
 * de 1920×1080 y se reescalan al tamaño real de la pantalla.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = com.garroTo.ScriptBuilderMod.MODID)
public class ScreenGuiRenderer {

    /* ─── Constantes ─── */

    /**
     * Resolución de referencia (1920×1080) de las coordenadas de los ScreenGui replicados.
     */
    private static final double DESIGN_REF_WIDTH  = 1920.0;
    /**
     * Replicated coordinates are divided by these and multiplied by the real scaled size, so posX
     * 960 on a 480-wide scaled screen lands at 960 / 1920 * 480 = 240.
     */
    private static final double DESIGN_REF_HEIGHT = 1080.0;

    /* ─── Hook de renderizado ─── */

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Handling the Post event means vanilla HUD is already drawn. The order below is local
        // GUI, then remote GUIs, then the crosshair, so each later pass paints over the earlier
        // ones.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return; // ocultar HUD mientras hay un GUI abierto

        // With no loaded DataModel or no Players service the local player stays null; the local
        // pass is skipped, but remote GUIs and the crosshair are still drawn.
        DataModel dm = PartWorldRenderer.getActiveDataModel();
        Player lp = (dm != null && dm.getPlayers() != null)
                ? dm.getPlayers().getLocalPlayer() : null;

        // All layout here uses GUI-scaled units rather than raw window pixels, which is why UDim2
        // offsets are divided by the GUI scale further down.
        int screenWidth  = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        GuiGraphics g = event.getGuiGraphics();

        if (lp != null && lp.getPlayerGui() != null) {
            // A ScreenGui has no rectangle of its own: its children are laid out against the whole
            // screen at (0,0). Other direct PlayerGui children are treated as roots against the
            // whole screen as well.
            for (Instance child : lp.getPlayerGui().getChildren()) {
                if (child instanceof ScreenGui sg) {
                    if (!sg.isEnabled()) continue; // respetar ScreenGui.Enabled
                    for (Instance elem : sg.getChildren()) {
                        renderGuiElement(elem, 0, 0, screenWidth, screenHeight, g, mc);
                    }
                } else {
                    renderGuiElement(child, 0, 0, screenWidth, screenHeight, g, mc);
                }
            }
        }

        // Remote states are iterated on every frame, so a player whose state is removed from the
        // manager stops being drawn on the next frame.
        for (FDReplicationManager.RemotePlayerVisualState remoteState : FDReplicationManager.getAllRemoteStates()) {
            // El HUD propio ya se dibujó desde el PlayerGui local; no dibujarlo dos veces.
            if (mc.player != null && remoteState.playerId.equals(mc.player.getUUID())) {
                // Skipped by UUID match against the local Minecraft player; when mc.player is null
                // no entry is skipped.
                continue;
            }
            // The lock is taken on the list object itself, so a writer that synchronizes on the
            // same list cannot change it while it is being drawn.
            synchronized (remoteState.screenGuis) {
                for (ReplicationData.SyncedScreenGuiData sd : remoteState.screenGuis) {
                    renderSyncedScreenGui(sd, screenWidth, screenHeight, g, mc);
                }
            }
        }

        // The crosshair is drawn only while shift-lock is on and the camera is not in first
        // person.
        if (RobloxCameraMode.isShiftLock() && !mc.options.getCameraType().isFirstPerson()) {
            int cx = screenWidth / 2;
            int cy = screenHeight / 2;
            int crossColor = 0xDDFFFFFF;
            int outlineColor = 0xAA000000;
            // fill's second corner is exclusive. The dark horizontal bar covers cx-5..cx+5 by
            // cy-1..cy+1 (11×3) and the white bar cx-4..cx+4 on row cy (9×1), leaving a one-pixel
            // dark rim around each white stroke.
            g.fill(cx - 5, cy - 1, cx + 6, cy + 2, outlineColor);
            g.fill(cx - 1, cy - 5, cx + 2, cy + 6, outlineColor);
            g.fill(cx - 4, cy, cx + 5, cy + 1, crossColor);
            g.fill(cx, cy - 4, cx + 1, cy + 5, crossColor);
        }
    }

    /**
     * Draws one replicated element as a background rectangle plus optional text; it has no
     * children, rotation or anchor point, unlike renderGuiElement.
     */
    private static void renderSyncedScreenGui(
            ReplicationData.SyncedScreenGuiData sd,
            int screenWidth,
            int screenHeight,
            GuiGraphics g,
            Minecraft mc
    ) {
        if (sd == null) return;
        // Position and size are both rescaled from the design canvas; e.g. sizeX 384 on a 960-wide
        // screen gives 384 / 1920 * 960 = 192.
        int elemX = (int) Math.round(sd.posX / DESIGN_REF_WIDTH * screenWidth);
        int elemY = (int) Math.round(sd.posY / DESIGN_REF_HEIGHT * screenHeight);
        int elemW = (int) Math.round(sd.sizeX / DESIGN_REF_WIDTH * screenWidth);
        int elemH = (int) Math.round(sd.sizeY / DESIGN_REF_HEIGHT * screenHeight);

        // A zero or negative width becomes a strip at least as wide as the screen (never under
        // 100), and a zero or negative height becomes 30, so an unsized record still shows a band.
        if (elemW <= 0) elemW = Math.max(100, screenWidth);
        if (elemH <= 0) elemH = 30;

        // Transparency at or above 0.99 skips the fill. Otherwise 0.5 gives alpha (1 - 0.5) * 255
        // = 127, merged with the low 24 bits of bgColor.
        if (sd.bgTransparency < 0.99f) {
            int bgAlpha = (int) ((1.0f - sd.bgTransparency) * 255);
            int color = (bgAlpha << 24) | (sd.bgColor & 0xFFFFFF);
            g.fill(elemX, elemY, elemX + elemW, elemY + elemH, color);
        }

        // Empty text still leaves the background drawn above.
        if (sd.text == null || sd.text.isEmpty()) return;

        // Text is measured with the same styled component it is drawn with, so width and height
        // match the chosen font.
        ResourceLocation fontRes = RobloxFontRegistry.getFont(sd.font);
        Style style = Style.EMPTY.withFont(fontRes);
        Component textComp = Component.literal(sd.text).withStyle(style);
        int textW = mc.font.width(textComp);
        int textH = mc.font.lineHeight;

        float textScale = 1.0f;
        // Scaled text fits the box on its tighter axis: a 200×30 box with 100×9 text gives sx 2
        // and sy 3.33, so scale 2. Without scaling, textSize 28 gives 28 / 14 = 2.
        if (sd.isTextScaled) {
            float sx = (float) elemW / Math.max(1, textW);
            float sy = (float) elemH / Math.max(1, textH);
            textScale = Math.min(sx, sy);
        } else if (sd.textSize > 0) {
            textScale = (float) (sd.textSize / 14.0);
        }
        // Every path ends in the range 0.2 to 4.
        textScale = Math.max(0.2f, Math.min(textScale, 4.0f));

        float scaledW = textW * textScale;
        float scaledH = textH * textScale;

        float drawX = elemX;
        String align = sd.textXAlignment;
        // Any alignment other than Right or Left, including null, centers the text; horizontal
        // insets are 4 pixels and vertical insets 2.
        if ("Right".equalsIgnoreCase(align)) {
            drawX = elemX + elemW - scaledW - 4f;
        } else if ("Left".equalsIgnoreCase(align)) {
            drawX = elemX + 4;
        } else {
            drawX = elemX + (elemW - scaledW) / 2f;
        }

        float drawY = elemY;
        String yAlign = sd.textYAlignment;
        if ("Top".equalsIgnoreCase(yAlign)) {
            drawY = elemY + 2;
        } else if ("Bottom".equalsIgnoreCase(yAlign)) {
            drawY = elemY + elemH - scaledH - 2;
        } else {
            drawY = elemY + (elemH - scaledH) / 2f;
        }

        // Translating first and scaling second keeps drawX/drawY in screen units while glyphs, and
        // the one-unit stroke offsets below, grow with textScale.
        PoseStack poseStack = g.pose();
        poseStack.pushPose();
        poseStack.translate(drawX, drawY, 0f);
        if (Math.abs(textScale - 1.0f) > 0.001f) {
            poseStack.scale(textScale, textScale, 1f);
        }

        // The stroke is eight copies offset by one unit around the text, drawn before the main
        // pass so the main text covers their centers; transparency at or above 0.95 skips it.
        if (sd.strokeTransparency < 0.95f) {
            int sAlpha = (int) ((1.0f - sd.strokeTransparency) * 255);
            int strokeColor = (sAlpha << 24) | (sd.strokeColor & 0xFFFFFF);
            g.drawString(mc.font, textComp, -1, 0, strokeColor, false);
            g.drawString(mc.font, textComp, 1, 0, strokeColor, false);
            g.drawString(mc.font, textComp, 0, -1, strokeColor, false);
            g.drawString(mc.font, textComp, 0, 1, strokeColor, false);
            g.drawString(mc.font, textComp, -1, -1, strokeColor, false);
            g.drawString(mc.font, textComp, 1, -1, strokeColor, false);
            g.drawString(mc.font, textComp, -1, 1, strokeColor, false);
            g.drawString(mc.font, textComp, 1, 1, strokeColor, false);
        }

        // Alpha is forced to 0xFF, so the text itself is always fully opaque here.
        int textCol = 0xFF000000 | (sd.textColor & 0xFFFFFF);
        g.drawString(mc.font, textComp, 0, 0, textCol, false);
        poseStack.popPose();
    }

    /**
     * Renderiza un elemento GuiObject y sus hijos recursivamente.
     *
     * @param inst     el elemento a renderizar
     * @param parentX  posición X absoluta del padre en pantalla
     * @param parentY  posición Y absoluta del padre en pantalla
     * @param parentW  anchura del contenedor padre
     * @param parentH  altura del contenedor padre
     * @param g        contexto gráfico de Minecraft
     * @param mc       instancia del juego
     */
    private static void renderGuiElement(
            Instance inst,
            int parentX, int parentY, int parentW, int parentH,
            GuiGraphics g, Minecraft mc) {
        // Entry point for root elements; recursion starts at depth 0.
        renderGuiElement(inst, parentX, parentY, parentW, parentH, g, mc, 0);
    }

    private static void renderGuiElement(
            Instance inst,
            int parentX, int parentY, int parentW, int parentH,
            GuiGraphics g, Minecraft mc, int depth
    ) {
        // Depth is capped at 20, which also bounds how deep a cyclic or very deep tree can
        // recurse.
        if (depth > 20) return; // limitar recursión por padres GUI jerárquicos inválidos
        // Non-GuiObject instances are dropped together with their whole subtree, and so is any
        // invisible element.
        if (!(inst instanceof GuiObject gui)) return;
        if (!gui.isVisible()) return; // ignorar si el elemento no está visible

        // ── Resolver posición y tamaño UDim2 → píxeles ──
        var pos = gui.getPosition() != null ? gui.getPosition() : new UDim2();
        // Missing position, size or anchor fall back to default-constructed values rather than
        // stopping the render.
        var sz  = gui.getSize()     != null ? gui.getSize()     : new UDim2();
        var anchor = gui.getAnchorPoint() != null ? gui.getAnchorPoint() : new Vector2();

        // Convertir el Offset de píxeles de ventana a unidades escaladas de la GUI
        double guiScale = Math.max(1.0, mc.getWindow().getGuiScale());
        // Offsets are stored in window pixels while parent sizes are GUI-scaled. With GUI scale 2,
        // an xOffset of 200 becomes 100 scaled units; the max(1.0, ...) keeps a smaller scale from
        // enlarging offsets.
        double scaledWOffset = sz.xOffset / guiScale;
        double scaledHOffset = sz.yOffset / guiScale;
        double scaledPosXOffset = pos.xOffset / guiScale;
        double scaledPosYOffset = pos.yOffset / guiScale;

        // A non-finite scale zeroes the whole size, offset included, which leaves the element with
        // no visible area.
        double rawW = Double.isFinite(sz.xScale)
                ? sz.xScale * parentW + scaledWOffset
                : 0;
        double rawH = Double.isFinite(sz.yScale)
                ? sz.yScale * parentH + scaledHOffset
                : 0;
        // Clamping to ±5000 before rounding keeps the int cast bounded for extreme values.
        int elemW = (int) Math.round(Math.clamp(rawW, -5000, 5000));
        int elemH = (int) Math.round(Math.clamp(rawH, -5000, 5000));

        // Position is parent origin plus a fraction of the parent size plus offset; a non-finite
        // scale pins the element to the parent's corner and drops the offset.
        double rawPosX = Double.isFinite(pos.xScale)
                ? parentX + pos.xScale * parentW + scaledPosXOffset
                : parentX;
        double rawPosY = Double.isFinite(pos.yScale)
                ? parentY + pos.yScale * parentH + scaledPosYOffset
                : parentY;

        int rawX = (int) Math.round(Math.clamp(rawPosX, -5000, 5000));
        int rawY = (int) Math.round(Math.clamp(rawPosY, -5000, 5000));

        // The anchor shifts the element back by a fraction of its own size: anchor 0.5 on a
        // 100-wide element moves it 50 left, centering it on its position. Anchors are clamped to
        // ±5.
        int elemX = rawX - (int) Math.round(Math.clamp(anchor.x, -5.0, 5.0) * elemW);
        int elemY = rawY - (int) Math.round(Math.clamp(anchor.y, -5.0, 5.0) * elemH);

        // ── Fondo (solo si BackgroundTransparency < 1) ──
        double bgTrans = gui.getBackgroundTransparency();
        // A BackgroundTransparency of 1 or more skips both background and border. Otherwise 0.25
        // gives alpha (1 - 0.25) * 255 = 191.
        if (bgTrans < 1.0) {
            var bgCol = gui.getBackgroundColor3();
            int bgAlpha = (int) ((1.0 - bgTrans) * 255);
            int bgColor = (bgAlpha << 24)
                    | ((int) (bgCol.r * 255) << 16)
                    | ((int) (bgCol.g * 255) << 8)
                    | (int) (bgCol.b * 255);

            // Borde (si BorderSizePixel > 0)
            if (gui.getBorderSizePixel() > 0) {
                // The border reuses the background alpha.
                var borderCol = gui.getBorderColor3();
                int borderColor = (bgAlpha << 24)
                        | ((int) (borderCol.r * 255) << 16)
                        | ((int) (borderCol.g * 255) << 8)
                        | (int) (borderCol.b * 255);
                int b = gui.getBorderSizePixel();
                // The border is a rectangle grown by b on each side; the background fill drawn
                // next covers its middle, leaving a ring b pixels wide.
                g.fill(elemX - b, elemY - b, elemX + elemW + b, elemY + elemH + b, borderColor);
            }

            g.fill(elemX, elemY, elemX + elemW, elemY + elemH, bgColor);
        }

        // ── Contenido específico por tipo ──

        if (gui instanceof TextLabel tl) {
            String txt = tl.getText();
            // Whitespace-only text, or text transparency at or above 0.95, draws no text.
            if (txt != null && !txt.trim().isEmpty() && tl.getTextTransparency() < 0.95) {
                int alpha = (int) ((1.0 - tl.getTextTransparency()) * 255);
                var tc = tl.getTextColor3();
                int textColor = (alpha << 24)
                        | ((int) (tc.r * 255) << 16)
                        | ((int) (tc.g * 255) << 8)
                        | (int) (tc.b * 255);

                // Resolver fuente Roblox → ResourceLocation de Minecraft
                ResourceLocation fontRes = RobloxFontRegistry.getFont(tl.getFont());
                Style style = Style.EMPTY.withFont(fontRes);
                Component comp = Component.literal(txt).withStyle(style);

                int baseStrW = mc.font.width(comp);
                int baseStrH = mc.font.lineHeight;

                float textScale = 1f;
                // Fitting to the box needs all four dimensions positive; otherwise the scale stays
                // 1.
                if (tl.isTextScaled()) {
                    if (elemW > 0 && elemH > 0 && baseStrW > 0 && baseStrH > 0) {
                        float scaleX = (float) elemW / baseStrW;
                        float scaleY = (float) elemH / baseStrH;
                        textScale = Math.min(scaleX, scaleY);
                    }
                } else if (tl.getTextSize() > 0) {
                    textScale = (float) (tl.getTextSize() / 14.0);
                }
                
                // Clamp to safe boundaries to prevent text escaping into nowhere entirely
                textScale = Math.max(0.1f, Math.min(textScale, 4.0f));

                float scaledStrW = baseStrW * textScale;
                float scaledStrH = baseStrH * textScale;

                float drawX = elemX;
                String align = tl.getTextXAlignment();
                // Local text uses 2-pixel insets on both axes; unknown or null alignments center.
                if ("Right".equalsIgnoreCase(align)) {
                    drawX = elemX + elemW - scaledStrW - 2f;
                } else if ("Left".equalsIgnoreCase(align)) {
                    drawX = elemX + 2;
                } else {
                    drawX = elemX + (elemW - scaledStrW) / 2f;
                }

                float drawY = elemY;
                String yAlign = tl.getTextYAlignment();
                if ("Top".equalsIgnoreCase(yAlign)) {
                    drawY = elemY + 2;
                } else if ("Bottom".equalsIgnoreCase(yAlign)) {
                    drawY = elemY + elemH - scaledStrH - 2f;
                } else {
                    drawY = elemY + (elemH - scaledStrH) / 2f;
                }

                // Apply pose push + rotation + origin scale
                var pose = g.pose();
                pose.pushPose();

                // The pivot is the element's center: translate there, rotate, then translate to
                // the aligned text origin, so rotated text turns with its box instead of around
                // its own corner.
                float centerX = elemX + (elemW / 2f);
                float centerY = elemY + (elemH / 2f);

                // Move origin to center
                pose.translate(centerX, centerY, 0f);

                // Apply rotation
                if (Math.abs(tl.getRotation()) > 0.001) {
                    pose.mulPose(Axis.ZP.rotationDegrees((float) tl.getRotation()));
                }

                // Move origin back to top-left relative to center + text alignment
                pose.translate(drawX - centerX, drawY - centerY, 0f);

                // Apply dynamic scale
                if (Math.abs(textScale - 1f) > 0.001f) {
                    // Scaling after the last translate keeps the aligned origin fixed while glyph
                    // size changes.
                    pose.scale(textScale, textScale, 1f);
                }

                // Contorno simulado dibujando el texto desplazado en cuatro direcciones
                if (tl.getTextStrokeTransparency() < 0.90) {
                    // Four offset copies give the outline; stroke transparency at or above 0.90
                    // skips it.
                    var sc = tl.getTextStrokeColor3();
                    int sAlpha = (int) ((1.0 - tl.getTextStrokeTransparency()) * 255);
                    int strokeColor = (sAlpha << 24)
                            | ((int) (sc.r * 255) << 16)
                            | ((int) (sc.g * 255) << 8)
                            | (int) (sc.b * 255);
                    g.drawString(mc.font, comp, -1, 0, strokeColor, false);
                    g.drawString(mc.font, comp, 1,  0, strokeColor, false);
                    g.drawString(mc.font, comp, 0, -1, strokeColor, false);
                    g.drawString(mc.font, comp, 0,  1, strokeColor, false);
                }

                // Texto principal en origen
                g.drawString(mc.font, comp, 0, 0, textColor, false);

                // Popping restores the pose for siblings and children, which must not inherit this
                // rotation or scale.
                pose.popPose();
            }

        }
        // A separate if rather than else-if, so this check runs independently of the TextLabel
        // branch.
        if (gui instanceof ImageLabel il) {
            String imgStr = il.getImage();
            if (imgStr != null && !imgStr.isEmpty() && il.getImageTransparency() < 1.0) {
                // Only strings yielding a positive asset id are drawn; a null texture from the
                // cache draws nothing this frame.
                long assetId = RobloxAssetCache.parseAssetId(imgStr);
                if (assetId > 0) {
                    ResourceLocation tex = RobloxAssetCache.getInstance().getTexture(assetId);
                    if (tex != null && elemW > 0 && elemH > 0) {
                        float alpha = (float) Math.clamp(1.0 - il.getImageTransparency(), 0.0, 1.0);
                        var col = il.getImageColor3() != null
                                ? il.getImageColor3()
                                : Color3.WHITE;
                        // Blending lets the alpha in setColor fade the image, and setColor tints
                        // the texture by ImageColor3.
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        g.setColor(col.r, col.g, col.b, alpha);

                        double rot = il.getRotation();
                        if (Math.abs(rot) > 0.001) {
                            var pose = g.pose();
                            pose.pushPose();
                            float centerX = elemX + (elemW / 2f);
                            float centerY = elemY + (elemH / 2f);
                            pose.translate(centerX, centerY, 0);
                            pose.mulPose(Axis.ZP.rotationDegrees((float) rot));
                            // After rotating about the center the quad is drawn centered on the
                            // origin. Passing the element size as texture size stretches the whole
                            // texture over the element.
                            g.blit(tex, -elemW / 2, -elemH / 2, 0f, 0f, elemW, elemH, elemW, elemH);
                            pose.popPose();
                        } else {
                            g.blit(tex, elemX, elemY, 0f, 0f, elemW, elemH, elemW, elemH);
                        }
                        // The tint is reset to opaque white so later draws are not colored by this
                        // image.
                        g.setColor(1f, 1f, 1f, 1f);
                    }
                }
            }
        }
        // Frame no tiene contenido propio, solo fondo (ya dibujado arriba)

        // ── Scissor / ClipsDescendants ──
        boolean clip = gui.isClipsDescendants() && elemW > 0 && elemH > 0;
        if (clip) {
            // The scissor is pushed before and popped after the children, so nested clipping
            // elements keep their own bounds.
            g.enableScissor(elemX, elemY, elemX + elemW, elemY + elemH);
        }

        // ── Renderizar hijos recursivamente ──
        for (Instance child : gui.getChildren()) {
            // Each child is laid out against this element's final rectangle, anchor shift
            // included.
            renderGuiElement(child, elemX, elemY, elemW, elemH, g, mc, depth + 1);
        }

        if (clip) {
            g.disableScissor();
        }
    }

    /**
     * Despacha un evento de clic de ratón a los TextButton e ImageButton del PlayerGui activo.
     * 
     * @param mouseX coordenada X del ratón
     * @param mouseY coordenada Y del ratón
     * @param button 0 izquierdo, 1 derecho
     * @param isPress true si es al presionar, false al soltar
     * @return true si el clic tocó un botón y se debe cancelar
     */
    public static boolean dispatchMouseClick(double mouseX, double mouseY, int button, boolean isPress) {
        // Coordinates are expected in the same GUI-scaled units as rendering. The result is true
        // as soon as any button is hit, so callers can stop the click from reaching the game.
        Minecraft mc = Minecraft.getInstance();
        DataModel dm = PartWorldRenderer.getActiveDataModel();
        if (dm == null || dm.getPlayers() == null) return false;
        Player lp = dm.getPlayers().getLocalPlayer();
        if (lp == null || lp.getPlayerGui() == null) return false;
        
        int screenWidth  = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // Only elements under an enabled ScreenGui are hit-tested here; other direct PlayerGui
        // children receive no clicks from this loop.
        for (Instance child : lp.getPlayerGui().getChildren()) {
            if (child instanceof ScreenGui sg) {
                if (!sg.isEnabled()) continue;
                for (Instance elem : sg.getChildren()) {
                    if (clickElement(elem, 0, 0, screenWidth, screenHeight, mouseX, mouseY, button, isPress, mc, 0)) {
                        return true; // detenemos propagación al tocar o hacer click en UI
                    }
                }
            }
        }
        return false;
    }

    private static boolean clickElement(
            Instance inst,
            int parentX, int parentY, int parentW, int parentH,
            double mx, double my,
            int button, boolean isPress,
            Minecraft mc, int depth) {

        // The same depth bound as renderGuiElement: what is not drawn takes no clicks.
        if (depth > 20 || !(inst instanceof GuiObject gui)) return false;
        // Invisible elements and their subtrees never take clicks, matching the render skip.
        if (!gui.isVisible()) return false;

        // This layout block repeats renderGuiElement step for step, so hit rectangles equal drawn
        // rectangles.
        var pos = gui.getPosition() != null ? gui.getPosition() : new UDim2();
        var sz  = gui.getSize()     != null ? gui.getSize()     : new UDim2();
        var anchor = gui.getAnchorPoint() != null ? gui.getAnchorPoint() : new Vector2();

        double guiScale = Math.max(1.0, mc.getWindow().getGuiScale());
        double scaledWOffset = sz.xOffset / guiScale;
        double scaledHOffset = sz.yOffset / guiScale;
        double scaledPosXOffset = pos.xOffset / guiScale;
        double scaledPosYOffset = pos.yOffset / guiScale;

        double rawW = Double.isFinite(sz.xScale) ? sz.xScale * parentW + scaledWOffset : 0;
        double rawH = Double.isFinite(sz.yScale) ? sz.yScale * parentH + scaledHOffset : 0;
        int elemW = (int) Math.round(Math.clamp(rawW, -5000, 5000));
        int elemH = (int) Math.round(Math.clamp(rawH, -5000, 5000));

        double rawPosX = Double.isFinite(pos.xScale) ? parentX + pos.xScale * parentW + scaledPosXOffset : parentX;
        double rawPosY = Double.isFinite(pos.yScale) ? parentY + pos.yScale * parentH + scaledPosYOffset : parentY;

        int rawX = (int) Math.round(Math.clamp(rawPosX, -5000, 5000));
        int rawY = (int) Math.round(Math.clamp(rawPosY, -5000, 5000));

        int elemX = rawX - (int) Math.round(Math.clamp(anchor.x, -5.0, 5.0) * elemW);
        int elemY = rawY - (int) Math.round(Math.clamp(anchor.y, -5.0, 5.0) * elemH);

        // Check hijos primero (z-index invertido). A clipping element's children are hit only
        // inside its bounds, where they are drawn.
        boolean clipped = gui.isClipsDescendants() && elemW > 0 && elemH > 0
                && !(mx >= elemX && mx <= elemX + elemW && my >= elemY && my <= elemY + elemH);
        // Children are tried last to first because later children are drawn on top; the first hit
        // wins. When clipped is true the loop does not run at all.
        for (int i = gui.getChildren().size() - 1; i >= 0 && !clipped; i--) {
            Instance child = gui.getChildren().get(i);
            if (clickElement(child, elemX, elemY, elemW, elemH, mx, my, button, isPress, mc, depth + 1)) {
                return true;
            }
        }

        // Edges are inclusive, so a point at elemX + elemW still hits. A negative width or height
        // can never match.
        if (mx >= elemX && mx <= elemX + elemW && my >= elemY && my <= elemY + elemH) {
            // Only TextButton and ImageButton consume a click; frames and labels let it fall
            // through to elements behind and to the game.
            if (gui instanceof TextButton tb) {
                if (button == 0) {
                    if (isPress) {
                        // A press fires only Down; the release fires Up, then Click, then
                        // Activated, in that order.
                        tb.mouseButton1Down.fire(null);
                    } else {
                        tb.mouseButton1Up.fire(null);
                        tb.mouseButton1Click.fire(null);
                        tb.activated.fire(null);
                    }
                } else if (button == 1) {
                    // The right button fires MouseButton2Click only on release. Other button
                    // numbers still return true without firing anything.
                    if (!isPress) tb.mouseButton2Click.fire(null);
                }
                return true;
            } else if (gui instanceof ImageButton ib) {
                if (button == 0) {
                    if (isPress) {
                        ib.mouseButton1Down.fire(null);
                    } else {
                        ib.mouseButton1Up.fire(null);
                        ib.mouseButton1Click.fire(null);
                        ib.activated.fire(null);
                    }
                } else if (button == 1) {
                    if (!isPress) ib.mouseButton2Click.fire(null);
                }
                return true;
            }
        }
        // Reached when no descendant and not this element consumed the click.
        return false;
    }

}
