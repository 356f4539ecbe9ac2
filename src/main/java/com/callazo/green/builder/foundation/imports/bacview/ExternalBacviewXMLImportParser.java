/*
 * Imports BACview screen definitions from an XML stream into the active BACview view. parse sizes
 * rows and screens by the active view's kind, has the view create its system, home and standby
 * screens, and seeds a name-keyed map with default standby and home content. Each root-level
 * screen element is walked recursively into a flat list of text, controls and line breaks. A
 * width-limited packer turns that list into display rows, carrying overflow between calls in a
 * shared field, and footer content is cut to one row and appended at the bottom. Every map entry
 * is then pushed to the view as a screen, and link controls are reconciled.
 */
package com.callazo.green.builder.foundation.imports.bacview;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.imports.BasicImportParser;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewDateFormat;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewTimeFormat;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewRow;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class ExternalBacviewXMLImportParser extends BasicImportParser
{
	/**
	 * Screen content collected so far, keyed by the XML screen name. It is cleared and reseeded
	 * with standby and home entries at the start of each parse.
	 */
	private HashMap<String, BacviewScreenContent> screenContentAsHashMap = new HashMap<String, BacviewScreenContent>();
	/**
	 * Flat sequence of Strings, BacviewControls and LineBreaks for the screen being walked, reused
	 * and cleared for each screen element.
	 */
	private ArrayList<Object> currentScreenContentAsArrayList;
	/**
	 * Footer items for the current screen. After packing in dropWrap mode, it holds only the items
	 * of the single footer row.
	 */
	private ArrayList<Object> footerContentAsArrayList;
	private ArrayList<Object> headerContentAsArrayList;
	/**
	 * Holds text or a control that did not fit on the current row. It persists between wrapContent
	 * calls and is emptied before wrapScreenContentToFitDisplay returns.
	 */
	private Object contentThatWillBeWrapped = null;
	/**
	 * Geometry defaults; parse overwrites all three from the active view before any content is
	 * packed.
	 */
	private int bacviewScreenHeightValue = 4;
	private int bacviewRowWidthValue = 40;
	private boolean supportsSoftKeysFlag = true;

	/**
	 * Element and attribute names read from the XML; they are compared case-insensitively except
	 * the screen tag and the attribute lookups.
	 */
	private static String ROOT_CHILD_TAG = "screen";
	private static String CONTROL_FORMAT_ATTRIBUTE = "format";
	private static String CONTROL_TYPE_ATTRIBUTE = "control";
	private static String IS_PREVIOUS_SCREEN_ATTRIBUTE = "previous_screen";
	private static String SOFTKEY_ATTRIBUTE = "assign_to_softkey";
	private static String SCREEN_NAME_ATTRIBUTE_TAG = "name";
	private static String ADMIN_PASSWORD_ATTRIBUTE = "password";
	private static String FOOTER_TAG = "footer";
	private static String BACVIEW_DATE_CONTROL = "bacview_date";
	private static String BACVIEW_TIME_CONTROL = "bacview_time";
	private static String BACVIEW_LINK_CONTROL = "bacview_link";
	private static String BACVIEW_NUMBER_CONTROL = "bacview_number";
	private static String BACVIEW_LINK_TEXT_ATTRIBUTE = "link_text";
	private static String BACVIEW_LINK_TO_SCREEN_ATTRIBUTE = "link_to_screen";
	private static String BACVIEW_MULTISTATE_CONTROL = "bacview_multistate";
	/**
	 * Elements whose content is followed by a row break once their children have been walked.
	 */
	private static final String TAG_P = "p";
	private static final String TAG_DIV = "div";

	/**
	 * The three content lists are created once here and then reused for every screen.
	 */
	public ExternalBacviewXMLImportParser(Foundation foundation)
	{
		this.foundation = foundation;
		currentScreenContentAsArrayList = new ArrayList<Object>();
		footerContentAsArrayList = new ArrayList<Object>();
		headerContentAsArrayList = new ArrayList<Object>();
	}

	/**
	 * A BacviewView1 gets 2 rows of 16 characters and no soft keys. Any other active view is cast
	 * to BacviewView2 and gets 4 rows of 40 characters with soft keys.
	 */
	@Override
	public void parse(InputStream inputStream)
	{
		BacviewView viewToPassAlong = null;
		BacviewType bacviewTypeArg = null;

		if (foundation.getViewDirector().getActiveView() instanceof BacviewView1)
		{
			bacviewScreenHeightValue = 2;
			bacviewRowWidthValue = 16;
			supportsSoftKeysFlag = false;
			viewToPassAlong = (BacviewView1) foundation.getViewDirector().getActiveView();
			bacviewTypeArg = BacviewType.bacview1;
		}
		else
		{
			bacviewScreenHeightValue = 4;
			bacviewRowWidthValue = 40;
			supportsSoftKeysFlag = true;
			viewToPassAlong = (BacviewView2) foundation.getViewDirector().getActiveView();
			bacviewTypeArg = BacviewType.bacview2;
		}

		parseASingleBacview(viewToPassAlong, inputStream, bacviewTypeArg);
	}

	private void parseASingleBacview(BacviewView view, InputStream inputStream, BacviewType bacviewTypeArg)
	{
		// The view's own screens are created before the map is seeded, so pushing the map later
		// adds to them.
		view.createSystemScreens();
		view.createHomeStandbyScreens();
		initializeContentMapByAddingDefaultScreens(bacviewTypeArg);
		parseInStreamContainingXMLForBacviewContent(inputStream, view);
		pushCollectedArrayOfScreenContentToBacview(view);
	}

	private void initializeContentMapByAddingDefaultScreens(BacviewType bacviewType)
	{
		// Clearing drops entries from an earlier parse on this instance, so only the defaults and
		// this stream's screens are pushed.
		screenContentAsHashMap.clear();
		switch (bacviewType)
		{
			case bacview1:
				screenContentAsHashMap.put("standby", new BacviewScreenContent("standby", BACVIEW1_STANDYBY_SCREEN));
				// Home starts with no rows; it gets content only if the XML defines a screen named
				// home.
				screenContentAsHashMap.put("home", new BacviewScreenContent("home"));
				break;
			case bacview2:
				screenContentAsHashMap.put("standby", new BacviewScreenContent("standby", BACVIEW2_STANDYBY_SCREEN));
				screenContentAsHashMap.put("home", new BacviewScreenContent("home"));
				break;
		}
	}

	private void pushCollectedArrayOfScreenContentToBacview(BacviewView view)
	{
		if (screenContentAsHashMap.isEmpty())
		{
			return;
		}

		// HashMap iteration order is unspecified, so screens are added in no fixed order. The
		// active screen ends up as whichever non-system screen comes last.
		Collection<BacviewScreenContent> screenCollection = screenContentAsHashMap.values();
		Iterator<BacviewScreenContent> it = screenCollection.iterator();
		while (it.hasNext())
		{
			BacviewScreenContent content = it.next();
			String name = content.getScreenName();
			BacviewScreen screen = view.addScreen(name);
			// System screens keep their own content; only footer and header counts and rows of
			// other screens are replaced.
			if (!screen.isSystemScreen())
			{
				screen.setFooterLineCount(content.getFooter());
				screen.setHeaderLineCount(content.getHeader());
				screen.setContent(content.getContent());
				view.setActiveScreen(screen);
			}
		}

		// Links are reconciled only after every screen exists, so a link can point at a screen
		// that appears later in the file.
		reconcileScreenLinksAfterCreatingScreens(view);
	}

	private void reconcileScreenLinksAfterCreatingScreens(BacviewView view)
	{
		Iterator<BacviewScreen> screenIter = java.util.Arrays.asList(view.getScreens()).iterator();

		while (screenIter.hasNext())
		{
			// The raw ArrayList cast requires getControlsInScreen to return an ArrayList at
			// runtime.
			BacviewView.reconcileScreenLinks((ArrayList) screenIter.next().getControlsInScreen(), view);
		}
	}

	private void parseInStreamContainingXMLForBacviewContent(InputStream inputStream, BacviewView view)
	{
		Document document = null;
		SAXBuilder saxBuilder = new SAXBuilder();
		// keep external entities and DTDs out of the parsed document
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		try
		{
			// On a parse or read failure the stack trace is printed and document stays null. The
			// map then holds only the default standby and home entries, and those are still
			// pushed.
			document = saxBuilder.build(inputStream);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		gatherBacviewContentFromDocument(document, view);
	}

	private void gatherBacviewContentFromDocument(Document document, BacviewView view)
	{
		if (document == null) return;

		configureBacviewFromDocument(document, view);

		// Only direct children of the root named exactly screen are read; other root children are
		// ignored.
		List children = document.getRootElement().getChildren(ROOT_CHILD_TAG);
		for (Object child : children)
		{
			addBacviewScreenContentFromElementToHashMap((Element) child);
		}
	}

	private void configureBacviewFromDocument(Document document, BacviewView view)
	{
		Element root = document.getRootElement();
		// A missing password attribute sets an empty password.
		view.setAdminPassword(root.getAttributeValue(ADMIN_PASSWORD_ATTRIBUTE, ""));
	}

	/**
	 * Walks a node depth-first, adding to currentScreenContentAsArrayList. Text nodes and leaf
	 * elements produce items, div and p add a break after their children, footer elements are
	 * diverted to the footer list, and other node kinds are ignored.
	 */
	public void gatherScreenContentFromDomElement(Object node)
	{
		if (node instanceof Element)
		{
			Element element = (Element) node;
			List children = element.getContent();
			if (element.getName().equalsIgnoreCase(FOOTER_TAG))
			{
				gatherFooterContentFromElement(element);
			}
			else
			{
				// A leaf element becomes a control, or a LineBreak when it has no control
				// attribute, so an empty element such as br ends the row. An element that holds
				// text is walked as a container, never read as a control, so control elements must
				// be empty.
				if (children.isEmpty())
				{
					getBacviewControlFromElementAndAddToContentArray(element, currentScreenContentAsArrayList);
				}
				else
				{
					for (Object child : children)
					{
						gatherScreenContentFromDomElement(child);
					}
					String elementName = element.getName();
					// Nested blocks add one break each; <div><p>x</p></div> yields x, LineBreak,
					// LineBreak, which packs into a row holding x followed by an empty row.
					if (TAG_DIV.equalsIgnoreCase(elementName) || TAG_P.equalsIgnoreCase(elementName))
					{
						currentScreenContentAsArrayList.add(new LineBreak());
					}
				}
			}
		}
		else if (node instanceof Document)
		{
			Document doc = (Document) node;
			List children = doc.getContent();
			for (Object child : children)
			{
				gatherScreenContentFromDomElement(child);
			}
		}
		else if (node instanceof Text)
		{
			// Text is added verbatim, whitespace between tags included, and counts toward row
			// width.
			getTextValueFromElementAndAddToContentArray(((Text) node).getText(), currentScreenContentAsArrayList);
		}
	}

	private void gatherFooterContentFromElement(Element footerElement)
	{
		// Only the footer's first div child is read, and its element children are turned into
		// controls directly without recursion; a footer with no div child cannot be read.
		List content = footerElement.getChild("div").getContent();
		for (Object node : content)
		{
			if (node instanceof Text)
			{
				getTextValueFromElementAndAddToContentArray(((Text) node).getText(), footerContentAsArrayList);
			}
			else if (node instanceof Element)
			{
				getBacviewControlFromElementAndAddToContentArray((Element) node, footerContentAsArrayList);
			}
		}
		// The returned rows are discarded; dropWrap mode leaves footerContentAsArrayList holding
		// just the first packed row.
		wrapScreenContentToFitDisplay(footerContentAsArrayList, true);
	}

	private void addBacviewScreenContentFromElementToHashMap(Element screenElement)
	{
		String actualScreenName = screenElement.getAttributeValue(SCREEN_NAME_ATTRIBUTE_TAG);

		// The footer list is cleared as well, so a screen without a footer element does not
		// inherit the previous screen's footer.
		currentScreenContentAsArrayList.clear();
		footerContentAsArrayList.clear();
		gatherScreenContentFromDomElement(screenElement);

		screenContentAsHashMap.put(actualScreenName, createBacviewScreen(screenElement));
	}


	private BacviewScreenContent createBacviewScreen(Element screenElement)
	{
		String screenName = screenElement.getAttributeValue(SCREEN_NAME_ATTRIBUTE_TAG);
		BacviewScreenContent currentScreen = null;

		// An existing entry, a default standby or home or an earlier screen with the same name, is
		// reused and its rows and counts are replaced. So an XML standby screen overrides the
		// built-in standby rows.
		if (screenContentAsHashMap.containsKey(screenName))
		{
			currentScreen = screenContentAsHashMap.get(screenName);
			currentScreen.setContent(wrapScreenContentToFitDisplay(currentScreenContentAsArrayList, false));
		}
		else
		{
			currentScreen = new BacviewScreenContent(screenName, wrapScreenContentToFitDisplay(currentScreenContentAsArrayList, false));
		}
		// Runs after the content is packed, because the footer is added as one more row after the
		// content rows.
		currentScreen.appendFooterContent(footerContentAsArrayList);
		currentScreen.appendHeaderContent(headerContentAsArrayList);
		// footer_count defaults to 0 when absent; a non-numeric value throws NumberFormatException
		// out of the parse.
		currentScreen.setFooter(Integer.parseInt(screenElement.getAttributeValue("footer_count", "0")));
		currentScreen.setHeader(0);
		return currentScreen;
	}

	private void getTextValueFromElementAndAddToContentArray(String textElement, ArrayList<Object> content)
	{
		content.add(textElement);
	}

	private void getBacviewControlFromElementAndAddToContentArray(Element controlAsDomElement, ArrayList<Object> content)
	{
		// A control-less element becomes a LineBreak, and an unrecognised control type adds
		// nothing.
		String controlType = controlAsDomElement.getAttributeValue(CONTROL_TYPE_ATTRIBUTE);
		if (controlType == null)
		{
			content.add(new LineBreak());
		}
		else if (controlType.equalsIgnoreCase(BACVIEW_DATE_CONTROL))
		{
			content.add(createBacviewDateControlFromElement(controlAsDomElement));
		}
		else if (controlType.equalsIgnoreCase(BACVIEW_TIME_CONTROL))
		{
			content.add(createBacviewTimeControlFromElement(controlAsDomElement));
		}
		else if (controlType.equalsIgnoreCase(BACVIEW_NUMBER_CONTROL))
		{
			content.add(createBacviewNumberControlFromElement(controlAsDomElement));
		}
		else if (controlType.equalsIgnoreCase(BACVIEW_MULTISTATE_CONTROL))
		{
			content.add(createBacviewMultiStateControlFromElement(controlAsDomElement));
		}
		else if (controlType.equalsIgnoreCase(BACVIEW_LINK_CONTROL))
		{
			content.add(createBacviewLinkControl(controlAsDomElement));
		}
	}

	private BacviewControl createBacviewDateControlFromElement(Element controlElement)
	{
		BacviewDateControl control = new BacviewDateControl();

		control.setBacviewDateFormat(new BacviewDateFormat(controlElement.getAttributeValue(CONTROL_FORMAT_ATTRIBUTE)));
		return control;
	}

	private BacviewControl createBacviewTimeControlFromElement(Element controlElement)
	{
		BacviewTimeControl control = new BacviewTimeControl();

		control.setBacviewTimeFormat(new BacviewTimeFormat(controlElement.getAttributeValue(CONTROL_FORMAT_ATTRIBUTE)));
		return control;
	}

	private BacviewControl createBacviewNumberControlFromElement(Element controlElement)
	{
		BacviewNumberControl control = new BacviewNumberControl();

		control.setMicroblockPath(controlElement.getAttributeValue("object_name"));
		// Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
		// gives false.
		control.setEditable(Boolean.parseBoolean(controlElement.getAttributeValue("editable")));
		// Digit counts and limits are passed through as raw attribute strings, null when absent.
		control.setDigitsLeftOfDecimal(controlElement.getAttributeValue("digits_left"));
		control.setDigitsRightOfDecimal(controlElement.getAttributeValue("digits_right"));
		control.setDigitsRightOfDecimal(controlElement.getAttributeValue("digits_right"));
		control.setDisplayDegreeSymbol(Boolean.parseBoolean(controlElement.getAttributeValue("show_degree")));
		control.setMinLimitValue(controlElement.getAttributeValue("min_value"));
		control.setMaxLimitValue(controlElement.getAttributeValue("max_value"));
		return control;
	}

	private BacviewControl createBacviewMultiStateControlFromElement(Element controlElement)
	{
		BacviewMultiStateControl control = new BacviewMultiStateControl();

		control.setMicroblockPath(controlElement.getAttributeValue("object_name"));
		control.setEditable(Boolean.parseBoolean(controlElement.getAttributeValue("editable")));
		Integer maxCharacters = null;
		try
		{
			maxCharacters = Integer.valueOf(controlElement.getAttributeValue("field_size"));
		}
		catch (NumberFormatException e)
		{
			// missing or non-numeric field size leaves the limit unset
		}
		control.setMaxCharacters(maxCharacters);
		BacviewMultiStateControl.BacviewMultiStateModel valuesModel = control.getValuesModel();
		// deleting the first row until none remain clears the model
		int i = 0;
		while (i < valuesModel.getRowCount())
		{
			valuesModel.deleteRow(i);
		}
		// The model is refilled only from value_array, so the control's default states never
		// survive.
		addMultiStateValuesToModel(valuesModel, controlElement.getAttributeValue("value_array"));
		control.setValuesModel(valuesModel);
		return control;
	}

	/**
	 * value_array is a pipe-separated list of pairs split on a semicolon. For example "Off;0|On;1"
	 * calls add("Off","0") and then add("On","1"). Each pair needs at least one semicolon, and
	 * parts after a second semicolon are ignored.
	 */
	private void addMultiStateValuesToModel(BacviewMultiStateControl.BacviewMultiStateModel valuesModel, String valuesAsString)
	{
		// With delimiters not returned, StringTokenizer skips empty tokens, so "a;1||b;2" gives
		// two pairs.
		StringTokenizer pipeTokenizer = new StringTokenizer(valuesAsString, "|", false);
		while (pipeTokenizer.hasMoreTokens())
		{
			String currentToken = pipeTokenizer.nextToken();
			if (!"".equals(currentToken))
			{
				String[] values = currentToken.split(";");
				valuesModel.add(values[0], values[1]);
			}
		}
	}

	private BacviewControl createBacviewLinkControl(Element controlElement)
	{
		Bacview2ScreenLinkControl control = new Bacview2ScreenLinkControl();
		control.setLinkText(controlElement.getAttributeValue(BACVIEW_LINK_TEXT_ATTRIBUTE));
		// Only the target screen name is stored here; the reconcile pass after all screens are
		// pushed binds it.
		control.setIntendedLinkToScreenName(controlElement.getAttributeValue(BACVIEW_LINK_TO_SCREEN_ATTRIBUTE));
		// Boolean.valueOf yields true only for "true" in any case; a missing attribute gives
		// false.
		control.setPrevScreenLink(Boolean.valueOf((controlElement.getAttributeValue(IS_PREVIOUS_SCREEN_ATTRIBUTE))));
		// Soft-key assignment is read only for the 4×40 view; a missing attribute passes an empty
		// string to the lookup.
		if (supportsSoftKeysFlag)
		{
			BacviewConstants.FUNCTION_KEY buttonNumber = BacviewConstants.getFunctionKeyFromHTML(controlElement.getAttributeValue(SOFTKEY_ATTRIBUTE, ""));
			control.setFunctionKey(buttonNumber);
		}
		return control;
	}

	/**
	 * Packs a flat item list into rows of at most bacviewRowWidthValue characters. Strings are cut
	 * across rows and controls move whole, and a LineBreak closes the current row even when it is
	 * empty. A LineBreak at the very start thus yields an empty first row. In footer mode a
	 * leading LineBreak stops the loop at once and leaves the list empty, so no footer row is
	 * added.
	 */
	private BacviewRow[] wrapScreenContentToFitDisplay(ArrayList<Object> content, boolean dropWrap)
	{
		ArrayList<Object> convertedRows = new ArrayList<Object>();
		ArrayList<Object> currentRowContent = new ArrayList<Object>();
		boolean createANewRowToBeWrapped;
		for (Object item : content)
		{
			createANewRowToBeWrapped = false;
			if (contentThatWillBeWrapped != null)
			{
				// A pending carry-over is placed first, closing rows as needed, and the current
				// item follows it in the same pass.
				placePendingContent(convertedRows, currentRowContent);
			}
			if (item instanceof LineBreak)
			{
				createANewRowToBeWrapped = true;
			}
			else
			{
				createANewRowToBeWrapped = appendOrWrapContent(currentRowContent, item);
			}
			// With dropWrap set, the loop stops at the first row break and any carry-over is
			// dropped, so the footer becomes at most one row.
			if (dropWrap && createANewRowToBeWrapped)
			{
				contentThatWillBeWrapped = null;
				break;
			}
			if (createANewRowToBeWrapped)
			{
				// The row is built from the list before clear, so the list object can be reused
				// for the next row.
				convertedRows.add(createBacviewRow(currentRowContent));
				currentRowContent.clear();
				createANewRowToBeWrapped = false;
			}
		}
		// Any pending carry-over is placed before the final row.
		placePendingContent(convertedRows, currentRowContent);
		// With dropWrap set, the caller's list is left holding only the single wrapped row.
		if (dropWrap)
		{
			content.clear();
			content.addAll(currentRowContent);
		}
		// A trailing empty row is not added, but rows closed by LineBreak may still be empty.
		if (!currentRowContent.isEmpty()) convertedRows.add(createBacviewRow(currentRowContent));
		BacviewRow[] rows = new BacviewRow[convertedRows.size()];
		convertedRows.toArray(rows);
		return rows;
	}

	private void placePendingContent(ArrayList<Object> convertedRows, ArrayList<Object> currentRowContent)
	{
		// Each pass that leaves carry-over closes a full row. A 40-character string on a 16-wide
		// empty row fills rows of 15 and 15, and its last 10 characters stay on the open row.
		while (contentThatWillBeWrapped != null && appendOrWrapContent(currentRowContent, contentThatWillBeWrapped))
		{
			convertedRows.add(createBacviewRow(currentRowContent));
			currentRowContent.clear();
		}
	}

	/**
	 * Row length is the sum of String lengths and control preview-text lengths; rows never hold
	 * LineBreaks, so every non-String item is a control. Returns true when part or all of the item
	 * was left in contentThatWillBeWrapped.
	 */
	private boolean appendOrWrapContent(ArrayList<Object> currentRow, Object itemToAppend)
	{
		int currentRowLength = 0;

		//Figure out how long the row we have is, to see if the new content to append should be wrapped or not
		for (Object item : currentRow)
		{
			if (item instanceof String)
			{
				currentRowLength += item.toString().length();
			}
			else
			{
				currentRowLength += ((BacviewControl) item).getPreviewText().length();
			}
		}

		// pick the wrapContent overload matching the item's runtime type
		if (itemToAppend instanceof String)
		{
			currentRow.add(wrapContent(currentRowLength, (String) itemToAppend));
		}
		else
		{
			currentRow.add(wrapContent(currentRowLength, (BacviewControl) itemToAppend));
		}

		return contentThatWillBeWrapped != null;
	}

	/**
	 * Every branch sets contentThatWillBeWrapped, so the previous carry-over never survives a
	 * call.
	 */
	private Object wrapContent(int currentRowLength, String stringValue)
	{
		String subString = null;
		// An exactly full row takes an empty string, and the whole value is carried to the next
		// row.
		if (currentRowLength == bacviewRowWidthValue)
		{
			contentThatWillBeWrapped = stringValue;
			return "";
		}
		else if (currentRowLength + stringValue.length() > bacviewRowWidthValue)
		{
			// A cut fills the row to one short of the width. For example, with width 16, row
			// length 10 and "abcdefghij", 20 exceeds 16 and substring(0, 5) keeps "abcde". That
			// leaves a row of 15, and "fghij" is carried.
			subString = stringValue.substring(0, (bacviewRowWidthValue - 1) - currentRowLength);
			contentThatWillBeWrapped = stringValue.substring(subString.length());
			return subString;
		}
		else
		{
			// A string that lands exactly on the width is kept whole; only longer ones are cut.
			contentThatWillBeWrapped = null;
			return stringValue;
		}
	}

	private Object wrapContent(int currentRowLength, BacviewControl bacviewControl)
	{
		// Controls are never split. A control that would overflow goes whole to the next row, and
		// an empty string takes its place here; one wider than a whole row fits no row and is left
		// out.
		if (currentRowLength + bacviewControl.getPreviewText().length() > bacviewRowWidthValue)
		{
			contentThatWillBeWrapped = (bacviewControl.getPreviewText().length() > bacviewRowWidthValue) ? null : bacviewControl;
			return "";
		}
		contentThatWillBeWrapped = null;
		return bacviewControl;
	}

	/**
	 * Rows and header/footer line counts for one screen before it is pushed to the view. As an
	 * inner class it reads the outer screen height and row builder.
	 */
	private class BacviewScreenContent
	{
		private String screenName;
		private BacviewRow[] content;

		public int getFooter()
		{
			return footer;
		}

		public void setFooter(int footer)
		{
			this.footer = footer;
		}

		public int getHeader()
		{
			return header;
		}

		public void setHeader(int header)
		{
			this.header = header;
		}

		private int header = 0;
		private int footer = 0;

		public BacviewScreenContent(String screenNameProper)
		{
			this.screenName = screenNameProper;
		}

		public BacviewScreenContent(String screenNameProper, BacviewRow[] content)
		{
			this.screenName = screenNameProper;
			this.content = content;
		}

		public BacviewRow[] getContent()
		{
			return content;
		}

		public void setContent(BacviewRow[] content)
		{
			this.content = content;
		}

		public String getScreenName()
		{
			return screenName;
		}

		public void setScreenName(String screenName)
		{
			this.screenName = screenName;
		}

		/**
		 * Copies the rows, pads them, and appends the footer items as one final row.
		 */
		public void appendFooterContent(ArrayList<Object> footerContent)
		{
			if (footerContent == null || footerContent.isEmpty()) return;

			ArrayList<BacviewRow> currentRows = new ArrayList<BacviewRow>();
			for (BacviewRow row : content)
			{
				currentRows.add(row);
			}

			verifyScreenContainsMinimumNumberofRows(currentRows);
			currentRows.add(createBacviewRow(footerContent));

			content = new BacviewRow[currentRows.size()];
			currentRows.toArray(content);
		}

		private void verifyScreenContainsMinimumNumberofRows(ArrayList<BacviewRow> rows)
		{
			// Pads to one row less than the screen height so the footer lands on the last line. On
			// the 4-row view, one content row gets two empty rows and the footer becomes row four.
			// Content already at or past that height is not trimmed.
			while(rows.size() < bacviewScreenHeightValue-1)
			{
				rows.add(new BacviewRow(new Object[]{""}));
			}
		}

		public void appendHeaderContent(ArrayList<Object> headerContent)
		{
			if (headerContent == null) return;
		}
	}

	/**
	 * Built-in standby rows, used unless the XML defines a screen named standby.
	 */
	private final static BacviewRow[] BACVIEW1_STANDYBY_SCREEN = {
		new BacviewRow(new Object[]{"    ", new BacviewTimeControl("", "HH:MM AM")}),
		new BacviewRow(new Object[]{"Press any key..."})};

	private final static BacviewRow[] BACVIEW2_STANDYBY_SCREEN = {
		new BacviewRow(new Object[]{""}),
		new BacviewRow(new Object[]{"      ", new BacviewDateControl("", "MM/DD/YYYY"), "     ", new BacviewTimeControl("", "HH:MM:SS AM")}),
		new BacviewRow(new Object[]{""}),
		new BacviewRow(new Object[]{"     Press any key to continue..."})};

}
