// Stand-in for the game's Screen (net.minecraft.client.gui.screens): holds the widgets, hands clicks, keys, typed
// characters and scrolls to them, and draws them. Minecraft.setScreen calls init(Minecraft, width, height).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: the first time runs init(), later times (back from a child) rebuildWidgets(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (initialized) {
            rebuildWidgets();
        } else {
            initialized = true;
            init();
        }
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        children.clear();
        setFocused(null);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    public List<AbstractWidget> children() {
        return List.copyOf(children);
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    /** Moves the focus: the old widget loses it, the new one (if any) gains it. */
    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void tick() {
    }

    /** Escape (256) closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** The first visible, active widget under the point takes a left click and the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : children()) {
            if (widget.isMouseOver(event.x(), event.y())) {
                setFocused(widget);
                if (event.button() == 0) widget.onClick(event);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Dims what lies behind the screen (the world and the HUD). */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fillGradient(0, 0, width, height, 0xA0101010, 0xB0101010);
    }

    /** Draws every visible widget, in the order they were added. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : children()) {
            widget.extractRenderState(g, font, mouseX, mouseY, delta);
        }
    }

    /** One frame as the game draws it: background, the screen, then the tooltip of the widget under the mouse. */
    public final void extractFrame(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractBackground(g, mouseX, mouseY, delta);
        extractRenderState(g, mouseX, mouseY, delta);
        for (AbstractWidget widget : children()) {
            if (widget.visible && widget.getTooltip() != null && mouseX >= widget.getX() && mouseY >= widget.getY()
                    && mouseX < widget.getX() + widget.getWidth() && mouseY < widget.getY() + widget.getHeight()) {
                g.setTooltipForNextFrame(font, widget.getTooltip().message(), mouseX, mouseY);
            }
        }
        g.extractDeferredTooltip();
    }
}
