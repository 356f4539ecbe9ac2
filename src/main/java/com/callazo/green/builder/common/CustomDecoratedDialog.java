/*
 * Builds an undecorated Swing dialog that paints its own frame: a gradient title bar holding the
 * title, an optional icon and a hide button, above a content panel that callers reach through
 * getContentPane. Dragging the title bar moves the dialog. Dragging within twice the border width
 * of an edge resizes it through one of nine Resizer objects chosen by getResizer. Window focus
 * swaps the title bar colours and the hide button icon. hideWindow and showWindow change
 * visibility first and then tell every registered DialogHideShowListener, while the window's own
 * close request does nothing.
 */
package com.callazo.green.builder.common;

import com.callazo.green.common.BuilderTitleBarButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

public class CustomDecoratedDialog extends JDialog
{
	/**
	 * Also sets the glass pane's cursor, so the cursor still holds where a visible glass pane
	 * covers the dialog.
	 */
	public void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);
		getGlassPane().setCursor(cursor);
	}

	private JPanel mainPanel = null;
	private GradientPanel titleBarPanel = new GradientPanel();
	private JLabel titleLabel = null;
	private JPanel contentPanel = null;
	private BuilderTitleBarButton hideWindowButton = null;
	/**
	 * A 1-pixel grey outer line plus a 3-pixel inner line give insets of 4 on every side;
	 * getResizer doubles these, so the resize zone is 8 pixels deep.
	 */
	private Border mainBorder = BorderFactory.createCompoundBorder(new LineBorder(new Color(128, 128, 128), 1), new LineBorder(SystemColor.control, 3));

	/**
	 * Lets BoxLayout shrink the content panel all the way down when the dialog is made very small.
	 */
	private final static Dimension ZERO_DIMENSION = new Dimension(0, 0);

	//North, south, east and west constant numbers
	private static final int NORTH = 1;
	/**
	 * The values are chosen so each pairing of one vertical and one horizontal edge gives a
	 * distinct sum: 1+3=4, 2+3=5, 1+6=7, 2+6=8.
	 */
	private static final int SOUTH = 2;
	private static final int WEST = 3;
	private static final int EAST = 6;

	//Array of resizers for drag resizing
	private Resizer resizers[] = {new Resizer(), new NorthResizer(), new SouthResizer(), new WestResizer(), new NorthWestResizer(), new
			SouthWestResizer(), new EastResizer(), new NorthEastResizer(), new SouthEastResizer()};

	/**
	 * DialogHideShowListener interface. Classes implementing this
	 * interface and added to a CustomDecoratedDialog will have their
	 * windowHiding and windowShowing methods called when the
	 * CustomDecoratedDialog is hidden and shown.
	 *
	 */
	public interface DialogHideShowListener
	{
		/**
		 * The CustomDecoratedDialog has started showing.
		 */
		public void windowShowing();

		/**
		 * The CustomDecoratedDialog has started hiding.
		 */
		public void windowHiding();
	}


	/**
	 * A vector of classes that are listening to this dialog to be
	 * apraised if this dialog has been hidden/shown.
	 */
	private Vector dialogHideShowListeners = new Vector();

	/**
	 * Add a DialogHideShowListener to this dialog. The
	 * DialogHideShowListener will be notified about hide/show
	 * activity of this dialog.
	 *
	 * @param listener
	 */
	public void addDialogHideShowListener(DialogHideShowListener listener)
	{
		// The same listener may be added twice and is then notified twice.
		dialogHideShowListeners.add(listener);
	}


	/**
	 * Remove a DialogHideShowListener from this dialog.
	 *
	 * @param listener
	 */
	public void removeDialogHideShowListener(DialogHideShowListener listener)
	{
		// Removes only the first matching entry, so a listener added twice stays registered once.
		dialogHideShowListeners.remove(listener);
	}


	/**
	 * Notify all registered DialogHideShowListeners that this dialog
	 * is now hiding/showing.
	 *
	 * @param hiding    -- whether this dialog is hiding or showing.
	 */
	public void notifyDialogHideShowListeners(boolean hiding)
	{
		// Listeners are called in order of registration; a listener must not add or remove
		// listeners from inside its callback, because the Vector's iterator fails fast on such
		// changes.
		if (hiding)
		{
			for (Object dialogHideShowListener : dialogHideShowListeners)
			{
				((DialogHideShowListener) dialogHideShowListener).windowHiding();
			}
		}
		else
		{
			for (Object dialogHideShowListener : dialogHideShowListeners)
			{
				((DialogHideShowListener) dialogHideShowListener).windowShowing();
			}
		}
	}


	public CustomDecoratedDialog(JFrame owner, String title)
	{
		// Delegates with no icon, so the title label shows text only.
		this(owner, title, null);
	}

	public CustomDecoratedDialog(Window owner, String title, ImageIcon icon)
	{
		super(owner, title);
		// Must come before the dialog becomes displayable, since Swing refuses to change the
		// decoration after that.
		setUndecorated(true);
		init(icon);
		// One listener object handles both press and motion events, so the point and resizer it
		// records on press carry over into the drag.
		ResizeMouseListener rml = new ResizeMouseListener();
		super.getRootPane().addMouseListener(rml);
		super.getRootPane().addMouseMotionListener(rml);
		// super.getContentPane is the real content pane; the overridden getContentPane returns
		// contentPanel, which sits inside mainPanel and is null until init has run.
		super.getContentPane().add(mainPanel);
	}

	private void init(ImageIcon icon)
	{
		mainPanel = new JPanel();
		mainPanel.setBorder(mainBorder);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		// Close requests from the window system are ignored; hiding goes through the hide button
		// and hideWindow, so listeners are told.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The drag adapter is attached only to the title bar, so presses elsewhere are left to the
		// resize listener on the root pane.
		DragWindowAdapter dwa = new DragWindowAdapter(this);
		titleBarPanel.addMouseListener(dwa);
		titleBarPanel.addMouseMotionListener(dwa);
		setupFocusListeners();

		// Added before the content panel so the Y-axis BoxLayout places the title bar on top.
		mainPanel.add(getDecoratedTitleBar(icon));

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		contentPanel.setMinimumSize(ZERO_DIMENSION);
		mainPanel.add(contentPanel);

	}

	private JPanel getDecoratedTitleBar(ImageIcon icon)
	{
		titleBarPanel.setLayout(new BoxLayout(titleBarPanel, BoxLayout.X_AXIS));
		// Reads the title given to the constructor; later titles reach the label through the
		// overridden setTitle.
		titleLabel = new JLabel(getTitle());
		if (icon != null)
		{
			titleLabel.setIcon(icon);
		}
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		Font titleFont = titleLabel.getFont();
		titleLabel.setFont(titleFont.deriveFont(Font.BOLD));
		titleLabel.setForeground(Color.white);

		AbstractAction hideAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				hideWindow();
			}
		};
		hideWindowButton = new BuilderTitleBarButton(hideAction);
		// Starts with the unfocused icon; the focus listener replaces it once focus events arrive.
		hideWindowButton.setIcon(VbImage.IMAGE_HIDE_WINDOW_UNFOCUSED.getIcon());

		titleBarPanel.setAlignmentX(LEFT_ALIGNMENT);
		titleBarPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 2, 3));
		return buildTitleBarPanel();
	}

	private JPanel buildTitleBarPanel()
	{
		// Cleared first so a repeated call does not add the label and buttons a second time.
		titleBarPanel.removeAll();
		titleBarPanel.add(titleLabel);
		// The glue takes the spare width and pushes the button panel to the right edge.
		titleBarPanel.add(Box.createHorizontalGlue());
		titleBarPanel.add(buildButtonPanel());
		return titleBarPanel;
	}

	private JPanel buildButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setAlignmentX(1.0f);
		// Transparent so the title bar gradient shows behind the button.
		buttonPanel.setOpaque(false);
		buttonPanel.add(hideWindowButton.getTheButton());
		return buttonPanel;
	}

	public void hideWindow()
	{
		// Visibility changes before listeners run, so during windowHiding the dialog is already
		// hidden; showWindow keeps the same order.
		setVisible(false);
		notifyDialogHideShowListeners(true);
	}

	public void showWindow()
	{
		setVisible(true);
		notifyDialogHideShowListeners(false);
	}

	private void setupFocusListeners()
	{
		addWindowFocusListener(new WindowFocusListener()
		{
			public void windowGainedFocus(WindowEvent event)
			{
				// Focus changes swap both the gradient colours and the button icon, keeping the
				// two in step.
				titleBarPanel.paintFocusedGradient();
				hideWindowButton.setIcon(VbImage.IMAGE_HIDE_WINDOW_FOCUSED.getIcon());
			}

			public void windowLostFocus(WindowEvent event)
			{
				titleBarPanel.paintUnfocusedGradient();
				hideWindowButton.setIcon(VbImage.IMAGE_HIDE_WINDOW_UNFOCUSED.getIcon());
			}
		});
	}

	/**
	 * Picks the resizer for a point on the root pane. The edges near the point
	 * add up to an index into the resizers array (north 1, south 2, west 3, east 6).
	 */
	protected Resizer getResizer(int x, int y)
	{
		// With 4-pixel insets the zone is 8 pixels: on a 400x300 root pane, (5,100) gives 3
		// (west), (395,295) gives 2+6=8 (south-east), and (200,150) gives 0, the resizer that does
		// nothing.
		int width = getRootPane().getWidth();
		int height = getRootPane().getHeight();
		Insets insets = mainBorder.getBorderInsets(getRootPane());
		int index = 0;
		if (y <= insets.top * 2)
		{
			index += NORTH;
		}
		if (y >= height - insets.bottom * 2)
		{
			index += SOUTH;
		}
		if (x <= insets.left * 2)
		{
			index += WEST;
		}
		if (x >= width - insets.right * 2)
		{
			index += EAST;
		}
		// Sums past the last slot, such as west plus east (9) on a pane at most 16 pixels wide,
		// fall back to the idle resizer.
		if (index >= resizers.length)
		{
			index = 0;
		}
		return resizers[index];
	}


	/**
	 * Moves the dialog so that the point pressed on the title bar stays under the pointer.
	 */
	private class DragWindowAdapter extends MouseAdapter implements MouseMotionListener
	{

		private JDialog theDialog;
		private int mousePrevX;
		private int mousePrevY;
		private int frameX;
		private int frameY;

		public DragWindowAdapter(JDialog theDialog)
		{
			this.theDialog = theDialog;
		}

		public void mousePressed(final MouseEvent e)
		{
			super.mousePressed(e);

			int X = e.getX();
			int Y = e.getY();
			this.mousePrevX = X;
			this.mousePrevY = Y;
			//don't do anything until Dialog moves.
			this.frameX = 0;
			this.frameY = 0;
		}

		public void mouseDragged(final MouseEvent e)
		{
			int X = e.getX();
			int Y = e.getY();
			int MsgX = this.theDialog.getX();
			int MsgY = this.theDialog.getY();

			// Determine how much the mouse moved since the initial click
			int moveX = X - this.mousePrevX;
			int moveY = Y - this.mousePrevY;
			if (moveX == 0 && moveY == 0)
			{
				return;
			}
			// This leaves the anchor at the press point; because the title bar moves with the
			// dialog, the pointer's offset from that point is the distance still to move.
			this.mousePrevX = X - moveX;
			this.mousePrevY = Y - moveY;
			//Don't move until Dialog moves.

			if (this.frameX == MsgX && this.frameY == MsgY)
			{
				// An event that arrives after the dialog has reached the last position set only
				// clears frameX and frameY; the next event moves it again. A dialog at (0,0) also
				// matches the cleared values, so its first drag event only clears them.
				this.frameX = 0;
				this.frameY = 0;
			}
			else
			{
				// Example: pressed at (10,5), event at (14,7), dialog at (100,100): the move is
				// (4,2) and the dialog goes to (104,102).
				int newFrameX = MsgX + moveX;
				int newFrameY = MsgY + moveY;
				this.frameX = newFrameX;
				this.frameY = newFrameY;
				this.theDialog.setLocation(newFrameX, newFrameY);
			}
		}

		public void mouseMoved(final MouseEvent e)
		{
		}

	}


	/**
	 * Mouse and MouseMotionListener on the root pane that sets the resize cursor
	 * near the border and resizes the dialog while dragging.
	 */
	private class ResizeMouseListener extends MouseInputAdapter
	{
		/**
		 * Non-null only between press and release, which marks a resize drag in progress.
		 */
		private Resizer resizer = null;
		private int x, y;

		public void mouseEntered(MouseEvent ev)
		{
			getRootPane().setCursor(getResizer(ev.getX(), ev.getY()).getCursor());
		}

		public void mouseMoved(MouseEvent ev)
		{
			getRootPane().setCursor(getResizer(ev.getX(), ev.getY()).getCursor());
		}

		public void mousePressed(MouseEvent ev)
		{
			x = ev.getX();
			y = ev.getY();
			// Chosen once on press, so the edge being dragged stays the same while the pointer
			// strays off it.
			resizer = getResizer(x, y);
		}

		public void mouseDragged(MouseEvent ev)
		{
			if (resizer != null)
			{
				int deltaX = ev.getX() - x; //Find the change in the x position
				int deltaY = ev.getY() - y; //Find the change in the y position
				int oldX = getX();
				int oldY = getY();
				resizer.resize(CustomDecoratedDialog.this, deltaX, deltaY);
				//x and y need to be modified since when dragging against the edges
				//the resizing stops and the dialog doesn't move, but the mouse will
				//so then the delta changes and w/o modifying x and y from the mouse
				//events will cause the dialog to "jump" to the current delta

				x = ev.getX() - (getX() - oldX);
				// Example: pressing the west edge at x=2 and dragging to x=-8 gives deltaX -10;
				// the dialog moves left by 10, so x becomes -8-(-10)=2, the same spot on the moved
				// dialog. If the minimum width blocks the change, the dialog stays put and x
				// becomes -8.
				y = ev.getY() - (getY() - oldY);
				validate();
				repaint();
			}
		}

		public void mouseReleased(MouseEvent ev)
		{
			resizer = null;
		}

		public void mouseExited(MouseEvent ev)
		{
			// During a drag the resize cursor is kept even after the pointer leaves the root pane.
			if (resizer == null)
			{
				getRootPane().setCursor(Cursor.getDefaultCursor());
			}
		}
	}


	/**
	 * Default resizer: keeps the dialog's cursor and does not resize.
	 */
	private class Resizer
	{

		/**
		 * A side changes only if its new length is strictly above 50 pixels; a step that would
		 * reach 50 or less is dropped whole rather than clamped.
		 */
		protected Dimension minimumSize = new Dimension(50, 50);

		public Cursor getCursor()
		{
			// Returns the dialog's own cursor, so the interior shows whatever cursor the dialog
			// has.
			return CustomDecoratedDialog.this.getCursor();
		}

		/**
		 * Presses in the interior select this resizer, so dragging there changes nothing.
		 */
		public void resize(Component component, int deltaX, int deltaY)
		{
		}
	}


	private class NorthResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getHeight() - deltaY > minimumSize.getHeight())
			{
				// The top moves by deltaY while the height shrinks by the same amount, so the
				// bottom edge stays where it was.
				component.setBounds(component.getX(), component.getY() + deltaY, component.getWidth(), component.getHeight() - deltaY);
			}
		}
	}

	private class SouthResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getHeight() + deltaY > minimumSize.getHeight())
			{
				component.setBounds(component.getX(), component.getY(), component.getWidth(), component.getHeight() + deltaY);
			}
		}
	}

	private class WestResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getWidth() - deltaX > minimumSize.getWidth())
			{
				// The left side moves by deltaX while the width shrinks by the same amount, so the
				// right edge stays where it was.
				component.setBounds(component.getX() + deltaX, component.getY(), component.getWidth() - deltaX, component.getHeight());
			}
		}
	}

	private class EastResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getWidth() + deltaX > minimumSize.getWidth())
			{
				component.setBounds(component.getX(), component.getY(), component.getWidth() + deltaX, component.getHeight());
			}
		}
	}


	private class NorthWestResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			// Width and height are handled by separate setBounds calls, the second reading the
			// bounds left by the first, so one axis can change while the other is blocked.
			if (component.getWidth() - deltaX > minimumSize.getWidth())
			{
				component.setBounds(component.getX() + deltaX, component.getY(), component.getWidth() - deltaX, component.getHeight());
			}
			if (component.getHeight() - deltaY > minimumSize.getHeight())
			{
				component.setBounds(component.getX(), component.getY() + deltaY, component.getWidth(), component.getHeight() - deltaY);
			}
		}
	}

	private class SouthWestResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getWidth() - deltaX > minimumSize.getWidth())
			{
				component.setBounds(component.getX() + deltaX, component.getY(), component.getWidth() - deltaX, component.getHeight());
			}
			if (component.getHeight() + deltaY > minimumSize.getHeight())
			{
				// As with north-west, each axis is tested and applied on its own.
				component.setBounds(component.getX(), component.getY(), component.getWidth(), component.getHeight() + deltaY);
			}
		}
	}

	private class NorthEastResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getWidth() + deltaX > minimumSize.getWidth())
			{
				component.setBounds(component.getX(), component.getY(), component.getWidth() + deltaX, component.getHeight());
			}
			if (component.getHeight() - deltaY > minimumSize.getHeight())
			{
				component.setBounds(component.getX(), component.getY() + deltaY, component.getWidth(), component.getHeight() - deltaY);
			}
		}
	}

	private class SouthEastResizer extends Resizer
	{

		public Cursor getCursor()
		{
			return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
		}

		public void resize(Component component, int deltaX, int deltaY)
		{
			if (component.getWidth() + deltaX > minimumSize.getWidth())
			{
				component.setBounds(component.getX(), component.getY(), component.getWidth() + deltaX, component.getHeight());
			}
			if (component.getHeight() + deltaY > minimumSize.getHeight())
			{
				component.setBounds(component.getX(), component.getY(), component.getWidth(), component.getHeight() + deltaY);
			}
		}
	}


	@Override
	public Container getContentPane()
	{
		// Code that adds to the content pane reaches contentPanel with its BorderLayout, below the
		// title bar.
		return contentPanel;
	}

	@Override
	public void setTitle(String newTitle)
	{
		// Only the label changes; the dialog's own title is left alone, so getTitle keeps
		// returning the constructor's title.
		titleLabel.setText(newTitle);
	}

	@Override
	public boolean isDoubleBuffered()
	{
		return true;
	}




	/**
	 * Class representing a gradient filled title bar on a panel
	 */
	private class GradientPanel extends JPanel
	{
		private Color FOCUSED_INNER_GRADIENT_COLOR = new Color(110, 138, 193);
		private Color FOCUSED_OUTER_GRADIENT_COLOR = new Color(97, 123, 182);
		private Color UNFOCUSED_INNER_GRADIENT_COLOR = new Color(193, 189, 182);
		private Color UNFOCUSED_OUTER_GRADIENT_COLOR = new Color(167, 164, 157);

		/**
		 * The focused colours apply until the first focus event arrives.
		 */
		private Color innerGradientColor = FOCUSED_INNER_GRADIENT_COLOR;
		private Color outerGradientColor = FOCUSED_OUTER_GRADIENT_COLOR;

		public GradientPanel()
		{
		}

		public void paintFocusedGradient()
		{
			innerGradientColor = FOCUSED_INNER_GRADIENT_COLOR;
			outerGradientColor = FOCUSED_OUTER_GRADIENT_COLOR;
			repaint();
		}

		public void paintUnfocusedGradient()
		{
			innerGradientColor = UNFOCUSED_INNER_GRADIENT_COLOR;
			outerGradientColor = UNFOCUSED_OUTER_GRADIENT_COLOR;
			repaint();
		}

		@Override
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			// With cyclic set, the colour runs from outer at the top to inner at half the height
			// (integer division), then mirrors back to outer at the bottom.
			GradientPaint gp = new GradientPaint(
					0f, 0f, outerGradientColor,
					0f, getBounds().height / 2, innerGradientColor,
					true);
			g2.setPaint(gp);
			Rectangle rec = this.getVisibleRect();
			// Only the visible part of the panel is filled.
			g2.fillRect(rec.x, rec.y, rec.width, rec.height);
			g2.setColor(Color.BLACK);
			g2.setPaintMode();
			// Paints the title label and button panel over the freshly filled gradient.
			paintChildren(g2);
		}
	}






}
