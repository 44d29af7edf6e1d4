package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Button: a plain grey button with a centred label that runs its action when pressed. */
public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (isActive() && (key == 257 || key == 32 || key == 335)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Flat fills take the place of the game's button sprites, and a label wider than the
        // button is still centred and spills over its edges instead of scrolling.
        int l = getX();
        int t = getY();
        int r = l + width;
        int b = t + height;
        graphics.fill(l, t, r, b, isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(l + 1, t + 1, r - 1, b - 1, !active ? 0xFF3A3A3A : isHovered() ? 0xFF7E88BF : 0xFF6F6F6F);
        Minecraft minecraft = Minecraft.getInstance();
        int textWidth = minecraft.font.width(getMessage());
        graphics.text(minecraft.font, getMessage(), l + (width - textWidth) / 2, t + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Stand-in for Minecraft's Button.Builder. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
