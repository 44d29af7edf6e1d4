package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's PauseScreen: the "Game Menu" title over the game menu's column of buttons. "Back to Game"
 * closes it; the other buttons lead nowhere here.
 */
public class PauseScreen extends Screen {
    private static final int ROWS = 5;

    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        int left = width / 2 - 102;
        int top = topRow();
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
                .bounds(left, top, 204, 20).build());
        String[] pairs = {"Advancements", "Statistics", "Send Feedback", "Report Bugs", "Options...", "Open to LAN"};
        for (int i = 0; i < pairs.length; i++) {
            addRenderableWidget(Button.builder(Component.literal(pairs[i]), b -> { })
                    .bounds(left + (i % 2) * 106, top + 24 * (1 + i / 2), 98, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> { })
                .bounds(left, top + 24 * (ROWS - 1), 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (showPauseMenu) {
            int titleWidth = font.width(title);
            graphics.text(font, title, (width - titleWidth) / 2, topRow() - 16, 0xFFFFFFFF, true);
        }
    }

    /**
     * The column is centred vertically and moved 8 down, while the game aligns its grid a quarter
     * of the way down the screen.
     */
    private int topRow() {
        return (height - (ROWS * 24 - 4)) / 2 + 8;
    }
}
