package net.minecraft.client.input;

/** Stand-in for Minecraft's CharacterEvent: one typed character (a Unicode code point) and the modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
