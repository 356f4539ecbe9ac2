/*
 * Moves the selected entities of the active view to coordinates the user types. actionPerformed
 * finds the current position, either the focused control's location or, for a multiple selection,
 * the corner of the rectangle enclosing all selected entities, and shows a modal dialog seeded
 * with it. The dialog's OK button moves the selection from that starting point to the typed point
 * through MoveEntityActuator calls, and both coordinate fields use a document that only accepts
 * text forming a whole number of at most five characters. One dialog is built in the constructor
 * and reused for every invocation.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MoveEntityAction extends InternationalizedAbstractAction {

    private ViewDirector viewDirector;
    private MoveEntityActuator actuator;
    private MoveDialog moveDialog;
    /**
     * Most characters a coordinate field may hold, minus sign included, so values range from -9999
     * to 99999.
     */
    private int COORDINATE_LENTH_LIMIT = 5;

    public MoveEntityAction(BuilderUI builder,
                            ActuatorsDirector actuatorsDirector,
                            ViewDirector viewDirector,
                            LanguageInfo languageInfo) {
        super(languageInfo, "move-entity", "move.gif",
                "move-entity-mnemonic",
                "move-entity-tooltip", "move-entity-accelerator");
        this.viewDirector = viewDirector;
        actuator = (MoveEntityActuator) actuatorsDirector.getActuator(MoveEntityActuator.class);
        // The dialog is built once with the builder's parent, which must be a JFrame for both
        // casts here, and is reused on each action.
        moveDialog = new MoveDialog((JFrame) builder.getParent(), languageInfo.getText("move-entity"), languageInfo);

        /**************************************************************************
         *  Adding a keyboard action to the view builder main frame
         *  The keystroke (Ctrl + Alt + NumPad 8) will help to bring up the move dialog
         **************************************************************************/
        ((JFrame) builder.getParent()).getRootPane().registerKeyboardAction(this,
                KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

    }


    /**
     * Shows the move dialog at the present location of the selected entity or entities within the view.
     */

    public void actionPerformed(ActionEvent e) {
        // Both the selection and the focused control come from the active view at the time of the
        // action.
        List selectedEntities = viewDirector.getActiveView().getSelectedEntities();
        Point location = viewDirector.getActiveView().getFocusedControl().getLocation();
        // With two or more selected entities the dialog starts at the enclosing rectangle's
        // location instead of the focused control's.
        if (selectedEntities.size() > 1)
            location = getBoundingRectangle(selectedEntities).getLocation();
        moveDialog.show(location);
    }

    private Rectangle getBoundingRectangle(List entities) {
        // SmallestRectangle is grown with each entity's bounds, and its resulting rectangle gives
        // the common position of the selection.
        SmallestRectangle smallestRectangle = new SmallestRectangle();
        Iterator iterator = entities.iterator();
        while (iterator.hasNext()) {
            Entity entity = (Entity) iterator.next();
            smallestRectangle.sizeToAccomodate(entity.getBounds());
        }
        return smallestRectangle.getRectangle();
    }

    private class MoveDialog extends JDialog {

        private JTextField xValue = new ViewBuilderTextField();
        private JTextField yValue = new ViewBuilderTextField();
        private Point startingPoint = new Point();

        public MoveDialog(JFrame parent,
                          String title,
                          LanguageInfo languageInfo) {
            // The true flag makes the dialog modal, so showing it blocks the caller until it is
            // hidden.
            super(parent, title, true);
            init(languageInfo);
        }

        private void init(LanguageInfo languageInfo) {
            Container contentPane = this.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            // Fixed size; the layout below is arranged to fit it and resizing is disabled.
            this.setSize(225, 130);
            this.setResizable(false);

            // buttons
            JButton okButton = new JButton(languageInfo.getText("general.ok"));
            // The listeners are field initializers, which run before the constructor body calls
            // init, so they are already set here.
            okButton.addActionListener(okButtonListener);
            JButton cancelButton = new JButton(languageInfo.getText("general.cancel"));
            cancelButton.addActionListener(cancelButtonListener);
            JButton helpButton = new JButton(languageInfo.getText("general.help"));
            helpButton.addActionListener(helpButtonListener);

            /*************************************************************************
             *  We need to add some restriction in the text fields (xValue, yValue)
             *  Such as:
             *      -they take only Numeric values
             *      -they have a maximum allowed length
             *  To achieve this we use custom Documents classes (CoordinateValidationDocument)
             *  and add them to the text fields
             *************************************************************************/
            Dimension textFieldDimension = new Dimension(50, 22);
            xValue.setMaximumSize(textFieldDimension);
            xValue.setMinimumSize(textFieldDimension);
            xValue.setPreferredSize(textFieldDimension);
            xValue.setHorizontalAlignment(JTextField.RIGHT);
            // Replacing the document discards earlier text; all later inserts, including setText
            // in show, pass through the validation.
            xValue.setDocument(new CoordinateValidationDocument());
            yValue.setMaximumSize(textFieldDimension);
            yValue.setMinimumSize(textFieldDimension);
            yValue.setPreferredSize(textFieldDimension);
            yValue.setHorizontalAlignment(JTextField.RIGHT);
            yValue.setDocument(new CoordinateValidationDocument());

            // coordinates
            JPanel coordinatePanel = new JPanel();
            coordinatePanel.setLayout(new BoxLayout(coordinatePanel, BoxLayout.X_AXIS));
            coordinatePanel.add(Box.createHorizontalGlue());
            coordinatePanel.add(new JLabel("X:"));
            coordinatePanel.add(Box.createRigidArea(new Dimension(7, 0)));
            coordinatePanel.add(xValue);
            coordinatePanel.add(Box.createRigidArea(new Dimension(10, 0)));
            coordinatePanel.add(new JLabel("Y:"));
            coordinatePanel.add(Box.createRigidArea(new Dimension(7, 0)));
            coordinatePanel.add(yValue);
            coordinatePanel.add(Box.createHorizontalGlue());

            // buttons
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(okButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPanel.add(cancelButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPanel.add(helpButton);

            buttonPanel.add(Box.createHorizontalGlue());

            contentPane.add(Box.createRigidArea(new Dimension(0, 10))); // margin
            contentPane.add(coordinatePanel);
            contentPane.add(Box.createRigidArea(new Dimension(0, 10))); // margin
            contentPane.add(Box.createVerticalGlue());
            contentPane.add(buttonPanel);
            contentPane.add(Box.createRigidArea(new Dimension(0, 10))); // margin
        }


        /**
         * This method retrieve the initial location of selected object(s) from the move action
         * and display the dialog at its location.
         */

        public void show(Point location) {
            // The point is copied so later changes to the caller's Point cannot alter the move's
            // starting point.
            startingPoint = (Point) location.clone();
            // A coordinate longer than five characters, such as 100000, is refused by the
            // validating document and leaves that field empty; OK then does nothing until the
            // field is filled in.
            xValue.setText(String.valueOf(startingPoint.x));
            yValue.setText(String.valueOf(startingPoint.y));
            // Because the dialog is modal, this returns only after OK or Cancel hides it.
            super.setVisible(true);
        }


        ActionListener okButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The move is bracketed by startMove and endMove, with basicMove taking the
                // selection to the typed point.
                // Both fields hold only text that parsed as an int, so parseInt fails only if a
                // field was emptied. A lone "-" is rejected on insert.
                Point endingPoint;
                try {
                    endingPoint = new Point(Integer.parseInt(xValue.getText()), Integer.parseInt(yValue.getText()));      // taking user set value(s)
                } catch (NumberFormatException ex) {
                    // Leaving without hiding keeps the dialog open so the user can fill in the
                    // empty field.
                    return;
                }
                // The starting point is the position the dialog opened with, and endingPoint is an
                // absolute position, not an offset.
                actuator.startMove(startingPoint, MoveEntityAction.this, viewDirector.getActiveView());
                actuator.basicMove(viewDirector.getActiveView().getSelectedEntities(), endingPoint);

                actuator.endMove();
                // Hiding the dialog releases the blocked show call.
                MoveDialog.this.setVisible(false);
            }
        };

        ActionListener cancelButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel hides the dialog without touching the actuator, so nothing moves.
                MoveDialog.this.setVisible(false);
            }
        };

        ActionListener helpButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the help viewer over the dialog's parent frame; the dialog stays open.
                HTMLViewer.runViewer(HelpLinks.HELP_LINK_14.toString(), MoveDialog.this.getParent());
            }
        };
    }           //End of MoveDialog


    /**
     * Declared as an inner class of the action so it can read COORDINATE_LENTH_LIMIT. Only inserts
     * are checked; deleting text is always allowed, which is how a field can end up empty.
     */
    private class CoordinateValidationDocument extends PlainDocument {

        // This method checks if the user value is valid before insert to a coordinate textField
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            // The candidate text is the current content with the new string spliced in at the
            // insert offset. For example, with "5" in the field, inserting "-" at offset 0 gives
            // "-5", which parses and is accepted, while inserting "a" at the end gives "5a" and is
            // dropped.
            StringBuffer temp = new StringBuffer(getText(0, getLength()));//storing the new string to a StringBuffer temp
            temp = temp.insert(offs, str);

            // Inserts that would exceed the limit, or whose result is not a whole int, are dropped
            // silently with no message.
            if (temp.length() <= COORDINATE_LENTH_LIMIT) {
                try {
                    Integer.parseInt(temp.toString());
                    super.insertString(offs, str, a);
                } catch (NumberFormatException ex) {
                }


            }

        }
    }
}           //End of MoveEntityAction
