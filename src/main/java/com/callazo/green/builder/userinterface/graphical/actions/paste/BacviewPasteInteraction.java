/*
 * Pastes clipboard content into a BACview screen in two phases: paste builds a screen from the
 * clipboard and starts a drag, and drop later commits it through the paste actuator. It first
 * tries the builder's own clipboard format. Those bytes are written to the paste serialization
 * file and read back as a view through the serialization director. When that yields nothing, it
 * falls back to plain clipboard text, split into rows no wider than the display's column count.
 * The selected cells become a drag helper, and paint, update, drop and stop all act on that
 * helper.
 */
package com.callazo.green.builder.userinterface.graphical.actions.paste;

import com.callazo.green.builder.foundation.DragInteraction;
import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.BacviewPasteActuator;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewCellPosition;
import com.callazo.green.builder.foundation.view.bacview.BacviewCellRange;
import com.callazo.green.builder.foundation.view.bacview.BacviewRow;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.GridCell;
import com.callazo.green.builder.userinterface.graphical.interaction.PasteSerializerInteraction;
import com.callazo.green.builder.userinterface.graphical.tools.DragTool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Pastes clipboard content into a BACview screen by dragging it into place.
 */
public class BacviewPasteInteraction implements PasteInteraction, DragInteraction
{
	private BacviewPasteActuator bacviewPasteActuator;
	private SerializationDirector serializationDirector;
	private ViewDirector viewDirector;
	private LanguageInfo languageInfo;
	/**
	 * Set by paste and cleared by drop unless state is retained; while null, paint and stop do
	 * nothing, update accepts any point and drop pastes nothing.
	 */
	private DragHelper dragHelper;
	/**
	 * Returned by getViewType, which PasteAction uses as the key for this interaction.
	 */
	private Class viewType;
	private ToolBox toolBox;
	/**
	 * Target of the most recent paste; drop pastes into this view.
	 */
	private BacviewView bacviewView;

	public BacviewPasteInteraction(Class viewType, BacviewPasteActuator bacviewPasteActuator, ToolBox toolBox,
				SerializationDirector serializationDirector,
				ViewDirector viewDirector, LanguageInfo languageInfo)
	{
		this.viewType = viewType;
		this.bacviewPasteActuator = bacviewPasteActuator;
		this.toolBox = toolBox;
		this.serializationDirector = serializationDirector;
		this.viewDirector = viewDirector;
		this.languageInfo = languageInfo;
	}

	/**
	 *  Gets the viewType attribute of the BacviewPasteInteraction object
	 *
	 * @return   The viewType value
	 */
	public Class getViewType()
	{
		return viewType;
	}

	public void paste(View view, boolean mergeLayers)
	{
		// Throws ClassCastException for any view that is not a BacviewView.
		bacviewView = (BacviewView) view;

		BacviewScreen screen = getCopiedBacviewScreen(view,
				viewDirector, languageInfo);
		// Serialized builder content takes priority; text is parsed only when none is available or
		// the target view cannot accept it.
		if (screen == null){
			screen = getText(view);//try to get the text from the system copy buffer
		}
		if (screen != null)
		{
			// Only the selected cells are dragged; for text from getText the whole parsed content
			// is selected.
			GridCell[][] contentModel = screen.getSelectedCellModel();
			dragHelper = bacviewView.getDragHelper(contentModel);
			// Activating the drag tool with this interaction starts the drag; nothing is pasted
			// until drop.
			toolBox.getTool(DragTool.class).activateTool(this);
		}
	}

	public BacviewScreen getCopiedBacviewScreen(View targetView, ViewDirector viewDirector, LanguageInfo lookup)
	{

		// Null when the clipboard holds no data in the builder's entity flavor.
		byte result[] = ClipboardAssistant.getByteArrayFromClipboard(EntityClipboard.dataFlavor);
		if (result == null)
		{
			return null;
		}
		PasteSerializerInteraction pasteSerializerInteraction = new PasteSerializerInteraction();
		View serializedView;
		List selectedContent = null;
		BacviewScreen screen;

		// Without a scratch file the bytes cannot be read back, so nothing is pasted.
		if (pasteSerializerInteraction.getPasteSerializeFile() == null)
		{
			return null;
		}
		else
		{
			try {
				//write out the clipboard data so it can be serialized back in
				FileOutputStream fos = new FileOutputStream(pasteSerializerInteraction.getPasteSerializeFile());
				fos.write(result);

				fos.close();

				serializedView = serializationDirector.serializeIn(pasteSerializerInteraction, null, viewDirector,
						lookup);

				// The copied view is rejected if the target view cannot accept it.
				if (targetView.canPaste(serializedView))
				{
					selectedContent = new ArrayList();
					selectedContent = serializedView.getSelectedObjects();
					// Only the first selected object is used, and the cast throws unless it is a
					// BacviewScreen.
					screen = (BacviewScreen) selectedContent.get(0);
					return screen;
				}
				else
				{
					return null;
				}
			}
			catch (IOException e){
				// A write or read failure is printed and treated as if the clipboard had nothing
				// to paste.
				e.printStackTrace();
				return null;
			}
		}
	}
	
	//get whatever is in the clipboard and parse it into screen cells
	public BacviewScreen getText(View targetView){
		String clipboardsString = ClipboardAssistant.getStringFromClipboard();
		// The separator depends on the platform, for example "\r\n" or "\n", and the parsing below
		// keys on its characters.
		String EOL = System.getProperty("line.separator"); // end of line

		if (clipboardsString != null){
			//parse out the characters
			//convert the string to a char array
			char[]  stringChars = clipboardsString.toCharArray();
			ArrayList<String> stringList= new ArrayList<String>();
			
			//Add each line of the string to an arraylist item
			
			//set the line length
			int columnCount = ((BacviewView)targetView).getBacviewDisplayConstants().columnCount();
			StringBuffer stringBuffer = new StringBuffer();
			//loop through each char and add either to the lineArray or the string
			for (char stringChar : stringChars){
				// Only the last character of the platform line separator ends a line; its other
				// characters are skipped.
				if (EOL.indexOf(stringChar) > -1){//EOL
					if (stringChar != EOL.charAt(EOL.length() - 1)){
						continue;
					}
					// Two separators in a row add an empty row.
					stringList.add(stringBuffer.toString());
					stringBuffer = new StringBuffer();
				}else if (stringBuffer.length() == columnCount){//new line
					stringList.add(stringBuffer.toString());
					stringBuffer = new StringBuffer();
					stringBuffer.append(stringChar);
				}else{
					stringBuffer.append(stringChar);
				}
			}
			
			// Keeps a final line that has no trailing separator; a trailing separator adds no
			// extra empty row.
			if (stringBuffer.length() > 0){
				stringList.add(stringBuffer.toString());
			}
			
			ArrayList<BacviewRow> rowList = new ArrayList<BacviewRow>();

			for (String string : stringList){
				// Each row holds its whole line as a single object.
				rowList.add(new BacviewRow(new Object [] {string}));
			}

			// Empty clipboard text gives no rows and so no screen.
			if (rowList.size() > 0){
				BacviewRow[] rows= new BacviewRow[rowList.size()];
				rowList.toArray(rows);
				//create the BacviewScreen
				BacviewScreen screen = new BacviewScreen(((BacviewView)targetView).getBacviewDisplayConstants(),targetView.getViewsDefaultStyle().getFont());
				screen.setContent(rows);
				//and then select all the text on there
				BacviewCellPosition cellPosition1 = new BacviewCellPosition(0,0);
				// The end position is taken from the last row's final character: for rows "abcd",
				// "ef" and "xy" it is built from 2 and 1.
				BacviewCellPosition cellPosition2 = new BacviewCellPosition(rowList.size()-1,stringList.get(stringList.size()-1).length()-1);
				BacviewCellRange range = new BacviewCellRange(cellPosition1,cellPosition2);
				screen.selectCellRange(range);
				return screen;
			}else{
				return null;
			}

		
		}else{
			return null;
		}
		


	}

	public void paint(Graphics2D g2, DragHelperInfo dragHelperInfo)
	{
		if (dragHelper != null)
		{
			Composite oldComposite = g2.getComposite();
			// Draws the drag preview at half opacity, then restores the caller's composite so
			// later painting is unaffected.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			dragHelper.drawDrag(g2, dragHelperInfo);
			g2.setComposite(oldComposite);
		}
	}

	public boolean update(Point relativePoint)
	{
		if (dragHelper != null)
		{
			dragHelper.update(relativePoint);
			// The helper's legality check decides whether a drop is allowed at this point.
			return dragHelper.isLegalDrop();
		}
		return true;
	}

	public void drop(DragHelperInfo dragHelperInfo, Point relativePoint, boolean retainState)
	{
		if (dragHelper != null)
		{
			// The actuator performs the actual paste into the view from the latest paste, given
			// the helper, the drop info and the point.
			bacviewPasteActuator.paste(bacviewView, dragHelper, dragHelperInfo, this, relativePoint);
			// With retainState the helper stays set, so a further drop pastes the same content
			// again.
			if (!retainState)
			{
				dragHelper = null;
			}
		}
	}

	public void stop()
	{
		if (dragHelper != null)
		{
			// Stop restores the helper but keeps it set; only drop clears it.
			dragHelper.restore();
		}
	}

}
