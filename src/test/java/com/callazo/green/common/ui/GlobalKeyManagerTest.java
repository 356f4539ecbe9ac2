/*
 * Checks that a key manager fetched before install is still the one that gets keyboard events sent
 * through the current focus manager.
 */
package com.callazo.green.common.ui;

import org.junit.jupiter.api.Test;

import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobalKeyManagerTest {
    @Test
    void managerAskedForBeforeInstallStillSeesKeys() {
        // Asking for the instance first is the ordering under test: install must not leave this
        // earlier instance unaware of keys.
        GlobalKeyManager.getInstance();
        GlobalKeyManager.install();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        assertTrue(GlobalKeyManager.getInstance().isShiftKeyPressed());
    }
}
