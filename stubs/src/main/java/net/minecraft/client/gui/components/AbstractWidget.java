// Stand-in for the game's AbstractWidget (net.minecraft.client.gui.components): a rectangle on a screen with a
// message, visibility, activity, alpha, tooltip and focus, drawn by the stand-in GuiGraphicsExtractor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected float alpha = 1.0f;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip getTooltip() { return tooltip; }
    public void setMessage(Component message) { this.message = message; }
    public Component getMessage() { return message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && active && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click inside the widget. */
    public void onClick(MouseButtonEvent event) {
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    /**
     * A widget with alpha at zero or below draws nothing here, while the game's widget still draws
     * whenever it is visible.
     */
    public final void extractRenderState(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, float delta) {
        if (visible && alpha > 0f) extractWidgetRenderState(g, font, mouseX, mouseY);
    }

    /** The stock look: a grey box (lighter when hovered, dim when inactive) with the message centred. */
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        g.fill(x, y, x + width, y + height, fade(hovered ? 0xFF8C8C8C : active ? 0xFF6F6F6F : 0xFF3A3A3A));
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, fade(hovered ? 0xFF5A5A70 : 0xFF404040));
        g.centeredText(font, message, x + width / 2, y + (height - 8) / 2, fade(active ? 0xFFFFFFFF : 0xFFA0A0A0));
    }

    protected int fade(int argb) {
        return ((int) ((argb >>> 24) * Math.min(1f, alpha)) << 24) | (argb & 0xFFFFFF);
    }
}
