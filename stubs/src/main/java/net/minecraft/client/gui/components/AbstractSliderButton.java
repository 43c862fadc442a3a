// Stand-in for the game's AbstractSliderButton (net.minecraft.client.gui.components): a click sets value (0..1)
// from the x position, then applyValue and updateMessage run; arrow keys step it by 1 %.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event) {
        setValue((event.x() - (x + 4)) / (double) (width - 8));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 262 && event.key() != 263) return false;
        // Each arrow press steps a fixed 0.01 here, while the game's slider steps by 1 / (width -
        // 8), one pixel of track.
        setValue(value + (event.key() == 262 ? 0.01 : -0.01));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + height, fade(0xFF202020));
        int handleX = x + (int) (value * (width - 8));
        g.fill(handleX, y, handleX + 8, y + height, fade(isMouseOver(mouseX, mouseY) ? 0xFFC0C0C0 : 0xFF8C8C8C));
        g.centeredText(font, getMessage(), x + width / 2, y + (height - 8) / 2, fade(0xFFFFFFFF));
    }
}
