/*
 * Shows a non-modal dialog for one set of link-service results and, while that dialog is showing,
 * paints each result in a highlight color as a post decorator on the logic block canvas.
 * highlight() stores the program, source block and results, picks a color that no other open
 * highlighter for the same program uses, builds the dialog once, joins a shared static list,
 * registers as an active-program observer, and then shows the dialog. The dialog and the canvas
 * decoration are always switched together through setVisible, so the highlights appear only while
 * the active program and its current logic block are the ones the results came from. close()
 * reverses the registrations, and the shared list is read both to choose colors and to cascade
 * dialog positions.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Handles displaying the highlight results dialog and also
 * the highlighting of the logic block items as the results
 * get painted.
 *
 */
public class LinkResultsHighlighter implements ActiveControlProgramObserver, LogicBlockCanvas.Decorator
{
	private JFrame parent;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private ControlProgramUI controlProgramUI;
	private InternationalizationLord internationalizationLord;

	private JDialog dialog;
	private List<LinkService.Result> currentLogicBlockHighlightedItems;
	private InternationalizedButton closeButton;
	private InternationalizedButton changeColorButton;
	private ControlProgram controlProgram;
	private LogicBlock sourceResultLogicBlock;
	private ColorBlockComponent colorBlockComponent;
	private Color highlightColor;
	/**
	 * Shared by all instances; holds each highlighter from highlight() until close(), and is
	 * filtered by control program when choosing colors and dialog positions.
	 */
	private static List<LinkResultsHighlighter> existingHighlighters = new ArrayList<LinkResultsHighlighter>();

	/**
	 * Pixel step used both for the diagonal cascade of new dialogs and for sliding past a dialog
	 * already at the candidate spot.
	 */
	private static final int DIALOG_LOCATION_OFFSET = 20;
	private static List<Color> colors = new ArrayList<Color>();

	/**
	 * getHighlightColor tries these in list order, so the first entry is the color for a lone
	 * highlighter and the fallback once all nine are taken.
	 */
	static
	{
		colors.add(new Color(208, 208, 104));
		colors.add(new Color(114, 208, 84));
		colors.add(new Color(96, 124, 168));
		colors.add(new Color(156, 124, 208));
		colors.add(new Color(168, 84, 74));
		colors.add(new Color(168, 88, 0));
		colors.add(new Color(88,0,168));
		colors.add(new Color(119,86,49));
		colors.add(new Color(80,168,100));

	}

	public LinkResultsHighlighter(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord)
	{
		this.parent = parent;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.controlProgramUI = controlProgramUI;
		this.internationalizationLord = internationalizationLord;
	}

	public void highlight(List<LinkService.Result> linkServiceResults, ControlProgram controlProgram, LogicBlock sourceResultLogicBlock)
	{
		// controlProgram must be set before getHighlightColor and setupUI run, because both filter
		// the shared list by it.
		this.controlProgram = controlProgram;
		this.sourceResultLogicBlock = sourceResultLogicBlock;

		currentLogicBlockHighlightedItems = linkServiceResults;
		// Runs before setupUI because getInfoPanel builds the swatch from highlightColor, and
		// before this instance joins the list, so only other highlighters' colors count as taken.
		highlightColor = getHighlightColor();
		setupUI();
		// Added only after setupUI, so getLocationForNewDialog cascades against the other
		// highlighters and not against this one.
		existingHighlighters.add(this);
		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
		closeButton.languageInfoChanged(internationalizationLord.getCurrentApplicationLanguageInfo());
		dialog.setTitle(internationalizationLord.getCurrentApplicationLanguageInfo().getText("highlight-connection"));
		setVisible(true);
	}



	private void setupUI()
	{
		// The dialog and its components are built once per instance; a later highlight() call
		// reuses them, including the location chosen the first time.
		if (dialog != null)
		{
			return;
		}

		dialog = new JDialog(parent, false);
		JPanel mainPanel = new JPanel(new BorderLayout());
		dialog.getContentPane().add(mainPanel);


		// Escape anywhere in the dialog goes through close(), the same path as the close button
		// and the window close box.
		dialog.getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				close();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);


		// Default closing is turned off so that the close box also runs close(), which unregisters
		// the observer and the canvas decorator instead of only hiding the window.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.add(getInfoPanel(), BorderLayout.NORTH);
		mainPanel.add(getCloseButtonPanel(), BorderLayout.SOUTH);
		// closeButton is created by getCloseButtonPanel()
		dialog.getRootPane().setDefaultButton(closeButton);

		// pack() replaces this size with the preferred size, and getLocationForNewDialog reads the
		// packed size, so the location has to be computed last.
		dialog.setSize(400, 500);
		dialog.pack();
		dialog.setLocation(getLocationForNewDialog());
	}

	private Component getInfoPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		// The swatch keeps a fixed 20x20 size in the row; changeColor later updates its
		// foreground.
		colorBlockComponent = new ColorBlockComponent(highlightColor);
		Dimension colorBlockSize = new Dimension(20, 20);
		colorBlockComponent.setSize(colorBlockSize);
		colorBlockComponent.setPreferredSize(colorBlockSize);
		colorBlockComponent.setMinimumSize(colorBlockSize);
		colorBlockComponent.setMaximumSize(colorBlockSize);


		LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
		changeColorButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "change-highlight-color")
		{
			public void actionPerformed(ActionEvent e)
			{
				changeColor();
			}
		}, languageInfo);

		panel.add(new JLabel("Highlight color:"));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(colorBlockComponent);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(changeColorButton);

		return panel;
	}

	private Component getCloseButtonPanel()
	{
		LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "clear-connection-highlight")
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		}, languageInfo, 1);


		panel.add(Box.createHorizontalGlue());
		panel.add(closeButton);
		panel.add(Box.createHorizontalGlue());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		return panel;
	}

	/**
	 * Closes the current dialog. Removes it from view. Removes the highlights
	 * from the logic block results.
	 */
	private void close()
	{
		// The observer is removed first so that the hide below is not undone by a later activation
		// event.
		controlProgramViewInfoLord.removeActiveControlProgramObserver(this);
		setVisible(false);
		existingHighlighters.remove(this);
	}

	//
	// ActiveControlProgramObserver methods
	//
	public void availableControlProgramsChanged()
	{
		// Closes for good once the program these results belong to is no longer available.
		if (!controlProgramViewInfoLord.hasControlProgram(controlProgram))
		{
			close();
		}
	}

	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
	{
		if (controlProgramViewInfo == null)
		{
			return;
		}
		ControlProgram newControlProgram = controlProgramViewInfo.getControlProgram();
		LogicBlock newLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
		// Uses reference comparison on both the program and the logic block; on a mismatch the
		// dialog is hidden but stays registered, so switching back to the source block shows it
		// again.
		setVisible(newControlProgram == controlProgram && newLogicBlock == sourceResultLogicBlock);
		if (newControlProgram == null)
		{
			return;
		}

		// The canvas is repainted only when the highlight is now showing.
		if (!dialog.isVisible())
		{
			return;
		}
		controlProgramUI.getLogicBlockCanvas().repaint();
	}
	//
	// End: ActiveControlProgramObserver
	//
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	//
	// LogicBlockCanvas.Decorator methods
	//
	/**
	 * Paints the highlights on the logic block components.
	 */
	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier currentSimulationResultsValueSetIdentifier)
	{
		// Each result's highlightable draws its stronger highlight in this instance's color, with
		// the canvas zoom and the simulation value set passed through.
		for (LinkService.Result result : currentLogicBlockHighlightedItems)
		{
			result.getHighlightable().strongerHighlight(graphics, zoomFactor, highlightColor, currentSimulationResultsValueSetIdentifier);
		}
	}
	//
	// End: LogicBlockCanvas.Decorator
	//
	////////////////////////////////////////////////////////////////////////////

	private void setVisible(boolean isVisible)
	{
		if (isVisible)
		{
			// The decorator is registered only while the dialog is showing, so the highlights
			// never outlive the dialog on screen.
			controlProgramUI.getLogicBlockCanvas().addPostDecorator(this);
			dialog.setVisible(true);
		}
		else
		{
			controlProgramUI.getLogicBlockCanvas().removePostDecorator(this);
			dialog.setVisible(false);
		}
		controlProgramUI.repaint();
	}

	/**
	 * Matches by reference, and includes this instance only once highlight() has added it.
	 */
	private List<LinkResultsHighlighter> getExistingHighlighters(ControlProgram controlProgram)
	{
		List<LinkResultsHighlighter> highlightersForControlProgram = new ArrayList<LinkResultsHighlighter>();
		for (LinkResultsHighlighter linkResultsHighlighter : existingHighlighters)
		{
			if (linkResultsHighlighter.controlProgram == controlProgram)
			{
				highlightersForControlProgram.add(linkResultsHighlighter);
			}
		}
		return highlightersForControlProgram;
	}

	private Point getLocationForNewDialog()
	{
		Dimension dialogSize = dialog.getSize();
		Point topLeft = new Point(0, 0);

		// Starts from the screen position of the top-left corner of the canvas scroll pane.
		SwingUtilities.convertPointToScreen(topLeft, controlProgramUI.getLogicBlockCanvas().getScrollPaneContainingMainComponent());
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

		// If the scroll pane location is not on screen, use the top left of the maximum window bounds.
		if (!isOnScreen(topLeft, dialogSize))
		{
			topLeft = screenBounds.getLocation();
		}

		List<LinkResultsHighlighter> otherLinkResultsHighlighters = getExistingHighlighters(controlProgram);
		// For example, with two other highlighters for this program the first candidate is 60 px
		// right of and below topLeft.
		int initialOffset = (otherLinkResultsHighlighters.size() + 1) * DIALOG_LOCATION_OFFSET;
		Point newLocation = new Point(topLeft.x + initialOffset, topLeft.y + initialOffset);
		int offset = DIALOG_LOCATION_OFFSET;
		// While a visible dialog sits exactly at the candidate, the code steps from topLeft at 40,
		// 60, 80 px and so on, stopping once the spot is free or the dialog would no longer fit on
		// a screen.
		while(isOnOtherDialog(newLocation, otherLinkResultsHighlighters) && isOnScreen(newLocation, dialogSize))
		{
			offset += DIALOG_LOCATION_OFFSET;
			newLocation = new Point(topLeft.x + offset, topLeft.y + offset);
		}

		// If stepping ran off every screen, the dialog goes at topLeft itself, even if another
		// dialog is there.
		if (!isOnScreen(newLocation, dialogSize))
		{
			newLocation = topLeft;
		}
		return newLocation;
	}

	private boolean isOnOtherDialog(Point point, List<LinkResultsHighlighter> list)
	{
		for (LinkResultsHighlighter linkResultsHighlighter : list)
		{
			// Only an exact match of top-left points counts as overlap, and isVisible is checked
			// first so hidden dialogs neither block a spot nor get asked for a screen location.
			if(linkResultsHighlighter.dialog.isVisible() && linkResultsHighlighter.dialog.getLocationOnScreen().equals(point))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the whole dialog rectangle fits inside the usable area of a single screen device;
	 * a dialog spanning two monitors counts as off screen.
	 */
	private boolean isOnScreen(Point currentTopLeft, Dimension dialogSize)
	{
		Toolkit kit = Toolkit.getDefaultToolkit();
		GraphicsDevice[] graphicsDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (int i = 0; i < graphicsDevices.length; i++)
		{
			GraphicsDevice graphicsDevice = graphicsDevices[i];
			GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
			Insets insets = kit.getScreenInsets(graphicsConfiguration);
			Rectangle bounds = graphicsConfiguration.getBounds();
			// Insets such as taskbars are subtracted; for example, a 1920x1080 screen at the
			// origin with a 40 px bottom inset gives a usable area of (0, 0, 1920, 1040).
			int displayX = bounds.x + insets.left;
			int displayY = bounds.y + insets.top;
			int displayWidth = bounds.width - (insets.left + insets.right);
			int displayHeight = bounds.height - (insets.top + insets.bottom);
			Rectangle screen = new Rectangle(displayX, displayY, displayWidth, displayHeight);
			if (screen.contains(currentTopLeft.x, currentTopLeft.y, dialogSize.width, dialogSize.height))
			{
				return true;
			}
		}
		return false;
	}

	private Color getHighlightColor()
	{
		List<LinkResultsHighlighter> list = getExistingHighlighters(controlProgram);
		if (list.isEmpty())
		{
			// first highlighter, just use default color
			return colors.get(0);
		}

		// Returns the first palette color that no highlighter for this program is using;
		// Color.equals is used, so a custom color that equals a palette entry also marks it as
		// taken.
		for (Color color : colors)
		{
			if (!isUsingColor(color, list))
			{
				return color;
			}
		}
		// All nine are in use, so the first color is reused.
		return colors.get(0);
	}

	private boolean isUsingColor(Color color, List<LinkResultsHighlighter> list)
	{
		for (LinkResultsHighlighter linkResultsHighlighter : list)
		{
			if (color.equals(linkResultsHighlighter.highlightColor))
			{
				return true;
			}
		}
		return false;
	}

	private void changeColor()
	{
		// A null result means the chooser was cancelled, and the current color is kept.
		Color newColor = JColorChooser.showDialog(dialog, "Select A Color", highlightColor);
		if (newColor == null)
		{
			return;
		}
		highlightColor = newColor;
		colorBlockComponent.setForeground(highlightColor);
		// The repaint makes the canvas redraw through paintDecorator with the new color.
		controlProgramUI.repaint();
	}
}
