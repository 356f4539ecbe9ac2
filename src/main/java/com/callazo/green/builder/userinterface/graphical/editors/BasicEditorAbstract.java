/*
 * Gives the floating-window editors a common JPanel base. One shared listener funnels Enter key
 * presses, focus loss, action, document, property and settled list-selection events into the
 * subclass's valuesChanged. The class keeps the initialized flag, the View, the popup menu and the
 * LanguageInfo, and builds language-specific validators when a popup menu is supplied. It also
 * offers static sizing helpers for fields and labels, image and all-files choosers' filters, and
 * combo-box item lists loaded through BuilderUtilities.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.common.validators.CJVPathValidator;
import com.callazo.green.builder.common.validators.FacetInstanceCategoryValidator;
import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.dluux.TitleValuePair;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewPreviewTextValidator;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;

/**
 * <p>Title: BasicEditorAbstract</p>
 * <p>Description: Basic abstract class for Floating-window dialogs used within viewbuilder.</p>
 * This class should never be modified by adding UI elements in these classes.  UI elements should be created
 * in the class declaration for each editor.
 */
public abstract class BasicEditorAbstract extends JPanel implements BasicEditor
{
	/** default minimum sizes for components */
	public static int STANDARD_COMPONENT_HEIGHT = 22;
	/** padding to be used around components */
	public static final int COMPONENT_PADDING = 5;

	/**
	 * Subclasses register this one instance on their controls so that every kind of change reaches
	 * valuesChanged.
	 */
	protected ValueChangeListener valueChangeListener = new ValueChangeListener();

	protected CJVPathValidator cjvPathValidator;
	protected GQLExpressionValidator gqlExpressionValidator;
	protected TouchViewPreviewTextValidator touchViewPreviewTextValidator = new TouchViewPreviewTextValidator();
	protected FacetInstanceCategoryValidator facetInstanceCategoryValidator;

	protected boolean initialized = false;
	protected View view;
	protected JPopupMenu popupMenu;
	protected LanguageInfo languageInfo;

	protected BasicEditorAbstract()
	{
	}

	protected BasicEditorAbstract(LanguageInfo info)
	{
		languageInfo = info;
	}

	/**
	 * Only this constructor creates the path, expression and category validators. With the other
	 * two constructors those fields stay null, while the preview-text validator is always created.
	 */
	protected BasicEditorAbstract(JPopupMenu setExpressionPopupMenu, LanguageInfo info)
	{
		this(info);
		popupMenu = setExpressionPopupMenu;
		cjvPathValidator = new CJVPathValidator(info);
		gqlExpressionValidator = new GQLExpressionValidator(info);
		facetInstanceCategoryValidator = new FacetInstanceCategoryValidator(info);
	}

	public abstract void initialize();

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Subclasses call this at the end of initialize so that isInitialized reports true from then
	 * on. Nothing resets it.
	 */
	protected void setInitialized()
	{
		this.initialized = true;
	}

	public View getView()
	{
		return view;
	}

	/**
	 * <p>Title: ValueChangeListener</p>
	 * <p>Description: listener for actions that indicate values have changed</p>
	 */
	public class ValueChangeListener implements ActionListener, KeyListener, FocusListener, DocumentListener, PropertyChangeListener
	{

		public ValueChangeListener()
		{
		}

		/**
		 *
		 * @param e KeyEvent
		 */
		public void keyPressed(KeyEvent e)
		{
			// Only Enter counts as a commit. Other keys are ignored here and are picked up by the
			// document or focus events.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				valuesChanged(e.getSource());
			}
		}

		/**
		 *
		 * @param e KeyEvent
		 */
		public void keyReleased(KeyEvent e)
		{
		}

		/**
		 *
		 * @param e KeyEvent
		 */
		public void keyTyped(KeyEvent e)
		{
		}

		/**
		 *
		 * @param e FocusEvent
		 */
		public void focusLost(FocusEvent e)
		{
			// Leaving a field counts as a change even if its value did not change.
			valuesChanged(e.getSource());
		}

		/**
		 *
		 * @param e FocusEvent
		 */
		public void focusGained(FocusEvent e)
		{
		}

		/**
		 *
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e)
		{
			valuesChanged(e.getSource());
		}

		/**
		 *
		 * @param evt ListSelectionEvent
		 */
		public void valueChanged(ListSelectionEvent evt)
		{
			// This skips the intermediate events fired while a selection is being dragged, so
			// valuesChanged runs once when the selection settles.
			if (!evt.getValueIsAdjusting())
			{
				valuesChanged(evt.getSource());
			}
		}

		public void insertUpdate(DocumentEvent e)
		{
			// The DocumentEvent itself is passed rather than a component, so valuesChanged must
			// accept it as the changed object.
			valuesChanged(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			valuesChanged(e);
		}

		public void changedUpdate(DocumentEvent e)
		{
			valuesChanged(e);
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			valuesChanged(evt.getSource());
		}
	}

	/**
	 * getInterface
	 *
	 * @return JComponent
	 */
	public JComponent getInterface()
	{
		return this;
	}

	/**
	 * getHelp
	 *
	 * @return String
	 */
	public String getHelp()
	{
		return HelpLinks.HELP_LINK_DEFAULT.toString();
	}

	/**
	 * <p/>
	 *
	 * @param comp JComponent
	 */
	public static void sizeField(JComponent comp)
	{
		// The field can stretch to any width but stays fixed at STANDARD_COMPONENT_HEIGHT. That
		// field is public and not final, so changing it affects every later sizing call.
		comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, STANDARD_COMPONENT_HEIGHT));
		comp.setMinimumSize(new Dimension(0, STANDARD_COMPONENT_HEIGHT));
	}

	/**
	 * <p/>
	 *
	 * @param comp JLabel
	 */
	public static void sizeLabel(JLabel comp)

	{
		// Preferred, minimum and maximum sizes are all pinned, so layouts can neither stretch nor
		// shrink the label. Text set after this call is not measured again.
		int height = STANDARD_COMPONENT_HEIGHT;
		int width = getWidthForText(comp.getText(), comp);
		Dimension dim = new Dimension(width, height);
		comp.setPreferredSize(dim);
		comp.setMinimumSize(dim);
		comp.setMaximumSize(dim);
	}

	/**
	 * width of the text in the component's font plus a small margin; 0 for null or empty text
	 */
	public static int getWidthForText(String s, JComponent comp)
	{
		int width = 0;
		if (s != null && s.length() > 0)
		{
			FontMetrics fontMetrics = comp.getFontMetrics(comp.getFont());
			// For example, text measuring 40 pixels in the component's font gives a width of 46.
			width = fontMetrics.stringWidth(s) + 6;
		}
		return width;
	}

	protected class ImagesFileFilter extends FileFilter
	{
		private String name = "Images";

		public ImagesFileFilter()
		{
		}

		public boolean accept(File f)
		{
			// Directories are accepted so that the file chooser can still navigate into folders.
			if (f.isDirectory())
			{
				return true;
			}

			// The name is lowercased so that, for example, PHOTO.PNG also matches.
			String extension = f.getName().toLowerCase();

			return (extension.endsWith(".gif") || extension.endsWith(".jpg") || extension.endsWith(".jpeg") || extension.endsWith(".png"));
		}

		public String getDescription()
		{
			return name;
		}
	}

	protected class AllFileFilter extends FileFilter
	{
		private String name = "All Files";

		public AllFileFilter()
		{
		}

		public boolean accept(File f)
		{
			return true;
		}

		public String getDescription()
		{
			return name;
		}
	}

	protected LanguageInfo getLanguageInfo()
	{
		return languageInfo;
	}

	/**
	 * The list is rebuilt on every call and holds only each choice's stored value, without its
	 * display title.
	 */
	protected List getPathPropertyComboBoxItems(LanguageInfo languageInfo)
	{
		List pathPropertyTypes = new ArrayList();
		for (Iterator nameChoicesIt = BuilderUtilities.loadPathProperties(languageInfo).iterator(); nameChoicesIt.hasNext();)
		{
			BuilderUtilities.ReferenceNameChoice rnc = (BuilderUtilities.ReferenceNameChoice)nameChoicesIt.next();
			pathPropertyTypes.add(rnc.getStoredValue());
		}
		return pathPropertyTypes;
	}

	private List previewTextChoices = null;

	protected List getPreviewTextComboBoxItems(LanguageInfo languageInfo)
	{
		// The list is built on the first call and cached for the life of the editor. Later calls
		// return the same list and ignore their languageInfo argument.
		if (previewTextChoices == null)
		{
			previewTextChoices = new Vector();
			for (Iterator nameChoicesIt = BuilderUtilities.loadPreviewTextChoices(languageInfo).iterator(); nameChoicesIt.hasNext();)
			{
				BuilderUtilities.ReferenceNameChoice rnc = (BuilderUtilities.ReferenceNameChoice)nameChoicesIt.next();
				// Each entry pairs the choice's display text with its stored value, so a combo box
				// can show the one and save the other.
				TitleValuePair titleValuePair = new TitleValuePair(rnc.toString(), rnc.getStoredValue());
				previewTextChoices.add(titleValuePair);
			}
		}
		return previewTextChoices;
	}

	public String getTitleResourceKey()
	{
		// Each editor must override this. A call on an editor that does not override it always
		// fails with this exception.
		throw new RuntimeException("This method cannot be called on 'this' editor until it is overridden in 'this' editors class declaration!");	
	}
}
