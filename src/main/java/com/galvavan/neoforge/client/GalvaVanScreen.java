/*
 * Builds a three-tab configuration screen for backup settings, the two GUI colours and a message
 * form. init() adds the rail's tab buttons, then builds every tab's widgets once and records each
 * in tabWidgets under its tab index, with an optional tooltip. showTab() only flips visibility.
 * extractBackground draws the panels, the current tab's labels, any warnings and the status line;
 * extractRenderState adds the hovered widget's tooltip. Settings go through chained BackupConfig
 * setters, colours are previewed live through GuiTheme until saved or the screen closes, and a
 * message is sent through ReportSender, whose reply arrives later on another thread.
 */
package com.galvavan.neoforge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import com.galvavan.neoforge.BackupConfig;
import com.galvavan.neoforge.BackupLimits;
import com.galvavan.neoforge.ReportSender;
import com.galvavan.neoforge.SuggestionConfig;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The GalvaVan screen: a tab rail on the left and, beside it, the backup settings, the two GUI
 * colours, or the form that sends a suggestion, bug report or other message. Every tab's widgets are
 * built once and only shown or hidden, so typed values and keyboard focus survive a tab change.
 */
final class GalvaVanScreen extends EzScreen {
    /**
     * The order here must match SETTINGS, COLOURS and REPORT: init() uses the same index for a
     * button's label and for its slot in tabWidgets.
     */
    private static final String[] TABS = {"Settings", "Colours", "Report"};
    private static final int SETTINGS = 0;
    private static final int COLOURS = 1;
    private static final int REPORT = 2;
    private static final int TITLE_HEIGHT = 20;
    private static final int RAIL_WIDTH = 90;
    /**
     * Layout in pixels: content starts at x 100 beside the 90-wide rail, input fields at x 210,
     * and the first row at y 27.
     */
    private static final int LEFT = RAIL_WIDTH + 10;
    private static final int FIELD_X = LEFT + 110;
    private static final int TOP = TITLE_HEIGHT + 7;
    private static final int ROW = 19;
    private static final int FIELD_HEIGHT = 16;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFA0A0A0;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;

    /**
     * One list per tab, indexed by the tab constants. init() rebuilds them in TABS order, so
     * get(tab) finds that tab's widgets.
     */
    private final List<List<AbstractWidget>> tabWidgets = new ArrayList<>();
    /**
     * Only widgets given a tooltip in add() have an entry; extractRenderState looks them up here.
     */
    private final Map<AbstractWidget, String> tooltips = new HashMap<>();
    /**
     * Labels are plain text, not widgets, so extractBackground draws those of the current tab and
     * skips the rest.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Seeded from the saved colours. The sliders change these objects in place, and preview() and
     * saveColours() read them back.
     */
    private final ColorChoice background = new ColorChoice(BackupConfig.guiBackground());
    private final ColorChoice selection = new ColorChoice(BackupConfig.tabSelection());
    /**
     * init() never resets these fields, so the chosen tab, toggle, algorithm and message kind stay
     * as they were across a re-init.
     */
    private int tab = SETTINGS;
    private boolean autoBackup = BackupConfig.autoBackup();
    private String algorithm = BackupConfig.algorithmName();
    private ReportSender.Kind kind = ReportSender.Kind.SUGGESTION;
    /**
     * Between re-inits each box still refers to the previous instance, which field() reads to copy
     * the typed text.
     */
    private EditBox folder;
    private EditBox interval;
    private EditBox level;
    private EditBox copyThreads;
    private EditBox zstdWorkers;
    private EditBox fullEvery;
    private EditBox reportText;
    /**
     * The settings and colours result line, cleared when the user moves to another tab.
     */
    Status status;
    // Written by the report sender's thread.
    private volatile Status reportStatus;

    /**
     * Passes the title and the screen to return to up to EzScreen.
     */
    GalvaVanScreen(Screen parent) {
        super(Component.literal("GalvaVan"), parent);
    }

    @Override
    protected void init() {
        // init() can run more than once. Without clearing, old widgets, tooltips and labels would
        // remain, and the new tab lists would sit after the old ones, so get(tab) would return
        // stale widgets.
        tabWidgets.clear();
        tooltips.clear();
        labels.clear();
        for (int i = 0; i < TABS.length; i++) {
            // The lambdas need an effectively final copy of the loop index.
            int index = i;
            tabWidgets.add(new ArrayList<>());
            // Tab buttons go straight to the screen rather than through add(), so they are in no
            // tab list and showTab never hides them.
            addRenderableWidget(new TabButton(6, TOP + i * (TabButton.HEIGHT + 6), RAIL_WIDTH - 12, TABS[i],
                    () -> tab == index, button -> showTab(index)));
        }
        initSettings();
        initColours();
        initReport();
        // Reapplies visibility to the rebuilt widgets. The tab is unchanged, so status is kept.
        showTab(tab);
    }

    private void initSettings() {
        // Supplies starting values, which are used only when no earlier box exists to copy from.
        BackupConfig.Settings s = BackupConfig.settings();
        // Stretches from FIELD_X to 10 px short of the right edge.
        folder = field(SETTINGS, 0, "Backup folder", folder, s.backupDirectory(), width - FIELD_X - 10,
                "Where backups go; a relative folder starts in the game folder");
        labels.add(new Label(SETTINGS, "Automatic backups", LEFT, rowY(1) + 4));
        // Flips the pending value and relabels the button. Nothing is stored until Save.
        add(SETTINGS, new LabelButton(FIELD_X, rowY(1), 50, FIELD_HEIGHT, onOff(autoBackup), button -> {
            autoBackup = !autoBackup;
            button.setMessage(Component.literal(onOff(autoBackup)));
        }), "A backup after every interval of played time");
        interval = field(SETTINGS, 2, "Interval", interval, BackupConfig.autoInterval(), 60,
                "Played time between automatic backups, DD:HH:MM");
        labels.add(new Label(SETTINGS, "Algorithm", LEFT, rowY(3) + 4));
        // Steps to the next name, wrapping at the end. An algorithm missing from the list gives
        // indexOf -1, so -1 + 1 = 0 picks the first name.
        add(SETTINGS, new LabelButton(FIELD_X, rowY(3), 50, FIELD_HEIGHT, algorithm, button -> {
            List<String> names = BackupConfig.algorithmNames();
            algorithm = names.get((names.indexOf(algorithm) + 1) % names.size());
            button.setMessage(Component.literal(algorithm));
        }), "Zip, or zstd (faster, smaller)");
        // A null level is shown as an empty box, and the hint "default" appears while it stays
        // empty.
        level = field(SETTINGS, 4, "Level", level, s.level() == null ? "" : s.level().toString(), 50,
                "Compression level; empty for the algorithm's default");
        level.setHint(Component.literal("default"));
        copyThreads = field(SETTINGS, 5, "Copy threads", copyThreads, String.valueOf(s.copyThreads()), 40,
                "Threads copying the world while the game pauses (" + BackupLimits.MIN_COPY_THREADS + "-"
                        + BackupLimits.MAX_COPY_THREADS + ")");
        zstdWorkers = field(SETTINGS, 6, "Zstd workers", zstdWorkers, String.valueOf(s.zstdWorkers()), 40,
                "Threads compressing a zstd backup (" + BackupLimits.MIN_ZSTD_WORKERS + "-"
                        + BackupLimits.maxZstdWorkers() + ")");
        fullEvery = field(SETTINGS, 7, "Full backup every", fullEvery, String.valueOf(s.fullEvery()), 40,
                "Most incremental backups between two full ones");
        // Every action button sits at actionY(). The status text is drawn 70 px to its right.
        add(SETTINGS, new LabelButton(LEFT, actionY(), 60, 18, "Save", button -> saveSettings()), null);
    }

    private void initColours() {
        labels.add(new Label(COLOURS, "Background", LEFT, rowY(0) + 4));
        // Each colour uses its own label row plus two slider rows: the background uses rows 0–2
        // and the tab selection rows 3–5. The warnings start at row 6.
        colourRows(1, background, "Background");
        labels.add(new Label(COLOURS, "Tab selection", LEFT, rowY(3) + 4));
        colourRows(4, selection, "Tab selection");
        add(COLOURS, new LabelButton(LEFT, actionY(), 60, 18, "Save", button -> saveColours()), null);
    }

    private void colourRows(int row, ColorChoice choice, String name) {
        // Both sliders edit the same ColorChoice and call preview() after each change, so the
        // theme follows the pick at once.
        add(COLOURS, new ColorWidget(LEFT, rowY(row), 200, 12, ColorWidget.Kind.HUE, choice, name + " hue",
                this::preview), "Click, drag or use the arrow keys to pick the hue");
        add(COLOURS, new ColorWidget(LEFT, rowY(row + 1), 200, 12, ColorWidget.Kind.BRIGHTNESS, choice,
                name + " brightness", this::preview), "Click, drag or use the arrow keys to pick the brightness");
        // The 31-px swatch spans both slider rows: the 19-px row step plus the 12-px slider
        // height. Its callback does nothing.
        add(COLOURS, new ColorWidget(LEFT + 212, rowY(row), 31, 31, ColorWidget.Kind.SWATCH, choice, name, () -> {
        }), null);
    }

    private void initReport() {
        labels.add(new Label(REPORT, "Kind", LEFT, rowY(0) + 4));
        add(REPORT, new LabelButton(FIELD_X, rowY(0), 80, FIELD_HEIGHT, kind.label(), button -> {
            // Steps to the next enum constant by ordinal and wraps from the last back to the
            // first.
            kind = ReportSender.Kind.values()[(kind.ordinal() + 1) % ReportSender.Kind.values().length];
            button.setMessage(Component.literal(kind.label()));
        }), "Suggestion, bug report or something else");
        labels.add(new Label(REPORT, "Message", LEFT, rowY(1) + 4));
        // Holds the previous box so its text can be carried into the new one, as field() does for
        // the settings boxes.
        EditBox old = reportText;
        reportText = new EditBox(font, LEFT, rowY(2), width - LEFT - 10, FIELD_HEIGHT, Component.literal("Message"));
        // Longer text than allowed can be typed, so the limit is told instead of cutting it off silently.
        reportText.setMaxLength(SuggestionConfig.MAX_LENGTH * 2);
        reportText.setValue(old == null ? "" : old.getValue());
        add(REPORT, reportText, null);
        add(REPORT, new LabelButton(LEFT, actionY(), 60, 18, "Send", button -> send()), null);
    }

    /**
     * Adds a label row, makes a 1024-character EditBox at FIELD_X on the same row, and registers
     * it through add() under the given tab.
     */
    private EditBox field(int tab, int row, String label, EditBox old, String value, int fieldWidth, String tooltip) {
        labels.add(new Label(tab, label, LEFT, rowY(row) + 4));
        EditBox box = new EditBox(font, FIELD_X, rowY(row), fieldWidth, FIELD_HEIGHT, Component.literal(label));
        box.setMaxLength(1024);
        // A re-init keeps what was typed.
        box.setValue(old == null ? value : old.getValue());
        return add(tab, box, tooltip);
    }

    /**
     * Registers the widget with the screen, so it is drawn and takes input, and in its tab's list,
     * so showTab can hide it. Returning T lets field() keep the EditBox type.
     */
    private <T extends AbstractWidget> T add(int tab, T widget, String tooltip) {
        addRenderableWidget(widget);
        tabWidgets.get(tab).add(widget);
        if (tooltip != null) {
            tooltips.put(widget, tooltip);
        }
        return widget;
    }

    /**
     * Only a real change of tab clears status. Re-selecting the same tab, or the showTab call in
     * init(), leaves it alone.
     */
    private void showTab(int index) {
        if (index != tab) {
            status = null;
        }
        tab = index;
        for (int i = 0; i < tabWidgets.size(); i++) {
            for (AbstractWidget widget : tabWidgets.get(i)) {
                // Every widget of the other tabs is hidden.
                widget.visible = i == index;
            }
        }
    }

    /**
     * Pushes both pending colours to GuiTheme without saving them. onClose reloads the theme to
     * undo this.
     */
    private void preview() {
        GuiTheme.previewBackground(background.rgb());
        GuiTheme.previewTabSelection(selection.rgb());
    }

    /**
     * Because the first error stops the chain, a failure partway leaves the earlier values saved.
     * For example, a bad zstd worker count leaves the folder, interval, toggle, algorithm and copy
     * threads already stored.
     */
    private void saveSettings() {
        // Each setter saves on success; the first error stops and is shown as the setter wrote it.
        String error = BackupConfig.setBackupDirectory(folder.getValue());
        if (error == null) {
            error = BackupConfig.setAutoInterval(interval.getValue());
        }
        if (error == null) {
            error = BackupConfig.setAutoBackup(autoBackup);
        }
        if (error == null) {
            // A blank level passes null so the algorithm uses its default. Anything else must
            // parse as a whole number first.
            error = level.getValue().isBlank() ? BackupConfig.setAlgorithm(algorithm, null)
                    : whole(level, "The level", n -> BackupConfig.setAlgorithm(algorithm, n));
        }
        if (error == null) {
            error = whole(copyThreads, "Copy threads", BackupConfig::setCopyThreads);
        }
        if (error == null) {
            error = whole(zstdWorkers, "Zstd workers", BackupConfig::setZstdWorkers);
        }
        if (error == null) {
            error = whole(fullEvery, "Full backup every", BackupConfig::setFullEvery);
        }
        status = error == null ? new Status("Saved.", GREEN) : new Status(error, RED);
    }

    /**
     * Trims the box's text and parses it. Text such as "3.5" or "" returns "Copy threads must be a
     * whole number." without calling the setter. Otherwise it returns whatever the setter returns,
     * where null means success.
     */
    private static String whole(EditBox box, String what, IntFunction<String> setter) {
        int value;
        try {
            value = Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException e) {
            return what + " must be a whole number.";
        }
        return setter.apply(value);
    }

    private void saveColours() {
        // The theme is reloaded only after a successful save. On an error the preview stays until
        // the screen closes.
        String error = BackupConfig.setColors(background.rgb(), selection.rgb());
        if (error == null) {
            GuiTheme.reload();
        }
        status = error == null ? new Status("Saved.", GREEN) : new Status(error, RED);
    }

    private void send() {
        // The reply callback can run later on the sender's thread and replaces the status with the
        // reply in white. A non-null refusal means nothing was sent and is shown in red.
        String refusal = ReportSender.send(kind, reportText.getValue(), reply -> reportStatus = new Status(reply, WHITE));
        reportStatus = refusal == null ? new Status("Sending...", GREY) : new Status(refusal, RED);
    }

    @Override
    public void onClose() {
        // Drops a colour preview that was not saved.
        GuiTheme.reload();
        super.onClose();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draws in layers: title bar, rail, a border-coloured panel, then the panel colour inset
        // by 1 px, which leaves a 1-px border line on the left and top.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(0, 0, width, TITLE_HEIGHT, GuiTheme.titleBar());
        g.fill(0, TITLE_HEIGHT, RAIL_WIDTH, height, GuiTheme.sidebar());
        g.fill(RAIL_WIDTH, TITLE_HEIGHT, width, height, GuiTheme.border());
        g.fill(RAIL_WIDTH + 1, TITLE_HEIGHT + 1, width, height, GuiTheme.panel());
        GuiText.centered(g, font, title, width / 2, 6, WHITE);
        for (Label label : labels) {
            if (label.tab() == tab) {
                g.text(font, label.text(), label.x(), label.y(), WHITE, false);
            }
        }
        // Starts from the settings and colours status. The report tab swaps in reportStatus below.
        Status shown = status;
        if (tab == SETTINGS) {
            // Recomputed every frame from the typed value, before saving. Text that does not parse
            // shows no warning.
            String warning = zstdWarning();
            if (warning != null) {
                wrapped(g, warning, LEFT, rowY(8), YELLOW);
            }
        } else if (tab == COLOURS) {
            // The second warning is placed at the y returned by the first, so the two stack
            // without overlapping.
            int y = rowY(6) + 4;
            if (GuiTheme.poorContrastWithWhite(background.rgb())) {
                y = wrapped(g, "White text is hard to read on this background colour.", LEFT, y, YELLOW);
            }
            if (GuiTheme.poorContrastWithWhite(selection.rgb())) {
                wrapped(g, "White text is hard to read on this tab-selection colour.", LEFT, y, YELLOW);
            }
        } else {
            // Integer division: a COOLDOWN_SECONDS of 300 reads as 5 minutes, and any remainder
            // under 60 seconds is dropped.
            wrapped(g, "At most " + SuggestionConfig.MAX_LENGTH + " characters. One message every "
                    + SuggestionConfig.COOLDOWN_SECONDS / 60 + " minutes, at most " + SuggestionConfig.MAX_PER_SESSION
                    + " per session. The mod's version and loader are sent with it.", LEFT, rowY(3) + 4, GREY);
            shown = reportStatus;
        }
        if (shown != null) {
            wrapped(g, shown.text(), LEFT + 70, actionY(), shown.color());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Only the current tab's widgets are checked. The hit test counts the left and top edges
        // as inside and the right and bottom edges as outside.
        for (AbstractWidget widget : tabWidgets.get(tab)) {
            String tooltip = tooltips.get(widget);
            if (tooltip != null && mouseX >= widget.getX() && mouseY >= widget.getY()
                    && mouseX < widget.getX() + widget.getWidth() && mouseY < widget.getY() + widget.getHeight()) {
                GuiText.tooltip(g, font, Component.literal(tooltip), mouseX, mouseY, width, height);
            }
        }
    }

    private String zstdWarning() {
        try {
            return BackupLimits.zstdWorkersWarning(Integer.parseInt(zstdWorkers.getValue().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Draws text broken into lines at spaces to fit the panel; returns the y below the last line. */
    private int wrapped(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        // Fills lines greedily, starting a new line when the next word would pass 10 px from the
        // right edge. A single word wider than that still gets its own line and is not cut. Empty
        // text draws one empty line and still advances y.
        int maxWidth = width - x - 10;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && font.width(line + " " + word) > maxWidth) {
                g.text(font, line.toString(), x, y, color, false);
                y += font.lineHeight + 1;
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        g.text(font, line.toString(), x, y, color, false);
        return y + font.lineHeight + 1;
    }

    private int actionY() {
        // The action row sits 34 px above the bottom, so it moves with the screen height.
        return height - 34;
    }

    private static int rowY(int row) {
        // Row 0 is y 27 and each row adds 19, so row 8, where the zstd warning goes, is y 179.
        return TOP + row * ROW;
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    private record Label(int tab, String text, int x, int y) {
    }

    /**
     * An immutable pair of text and ARGB colour, so a reply built on another thread is published
     * as a whole through the volatile field.
     */
    record Status(String text, int color) {
    }
}
