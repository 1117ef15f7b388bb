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
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button) { this.button = button; }

        /**
         * True for button 0 here; NeoForge instead compares the triggering key mapping with the
         * attack key.
         */
        public boolean isAttack() { return button == 0; }
        /**
         * Ignored here; in NeoForge it sets whether the hand swings.
         */
        public void setSwingHand(boolean value) {}
    }
}
