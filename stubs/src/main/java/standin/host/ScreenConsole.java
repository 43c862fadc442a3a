// Stand-in host (not part of the game): what a player does on an open screen, from the client console.
//   click <x> <y>        left click at a GUI point (the mouse stays there, for hover and screenshots)
//   click <label>        left click at the centre of the visible, active widget whose message is that text, or
//                        else at the centre of that text where the screen draws it (labels drawn by hand)
//   type <text>          each character as a key press, then as a typed character, to the open screen
//   esc                  the escape key
//   scroll <amount>      the mouse wheel at the mouse position (positive: up)
//   key <KEY>            while a screen is open, the key goes to the screen (not to the key mappings)
//   screenshot <file>    draws the HUD and the open screen into a PNG of the window's size
// Each event goes to the screen's own handlers (mouseClicked, keyPressed, charTyped, mouseScrolled), as the game's
// keyboard and mouse handlers do.
package standin.host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenConsole {
    private ScreenConsole() {
    }

    /** Handles a console line on the render thread; false when the line is not a screen line. */
    public static boolean handle(Minecraft mc, String line, Consumer<String> out) {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        Screen before = mc.screen;
        switch (words[0]) {
            case "screenshot" -> {
                if (arg.isEmpty()) return false;
                screenshot(mc, new File(arg), out);
                return true;
            }
            case "click", "type", "esc", "scroll" -> {
                if (before == null) {
                    out.accept("No screen is open");
                    return true;
                }
            }
            case "key" -> {
                if (before == null || KeyMapping.keyCode(arg) < 0) return false;
            }
            default -> {
                return false;
            }
        }
        switch (words[0]) {
            case "click" -> click(mc, before, arg, out);
            case "type" -> {
                for (int i = 0; i < arg.length(); ) {
                    int c = arg.codePointAt(i);
                    i += Character.charCount(c);
                    if (mc.screen == null) break;
                    mc.screen.keyPressed(new KeyEvent(keyCodeOf(c), 0, 0));
                    if (mc.screen != null) mc.screen.charTyped(new CharacterEvent(c));
                }
            }
            case "esc" -> before.keyPressed(new KeyEvent(256, 0, 0));
            case "scroll" -> before.mouseScrolled(mc.mouseHandler.xpos(), mc.mouseHandler.ypos(), 0, Double.parseDouble(arg));
            case "key" -> before.keyPressed(new KeyEvent(KeyMapping.keyCode(arg), 0, 0));
            default -> {
            }
        }
        return true;
    }

    private static void click(Minecraft mc, Screen screen, String arg, Consumer<String> out) {
        double x;
        double y;
        String[] xy = arg.split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+(\\.\\d+)?") && xy[1].matches("-?\\d+(\\.\\d+)?")) {
            x = Double.parseDouble(xy[0]);
            y = Double.parseDouble(xy[1]);
        } else {
            AbstractWidget target = null;
            for (AbstractWidget widget : screen.children()) {
                if (widget.visible && widget.active && widget.getMessage() != null
                        && widget.getMessage().getString().equals(arg)) {
                    target = widget;
                    break;
                }
            }
            if (target != null) {
                x = target.getX() + target.getWidth() / 2.0;
                y = target.getY() + target.getHeight() / 2.0;
            } else {
                // Screens draw many labels themselves over blank widgets: click where that text shows.
                GuiGraphicsExtractor.DrawnText text = frame(mc, false).drawnTexts().stream()
                        .filter(t -> t.text().equals(arg)).findFirst().orElse(null);
                if (text == null) {
                    out.accept("No visible, active widget or text labelled \"" + arg + "\"");
                    return;
                }
                x = text.centerX();
                y = text.centerY();
            }
        }
        mc.mouseHandler.setPosition(x, y);
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    /** The GLFW key of a typed character: letters and digits are their upper-case codes, other keys 0. */
    private static int keyCodeOf(int c) {
        if (c >= 'a' && c <= 'z') return c - 'a' + 'A';
        if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') return c;
        return 0;
    }

    /** The HUD and then the open screen (with the mouse where the last click was), written as a PNG. */
    public static void screenshot(Minecraft mc, File file, Consumer<String> out) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            ImageIO.write(frame(mc, true).image(), "png", file);
            out.accept("[screenshot] " + file.getAbsolutePath());
        } catch (IOException e) {
            out.accept("Screenshot failed: " + e.getMessage());
        }
    }

    /** Draws a frame: the world and the HUD (when asked), then the open screen with the mouse where it is. */
    public static GuiGraphicsExtractor frame(Minecraft mc, boolean world) {
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        int mx = (int) mc.mouseHandler.xpos();
        int my = (int) mc.mouseHandler.ypos();
        if (mc.screen != null) {
            // The game draws frames all the time; a screen's animations advance on the frame before.
            mc.screen.extractFrame(new GuiGraphicsExtractor(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)), mx, my, 0f);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
        if (world) {
            // The world behind the GUI: a sky over grass.
            graphics.fillGradient(0, 0, width, height * 2 / 3, 0xFF78A7FF, 0xFFC0D8FF);
            graphics.fill(0, height * 2 / 3, width, height, 0xFF5B8C32);
            HudElementRegistry.renderAll(graphics, mc.getDeltaTracker());
        }
        if (mc.screen != null) {
            mc.screen.extractFrame(graphics, mx, my, 0f);
        }
        return graphics;
    }
}
