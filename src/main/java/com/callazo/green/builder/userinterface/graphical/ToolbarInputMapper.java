/*
 * Makes the arrow keys, on both the main block and the keypad, reach the artist whenever focus is
 * inside the toolbar. Each key stroke is bound in the toolbar's input map to one of four action
 * names. The action map binds each name to a small action that builds a synthetic KeyEvent with
 * the matching main-block key code and hands it to artist.keyPressed. Keypad arrows therefore
 * arrive with the same codes as the main arrows.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class ToolbarInputMapper {

    /**
     * Convenience overload that takes the toolbar from the menu facility.
     */
    public static void initToolbar(Artist artist, MenuFacility menuFacility) {
        JToolBar toolbar = menuFacility.getToolBar();
        initToolbar(toolbar, artist);
    }

    public static void initToolbar(JToolBar toolbar, Artist artist) {

        // This map is consulted while the toolbar or any of its descendants holds focus, so the
        // arrows are forwarded even when a toolbar button has focus.
        InputMap focusedWindowInputMap = toolbar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        KeyStroke upArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        KeyStroke upArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0);

        KeyStroke downArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        KeyStroke downArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0);

        KeyStroke leftArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        KeyStroke leftArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0);

        KeyStroke rightArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        KeyStroke rightArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0);

        String upActionName = "up_action";
        String downActionName = "down_action";
        String leftActionName = "left_action";
        String rightActionName = "right_action";

        // The main and keypad strokes share one action name, so both reach the same action.
        focusedWindowInputMap.put(upArrowKeyStroke, upActionName);
        focusedWindowInputMap.put(upArrowKeyPadKeyStroke, upActionName);

        focusedWindowInputMap.put(downArrowKeyStroke, downActionName);
        focusedWindowInputMap.put(downArrowKeyPadKeyStroke, downActionName);

        focusedWindowInputMap.put(leftArrowKeyStroke, leftActionName);
        focusedWindowInputMap.put(leftArrowKeyPadKeyStroke, leftActionName);

        focusedWindowInputMap.put(rightArrowKeyStroke, rightActionName);
        focusedWindowInputMap.put(rightArrowKeyPadKeyStroke, rightActionName);

        UpKeyAction upKeyAction = new UpKeyAction(artist);
        DownKeyAction downKeyAction = new DownKeyAction(artist);
        LeftKeyAction leftKeyAction = new LeftKeyAction(artist);
        RightKeyAction rightKeyAction = new RightKeyAction(artist);

        // These names must match those put in the input map above; a name with no action here
        // leaves its key stroke unhandled by the toolbar.
        ActionMap actionMap = toolbar.getActionMap();
        actionMap.put(upActionName, upKeyAction);
        actionMap.put(downActionName, downKeyAction);
        actionMap.put(leftActionName, leftKeyAction);
        actionMap.put(rightActionName, rightKeyAction);
    }

    /**
     * Each action ignores its own event and sends a fresh KeyEvent with the up key code, a
     * throwaway component as source, and id, time and modifiers all zero. The three classes below
     * differ only in the key code.
     */
    private static class UpKeyAction extends AbstractAction {
        private Artist artist;

        public UpKeyAction(Artist artist) {
            this.artist = artist;
        }

        public void actionPerformed(ActionEvent e) {
            artist.keyPressed(new KeyEvent(new JComponent() {
            }, 0, 0, 0, KeyEvent.VK_UP, '0'));
        }
    }

    private static class DownKeyAction extends AbstractAction {
        private Artist artist;

        public DownKeyAction(Artist artist) {
            this.artist = artist;
        }

        public void actionPerformed(ActionEvent e) {
            artist.keyPressed(new KeyEvent(new JComponent() {
            }, 0, 0, 0, KeyEvent.VK_DOWN, '0'));
        }
    }


    private static class LeftKeyAction extends AbstractAction {
        private Artist artist;

        public LeftKeyAction(Artist artist) {
            this.artist = artist;
        }

        public void actionPerformed(ActionEvent e) {
            artist.keyPressed(new KeyEvent(new JComponent() {
            }, 0, 0, 0, KeyEvent.VK_LEFT, '0'));
        }
    }

    private static class RightKeyAction extends AbstractAction {
        private Artist artist;

        public RightKeyAction(Artist artist) {
            this.artist = artist;
        }

        public void actionPerformed(ActionEvent e) {
            artist.keyPressed(new KeyEvent(new JComponent() {
            }, 0, 0, 0, KeyEvent.VK_RIGHT, '0'));
        }
    }
}
