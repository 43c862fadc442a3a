// Stand-in for the game's EditBox (net.minecraft.client.gui.components): a one-line text field. Typed characters
// are appended while it is focused and editable, backspace removes the last one, and the responder hears every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changed(value.substring(0, maxLength));
    }

    public void setValue(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /**
     * The responder hears only text that differs here, while the game's field calls it on every
     * setValue, even with the same text.
     */
    private void changed(String newValue) {
        boolean differs = !newValue.equals(value);
        value = newValue;
        if (differs && responder != null) responder.accept(newValue);
    }

    @Override
    public void onClick(MouseButtonEvent event) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || !visible || !active) return false;
        String c = new String(Character.toChars(event.codepoint()));
        if (event.codepoint() < 32 || event.codepoint() == 127 || value.length() + c.length() > maxLength) return false;
        // Characters always go on the end, since this stub has no cursor, selection or filter,
        // while the game's field inserts at its cursor.
        changed(value + c);
        return true;
    }

    /** Backspace (259) deletes the last character; other keys are left to the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible || !active) return false;
        if (event.key() != 259) return false;
        if (editable && !value.isEmpty()) changed(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, Font screenFont, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + height, fade(isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0));
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, fade(0xFF000000));
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, textY, fade(0xFF707070));
        } else {
            String shown = value + (isFocused() ? "_" : "");
            while (font.width(shown) > width - 8 && shown.length() > 1) shown = shown.substring(1);
            g.text(font, shown, x + 4, textY, fade(editable ? 0xFFE0E0E0 : 0xFF707070));
        }
    }
}
