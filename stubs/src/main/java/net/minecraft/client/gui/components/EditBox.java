package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's EditBox: a one-line text field with a cursor. Typed characters go in at the cursor;
 * Backspace, Delete, Left, Right, Home and End edit and move. No selection or clipboard.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /**
     * No filter is checked and no responder is told of the change, unlike the game's setValue.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String part = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + part + value.substring(cursor);
        cursor += part.length();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The section sign is let through here, while the game's allowed-character check rejects
        // it along with control characters and 127.
        if (!isActive() || !isFocused() || event.codepoint() < 32 || event.codepoint() == 127) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        switch (event.key()) {
            // Modifier bits are ignored, so Ctrl+Backspace removes one character here rather than
            // a word as in the game.
            case 259 -> { // Backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case 261 -> { // Delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1); // Left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // Right
            case 268 -> cursor = 0; // Home
            case 269 -> cursor = value.length(); // End
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // A click is mapped to a column by assuming 6-pixel cells after a 4-pixel inset, where the
        // game measures the shown text with the font.
        int column = (int) Math.round((event.x() - getX() - 4) / 6.0);
        cursor = Math.max(0, Math.min(value.length(), firstShown() + column));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        int l = getX();
        int t = getY();
        graphics.fill(l, t, l + width, t + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(l + 1, t + 1, l + width - 1, t + height - 1, 0xFF000000);
        int textY = t + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, l + 4, textY, 0xFF707070, false);
        }
        int first = firstShown();
        int shown = Math.min(value.length() - first, columns());
        graphics.text(font, value.substring(first, first + shown), l + 4, textY,
                active ? 0xFFE0E0E0 : 0xFF707070, false);
        if (isFocused()) {
            int cx = l + 4 + font.width(value.substring(first, cursor));
            graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    private int columns() {
        return Math.max(1, (width - 8) / 6);
    }

    /** The first character shown: the text scrolls so the cursor stays in view. */
    private int firstShown() {
        return Math.max(0, cursor - columns());
    }
}
