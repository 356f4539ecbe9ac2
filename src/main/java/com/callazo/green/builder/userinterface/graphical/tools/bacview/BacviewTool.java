/*
 * Edits a bacview screen through a text cursor, mouse gestures and keys. A left press either
 * presses an on-screen button or places the cursor. A later drag either drags that button or, past
 * a small threshold, drags the selection under a translucent preview. Keys move the cursor, type
 * text, add or remove rows and run Shift block selection. Every change goes to BacviewViewActuator
 * along with the current view cast to BacviewView. The tool keeps only gesture state, set by
 * mousePressed and cleared by mouseReleased, and setCursor rebuilds the pointer from it after each
 * step.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.actuators.GraphicPasteActuator;
import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.bacview.BacviewDisplayConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class BacviewTool extends ToolAbstract implements ViewObserver
{
	protected SelectActuator selectActuator;
	private MoveEntityActuator moveEntityActuator;
	private BacviewViewActuator bacviewViewActuator;
	private GraphicPasteActuator graphicPasteActuator;
	private ViewDirector viewDirector;
	private LanguageInfo languageInfo;
	/**
	 * Non-null only from the start of a selection drag until release, Escape or turnOff; paint and
	 * setCursor both key off it.
	 */
	private DragHelper dragHelper = null;
	private Cursor grabHandCursor = null;
	private Cursor noCursor = null;
	private Cursor copyDropCursor = null;
	private Cursor moveDropCursor = null;

	private boolean isRightButtonDown = false;
	private boolean isLeftButtonDown = false;
	private boolean isSpacebarDown = false;
	private boolean isHideHandleKeyDown = false;

	public boolean isHideHandleKeyDown()
	{
		return isHideHandleKeyDown;
	}

	private boolean isShowErrorsKeyDown = false;

	public boolean isShowErrorsKeyDown()
	{
		return isShowErrorsKeyDown;
	}

	private Point lastRelativeMousePressPoint = null;
	private CursorInformationObserver cursorInformationObserver;
	/**
	 * True when the last left press hit an on-screen button; it sends drags to buttonDrag and the
	 * release to performButtonAction.
	 */
	private boolean buttonPressed = false;
	int workspaceRightEdge;
	int workspaceLeftEdge;
	int workspaceTopEdge;
	int workspaceBottomEdge;
	private CustomControlEditorDirector customEntityEditorDirector;

	public boolean shouldClearIfNothingFound()
	{
		return !isRightButtonDown;
	}

	private JPopupMenu menu;

	public String getResourceKey()
	{
		return nameResourceKey;
	}

	public String getToolTipResourceKey()
	{
		return tooltipResourceKey;
	}

	public ImageIcon getIcon()
	{
		return vbImage.getIcon();
	}

	/**
	 * Stays false until the pointer has moved MINIMUM_DRAG_DISTANCE from the press point, so small
	 * jitters during a click never start a drag.
	 */
	private boolean minimumDragMet = false;
	private String nameResourceKey;
	private String tooltipResourceKey;
	private VbImage vbImage;
	private static final int MINIMUM_DRAG_DISTANCE = 4;

	public BacviewTool(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolBox toolBox,
					 CursorInformationObserver cursorInformationObserver, JPopupMenu menu, LanguageInfo languageInfo, CustomControlEditorDirector customEntityEditorDirector)
	{
		// Passing null resources leaves the icon and keys unset, so this constructor fills in the
		// default bacview image and resource keys afterwards.
		this(actuatorsDirector, viewDirector, toolBox, cursorInformationObserver, menu, languageInfo, customEntityEditorDirector, null);
		vbImage = VbImage.IMAGE_BACVIEW_VIEW;
		nameResourceKey = "actions.tools.bacview";
		tooltipResourceKey = "actions.tools.bacview.tooltip";
	}

	public BacviewTool(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolBox toolBox,
						 CursorInformationObserver cursorInformationObserver, JPopupMenu menu, LanguageInfo languageInfo, CustomControlEditorDirector customEntityEditorDirector, BacviewDisplayConstants.DisplayResources resources)
	{
		super(viewDirector, toolBox);
		this.cursorInformationObserver = cursorInformationObserver;
		moveEntityActuator = (MoveEntityActuator) actuatorsDirector.getActuator(MoveEntityActuator.class);
		selectActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
		bacviewViewActuator = (BacviewViewActuator) actuatorsDirector.getActuator(BacviewViewActuator.class);
		this.viewDirector = viewDirector;
		this.languageInfo = languageInfo;
		this.menu = menu;
		this.customEntityEditorDirector = customEntityEditorDirector;

		// Without resources these three fields stay null until the shorter constructor assigns
		// them.
		if (resources != null)
		{
			vbImage = resources.getVbImage();
			nameResourceKey = resources.getTitleResourceKey();
			tooltipResourceKey = resources.getToolTipResourceKey();
		}

		init();
	}

	public void init()
	{
		initializeCursors();
	}

	private void initializeCursors()
	{
		Toolkit tk = Toolkit.getDefaultToolkit();

		// Both custom cursors put their hotspot at 16,16 of the image.
		grabHandCursor = tk.createCustomCursor(VbImage.HAND.getImage(),new Point(16,16),"grabHand");
		noCursor = tk.createCustomCursor(VbImage.NO.getImage(),new Point(16,16),"no");
		// If a system cursor fails to load, the exception is printed and the field stays null,
		// which setCursor may later hand to the tool assistant.
		try
		{
			copyDropCursor = Cursor.getSystemCustomCursor("CopyDrop.32x32");
		}
		catch (AWTException e)
		{
			e.printStackTrace();
		}
		try
		{
			moveDropCursor = Cursor.getSystemCustomCursor("MoveDrop.32x32");
		}
		catch (AWTException e)
		{
			e.printStackTrace();
		}
	}

	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;


		// The drag preview is drawn at half opacity. The old composite is put back so that later
		// painting is unaffected, and the deep-drag flag follows the Ctrl key at each repaint.
		if (dragHelper != null)
		{
			Composite oldComposite = g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));

			final DragHelperInfo dragHelperInfo = new DragHelperInfo();
			dragHelperInfo.setIsDeepDrag(GlobalKeyManager.getInstance().isControlKeyPressed());
			dragHelper.drawDrag(g2, dragHelperInfo);

			g2.setComposite(oldComposite);
		}

	}


	public void activateTool(Object changedNewValue)
	{
	}

	public void scroll()
	{
		// Only in extended view: the cursor rectangle is turned from active-screen coordinates
		// back into view coordinates before the viewport is scrolled to it.
		if (((BacviewView) currentView).isInExtendedView())
		{
			Rectangle cursorRectangle = ((BacviewView)currentView).getCursorLocationRectangle();
			if (cursorRectangle != null)
			{
				cursorRectangle.setLocation(((BacviewView)currentView).unmakeLocationRelativeToActiveScreen(cursorRectangle.getLocation()));
				scroll(cursorRectangle);
			}
		}
	}

	public void scroll(Rectangle scrollTo)
	{
		toolAssistant.scrollViewport(scrollTo);
	}


	public void mouseDragged(MouseEvent event, Point relativePoint)
	{

		// A drag after a button press moves the button; any other drag handles the selection.
		if (buttonPressed)
		{
			bacviewViewActuator.buttonDrag(relativePoint, ((BacviewView) currentView), this);
			toolAssistant.repaint();
		}
		else
		{
			// Uses the point stored by mousePressed, so a drag only begins when the press itself
			// fell inside the authoring area.
			if (((BacviewView) currentView).isInAuthoringArea(lastRelativeMousePressPoint))
			{

				if (!minimumDragMet)
				{
					// Example: a press at 10,10 and a drag to 13,12 give a distance of about 3.6,
					// so nothing happens; at 13,14 the distance is 5, and startDrag runs from the
					// press point. The flag then stays true until mouseReleased.
					double distanceMoved = lastRelativeMousePressPoint.distance(relativePoint);
					distanceMoved = Math.abs(distanceMoved);
					minimumDragMet = distanceMoved >= MINIMUM_DRAG_DISTANCE;

					if (minimumDragMet)
					{
						dragHelper = bacviewViewActuator.startDrag(lastRelativeMousePressPoint, ((BacviewView) currentView), this);
						setCursor();
					}
				}

				if (minimumDragMet)
				{
					setCursor();
					// When the selection moved, the view follows the text cursor; otherwise it
					// follows the mouse with a 1x1 rectangle.
					boolean selectionMoved = bacviewViewActuator.drag(relativePoint, ((BacviewView) currentView), this);
					if (selectionMoved)
					{
						scroll();
					}
					else
					{
						scroll(new Rectangle(relativePoint.getLocation(), new Dimension(1, 1)));
					}
				}
			}
		}
	}


	public void mouseMoved(MouseEvent event, Point relativePoint)
	{

	}

	public void mouseClicked(MouseEvent event, Point relativePoint)
	{
	}

	public void mouseEntered(MouseEvent event, Point relativePoint)
	{
	}

	public void mouseExited(MouseEvent event, Point relativePoint)
	{
	}

	public void mousePressed(MouseEvent event, Point relativePoint)
	{
		if (currentView == null)
		{
			return;
		}
		lastRelativeMousePressPoint = relativePoint;

		// Cleared on every press so that a right or middle press never reuses an earlier button
		// state.
		buttonPressed = false;

		if (event.getButton() == MouseEvent.BUTTON1)
		{
			// pressButton reports whether a button was hit. On a miss, buttons are released and
			// the cursor start is placed, marked as set only when the press is inside the
			// authoring area.
			buttonPressed = bacviewViewActuator.pressButton(lastRelativeMousePressPoint, ((BacviewView) currentView), this);
			if (!buttonPressed)
			{
				bacviewViewActuator.releaseButtons(((BacviewView)currentView), this);
				boolean setCursor = ((BacviewView) currentView).isInAuthoringArea(relativePoint);
				bacviewViewActuator.setCursorStart(lastRelativeMousePressPoint, setCursor, ((BacviewView) currentView), this);
				setCursor();
			}
		}

		// Focus is taken so that the key handlers below receive typing after a click.
		toolAssistant.requestFocus();
		toolAssistant.repaint();

	}

	public void mouseReleased(MouseEvent event, Point relativePoint)
	{
		// A right-button release opens the popup menu at the event position. Button or drag
		// handling can still follow.
		if (event.getButton() == MouseEvent.BUTTON3 && menu != null)
			menu.show(toolAssistant.getParentComponent(), event.getX(), event.getY());
		if (buttonPressed)
		{
			// The cast assumes the property panel implements ToolLoader, as
			// BacviewToolPropertiesPanel does; reloading makes it show the view after the button
			// action.
			bacviewViewActuator.performButtonAction(((BacviewView)currentView), this);
			((ToolLoader)propertyPanel).load(((BacviewView)currentView));
		}
		else if (minimumDragMet)
		{
			DragHelperInfo dragHelperInfo = new DragHelperInfo();
			// Alt at release makes the drop a copy and Ctrl makes it deep; stopDrag also gets the
			// release point.
			dragHelperInfo.setIsCopyDrag(GlobalKeyManager.getInstance().isAltKeyPressed());
			dragHelperInfo.setIsDeepDrag(GlobalKeyManager.getInstance().isControlKeyPressed());
			bacviewViewActuator.stopDrag(((BacviewView) currentView), this, true, dragHelperInfo, relativePoint);
		}
		// Gesture state is cleared after every release so the next press starts fresh.
		dragHelper = null;
		setCursor();
		toolAssistant.repaint();
		minimumDragMet = false;
		buttonPressed = false;

	}


	public void keyTyped(KeyEvent event)
	{
		// Enter and Backspace have their own actions. Other characters are inserted only when
		// neither Ctrl nor Alt is held, so shortcuts never type text.
		if (event.getKeyChar() == '\n')
		{
			bacviewViewActuator.applyEnterKey(((BacviewView)currentView), this);
		}
		else if (event.getKeyChar() == 127)
		{
			// delete is ignored here
		}
		else if (event.getKeyChar() == '\b')
		{
			bacviewViewActuator.applyBackspaceKey(((BacviewView)currentView), this);
		}
		else if (!GlobalKeyManager.getInstance().isControlKeyPressed() &&
				 !GlobalKeyManager.getInstance().isAltKeyPressed())
		{
			bacviewViewActuator.applyKey(event.getKeyChar(), ((BacviewView)currentView), this);
			scroll();
		}
		toolAssistant.repaint();
	}

	public void keyPressed(KeyEvent event)
	{
		// Base key handling runs before the bacview-specific keys.
		super.keyPressed(event);

		// Shift starts block selection here, and keyReleased stops it.
		if (event.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			bacviewViewActuator.startShiftBlockSelect(((BacviewView) currentView), this);
		}
		else if (event.getKeyCode() == KeyEvent.VK_LEFT)
		{
			bacviewViewActuator.moveCursorLeft(((BacviewView) currentView), this);
			scroll();
		}
		else if (event.getKeyCode() == KeyEvent.VK_RIGHT)
		{
			bacviewViewActuator.moveCursorRight(((BacviewView) currentView), this);
			scroll();
		}
		else if (event.getKeyCode() == KeyEvent.VK_UP)
		{
			bacviewViewActuator.moveCursorUp(((BacviewView) currentView), this);
			scroll();
		}
		else if (event.getKeyCode() == KeyEvent.VK_DOWN)
		{
			bacviewViewActuator.moveCursorDown(((BacviewView) currentView), this);
			scroll();
		}
		else if (event.getKeyCode() == KeyEvent.VK_HOME)
		{
			// Holding Ctrl with Home or End passes allTheWay as true.
			boolean allTheWay = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
			bacviewViewActuator.moveCursorHome(allTheWay, ((BacviewView) currentView), this);
			scroll();
		}
		else if (event.getKeyCode() == KeyEvent.VK_END)
		{
			boolean allTheWay = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
			bacviewViewActuator.moveCursorEnd(allTheWay, ((BacviewView) currentView), this);
			scroll();
		}
		else if (event.getKeyChar() == '+' && (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK)
		{
			bacviewViewActuator.addRow(((BacviewView) currentView), this);
		}
		else if ((event.getKeyCode() == KeyEvent.VK_MINUS || event.getKeyChar() == '-') && (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK)
		{
			bacviewViewActuator.removeRow(((BacviewView) currentView), this);
		}
		else if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// Escape cancels the drag and drops the preview.
			bacviewViewActuator.stopDrag(((BacviewView) currentView), this);
			dragHelper = null;

		}

		// Runs after any key, so pressing Alt mid-drag switches between the move and copy cursors
		// at once.
		setCursor();

		toolAssistant.repaint();
	}

	public void keyReleased(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			bacviewViewActuator.stopShiftBlockSelect(((BacviewView) currentView), this);
			toolAssistant.repaint();
		}
		else if (event.getKeyCode() == KeyEvent.VK_CONTROL)
		{
			// A repaint on Ctrl release updates the deep-drag flag that paint reads.
			toolAssistant.repaint();
		}
		setCursor();
	}

	public void turnOff()
	{
		super.turnOff();

		// On turnOff the cursor start goes back to the origin, not marked as set, and any drag is
		// cancelled.
		bacviewViewActuator.setCursorStart(new Point(0, 0), false, ((BacviewView) currentView), this);
		bacviewViewActuator.stopDrag(((BacviewView) currentView), this);

		dragHelper = null;
		setCursor();
		toolAssistant.repaint();
	}

	private void setCursor()
	{
		// Order of checks: an illegal drop shows the no cursor, then Alt shows copy, otherwise
		// move; with no drag the default pointer is used.
		if (dragHelper != null)
		{
			if (!dragHelper.isLegalDrop())
			{
				toolAssistant.setCursor(noCursor);
			}
			else if (GlobalKeyManager.getInstance().isAltKeyPressed())
			{
				toolAssistant.setCursor(copyDropCursor);
			}
			else if (!GlobalKeyManager.getInstance().isAltKeyPressed())
			{
				toolAssistant.setCursor(moveDropCursor);
			}
		}
		else
		{
			toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}
}
