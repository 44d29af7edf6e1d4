package com.galvavan.neoforge.client;

import org.lwjgl.glfw.GLFW;

/** Key groups the screens treat alike. */
final class GuiKeys {
    private GuiKeys() {
    }

    /** True for Enter and for the keypad's Enter. */
    static boolean isEnter(int key) {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }
}
