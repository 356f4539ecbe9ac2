package com.callazo.green.builder.userinterface.graphical.editors;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

/**
 * <p>Title: ExpressionPopupMouseListener</p>
 * <p>Description: Mouse Listener to trigger displaying the set expression button on right mouse click</p>
 */
public class ExpressionPopupMouseListener implements MouseListener
{
	private static final int RIGHT_MOUSE_BUTTON = MouseEvent.BUTTON3;
	private Component componentForPopup;
	private JPopupMenu popupMenu;

	public ExpressionPopupMouseListener(Component componentForPopup, JPopupMenu popupMenu)
	{
		this.componentForPopup = componentForPopup;
		this.popupMenu = popupMenu;
	}

	public void mouseReleased(MouseEvent MouseEvent)
	{
		// if this is popup mouse click process it.
		if (popupMenu != null && MouseEvent.getButton() == RIGHT_MOUSE_BUTTON)
		{
			if (componentForPopup.isEnabled())
			{
				// The component takes focus before the menu opens, so menu actions act on it.
				componentForPopup.requestFocus();
				popupMenu.show(componentForPopup, MouseEvent.getPoint().x, MouseEvent.getPoint().y);
			}
		}
	}

	public void mouseClicked(MouseEvent MouseEvent){ }
	public void mousePressed(MouseEvent MouseEvent){}
	public void mouseEntered(MouseEvent MouseEvent){}
	public void mouseExited(MouseEvent MouseEvent){}
}
