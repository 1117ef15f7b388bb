/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    public static class Key extends InputEvent {
        private final int key, scanCode, action, modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key; this.scanCode = scanCode; this.action = action; this.modifiers = modifiers;
        }

        public int getKey() { return key; }
        public int getScanCode() { return scanCode; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button, action, modifiers;

        protected MouseButton(int button, int action, int modifiers) { this.button = button; this.action = action; this.modifiers = modifiers; }

        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }

        public static class Pre extends MouseButton implements net.neoforged.bus.api.ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final double scrollDeltaX, scrollDeltaY, mouseX, mouseY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, double mouseX, double mouseY) {
            this.scrollDeltaX = scrollDeltaX; this.scrollDeltaY = scrollDeltaY; this.mouseX = mouseX; this.mouseY = mouseY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final int button;
        private final net.minecraft.world.InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, net.minecraft.world.InteractionHand hand) { this.button = button; this.hand = hand; }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }
        public void setSwingHand(boolean value) { swingHand = value; }
        public boolean shouldSwingHand() { return swingHand; }
    }
}
