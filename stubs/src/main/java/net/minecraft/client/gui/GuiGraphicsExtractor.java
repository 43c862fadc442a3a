// Stand-in for the game's GuiGraphicsExtractor (net.minecraft.client.gui): draws fills, gradients, text and textures
// with Java2D into a BufferedImage (one frame of the GUI), honouring the pose matrix and the scissor stack.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private static final Map<String, BufferedImage> TEXTURES = new HashMap<>();

    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private Component tooltip;
    private Font tooltipFont;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() {
        return image;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    /** Sets the clip (screen space) and the pose transform before each draw. */
    private Graphics2D prepare() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
        Matrix3x2f m = pose;
        g.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D gr = prepare();
        gr.setColor(new Color(argb, true));
        gr.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {
        Graphics2D gr = prepare();
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        gr.setPaint(new GradientPaint(0, top, new Color(argbTop, true), 0, bottom, new Color(argbBottom, true)));
        gr.fillRect(Math.min(x1, x2), top, Math.abs(x2 - x1), bottom - top);
    }

    private void drawText(Font font, String text, boolean bold, int x, int y, int argb) {
        if (text.isEmpty() || (argb >>> 24) == 0) return;
        Graphics2D gr = prepare();
        gr.setFont(font.awt(bold));
        gr.setColor(new Color(argb, true));
        // The game's glyphs are 7 px above the baseline and the line is 9 px high.
        gr.drawString(text, x, y + 7);
        java.awt.geom.Point2D centre = gr.getTransform().transform(new java.awt.geom.Point2D.Double(x + font.width(text) / 2.0, y + 4), null);
        texts.add(new DrawnText(text, (int) centre.getX(), (int) centre.getY()));
    }

    /** Text drawn in this frame, at the centre of where it shows on the screen (host side, for clicks by label). */
    public record DrawnText(String text, int centerX, int centerY) {
    }

    public List<DrawnText> drawnTexts() {
        return texts;
    }

    public void text(Font font, String text, int x, int y, int argb) {
        drawText(font, text, false, x, y, argb);
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        drawText(font, text.getString(), Font.isBold(text), x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        drawText(font, text.text(), text.bold(), x, y, argb);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    /** Clips later drawing to the rectangle (intersected with any enclosing scissor) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle outer = scissors.peek();
        scissors.push(outer == null ? r : outer.intersection(r));
    }

    public void disableScissor() {
        scissors.pop();
    }

    /**
     * Draws a texture of the classpath (assets/<namespace>/<path>) stretched over the rectangle, each pixel
     * multiplied by the ARGB tint. A missing texture draws the game's magenta and black checkerboard.
     */
    public void blit(Identifier texture, int x, int y, int width, int height, int argbTint) {
        BufferedImage src = TEXTURES.computeIfAbsent(texture.getNamespace() + "/" + texture.getPath(), GuiGraphicsExtractor::load);
        if (src == null) {
            fill(x, y, x + width, y + height, 0xFF000000);
            fill(x, y, x + width / 2, y + height / 2, 0xFFF800F8);
            fill(x + width / 2, y + height / 2, x + width, y + height, 0xFFF800F8);
            return;
        }
        BufferedImage tinted = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < src.getHeight(); py++) {
            for (int px = 0; px < src.getWidth(); px++) {
                int c = src.getRGB(px, py);
                int out = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    out |= ((((c >>> shift) & 0xFF) * ((argbTint >>> shift) & 0xFF)) / 255) << shift;
                }
                tinted.setRGB(px, py, out);
            }
        }
        prepare().drawImage(tinted, x, y, width, height, null);
    }

    private static BufferedImage load(String key) {
        try (InputStream in = GuiGraphicsExtractor.class.getResourceAsStream("/assets/" + key)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Keeps a tooltip to draw on top once the frame is done (the last one asked for wins). */
    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        this.tooltipFont = font;
        this.tooltip = text;
        this.tooltipX = mouseX;
        this.tooltipY = mouseY;
    }

    /** Draws the kept tooltip, if any: a dark box beside the mouse, kept inside the image. */
    public void extractDeferredTooltip() {
        if (tooltip == null) return;
        pose.identity();
        int w = tooltipFont.width(tooltip) + 6;
        int h = tooltipFont.lineHeight + 5;
        int x = Math.min(tooltipX + 12, image.getWidth() - w - 2);
        int y = Math.max(2, Math.min(tooltipY - 12, image.getHeight() - h - 2));
        fill(x, y, x + w, y + h, 0xF0100010);
        fill(x, y, x + w, y + 1, 0x805000FF);
        fill(x, y + h - 1, x + w, y + h, 0x5028007F);
        text(tooltipFont, tooltip, x + 3, y + 3, 0xFFFFFFFF);
        tooltip = null;
    }
}
