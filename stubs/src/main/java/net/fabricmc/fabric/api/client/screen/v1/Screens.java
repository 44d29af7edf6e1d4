package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric API's Screens: the screen's widgets as a list; adding to it adds the widget to the screen. */
public final class Screens {
    private Screens() {
    }

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return widgets().get(index);
            }

            @Override
            public int size() {
                return widgets().size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                // Unlike Fabric API's list, this ignores the index, and set and remove throw
                // UnsupportedOperationException.
                screen.addEventWidget(widget);
            }

            private List<AbstractWidget> widgets() {
                return screen.children().stream()
                        .filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast)
                        .toList();
            }
        };
    }
}
