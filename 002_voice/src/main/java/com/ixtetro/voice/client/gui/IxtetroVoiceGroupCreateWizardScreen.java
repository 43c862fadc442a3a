/*
 * A four-step dialog that collects a player limit, a group name and an optional password, then
 * passes them to a CreateHandler and returns to the parent screen. init resets the answers and
 * centres the panel on the screen. It then creates every widget once at a fixed position, and
 * updateStep shows only the widgets that belong to the current Step. next and prevStep walk
 * through the steps, and next checks the name before moving on. The vanilla buttons are made fully
 * transparent and repainted by drawNeonButton in extractBackground, while extractRenderState draws
 * the question and error text on top. A single EditBox serves both the name step and the password
 * step, and its value is reloaded from the stored answer on each step change.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Guided wizard for creating a group (max players, name, password, confirm).
 * Shows one question at a time.
 */
public final class IxtetroVoiceGroupCreateWizardScreen extends Screen {
    /**
     * The panel is 260x230 and centred on the screen, so the content column starts 16 px inside it
     * and is 260 - 2*16 = 228 px wide.
     */
    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 230;
    private static final int PANEL_PADDING = 16;
    private static final int CONTROL_HEIGHT = 20;
    private static final int CONTROL_SPACING = 22;
    /**
     * ARGB colours, where the high byte is the alpha.
     */
    private static final int INNER_DARK = 0xCC120F18;
    private static final int ACCENT_LINE = 0xDDBA33FF;
    private static final int BTN_BG = 0xB015101E; // semi-transparent
    private static final int BTN_BG_HOVER = 0xE0251C34;
    private static final int BTN_TEXT = 0xFFF3E7FF;
    private static final int BTN_TEXT_DIM = 0xFFA79FB6;

    /**
     * Called once from submit, with a trimmed name of 3 to 24 characters, a player limit kept
     * within 2..50 by the +/- buttons, and a trimmed password that may be empty.
     */
    @FunctionalInterface
    public interface CreateHandler {
        /**
         * @param groupName Group name
         * @param requestedMaxPlayers Max players
         * @param password Optional password (empty for none)
         */
        void onCreate(String groupName, int requestedMaxPlayers, String password);
    }

    /**
     * next moves through these steps in declaration order and prevStep moves back through them;
     * leaving MAX backwards closes the screen.
     */
    private enum Step {
        MAX,
        NAME,
        PASSWORD,
        CONFIRM
    }

    /**
     * Alpha for each glow ring in drawNeonPanel, where index i is drawn i+1 px outside the panel;
     * each value is scaled by a pulse factor every frame.
     */
    private static final int[] GLOW_ALPHAS = new int[]{0x18, 0x0D};

    /**
     * Shown again by onClose, both when the wizard is cancelled and after a successful submit.
     */
    private final Screen parent;
    private final CreateHandler handler;
    private final Component titleText;

    /**
     * Set from the current width and height by updateLayout; controlY is fixed at panelY + 74 in
     * init and is the row shared by the text box and the +/- controls.
     */
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentW;
    private int controlY;

    /**
     * Stored answers, kept across step changes so that stepping back or forward refills inputField
     * with what was last confirmed.
     */
    private int maxPlayers = 10;
    private String groupName = "";
    private String groupPassword = "";

    private EditBox inputField;
    private Button maxMinus;
    private Button maxValueButton;
    private Button maxPlus;
    private Button nextButton;
    private Button backButton;

    private Step step = Step.MAX;
    private Component questionText = Component.empty();
    /**
     * A null value means no error is shown; updateStep clears it on every step change.
     */
    private Component errorText = null;

    public IxtetroVoiceGroupCreateWizardScreen(Screen parent, CreateHandler handler) {
        super(Component.translatable("voxasvoice.menu.group.dialog.title.create"));
        this.parent = parent;
        this.handler = handler;
        this.titleText = Component.translatable("voxasvoice.menu.group.dialog.title.create")
                .withStyle(ChatFormatting.BOLD);
    }

    @Override
    protected void init() {
        // Reset state to start fresh
        maxPlayers = 10;
        groupName = "";
        groupPassword = "";
        step = Step.MAX;

        updateLayout();
        // Must follow updateLayout, because it depends on panelY; all the control positions below
        // are derived from it.
        controlY = panelY + 74; // keep controls fixed; question above

        inputField = addRenderableWidget(new EditBox(
                font,
                contentX,
                controlY,
                contentW,
                CONTROL_HEIGHT,
                Component.translatable("voxasvoice.wizard.label.name")));
        // The box accepts up to 32 characters, but next still rejects names whose trimmed length
        // falls outside 3..24.
        inputField.setMaxLength(32);
        inputField.setHint(Component.translatable("voxasvoice.wizard.label.name"));

        int maxButtonW = 28;
        // The value display fills the rest of the row with 4 px gaps: 228 - 2*28 - 8 = 164 px.
        int maxValueW = contentW - (maxButtonW * 2) - 8;
        maxMinus = addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            this.maxPlayers = Mth.clamp(this.maxPlayers - 1, 2, 50);
            updateMaxButtonState();
            playClick();
        }).bounds(contentX, controlY, maxButtonW, CONTROL_HEIGHT).build());
        // With alpha 0 the vanilla look is invisible, but the button still takes clicks;
        // drawNeonButton paints it in extractBackground.
        maxMinus.setAlpha(0f);
        maxValueButton = addRenderableWidget(Button.builder(Component.literal(Integer.toString(maxPlayers)), b -> {
        }).bounds(contentX + maxButtonW + 4, controlY, maxValueW, CONTROL_HEIGHT).build());
        // Inactive, so it only displays the count and does not respond to clicks.
        maxValueButton.active = false;
        maxValueButton.setAlpha(0f);
        maxPlus = addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            this.maxPlayers = Mth.clamp(this.maxPlayers + 1, 2, 50);
            updateMaxButtonState();
            playClick();
        }).bounds(contentX + maxButtonW + 4 + maxValueW + 4, controlY, maxButtonW, CONTROL_HEIGHT).build());
        maxPlus.setAlpha(0f);

        // The Next button sits one control spacing plus 6 px below the row (28 px), which leaves
        // room for the error line at controlY + 26.
        int nextY = controlY + CONTROL_SPACING + 6;
        nextButton = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.menu.group.dialog.next"), b -> {
            next();
        }).bounds(contentX, nextY, contentW, CONTROL_HEIGHT).build());
        nextButton.setAlpha(0f);

        // Back is pinned to the bottom of the panel: panelY + 230 - 16 - 20 = panelY + 194.
        int bottomY = panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        backButton = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.advanced.back"), b -> prevStep())
                .bounds(contentX, bottomY, contentW, CONTROL_HEIGHT).build());
        backButton.setAlpha(0f);

        // Runs only after every widget exists, so the first step's visibility, labels and question
        // are applied to real widgets.
        updateStep();
    }

    @Override
    public void onClose() {
        playClick();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // The group keybind closes the wizard and consumes the event, unless the text box has
        // focus; in that case it goes to normal key handling so the key can be typed into the
        // field.
        if (IxtetroKeybinds.GROUP_KEY != null && IxtetroKeybinds.GROUP_KEY.matches(keyEvent)) {
            if (isTextInputFocused()) {
                IxtetroKeybinds.clearClicks(IxtetroKeybinds.GROUP_KEY);
                return super.keyPressed(keyEvent);
            }
            IxtetroKeybinds.clearClicks(IxtetroKeybinds.GROUP_KEY);
            onClose();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        // The panel and the neon button faces are drawn after the default background, using the
        // bounds of the transparent widgets.
        super.extractBackground(graphics, mouseX, mouseY, deltaTicks);

        // Panel
        drawNeonPanel(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
        graphics.centeredText(font, titleText, panelX + PANEL_WIDTH / 2, panelY + 12, 0xFFFFFFFF);

        // Buttons
        drawNeonButton(graphics, mouseX, mouseY, maxMinus, Component.literal("-"), BTN_TEXT, false);
        // The count is read from maxPlayers on every frame rather than from the button's message.
        drawNeonButton(graphics, mouseX, mouseY, maxValueButton, Component.literal(Integer.toString(maxPlayers)), BTN_TEXT_DIM, false);
        drawNeonButton(graphics, mouseX, mouseY, maxPlus, Component.literal("+"), BTN_TEXT, false);
        // The label is chosen per frame in the same way updateStep sets the widget message:
        // "create" on CONFIRM, "next" on every other step.
        Component nextLabel = step == Step.CONFIRM
                ? Component.translatable("voxasvoice.menu.group.dialog.create")
                : Component.translatable("voxasvoice.menu.group.dialog.next");
        drawNeonButton(graphics, mouseX, mouseY, nextButton, nextLabel, BTN_TEXT, false);
        drawNeonButton(graphics, mouseX, mouseY, backButton, Component.translatable("voxasvoice.advanced.back"), BTN_TEXT_DIM, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        drawQuestion(graphics);
    }

    /**
     * CONFIRM shows no control row, so its question takes the row's own y (panelY + 74). Other
     * steps place the question above the row: with a 9-px line height that is controlY - 19. The
     * error goes just below the row, at controlY + 26.
     */
    private void drawQuestion(GuiGraphicsExtractor graphics) {
        if (questionText == null || questionText.getString().isEmpty()) {
            return;
        }
        int centerX = panelX + PANEL_WIDTH / 2;
        int y = step == Step.CONFIRM
                ? panelY + 74
                : controlY - font.lineHeight - 10;
        graphics.centeredText(font, questionText, centerX, y, 0xFFFFFFFF);
        if (errorText != null) {
            graphics.centeredText(font, errorText, centerX, controlY + CONTROL_HEIGHT + 6, 0xFFFF7D8D);
        }
    }

    /**
     * Disables minus at 2 and plus at 50, matching the clamp range, and syncs the value button's
     * message with maxPlayers.
     */
    private void updateMaxButtonState() {
        if (maxMinus != null) {
            maxMinus.active = maxPlayers > 2;
        }
        if (maxPlus != null) {
            maxPlus.active = maxPlayers < 50;
        }
        if (maxValueButton != null) {
            maxValueButton.setMessage(Component.literal(Integer.toString(maxPlayers)));
        }
    }

    private void updateLayout() {
        // Integer division centres the panel; for example, a width of 427 gives panelX = (427 -
        // 260) / 2 = 83.
        panelX = (width - PANEL_WIDTH) / 2;
        panelY = (height - PANEL_HEIGHT) / 2;
        contentX = panelX + PANEL_PADDING;
        contentW = PANEL_WIDTH - (PANEL_PADDING * 2);
    }

    private void drawNeonButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Button button, Component label, int textColor, boolean showUnderline) {
        // Hidden buttons are skipped, so the controls of other steps are not painted even though
        // the widgets still exist.
        if (button == null || !button.visible) {
            return;
        }
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, button);
        int bg = hovered ? BTN_BG_HOVER : BTN_BG;
        // A base pill is drawn first, then a translucent neon pill over it (alpha 0x33 when
        // hovered, 0x18 otherwise), plus a 1-px halo when hovered.
        drawPill(graphics, bx, by, bw, bh, bg);
        // Neon edge
        drawPill(graphics, bx, by, bw, bh, withAlpha(IxtetroTheme.NEON_PRIMARY, hovered ? 0x33 : 0x18));
        if (hovered) {
            graphics.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, withAlpha(IxtetroTheme.NEON_PRIMARY, 0x18));
        }
        // Optional pulsing underline
        if (showUnderline) {
            // The pulse ranges over 0.4..1.0 with a period of about 3.14 s, so uAlpha ranges over
            // 170 + 85*0.4 = 204 up to 255 and never exceeds one byte.
            float pulse = (float) (0.7D + 0.3D * Math.sin(System.nanoTime() / 500_000_000.0D));
            int uAlpha = (int) (0xAA + 0x55 * pulse);
            graphics.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1,
                    withAlpha(IxtetroTheme.NEON_PRIMARY, uAlpha), withAlpha(IxtetroTheme.NEON_SECONDARY, uAlpha));
        }
        // Vertically centres 8-px-tall text; a 20-px button gives a 6-px offset.
        graphics.centeredText(font, label, bx + bw / 2, by + (bh - 8) / 2, textColor);
    }

    /**
     * Two overlapping rectangles leave 2-px notched corners. The central overlap is filled twice,
     * so translucent colours look denser there than along the edges.
     */
    private static void drawPill(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x + 2, y, x + w - 2, y + h, color);
        graphics.fill(x, y + 2, x + w, y + h - 2, color);
    }

    /**
     * The bounds are half-open: a point on the right or bottom edge counts as outside.
     */
    private static boolean isHovered(int mouseX, int mouseY, Button btn) {
        int x = btn.getX();
        int y = btn.getY();
        return mouseX >= x && mouseY >= y && mouseX < x + btn.getWidth() && mouseY < y + btn.getHeight();
    }

    private void drawNeonPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // The glow factor ranges over 0.5..1.0, so ring 0 (0x18 = 24) varies between 12 and 24
        // alpha; the dark fill that follows covers each gradient's interior, leaving only the
        // rings visible.
        float glowPulse = (float) (0.75 + 0.25 * Math.sin(System.nanoTime() / 900_000_000.0));
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            int alpha = (int) (GLOW_ALPHAS[i] * glowPulse);
            int glowPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, alpha);
            int glowPink = withAlpha(IxtetroTheme.NEON_SECONDARY, alpha);
            int inset = (i + 1);
            graphics.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, glowPurple, glowPink);
        }
        graphics.fill(x, y, x + w, y + h, INNER_DARK);
        int borderPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, 0x8A);
        int borderPink = withAlpha(IxtetroTheme.NEON_SECONDARY, 0x8A);
        // The gradient borders lie 1 px inside the edge, while the 5-px corner ticks sit on the
        // outer edge, purple on the left and pink on the right.
        graphics.fillGradient(x + 1, y + 1, x + w - 1, y + 2, borderPurple, borderPink);
        graphics.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, borderPink, borderPurple);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, borderPurple);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, borderPink);
        int tickLen = 5;
        graphics.fill(x, y, x + tickLen, y + 1, borderPurple);
        graphics.fill(x, y, x + 1, y + tickLen, borderPurple);
        graphics.fill(x + w - tickLen, y, x + w, y + 1, borderPink);
        graphics.fill(x + w - 1, y, x + w, y + tickLen, borderPink);
        graphics.fill(x, y + h - 1, x + tickLen, y + h, borderPurple);
        graphics.fill(x, y + h - tickLen, x + 1, y + h, borderPurple);
        graphics.fill(x + w - tickLen, y + h - 1, x + w, y + h, borderPink);
        graphics.fill(x + w - 1, y + h - tickLen, x + w, y + h, borderPink);
        // The accent factor ranges over 0.4..1.0, so the title underline at y + 28 varies between
        // 88 and 221 alpha.
        float accentPulse = (float) (0.7 + 0.3 * Math.sin(System.nanoTime() / 600_000_000.0));
        int accentAlpha = (int) (0xDD * accentPulse);
        graphics.fillGradient(x + 10, y + 28, x + w - 10, y + 29, withAlpha(ACCENT_LINE, accentAlpha),
                withAlpha(borderPink, accentAlpha));
    }

    private void playClick() {
        if (minecraft == null) {
            return;
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Going back copies nothing from the field, so text typed on the current step is lost; only
     * next saves answers.
     */
    private void prevStep() {
        switch (step) {
            case MAX -> onClose();
            case NAME -> {
                step = Step.MAX;
                updateStep();
            }
            case PASSWORD -> {
                step = Step.NAME;
                updateStep();
            }
            case CONFIRM -> {
                step = Step.PASSWORD;
                updateStep();
            }
        }
    }

    private void next() {
        switch (step) {
            case MAX -> {
                step = Step.NAME;
                updateStep();
            }
            case NAME -> {
                // The name is trimmed before the length check; for example "  ab " becomes "ab"
                // (length 2), which sets the error and keeps the step on NAME.
                String name = inputField != null ? inputField.getValue().trim() : "";
                if (name.length() < 3 || name.length() > 24) {
                    errorText = Component.translatable("voxasvoice.menu.group.invalid_name");
                    return;
                }
                groupName = name;
                step = Step.PASSWORD;
                updateStep();
            }
            case PASSWORD -> {
                // No validation is applied here; an empty trimmed value is what the handler
                // receives as "no password".
                groupPassword = inputField != null ? inputField.getValue().trim() : "";
                step = Step.CONFIRM;
                updateStep();
            }
            case CONFIRM -> submit();
        }
    }

    private void submit() {
        playClick();
        if (handler != null) {
            // The handler runs before onClose switches back to the parent screen.
            handler.onCreate(groupName, maxPlayers, groupPassword);
        }
        onClose();
    }

    private void updateStep() {
        // Any error from the previous step is dropped whenever the step changes.
        errorText = null;
        boolean showInput = step == Step.NAME || step == Step.PASSWORD;
        if (inputField != null) {
            inputField.setVisible(showInput);
            // The box is hidden and made read-only outside NAME and PASSWORD, so it cannot take
            // typed text while invisible.
            inputField.setEditable(showInput);
            if (showInput) {
                inputField.setY(controlY);
                // Refills the shared box from the stored answer for this step, so revisiting a
                // step shows the last saved value.
                inputField.setValue(step == Step.PASSWORD ? groupPassword : groupName);
                inputField.setHint(Component.translatable(step == Step.PASSWORD
                        ? "voxasvoice.wizard.label.password"
                        : "voxasvoice.wizard.label.name"));
            }
        }

        boolean showMax = step == Step.MAX;
        if (maxMinus != null) maxMinus.visible = showMax;
        if (maxPlus != null) maxPlus.visible = showMax;
        if (maxValueButton != null) maxValueButton.visible = showMax;

        if (nextButton != null) {
            Component label = step == Step.CONFIRM
                    ? Component.translatable("voxasvoice.menu.group.dialog.create")
                    : Component.translatable("voxasvoice.menu.group.dialog.next");
            nextButton.setMessage(label);
        }

        updateMaxButtonState();
        updateQuestionText();
    }

    private void updateQuestionText() {
        questionText = switch (step) {
            case MAX -> Component.translatable("voxasvoice.wizard.question.max");
            case NAME -> Component.translatable("voxasvoice.wizard.question.name");
            case PASSWORD -> Component.translatable("voxasvoice.wizard.question.password");
            case CONFIRM -> Component.translatable("voxasvoice.wizard.question.confirm");
        };
    }

    /**
     * Replaces the top byte with alpha, which is expected to be 0..255; for example,
     * withAlpha(0xFF123456, 0x18) gives 0x18123456.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private boolean isTextInputFocused() {
        return inputField != null && inputField.isFocused();
    }
}
