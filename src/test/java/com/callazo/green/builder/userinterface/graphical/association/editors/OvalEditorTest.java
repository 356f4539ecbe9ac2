/*
 * Checks that nudging an oval association part with the right arrow key moves its top-left corner
 * by one pixel and sends one change notice. The test uses a counting observable and a user
 * interface proxy, then runs start editing, one key press and stop editing on the editor.
 */
package com.callazo.green.builder.userinterface.graphical.association.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.parts.oval.OvalAssociationPart;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class OvalEditorTest
{
    @Test
    void anArrowKeyNudgeIsReportedWhenEditingStops()
    {
        // A one-element array lets the anonymous observable increment a counter, since captured
        // locals must be effectively final.
        int[] notices = {0};
        ImageAssociationModificationObservable observable = new ImageAssociationModificationObservable()
        {
            @Override
            public void notifyChange(ImageAssociation association, Object changedBy, ImageAssociationModificationHint hint)
            {
                notices[0]++;
            }
        };
        // Every user interface call returns null, so a call to a method with a primitive result
        // would throw NullPointerException.
        NodeImageAssociationUI ui = (NodeImageAssociationUI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NodeImageAssociationUI.class}, (proxy, method, args) -> null);
        OvalEditor editor = new OvalEditor(ui, null, observable);
        OvalAssociationPart part = new OvalAssociationPart(null, new Point(10, 5), false, false, false);
        editor.setAssociation(null, part);

        editor.startEditing(new Point(12, 7));
        editor.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
        editor.stopEditing();

        // Ten plus one gives x 11 and y stays 5, so the editing start point (12, 7) does not shift
        // the corner.
        assertEquals(new Point(11, 5), part.getOvalTopLeft());
        assertEquals(1, notices[0]);
    }
}
