/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }

    /**
     * Only four stages exist here; NeoForge's Stage has others too, such as AFTER_SOLID_BLOCKS.
     */
    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_ENTITIES = new Stage("after_entities");
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }
}
