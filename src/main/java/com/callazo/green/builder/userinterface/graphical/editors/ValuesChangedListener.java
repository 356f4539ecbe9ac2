/*
 * Adapter that funnels many Swing events into one ValuesChangedNotification callback. Enter key
 * presses, focus loss, actions, finished list selections and property changes pass the event's
 * source, while document edits pass the DocumentEvent itself, so valuesChanged must handle both
 * kinds of object. The notification is set once at construction.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;

public class ValuesChangedListener implements ActionListener, KeyListener, FocusListener, DocumentListener, PropertyChangeListener
{
    public ValuesChangedListener(final ValuesChangedNotification valuesChangedNotification)
    {
        this.valuesChangedNotification = valuesChangedNotification;
    }

    public void keyPressed(final KeyEvent event)
    {
        // Only Enter counts, so typing alone never triggers a notification.
        if (event.getKeyCode() == KeyEvent.VK_ENTER){
	        valuesChangedNotification.valuesChanged(event.getSource());
        }
    }

    public void keyReleased(final KeyEvent event)
    {
    }

    public void keyTyped(final KeyEvent event)
    {
    }

    public void focusGained(final FocusEvent event)
    {
    }

    public void focusLost(final FocusEvent event)
    {
        valuesChangedNotification.valuesChanged(event.getSource());
    }

    public void actionPerformed(final ActionEvent event)
    {
        valuesChangedNotification.valuesChanged(event.getSource());
    }

    /**
     * The class does not declare ListSelectionListener, so this has to be wired up by hand; it
     * skips the interim events of a selection still being adjusted.
     */
    public void valueChanged(final ListSelectionEvent event)
    {
        if (!event.getValueIsAdjusting())
            valuesChangedNotification.valuesChanged(event.getSource());
    }

    /**
     * Each insert, removal or attribute change fires on its own, so replacing text can notify
     * twice.
     */
    public void insertUpdate(final DocumentEvent event)
    {
        valuesChangedNotification.valuesChanged(event);
    }

    public void removeUpdate(final DocumentEvent event)
    {
        valuesChangedNotification.valuesChanged(event);
    }

    public void changedUpdate(final DocumentEvent event)
    {
        valuesChangedNotification.valuesChanged(event);
    }

	public void propertyChange(final PropertyChangeEvent event)
	{
		valuesChangedNotification.valuesChanged(event.getSource());
	}

    private ValuesChangedNotification valuesChangedNotification;

    public interface ValuesChangedNotification{
        public void valuesChanged(final Object source);
    }
}
