package net.minecraft.client.input;

/**
 * Stand-in for Minecraft's MouseButtonEvent: a mouse button event at a position in GUI coordinates. The real record
 * keeps the button in a MouseButtonInfo; {@code button()} gives the same value here.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
