/*
 * Edits the text of a touch view control in place. Activation records the control's current
 * language value text and its location, builds a text entry assistant from the click offset, asks
 * the text entry actuator to start editing, takes focus and starts a blink timer. Mouse and key
 * events are turned into control-relative points or key codes and passed to the actuator, which
 * works on the shared assistant. A focus loss or a press outside the control ends the edit and
 * keeps the changes, while Escape restores the original text and location; in each case the
 * toolbox then switches to its default tool. activateTool must run before any other handler,
 * because every handler uses the control and assistant that it sets.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextEntryActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.CellRange;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistant;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class TextEntryTool extends ToolAbstract<TouchViewControlAdapter> {

    private TextEntryActuator textEntryActuator;
    private TouchViewControlAdapter controlAdapter;
    private TouchViewAdapter touchViewAdapter;
    /**
     * Text of the control's language value when editing began; on commit it is compared with the
     * current text to tell whether anything changed, and on cancel it is written back.
     */
    private String originalLanguageValueText;
    /**
     * Copy of the control's location taken at activation, so that a cancel can move the control
     * back to where it was.
     */
    private Point originalControLocation;
    private Timer cursorBlinkTimer;
    /**
     * Flipped by the blink timer; while it is true, paint draws no cursor, so the caret is shown
     * for 500 ms and then hidden for 500 ms.
     */
    private boolean blinkCursor;
    /**
     * Holds the caret and the cell range for the current edit; a new one is created on each
     * activation and passed to every actuator call.
     */
    private TextEntryAssistant textEntryAssistant;

    /**
     * @param viewDirector The directory of view instances
     * @param director the actuators director giving access to the various actions that can be performed.
     * @param toolBox Tool box associated with this tool
     */
    public TextEntryTool(ViewDirector viewDirector, ActuatorsDirector director, ToolBox toolBox) {
        super(viewDirector, toolBox);
        textEntryActuator = (TextEntryActuator) director.getActuator(TextEntryActuator.class);
        // Fires every 500 ms once activateTool starts it; only endEdit stops it.
        cursorBlinkTimer = new Timer(500, new CursorBlinkListener());
        cursorBlinkTimer.setRepeats(true);
    }

    @Override
    public String getResourceKey() {
        return "actions.tools.selection";
    }

    @Override
    public ImageIcon getIcon() {
        return VbImage.IMAGE_SELECTION.getIcon();
    }

    @Override
    public String getToolTipResourceKey() {
        return "actions.tools.selection.tooltip";
    }

    @Override
    public void activateTool(TouchViewControlAdapter controlAdapter) {
        // With no click point, the control's own location is used, which gives an offset of (0, 0)
        // inside the control.
        activateTool(controlAdapter, controlAdapter.getLocation());
    }

    public void activateTool(TouchViewControlAdapter controlAdapter, Point clickedPoint) {

        // Notifying the toolbox first makes this the active tool; currentView is read afterwards
        // as the touch view being edited.
        toolBox.toolChanged(this);
        touchViewAdapter = (TouchViewAdapter) currentView;

        this.controlAdapter = controlAdapter;
        // Must come after touchViewAdapter is assigned, because the lookup reads the language
        // value through it.
        originalLanguageValueText = fetchOriginalLanguageValueText(controlAdapter);
        originalControLocation = new Point(controlAdapter.getLocation());

        // The click point is made relative to the control; for example, a click at (120, 45) on a
        // control at (100, 40) gives (20, 5).
        textEntryAssistant = new TextEntryAssistant(controlAdapter, touchViewAdapter.getTouchView(), getOffsetPoint(clickedPoint));

        // start cursor editing
        textEntryActuator.startEdit(controlAdapter, touchViewAdapter, this);

        // set text selection cursor
        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

        // Focus is needed so that key events reach this tool and so that focusLost can later end
        // the edit.
        toolAssistant.requestFocus();
        cursorBlinkTimer.start();
    }

    private String fetchOriginalLanguageValueText(TouchViewControlAdapter controlAdapter) {
        // The control is cast to LanguageValueUser, and its key selects the language value whose
        // text is returned.
        LanguageValueUser languageValueUser = ((LanguageValueUser) controlAdapter.getTouchViewControl());
        return touchViewAdapter.retrieveLanguageValue(languageValueUser.getLanguageValueKey()).getValue();
    }

    @Override
    public void paint(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;

        // Nothing is drawn before the first activation or during the hidden half of each blink.
        if (controlAdapter != null && !blinkCursor) {

            // The origin is moved from the authoring area to the control and then past its border,
            // so the cursor paints in the control's inner coordinates. The translations are undone
            // in reverse order afterwards so that later painting is unaffected.
            Rectangle authoringAreaBounds = touchViewAdapter.getAuthoringAreaBounds();
            g2.translate(authoringAreaBounds.x, authoringAreaBounds.y);
            g2.translate(controlAdapter.getLocation().x, controlAdapter.getLocation().y);
            g2.translate(controlAdapter.getBorderWidth(), controlAdapter.getBorderWidth());

            // paint cursor
            textEntryAssistant.getCursor().paint(g2);

            g2.translate(-(controlAdapter.getBorderWidth()), -(controlAdapter.getBorderWidth()));
            g2.translate(-(controlAdapter.getLocation().x), -(controlAdapter.getLocation().y));
            g2.translate(-(authoringAreaBounds.x), -(authoringAreaBounds.y));
        }
    }

    @Override
    public void mouseMoved(MouseEvent event, Point relativePoint) {

        // update mouse cursor shape
        setCursor(relativePoint);
    }

    private void setCursor(Point relativePoint) {

        // Inside the control the text cursor is set. The press and click handlers read the cursor
        // type to tell a click in the text from a click outside it.
        if (controlAdapter.getBounds().contains(relativePoint)) {
            // set text selection cursor
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        } else {
            // set default selection cursor
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    @Override
    public void mouseClicked(MouseEvent event, Point relativePoint) {

        if (event.getButton() == MouseEvent.BUTTON1) {
            // A click inside the text moves the selection start to the clicked offset.
            if (toolAssistant.getCursor().getType() == Cursor.TEXT_CURSOR) {
                // update cell range
                textEntryActuator.setStartLocation(textEntryAssistant, getOffsetPoint(relativePoint));
            }
        }
    }

    /**
     * A drag moves the selection end and then saves the resulting range through the actuator.
     */
    @Override
    public void mouseDragged(MouseEvent event, Point relativePoint) {

        // update cell range
        textEntryActuator.setEndLocation(textEntryAssistant, getOffsetPoint(relativePoint));

        // save cell range
        textEntryActuator.updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, touchViewAdapter);
    }

    @Override
    public void mouseReleased(MouseEvent event, Point relativePoint) {

        // A release only moves the selection end; unlike a drag, it does not save the range here.
        if (event.getButton() == MouseEvent.BUTTON1) {

            // update cell range
            textEntryActuator.setEndLocation(textEntryAssistant, getOffsetPoint(relativePoint));

            // update mouse cursor shape
            setCursor(relativePoint);
        }
    }

    @Override
    public void mousePressed(MouseEvent event, Point relativePoint) {

        if (event.getButton() == MouseEvent.BUTTON1) {

            // The cursor shape decides what happens: the text cursor means the press is inside the
            // control, so a new selection starts there.
            if (toolAssistant.getCursor().getType() == Cursor.TEXT_CURSOR) {
                // update cell range
                textEntryActuator.setStartLocation(textEntryAssistant, getOffsetPoint(relativePoint));
            } else {
                // Outside the control the edit is committed and the default tool takes over. The
                // same press is then forwarded to the new tool so the click is not lost.
                endEdit(true); // leaving textfield
                toolBox.toolChanged(toolBox.getDefaultTool());
                toolBox.getActiveTool().mousePressed(event, relativePoint);
            }
        }
    }

    /**
     * Converts a point in authoring coordinates to one relative to the control's top-left corner
     * by subtracting the control's location; the border width is not subtracted here.
     */
    private Point getOffsetPoint(Point relativePoint) {

        Point controlAdapterLocation = controlAdapter.getLocation();
        Point offsetPoint = new Point(relativePoint.x - controlAdapterLocation.x, relativePoint.y - controlAdapterLocation.y);
        return offsetPoint;
    }

    /**
     * Losing focus commits the edit and hands control back to the default tool.
     */
    @Override
    public void focusLost(FocusEvent e) {
        releaseAllKeys();
        endEdit(true);
        toolBox.toolChanged(toolBox.getDefaultTool());
    }

    /**
     * When keepChanges is true, the cursor is reset and the selection is cleared by saving an
     * empty CellRange. The actuator is then told the text changed only if the current value
     * differs from the text saved at activation. When keepChanges is false, the control moves back
     * to its saved location and the saved text is written back with an empty range, and the
     * actuator is told nothing changed. In both cases the blink timer stops.
     */
    private void endEdit(boolean keepChanges) {

        LanguageValueUser languageValueUser = (LanguageValueUser) controlAdapter.getTouchViewControl();
        LanguageValueKey key = languageValueUser.getLanguageValueKey();

        if (keepChanges) {

            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            // get display string
            String displayString = touchViewAdapter.retrieveLanguageValue(key).getValue();

            // clear text selection
            textEntryActuator.updateSelectedCellRangeSilent(
                    new CellRange(),
                    controlAdapter,
                    this,
                    touchViewAdapter
            );

            // tell the actuator whether the text was changed
            textEntryActuator.endEdit(!originalLanguageValueText.equals(displayString));

        } else {
            // Restores the location that was saved at activation.
            controlAdapter.setLocation(originalControLocation.x, originalControLocation.y);
            textEntryActuator.updateLanguageValueTextSilent(originalLanguageValueText,
                    new CellRange(),
                    controlAdapter,
                    this,
                    touchViewAdapter
            );
            textEntryActuator.endEdit(false);
        }
        cursorBlinkTimer.stop();
    }

    @Override
    public void turnOff() {
        super.turnOff();
    }

    @Override
    public void keyPressed(KeyEvent event) {

        // The arrow keys pass the Shift state to the actuator, and Home and End also pass the
        // Control state.
        switch (event.getKeyCode()) {

            case KeyEvent.VK_LEFT:
                textEntryActuator.moveLeft(
                        textEntryAssistant,
                        GlobalKeyManager.getInstance().isShiftKeyPressed());
                break;

            case KeyEvent.VK_RIGHT:
                textEntryActuator.moveRight(
                        textEntryAssistant,
                        GlobalKeyManager.getInstance().isShiftKeyPressed());
                break;

            case KeyEvent.VK_UP:
                textEntryActuator.moveUp(textEntryAssistant,
                        GlobalKeyManager.getInstance().isShiftKeyPressed());
                break;

            case KeyEvent.VK_DOWN:
                textEntryActuator.moveDown(
                        textEntryAssistant,
                        GlobalKeyManager.getInstance().isShiftKeyPressed());
                break;

            case KeyEvent.VK_HOME:
                textEntryActuator.moveToTheBeginning(
                        textEntryAssistant,
                        GlobalKeyManager.getInstance().isControlKeyPressed(),
                        GlobalKeyManager.getInstance().isShiftKeyPressed());
                break;

            case KeyEvent.VK_END:
                textEntryActuator.moveToTheEnd(
                        textEntryAssistant,
                        GlobalKeyManager.getInstance().isControlKeyPressed(),
                        GlobalKeyManager.getInstance().isShiftKeyPressed());
                break;

            case KeyEvent.VK_X:
                // Cut, copy and paste act only while Control is held, and they consume the event.
                if (GlobalKeyManager.getInstance().isControlKeyPressed()) {
                    textEntryActuator.cut(textEntryAssistant);
                    event.consume();
                    break;
                }
            case KeyEvent.VK_C:
                if (GlobalKeyManager.getInstance().isControlKeyPressed()) {
                    textEntryActuator.copy(textEntryAssistant);
                    event.consume();
                    break;
                }

            case KeyEvent.VK_V:
                if (GlobalKeyManager.getInstance().isControlKeyPressed()) {
                    textEntryActuator.paste(textEntryAssistant);
                    event.consume();
                    break;
                }

            // Control+Z is consumed without any action while editing.
            case KeyEvent.VK_Z:
                if (GlobalKeyManager.getInstance().isControlKeyPressed()) {
                    event.consume();
                }
                break;

            case KeyEvent.VK_DELETE:
                textEntryActuator.delete(textEntryAssistant);
                event.consume();
                break;

            // Enter inserts a line end but is not consumed here; its typed character is consumed
            // in keyTyped.
            case KeyEvent.VK_ENTER:
                textEntryActuator.insertEndOfLine(textEntryAssistant);
                break;

            case KeyEvent.VK_BACK_SPACE:
                textEntryActuator.backspace(textEntryAssistant);
                event.consume();
                break;
        }
    }

    @Override
    public void keyReleased(KeyEvent event) {

        switch (event.getKeyCode()) {

            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_BACK_SPACE:
                event.consume();
                break;

            // Escape cancels the edit: the original text and location are restored and the default
            // tool is activated.
            case KeyEvent.VK_ESCAPE:
                endEdit(false);
                toolBox.toolChanged(toolBox.getDefaultTool());
                break;
        }

    }

    @Override
    public void keyTyped(KeyEvent event) {

        // The typed character is compared with the VK codes for Delete, Backspace, Enter and
        // Escape. Those characters are consumed so they are never inserted as text, since
        // keyPressed or keyReleased already handles those keys.
        switch (event.getKeyChar()) {

            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_ESCAPE:
                event.consume();
                break;

            default:
                // Any other defined character is inserted unless Control is held, so shortcuts
                // such as Control+C add no text.
                boolean shouldInsertCharacter = Character.isDefined(event.getKeyChar())
                        && !GlobalKeyManager.getInstance().isControlKeyPressed();
                if (shouldInsertCharacter) {
                    textEntryActuator.insertCharacter(
                            textEntryAssistant,
                            Character.toString(event.getKeyChar())
                    );
                }
                break;
        }
    }

    /**
     * Each tick flips blinkCursor and repaints, so the cursor alternates between drawn and hidden.
     */
    private class CursorBlinkListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent cursorBlinkEvent) {
            blinkCursor = !blinkCursor;
            toolAssistant.repaint();
        }
    }
}
