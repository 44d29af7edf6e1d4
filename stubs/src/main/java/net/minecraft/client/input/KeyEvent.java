package net.minecraft.client.input;

/** Stand-in for Minecraft's KeyEvent: a key press with its GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
