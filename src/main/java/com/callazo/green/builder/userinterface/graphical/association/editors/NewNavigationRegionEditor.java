/*
 * Lets the user draw a new navigation region by clicking joints, with a trailing joint that
 * follows the pointer between clicks. startEditing appends that floating joint, mouseMove drags it
 * through the parent's setLocation, and each click fixes it and appends a fresh one. Clicking the
 * first joint, double-clicking or choosing close finishes; stopEditing(boolean) then removes the
 * floating joint and adds the association only if more than two joints remain. Escape or the
 * cancel entry finishes without adding it.
 */
package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.Painter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class NewNavigationRegionEditor extends NavigationRegionEditor {
    private boolean isEditing = false;
    /**
     * Separate from the parent's private popup; offers only close and cancel.
     */
    private JPopupMenu popup = new JPopupMenu();
    private AbstractAction closeRegionAction;

    public NewNavigationRegionEditor(ImageAssociation association, NodeImageAssociationUI ui) {
        super(ui);
        buildMenu();
        setAssociation(association);
    }


    private void buildMenu() {
        closeRegionAction = new AbstractAction(ui.getTextLookup().getText("image-association.navigation-region.close")) {
            public void actionPerformed(ActionEvent e) {
                stopEditing(true);
            }
        };

        AbstractAction cancelRegionEditAction = new AbstractAction(ui.getTextLookup().getText("image-association.navigation-region.cancel")) {
            public void actionPerformed(ActionEvent e) {
                stopEditing(false);
            }
        };

        popup.add(closeRegionAction);
        popup.addSeparator();
        popup.add(cancelRegionEditAction);
    }


    /**
     * While not drawing, any query ends the session unsaved and declines the point.
     */
    public boolean contains(Point point) {
        if (isEditing)
            return true;

        stopEditing(false);
        return false;
    }


    public void startEditing(Point point) {
        isEditing = true;
        super.startEditing(point);
        ui.getModificationObserverable().addObserver(this);
        // The floating joint starts at (0, 0) and moves to the pointer on the first mouse move.
        currentJoint = new Point();
        association.addNavigationRegionPoint(currentJoint);
        ui.getImageComponent().requestFocus();
    }


    /**
     * The floating joint is discarded first, so the count covers only clicked joints; with two or
     * fewer the association is not added. super.stopEditing then deactivates the parent and sends
     * a change notice if any move was made.
     */
    private void stopEditing(boolean save) {
        isEditing = false;
        association.removeNavigationRegionPoint(currentJoint);
        ui.removePossibleEditor(NewNavigationRegionEditor.this);

        if (save && association.getNavigationRegionJoints().size() > 2) {
            association.updateVectorShape();
            association.setLabelPositionUsingCenterPoint(association.calculateCenterPointOfAssociation());
            ui.getOverlord().addAssociation(association);
            ui.getOverlord().getSelectionOverlord().selectAllAssociations(association, this);
        }

        super.stopEditing();
        ui.getModificationObserverable().removeObserver(this);
        ui.repaintAllComponents();
    }


    /**
     * With fewer than three entries, counting the floating joint, a click always adds. After that,
     * getClosestJoint checks joints in list order, so a click within six units of the first joint
     * matches it before the floating joint under the pointer and closes the region.
     */
    private void addJoint(Point point) {
        if (association.getNavigationRegionJoints().size() < 3) {
            currentJoint.setLocation(point);
            currentJoint = new Point(point);
            association.addNavigationRegionPoint(currentJoint);
        } else {
            Point joint = getClosestJoint(point);
            Point firstJoint = association.getNavigationRegionJoints().get(0);

            if (firstJoint.equals(joint))
                stopEditing(true);
            else {
                currentJoint.setLocation(point);
                currentJoint = new Point(point);
                association.addNavigationRegionPoint(currentJoint);
            }
        }
        ui.repaintAllComponents();
    }


    public void paint(Graphics2D g, boolean highlight) {
        Painter.paintOutline(g, association, Painter.navigationLineColor, Painter.normalNavigationLineStroke);
        super.paint(g, highlight);
    }


    public void mouseMove(Point point, boolean isDrag) {
        setLocation(point, null);
    }


    public void handleClick(Point point, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown) {
        if (isRightButtonDown)
            return;

        // A double-click finishes the region instead of adding a joint.
        if (isEditing && clickCount == 2) {
            stopEditing(true);
            return;
        }
        if (areAnglesRestricted)
            restrictJoint(point);

        addJoint(point);
    }


    /**
     * Snaps against the last clicked joint at size - 2, since the last entry is the floating
     * joint; the parent's move path also calls this override, so Ctrl snaps the floating joint
     * during mouse moves too.
     */
    protected void restrictJoint(Point newPoint) {
        int size = association.getNavigationRegionJoints().size();
        if (size > 1) {
            Point previousPoint = association.getNavigationRegionJoints().get(size - 2);
            super.restrictJoint(previousPoint, newPoint);
        }
    }


    public boolean displayPopup(Component parent, Point pointOnScreen, Point pointOnImage) {
        if (!isEditing)
            return false;

        // More than three entries means at least three clicked joints besides the floating one,
        // the minimum for closing.
        boolean hasAtLeast2Joints = association.getNavigationRegionJoints().size() > 3;
        closeRegionAction.setEnabled(hasAtLeast2Joints);
        popup.show(parent, pointOnScreen.x, pointOnScreen.y);
        return true;
    }


    /**
     * Escape cancels drawing; other keys keep the parent's Ctrl, Shift, arrow and N/P handling.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            stopEditing(false);
        else
            super.keyPressed(e);
    }
}
