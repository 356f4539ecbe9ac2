/*
 * Lets the user try a touch view as if it were running while the F9 key is held. Clicking a screen
 * link switches the active screen. Dragging a scroll bar thumb, clicking scroll bar buttons or
 * pressing arrow keys scrolls a control through a ScrollSimulator. Key, button and drag state are
 * kept in fields that the mouse and key handlers share. Releasing F9 or losing focus ends the
 * simulation: authoring hints come back, the tool box returns to its default tool and the
 * simulator is dropped.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.AbstractScrollableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.simulator.ScrollSimulator;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.SimulatedDeviceIdHomeScreen;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

public class SimulationTool extends ToolAbstract
{
	/**
	 * The key that must be held for every simulated action; releasing it ends the simulation.
	 */
	public static final int SIMULATION_KEY = KeyEvent.VK_F9;

	private boolean isSimulationKeyDown = false;

	private boolean isLeftMouseButtonDown = false;

	/**
	 * Set when a drag or click lands on a scrollable control, used by arrow keys and drags, and
	 * cleared by endSimulation.
	 */
	private ScrollSimulator scrollableSimulator;
	/**
	 * Set when a drag starts on a thumb and cleared when any button other than the right one is
	 * released, so later drag events skip hit testing.
	 */
	private Boolean draggingViewPortVerticalScrollBarThumb = false;
	private Boolean draggingViewPortHorizontalScrollBarThumb = false;
	/**
	 * Offset from the thumb at the point where it was grabbed, passed with every later drag point
	 * to the simulator.
	 */
	private int horizontalThumbGrabPoint;
	private int verticalThumbGrabPoint;
	private LanguageInfo languageInfo;

	public SimulationTool(ViewDirector viewDirector, ToolBox toolBox, LanguageInfo languageInfo)
	{
		super(viewDirector, toolBox);
		this.languageInfo = languageInfo;
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_DOWN:
				handleArrowKey(event);
				break;
			// Pressing F9 only records the key; nothing is hit-tested until a click or drag
			// arrives.
			case SIMULATION_KEY:
				isSimulationKeyDown = true;
				break;
		}
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case SIMULATION_KEY:
				isSimulationKeyDown = false;
				endSimulation();
				break;
		}
	}

	/**
	 * Clears only the key and button flags; the drag flags and the simulator stay as they are.
	 */
	@Override
	public void releaseAllKeys()
	{
		isSimulationKeyDown = false;
		isLeftMouseButtonDown = false;
	}

	@Override
	public void mouseMoved(MouseEvent event, Point relativePoint)
	{
	}

	@Override
	public void mouseDragged(MouseEvent event, Point relativePoint)
	{
		if (isSimulationKeyDown && isLeftMouseButtonDown)
		{
			simulateDragScrollingEvent(relativePoint);
		}
	}

	@Override
	public void mouseReleased(MouseEvent event, Point relativePoint)
	{
		// Any button other than BUTTON3 counts as the left button here, so a middle button release
		// also ends a thumb drag.
		if(event.getButton() != MouseEvent.BUTTON3)
		{
			isLeftMouseButtonDown = false;
			draggingViewPortVerticalScrollBarThumb = false;
			draggingViewPortHorizontalScrollBarThumb = false;
		}
	}

	@Override
	public void mousePressed(MouseEvent event, Point relativePoint)
	{
		if (event.getButton() != MouseEvent.BUTTON3)
		{
			isLeftMouseButtonDown = true;
		}
	}

	@Override
	public void mouseClicked(MouseEvent event, Point relativePoint)
	{
		// All gating (click count, button, F9) happens inside; the returned result is not used
		// here.
		simulatedMouseClickEvent(event, relativePoint);
	}


	private void handleArrowKey(KeyEvent event)
	{
		// only move the scrollbar thumbs around if they came from a scrollable simulator
		if (scrollableSimulator != null && isSimulationKeyDown)
		{
			// The simulator receives the raw arrow key code; the repaint makes the moved thumb
			// visible.
			scrollableSimulator.move(event.getKeyCode());
			toolAssistant.repaint();
		}
	}

	private boolean simulateDragScrollingEvent(Point relativePoint)
	{
		if (isSimulationKeyDown)
		{
			// Once a thumb drag is under way, hit testing is skipped and each drag point goes to
			// the same simulator until mouse release clears the flags.
			boolean activeSimulatedDragScrollingEvent = draggingViewPortVerticalScrollBarThumb || draggingViewPortHorizontalScrollBarThumb;

			if (!activeSimulatedDragScrollingEvent)
			{
				Object simulationEvenObject = fetchSimulationEventObject(relativePoint);
				if (simulationEvenObject instanceof TouchViewControlAdapter touchViewControlAdapter)
				{
					TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();

					if (touchViewControl instanceof AbstractScrollableControl scrollableControl)
					{
						// Both tests can be true at once; the vertical drag then wins at the
						// dispatch below.
						draggingViewPortVerticalScrollBarThumb = scrollableControl.withinVerticalThumbBounds(relativePoint);
						draggingViewPortHorizontalScrollBarThumb = scrollableControl.withinHorizontalThumbBounds(relativePoint);

						if (draggingViewPortHorizontalScrollBarThumb)
						{
							horizontalThumbGrabPoint = scrollableControl.getHorizontalThumbOffset(relativePoint);
						}
						if (draggingViewPortVerticalScrollBarThumb)
						{
							verticalThumbGrabPoint = scrollableControl.getVerticalThumbOffset(relativePoint);
						}

						// A simulator is built only when the press lands on a thumb; otherwise
						// both flags stay false and the method returns false.
						if (draggingViewPortVerticalScrollBarThumb || draggingViewPortHorizontalScrollBarThumb)
						{
							initScrollableSimulator(scrollableControl, touchViewControlAdapter);
						}
					}
				}
			}
			
			// Vertical is checked first, so one drag event moves at most one thumb.
			if (scrollableSimulator != null && draggingViewPortVerticalScrollBarThumb)
			{
				scrollableSimulator.dragVertical(relativePoint, verticalThumbGrabPoint);
				return true;
			}
			else if (scrollableSimulator != null && draggingViewPortHorizontalScrollBarThumb)
			{
				scrollableSimulator.dragHorizontal(relativePoint, horizontalThumbGrabPoint);
				return true;
			}
		}
		return false;
	}

	private boolean simulatedMouseClickEvent(MouseEvent event, Point relativePoint)
	{
		// Needs at least one click, BUTTON1 and F9 held, checked in that order.
		boolean linkedScreenSimulationEvent = (event.getClickCount() > 0)
			&& (event.getButton() == MouseEvent.BUTTON1)
			&& isSimulationKeyDown;

		if(linkedScreenSimulationEvent)
		{
			TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;
			Object simulationEvenObject = fetchSimulationEventObject(relativePoint);

			// Screen links take priority; scroll bar buttons are tried only when the click did not
			// switch screens.
			boolean simulationEvent = simulateMouseClickLinkedScreenEvent(simulationEvenObject, touchViewAdapter);
			if (!simulationEvent)
			{
				return simulateMouseClickScrollingEvent(simulationEvenObject, relativePoint);
			}
		}
			
		return false;
	}

	private boolean simulateMouseClickLinkedScreenEvent(Object simulationEvenObject,
																										 TouchViewAdapter touchViewAdapter)
	{
		Screen linkedToScreen = null;
		ScreenLink screenLink = null;

		TouchView touchView = touchViewAdapter.getTouchView();

		// Read before any switch so it can be recorded as the screen to go back to.
		String currentScreenId = touchView.getActiveScreen().getId();

		if (simulationEvenObject instanceof ScreenLink)
		{
			screenLink = (ScreenLink) simulationEvenObject;

			String activeDeviceId = null;

			// An OptionalLink with a device id path opens a SimulatedDeviceIdHomeScreen for that
			// id instead of looking up the linked screen id.
			if (simulationEvenObject instanceof OptionalLink)
			{
				Path deviceIdPath = ((OptionalLink) simulationEvenObject).getDeviceIdPath();
				if (deviceIdPath != null)
				{
					activeDeviceId = deviceIdPath.getPath();
				}
			}

			if (activeDeviceId != null)
			{
				linkedToScreen = new SimulatedDeviceIdHomeScreen(touchView, activeDeviceId, languageInfo);
			}
			else
			{
				// A link whose id matches no screen leaves this null, and the click is reported as
				// not handled.
				linkedToScreen = touchView.findScreenById(screenLink.getLinkedScreenId());
			}
		}

		if (linkedToScreen != null)
		{
			touchViewAdapter.makeActiveScreen(linkedToScreen);
			// screenLink is non-null here because linkedToScreen is only set in the ScreenLink
			// branch.
			touchView.assignPreviousLinkedScreenId(screenLink, currentScreenId);
			return true;
		}
		return false;
	}

	private boolean simulateMouseClickScrollingEvent(Object simulationEvenObject, Point relativePoint)
	{
		if (isSimulationKeyDown)
		{
			if (simulationEvenObject instanceof TouchViewControlAdapter touchViewControlAdapter)
			{
				TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();

				if (touchViewControl instanceof AbstractScrollableControl scrollableControl)
				{
					// The simulator is replaced on every click on a scrollable control, even when
					// no scroll bar button was hit.
					initScrollableSimulator(scrollableControl, touchViewControlAdapter);

					return scrollableControl.clickedScrollBarButtonAt(relativePoint);
				}
			}
		}
		return false;
	}

	private void initScrollableSimulator(AbstractScrollableControl scrollableControl,
	                                     TouchViewControlAdapter touchViewControlAdapter)
	{
		// currentView must be a TouchViewAdapter; any other view makes this cast throw
		// ClassCastException.
		scrollableSimulator = scrollableControl.fetchSimulator(touchViewControlAdapter, (TouchViewAdapter) currentView);
	}

	private Object fetchSimulationEventObject(Point relativePoint)
	{
		TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;

		TouchView touchView = touchViewAdapter.getTouchView();

		// Returns whatever the touch view finds at the point, which callers test for ScreenLink or
		// TouchViewControlAdapter.
		return touchView.fetchSimulationEvenObject(relativePoint);
	}

	@Override
	public void activateTool(Object object)
	{
		// The argument is ignored; activation only tells the tool box that this tool is current.
		toolBox.toolChanged(this);
	}

	@Override
	public void paint(Graphics g)
	{
		// nothing to paint
	}

	@Override
	public void setPropertiesDisplay(PropertyPanel panel)
	{
		// nothing to display
	}

	@Override
	public PropertyPanel getPropertiesDisplay()
	{
		return null;
	}

	@Override
	public void refresh()
	{
		// nothing to refresh
	}

	@Override
	public String getResourceKey()
	{
		// tool is not for selection
		return null;
	}

	@Override
	public ImageIcon getIcon()
	{
		// tool is not for selection
		return null;
	}

	@Override
	public String getToolTipResourceKey()
	{
		// tool is not for selection
		return null;
	}

	/**
	 * Controls are redrawn before the repaint so a change to the authoring hints shows up on
	 * screen.
	 */
	private void redrawCurrentView()
	{
		currentView.redrawControls();
		toolAssistant.repaint();
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		endSimulation();
	}

	@Override
	public void turnOn()
	{
		super.turnOn();

		// The no-argument form reads the flag and the boolean form sets it, so hints are hidden
		// and redrawn only when they were showing.
		if (!currentView.hideAuthoringHints())
		{
			currentView.hideAuthoringHints(true);
			redrawCurrentView();
		}
	}

	@Override
	public void turnOff()
	{
		super.turnOff();

		// Key state is cleared before the null check, so it resets even when no view is open.
		releaseAllKeys();

		if (currentView == null)
		{
			return;
		}

		if (currentView.hideAuthoringHints())
		{
			currentView.hideAuthoringHints(false);
			redrawCurrentView();
		}
	}

	private void endSimulation()
	{
		if (currentView == null)
		{
			return;
		}

		if (currentView.hideAuthoringHints())
		{
			currentView.hideAuthoringHints(false);
			redrawCurrentView();
		}

		// Hands control back to the default tool, so this tool is active only while F9 is held.
		toolBox.toolChanged(toolBox.getDefaultTool());

		scrollableSimulator = null;
	}

	/**
	 * These setters let callers set the key and button state directly, since the handlers above
	 * only record events this tool receives.
	 */
	public void setIsLeftMouseButtonDown(boolean isLeftMouseButtonDown)
	{
		this.isLeftMouseButtonDown = isLeftMouseButtonDown;
	}

	public void setIsSimulationKeyDown(boolean isSimulationKeyDown)
	{
		this.isSimulationKeyDown = isSimulationKeyDown;
	}

	public boolean isSimulationKeyDown()
	{
		return isSimulationKeyDown;
	}

}
