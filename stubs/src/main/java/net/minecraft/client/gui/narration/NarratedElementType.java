package net.minecraft.client.gui.narration;

/** Stand-in for Minecraft's NarratedElementType: the kinds of narration a widget can give. */
public enum NarratedElementType {
    TITLE
}
