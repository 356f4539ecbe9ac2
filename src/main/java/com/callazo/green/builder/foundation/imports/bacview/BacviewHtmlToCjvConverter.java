/*
 * Turns an HTML file for BACview displays into a new BacviewView. First each source line is
 * cleaned and written to a temporary file, then parsed with JTidy and turned into a JDOM tree.
 * Next the body is walked in order to build BacviewHtmlScreen and BacviewHtmlAlarm objects; every
 * piece of content goes into the most recently declared screen. Last, a BacviewView1 or
 * BacviewView2 is chosen from the body's type attribute and filled from those lists. Screen-link
 * placeholders are turned into view-specific link controls before each screen's rows are copied.
 * The screen and alarm lists, the warning flag, the password, the previous-screen key and the view
 * type are instance state, so one import must finish before the next one starts.
 */
package com.callazo.green.builder.foundation.imports.bacview;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateValue;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.interaction.RemoveScreenInteraction;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewDateFormat;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewTimeFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewRow;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.DOMBuilder;
import org.w3c.tidy.Tidy;

public class BacviewHtmlToCjvConverter {
	private ViewLibrarian viewLibrarian;
	private LanguageInfo languageInfo;
	/**
	 * Screens in document order. Every add of content or rows goes to lastElement(), so a screen
	 * anchor or meta must come before any content; on an empty Vector, lastElement() throws
	 * NoSuchElementException.
	 */
	private Vector<BacviewHtmlScreen> screenLibrarian = new Vector<BacviewHtmlScreen>();
	/**
	 * Alarms collected from meta elements named alarm_id, in the order they appear.
	 */
	private Vector<BacviewHtmlAlarm> alarmLibrarian = new Vector<BacviewHtmlAlarm>();
	/**
	 * Set by removeInvalid while the raw lines are cleaned, then read and cleared by
	 * createNewBacviewView once the view exists.
	 */
	private boolean warning_flag = false;
	/**
	 * Taken from the body's password attribute; JDOM gives null when that attribute is absent.
	 */
	private String adminPassword = "";
	/**
	 * Raw integer hot key from the anchor named "prev"; it is turned into a HOT_KEY only when the
	 * view is set up.
	 */
	private int globalPrevKey = 0;
	/**
	 * Stays null until a body is seen. Null, or any value other than BACVIEW2, makes determineView
	 * pick BacviewView1.
	 */
	private SerializedViewInfo.ViewType viewType;
    /**
     * Default used when maxlength is absent; processEditable maps "1" to editable.
     */
    private static String EDITABLE = "1";
    /**
     * Default used when size is absent; processMaxCharacters parses it to -1.
     */
    private static String NO_MAX_VALUE = "-1";
    /**
     * Text written in place of the character entities that removeInvalid rejects.
     */
    private static String INVALID_IMPORT = "&#035;";
    private static String TEMP_FILE_EXT = ".tmp";
    /**
     * Put in place of each space inside pre sections before JTidy runs, and turned back into a
     * space by convertBackToPreSpaces.
     */
    private static char SPACE_MARKER = '\u00B2';
    /**
     * Character code 32 is the ASCII space.
     */
    private static char SPACE = 32;
    /**
     * Stripped from text by convertBackToPreSpaces, but only from text that also holds
     * SPACE_MARKER.
     */
    private static char TIDY_ESCAPE = '\u00C2';

	/**
	 * viewLibrarian supplies the empty view instance to fill; languageInfo gives the localized
	 * warning text and the control titles used in trim warnings.
	 */
	public BacviewHtmlToCjvConverter(ViewLibrarian viewLibrarian,
			LanguageInfo languageInfo){
		this.viewLibrarian = viewLibrarian;
		this.languageInfo = languageInfo;
	}

	/**
	 * Each call clears the screen and alarm lists first and then builds a fresh view from the
	 * file. BacviewFrontPageHTMLException comes from a line containing WEBBOT or from any failure
	 * inside JTidy.
	 */
	public View importFile(File sourceFile) throws IOException,
			CJFatalBacviewHtmlConversionException, BacviewFrontPageHTMLException {
		initConverter();
		return createNewBacviewView(sourceFile);
	}
	
	/**
	 * The screen and alarm lists are reset between imports; adminPassword, globalPrevKey and
	 * viewType carry over.
	 */
	private void initConverter() {
		screenLibrarian.clear();
		alarmLibrarian.clear();
	}
	
	/**
	 * The order is fixed: the body must be parsed before determineView, because parsing is what
	 * sets viewType and adminPassword.
	 */
	private View createNewBacviewView(File sourceFile) throws IOException,
			CJFatalBacviewHtmlConversionException, BacviewFrontPageHTMLException {
		BacviewView importedView;
		Document bacviewContentAsDocument = null;
		bacviewContentAsDocument = tidyUpFile(sourceFile);
		processBacviewHtmlRoot(bacviewContentAsDocument);
		importedView = determineView();
		// Clearing the flag here means the same check in configureNewViewFromImportedContent finds
		// it false for this import.
		if(warning_flag){
			importedView.setViewErrorFlag(2);
			importedView.addImportWarning(languageInfo.getText("bacview.import.inconsistant"));
			warning_flag = false;
		}
		configureNewViewFromImportedContent(importedView);
		return importedView;
	}

	private void configureNewViewFromImportedContent(BacviewView view) {
		view.setAdminPassword(adminPassword);
		if(warning_flag){
			view.setViewErrorFlag(2);
			view.addImportWarning(languageInfo.getText("bacview.import.inconsistant"));
			warning_flag = false;
		}
		// Removes the view's "untitled" screen through an interaction whose prompt always answers
		// yes, so the user is not asked.
		BacviewScreen screenToDelete = view.getScreen("untitled");	
		view.removeScreen(screenToDelete, new RemoveScreenInteraction() {
			public boolean promptToRemoveScreen(String title, String message) {
				return true;
			}
		});
		// Screens go in before alarms and the previous-screen hot key. Link reconciliation runs
		// last, once every imported screen has been added by name.
		applyImportedScreensToNewlyCreatedBacview(view);
		applyAlarmsToNewlyCreatedBacview(view);
		view.setPreviousHotKey(BacviewConstants.getHotKeyFromInt(globalPrevKey));
        BacviewView.reconcileScreenLinks(view);
	}

	/**
	 * Only an explicit BACVIEW2 type gives BacviewView2; everything else, including a null type,
	 * gives BacviewView1.
	 */
	private BacviewView determineView() {
		if(viewType == SerializedViewInfo.ViewType.BACVIEW2){
			return (BacviewView) viewLibrarian.getAuthoredViewInstance(BacviewView2.class);	
		} else {
			return (BacviewView) viewLibrarian.getAuthoredViewInstance(BacviewView1.class);
		}
	}

	/**
	 * For each screen, link placeholders are resolved first, so getContent sees view-specific link
	 * controls. Names matching "home" or "standby" in any case reuse those built-in screens. Other
	 * names reuse an existing screen with that exact name. Otherwise addScreen is called and the
	 * view's active screen is taken as the new one. Hot key, password level, rows, and header and
	 * footer counts are copied the same way in every branch.
	 */
	private void applyImportedScreensToNewlyCreatedBacview(BacviewView view)  {
		for (BacviewHtmlScreen screen : screenLibrarian) {
			if(screen != null){
				screen.resolveScreenLinkObjects(view);
				if(screen.getName().equalsIgnoreCase("home")){
					BacviewScreen defaultScreen = view.getScreen("home");
					defaultScreen.setHotKey(screen.getHotKey());
					defaultScreen.setPasswordLevel(screen.getPassWordLevel());
					defaultScreen.setContent(screen.getContent(view));
					view.setHeaderLineCount(screen.getHeaderCount(), defaultScreen);
					view.setFooterLineCount(screen.getFooterCount(), defaultScreen);
				} else if (screen.getName().equalsIgnoreCase("standby")){
					BacviewScreen defaultScreen = view.getScreen("standby");
					defaultScreen.setHotKey(screen.getHotKey());
					defaultScreen.setPasswordLevel(screen.getPassWordLevel());
					defaultScreen.setContent(screen.getContent(view));
					view.setHeaderLineCount(screen.getHeaderCount(), defaultScreen);
					view.setFooterLineCount(screen.getFooterCount(), defaultScreen);
				} else {
					if(view.getScreen(screen.getName()) != null){
						BacviewScreen defaultScreen = view.getScreen(screen.getName());
						defaultScreen.setHotKey(screen.getHotKey());
						defaultScreen.setPasswordLevel(screen.getPassWordLevel());
						defaultScreen.setContent(screen.getContent(view));
						view.setHeaderLineCount(screen.getHeaderCount(), defaultScreen);
						view.setFooterLineCount(screen.getFooterCount(), defaultScreen);
					} else {
						view.addScreen(screen.getName());
						BacviewScreen newScreen = view.getActiveScreen();
						newScreen.setHotKey(screen.getHotKey());
						newScreen.setPasswordLevel(screen.getPassWordLevel());
						newScreen.setContent(screen.getContent(view));
						view.setHeaderLineCount(screen.getHeaderCount(), newScreen);
						view.setFooterLineCount(screen.getFooterCount(), newScreen);
					}
				}
			}
		}
	}
			
	/**
	 * Each collected alarm is passed to the view with its ID, description and horn setting, in
	 * document order.
	 */
	private void applyAlarmsToNewlyCreatedBacview(BacviewView view) {
		for (BacviewHtmlAlarm alarm : alarmLibrarian) {
			view.addAlarm(alarm.getAlarmID(), alarm.getDescription(),alarm.useHorn());
		}
	}

	/**
	 * Only direct children of the root named "body", in any case, are handled. Each one overwrites
	 * adminPassword and viewType before its content is walked.
	 */
	private void processBacviewHtmlRoot(Document document){
		List list;
		Element root;
		Element child;
		if (document.hasRootElement() ){
			root = document.getRootElement();
			list = root.getChildren();
			for (int index = 0; index < list.size(); index++) {
                child = (Element) list.get(index);
				if (child.getName().equalsIgnoreCase("body")) {
					adminPassword = retrievePassword(child);
					viewType = retrieveViewType(child);
					processBody(child);
				} 
			}
		} 
	}

	/**
	 * An anchor without href declares a screen. An anchor with href is a link if it has content,
	 * or a screen declaration if it is empty. Tables are split into head, body and foot rows.
	 * Every other element goes through processContentElement.
	 */
	private void processBody(Element bodyElement) {
		for(Object childElement : bodyElement.getContent()){
			if(childElement instanceof Element){				
				if(((Element) childElement).getName().equalsIgnoreCase("a")){
					if(((Element) childElement).getAttribute("href") == null){
						processScreen((Element) childElement);
					} else {			
						processScreenLink((Element) childElement);
					}
				} else if (((Element) childElement).getName().equalsIgnoreCase("table")){	
					processTableElement((Element) childElement);
				} else {
					processContentElement((Element) childElement);
				}
			} else if(childElement instanceof Text) {
				// Text directly under body is added with every space removed, for example "A  B"
				// becomes "AB".
				screenLibrarian.lastElement().addContent(trimWhiteSpace(((Text) childElement).getValue()));				
			}
		}
	}          

	/**
	 * Header and footer counts are read from the thead and tfoot size attributes before any rows
	 * are added. The sections are then walked head, body, foot, so the rows are stored in display
	 * order.
	 */
	private void processTableElement(Element tableElement)   {
		screenLibrarian.lastElement().setHeaderCount(tableElement.getChild("thead"));
		screenLibrarian.lastElement().setFooterCount(tableElement.getChild("tfoot"));
		processSectionOfATable(tableElement.getChild("thead"));
		processSectionOfATable(tableElement.getChild("tbody"));
		processSectionOfATable(tableElement.getChild("tfoot"));   
	}

	/**
	 * A table without this section gives null from getChild, and nothing is added.
	 */
	private void processSectionOfATable(Element tableSectionElement) {
		if (tableSectionElement == null) {
			return;
		}
		List tableRows;
		tableRows = tableSectionElement.getChildren("tr");
		// Each tr closes exactly one row after its cells, even when the cells add nothing, so an
		// empty tr still gives an empty row.
		for (Object tableRow : tableRows) {
			processAHtmlTableRow((Element) tableRow);
			screenLibrarian.lastElement().addNewRow();
		}
	}

	private void processAHtmlTableRow(Element tableRow){
		List tableCells;
		tableCells = tableRow.getChildren("td");
		for (Object tableCell : tableCells) {
			processHtmlTableCells((Element) tableCell);
		}
	}

	/**
	 * Cell children are handed over one by one, so text and controls keep their left-to-right
	 * order within the row.
	 */
	private void processHtmlTableCells(Element tableCells) {
		for (Object tableCellContent : tableCells.getContent()) {
			processContentElement(tableCellContent);
		}
	}

	/**
	 * meta declares a screen or alarm, input gives a date, time or number control or a system
	 * link, br closes the current row, a gives a link, and select gives a multi-state control. pre
	 * keeps its spaces. Any other element is unwrapped, and its text loses every space.
	 */
	private void processContentElement(Object content) {
		if(content instanceof Element){
			Element contentElement = (Element) content;
			if(contentElement.getName().equalsIgnoreCase("meta")){
				processSystemScreen(contentElement);
			} else if(contentElement.getName().equalsIgnoreCase("input")){
				screenLibrarian.lastElement().addContent(processSystemScreenLinkControl(contentElement));
			} else if(contentElement.getName().equalsIgnoreCase("br")){
				screenLibrarian.lastElement().addNewRow();
			} else if(contentElement.getName().equalsIgnoreCase("a")){				
				screenLibrarian.lastElement().addContent(processScreenLinkControl(contentElement));
			} else if(contentElement.getName().equalsIgnoreCase("select")){	
				screenLibrarian.lastElement().addContent(processMultiStateControl(contentElement));
			} else if(contentElement.getName().equalsIgnoreCase("pre")){			
				// A pre with several children has each text part restored from space markers and
				// its elements handled in turn. A pre with a single child adds its whole text
				// value at once.
				if (contentElement.getContentSize() > 1){
					for(Object child : contentElement.getContent()){
						if (child instanceof Text) {
							screenLibrarian.lastElement().addContent(convertBackToPreSpaces(((Text) child).getValue()));
						} else if (child instanceof Element) {
							processContentElement(child);
						}
					}	
				} else {
					screenLibrarian.lastElement().addContent(contentElement.getValue());
				}
			} else {          
				// Unknown wrapper elements such as font or span are unwrapped recursively, and
				// their text is added with all spaces removed.
				for(Object tdElement : contentElement.getContent())
                {
                    if(tdElement instanceof Text)
                        screenLibrarian.lastElement().addContent(trimWhiteSpace(((Text)tdElement).getValue()));  
                    else if(tdElement instanceof Element)
                        processContentElement(tdElement);  
                }
			}
		} else if(content instanceof Text){
			screenLibrarian.lastElement().addContent(trimWhiteSpace(((Text) content).getValue()));
		}      
	}

    /**
     * Removes every space character, not only the leading and trailing ones; other whitespace such
     * as tabs stays. For example " a b " gives "ab" and "   " gives "".
     */
    private static String trimWhiteSpace(String withSpaces)
    {
        StringTokenizer t = new StringTokenizer(withSpaces, " ");
        StringBuffer result = new StringBuffer("");
        while(t.hasMoreTokens())
            result.append(t.nextToken());
        return result.toString();
    }

	/**
	 * A type attribute on the select always means an advanced multi-state control. Without it, the
	 * name attribute picks date, time or plain multi-state, and it must be present because
	 * isDateControl calls equalsIgnoreCase on it.
	 */
	private BacviewControl processMultiStateControl(Element bacviewControl)  {
		BacviewControl newMSControl;
		if(bacviewControl.getAttributeValue("type") != null){
			return processAdvancedMultiStateControl(bacviewControl);
		} else if (isDateControl(bacviewControl.getAttributeValue("name"))){
			newMSControl = processDateControl(bacviewControl);
		} else if (isTimeControl(bacviewControl.getAttributeValue("name"))){
			newMSControl = processTimeControl(bacviewControl);
		} else {    
			newMSControl = new BacviewMultiStateControl();
			((BacviewMultiStateControl) newMSControl).setMicroblockPath(bacviewControl.getAttributeValue("name", ""));
			((BacviewMultiStateControl) newMSControl).setEditable(processEditable(bacviewControl.getAttributeValue("maxlength", EDITABLE)));   
			((BacviewMultiStateControl) newMSControl).getValuesModel().setValues(processOptionValues(bacviewControl, false));					
		}
		return newMSControl;
	}

	/**
	 * Each option element starts a new value with its value attribute, trimmed text and fnkey
	 * function key. A pre element instead overwrites the description of the latest option. After
	 * every element the current option is removed if the list already holds an equal entry and is
	 * then appended, so a pre after its option does not add a second copy. OptionsList.add drops a
	 * null option.
	 */
	private OptionsList processOptionValues(Element bacviewControl, boolean advancedControl) {
		OptionsList options = new OptionsList();
		BacviewMultiStateValue option = null;
		List optionsOfChild = bacviewControl.getChildren();
		BacviewConstants.FUNCTION_KEY functionKey = BacviewConstants.FUNCTION_KEY.NONE;
		for(Object item : optionsOfChild){
			if(!( item instanceof Element)){ continue; }
			Element currentItem = (Element) item;
			if((currentItem).getName().equalsIgnoreCase("option")){
				option = new BacviewMultiStateValue();
				option.setValue(currentItem.getAttributeValue("value", ""));
				// The text is trimmed first, then any space markers inside are turned back into
				// spaces.
				option.setDescription(convertBackToPreSpaces(currentItem.getValue().trim()));
				option.setFunctionKey(BacviewConstants.getFunctionKeyFromHTML(currentItem.getAttributeValue("fnkey", "")));
			} else if((currentItem).getName().equalsIgnoreCase("pre")){
				if(currentItem.getContent().size() > 0){
					option.setDescription(convertBackToPreSpaces(currentItem.getValue().toString()));
				}
			}
			if(options.contains(option)){
				options.remove(option);
			}
			options.add(option);
		}
		return options;
	}

	/**
	 * The size attribute sets the maximum characters; when it is missing the -1 default applies.
	 */
	private BacviewAdvancedMultiStateControl processAdvancedMultiStateControl(Element bacviewControl)  {
		BacviewAdvancedMultiStateControl newAMSControl = new BacviewAdvancedMultiStateControl();
		newAMSControl.setMicroblockPath(bacviewControl.getAttributeValue("name", ""));
		newAMSControl.setMaxCharacters(processMaxCharacters(bacviewControl.getAttributeValue("size", NO_MAX_VALUE)));
		newAMSControl.getValuesModel().setValues(processOptionValues(bacviewControl, true));
		newAMSControl.setEditable(processEditable(bacviewControl.getAttributeValue("maxlength", EDITABLE)));
		return newAMSControl;
	}
	
	/**
	 * Null gives -1, a number string gives its value, and anything unparsable gives 1. For example
	 * "12" gives 12 and "abc" gives 1.
	 */
	private int processMaxCharacters(String size)  {
		if(size == null){
			return -1;
		}
		try{
			return Integer.parseInt(size);
		}catch(Exception e){
			return 1;
		}
	}

    /**
     * Holds link data from the HTML until the view type is known; resolveScreenLinkObjects then
     * turns it into a BACview 1 or BACview 2 link control.
     */
    protected class BacviewHtmlScreenLinkControl{
        private String linkText;
        private String screenToLinkName;
        private BacviewConstants.FUNCTION_KEY functionKey;
        /**
         * True only when the href fragment is "Prev" in any case; the target name itself is kept
         * as written.
         */
        private boolean isPrevLink = false;

        public BacviewHtmlScreenLinkControl() {
        }

        public String getLinkText() {
            return linkText;
        }

        public void setLinkText(String linkText) {
            this.linkText = linkText;
        }

        public BacviewConstants.FUNCTION_KEY getFunctionKey() {
            return functionKey;
        }

        public void setFunctionKey(BacviewConstants.FUNCTION_KEY functionKeyFromHTML) {
            this.functionKey = functionKeyFromHTML;
        }

        public String getScreenToLinkName() {
            return screenToLinkName;
        }

        public void setScreenToLinkName(String screenToLinkName) {
            this.screenToLinkName = screenToLinkName;
        }

        public boolean isPrevLink() {
            return isPrevLink;
        }

        public void setIsPrevLink(boolean prevLink) {
            isPrevLink = prevLink;
        }
    }

	/**
	 * The link text comes from a pre child, or from the whole element text if that is empty. The
	 * function key comes from the name attribute and the target from the part of href after '#'.
	 * For example href "#prev" gives target "prev" and marks it as a previous-screen link.
	 */
	private BacviewHtmlScreenLinkControl processScreenLinkControl(Element bacviewControl)   {
        BacviewHtmlScreenLinkControl newLinkControl = new BacviewHtmlScreenLinkControl();
		newLinkControl.setLinkText(parseScreenLinkText(bacviewControl));
		newLinkControl.setFunctionKey(BacviewConstants.getFunctionKeyFromHTML(bacviewControl.getAttributeValue("name")));
		newLinkControl.setScreenToLinkName(parseScreenLink(bacviewControl.getAttributeValue("href")));
		if (newLinkControl.getScreenToLinkName().equalsIgnoreCase("Prev")){
			newLinkControl.setIsPrevLink(true);
		}
		return newLinkControl;
	}
	
	/**
	 * Returns the text after the first dot, or "" when there is none; for example "a.b.c" gives
	 * "b.c".
	 */
	private String pasrseSystemScreenLinkText(String screenName) {
		String linkText = new String();
		if (screenName.contains(".")){
			linkText = screenName.substring(screenName.indexOf(".") + 1,screenName.length());
		}
		return linkText;
	}
	
	/**
	 * Inputs whose name is a date or time name become those controls, and inputs with a size
	 * attribute become number controls. Any other input becomes a link whose text and target are
	 * both the part of the name after the first dot and whose function key comes from the part
	 * before it. The name attribute must be present.
	 */
	private Object processSystemScreenLinkControl(Element bacviewControl)   {
		if (isDateControl(bacviewControl.getAttributeValue("name"))){
			return processDateControl(bacviewControl);
		}else if(isTimeControl(bacviewControl.getAttributeValue("name"))){
			return processTimeControl(bacviewControl);
		} else if(isNumberControl(bacviewControl)){
			return processNumberControl(bacviewControl);
		}
		BacviewHtmlScreenLinkControl newLinkControl = new BacviewHtmlScreenLinkControl();
		newLinkControl.setLinkText(pasrseSystemScreenLinkText(bacviewControl.getAttributeValue("name")));
		newLinkControl.setFunctionKey(parseSystemFunctionkey(bacviewControl.getAttributeValue("name")));
		newLinkControl.setScreenToLinkName(pasrseSystemScreenLinkText(bacviewControl.getAttributeValue("name")));
		return newLinkControl;
	}

	/**
	 * Uses the part before the first dot; with no dot, "" is passed to getFunctionKeyFromHTML.
	 */
	private BacviewConstants.FUNCTION_KEY parseSystemFunctionkey(String screenName) {
		String linkText = new String("");
		if (screenName.contains(".")){
			linkText = screenName.substring(0,screenName.indexOf("."));
		}
		return BacviewConstants.getFunctionKeyFromHTML(linkText);
	}
	
	/**
	 * Exactly six system names mark a date field, matched ignoring case; processDateControl maps
	 * the same six.
	 */
	private boolean isDateControl(String controlType)   {
		if (controlType.equalsIgnoreCase("sys.exec.date.year2")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.date.year4")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.date.month")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.date.date")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.date.monthabbr")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.date.dayofweek")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Exactly five system names mark a time field, matched ignoring case; processTimeControl maps
	 * the same five.
	 */
	private boolean isTimeControl(String controlType)   {
		if (controlType.equalsIgnoreCase("sys.exec.time.hour12")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.time.hour24")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.time.minute")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.time.second")) {
			return true;
		} else if (controlType.equalsIgnoreCase("sys.exec.time.ampm")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Any size attribute, even an empty one, marks an input as a number control.
	 */
	private boolean isNumberControl(Element controlElement)   {
		if (controlElement.getAttributeValue("size") == null){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The size attribute is assumed present, as isNumberControl checked. Its "left.right" form is
	 * split into digit counts, and the limits are set only as a pair.
	 */
	private BacviewNumberControl processNumberControl(Element bacviewControl)   {
		BacviewNumberControl newNControl = new BacviewNumberControl();
		newNControl.setMicroblockPath(bacviewControl.getAttributeValue("name"));
		newNControl.setEditable(processEditable(bacviewControl.getAttributeValue("maxlength",EDITABLE)));
		newNControl.setDigitsLeftOfDecimal(processLeftDigits(bacviewControl.getAttributeValue("size")));
		newNControl.setDigitsRightOfDecimal(processRightDigits(bacviewControl.getAttributeValue("size")));
		defineLimits(newNControl, bacviewControl.getAttributeValue("minval"),bacviewControl.getAttributeValue("maxval"));
		return newNControl;
	}

	/**
	 * Limits are set only when both are present and differ ignoring case. For example minval "0"
	 * with maxval "0" sets nothing, and a missing maxval sets nothing.
	 */
	private void defineLimits(BacviewNumberControl newNControl,String minLimit,String maxLimit)   {
		if(minLimit != null && maxLimit != null){
			if(!minLimit.equalsIgnoreCase(maxLimit)){
				newNControl.setMinLimitValue(minLimit);
				newNControl.setMaxLimitValue(maxLimit);
			}
		}
	}

	/**
	 * For "L.R" the whole width L loses the R decimals plus one for the point when R is above
	 * zero. For example "8.2" gives 8 - (2 + 1) = 5, and "6.0" gives 6. A size without a dot is
	 * returned as it is. Non-numeric parts throw NumberFormatException.
	 */
	private String processLeftDigits(String size)   {
		if(size.contains(".")){
			int rightSize = Integer.valueOf(size.substring(size.indexOf('.') + 1));
			int leftSize = Integer.valueOf(size.substring(0,size.indexOf('.')));		
			int calculatedSize = 0;
			if (rightSize > 0){
				calculatedSize += 1;
			}
			calculatedSize += rightSize;
			calculatedSize = leftSize - calculatedSize;
			return Integer.toString(calculatedSize);
		}else {
			return size;
		}
	}
	
	/**
	 * "8.2" gives "2"; a size without a dot gives null, so no right digits are set.
	 */
	private String processRightDigits(String size)   {
		if(size.contains(".")){
			return size.substring(size.indexOf('.') + 1,size.length());
		}
		return null;
	}

	/**
	 * Maps the time names to format codes; a name outside the five leaves the control without a
	 * format.
	 */
	private BacviewTimeControl processTimeControl(Element controlElement)  {
		String format = controlElement.getAttributeValue("name");
		BacviewTimeControl newTControl = new BacviewTimeControl();
		if(format.equalsIgnoreCase("sys.exec.time.hour12")){
			newTControl.setBacviewTimeFormat(new BacviewTimeFormat("HH"));
		} else if (format.equalsIgnoreCase("sys.exec.time.hour24")){
			newTControl.setBacviewTimeFormat(new BacviewTimeFormat("24"));
		} else if (format.equalsIgnoreCase("sys.exec.time.minute")){
			newTControl.setBacviewTimeFormat(new BacviewTimeFormat("MM"));
		} else if (format.equalsIgnoreCase("sys.exec.time.second")){
			newTControl.setBacviewTimeFormat(new BacviewTimeFormat("SS"));
		} else if (format.equalsIgnoreCase("sys.exec.time.ampm")){
			newTControl.setBacviewTimeFormat(new BacviewTimeFormat("AM"));
		}
		return newTControl;
	}
	
	/**
	 * Maps the date names to format codes; a name outside the six leaves the control without a
	 * format.
	 */
	private BacviewDateControl processDateControl(Element controlElement)  {
		String format = controlElement.getAttributeValue("name");
		BacviewDateControl newDControl = new BacviewDateControl();
		if(format.equalsIgnoreCase("sys.exec.date.year2")){
			newDControl.setBacviewDateFormat(new BacviewDateFormat("YY"));
		} else if (format.equalsIgnoreCase("sys.exec.date.year4")){
			newDControl.setBacviewDateFormat(new BacviewDateFormat("YYYY"));
		} else if (format.equalsIgnoreCase("sys.exec.date.month")){
			newDControl.setBacviewDateFormat(new BacviewDateFormat("MM"));
		} else if (format.equalsIgnoreCase("sys.exec.date.date")){
			newDControl.setBacviewDateFormat(new BacviewDateFormat("DD"));
		} else if (format.equalsIgnoreCase("sys.exec.date.monthabbr")){
			newDControl.setBacviewDateFormat(new BacviewDateFormat("MON"));
		} else if (format.equalsIgnoreCase("sys.exec.date.dayofweek")){
			newDControl.setBacviewDateFormat(new BacviewDateFormat("DAY"));
		}
		return newDControl;
	}

	/**
	 * The horn is on only when the sound attribute is "yes", ignoring case. A null sound is
	 * caught by the catch and gives false.
	 */
	private boolean parseUseHorn(String useHorn)   {
		try{
			if(useHorn.equalsIgnoreCase("yes")){
				return true;
			}
			return false;
		} catch (Exception e){
			return false;
		}	
	}

	/**
	 * Null or "1" means editable; any other value, for example "0" or "2", makes the control
	 * read-only.
	 */
	private boolean processEditable(String controlMaxLength)   {
		if(controlMaxLength == null){
			return true;
		} else if (controlMaxLength.equalsIgnoreCase("1")){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * A meta named alarm_id in any case adds an alarm; any other meta declares a screen through
	 * processScreen. The name attribute must be present.
	 */
	private void processSystemScreen(Element systemScreenElement) {
		String screenName = systemScreenElement.getAttributeValue("name");
		if (screenName.equalsIgnoreCase("alarm_id")){
			processAlarm(systemScreenElement);
		} else {
			processScreen(systemScreenElement);
		}
	}

	/**
	 * The content attribute gives the alarm ID, displaytext the description, and sound the horn
	 * setting. Missing attributes give null values.
	 */
	private void processAlarm(Element alarmElement) {
	    BacviewHtmlAlarm alarm = new BacviewHtmlAlarm();
	    alarm.setAlarmID(alarmElement.getAttributeValue("content"));
		alarm.setDescription(alarmElement.getAttributeValue("displaytext"));
		alarm.setUseHorn(parseUseHorn(alarmElement.getAttributeValue("sound")));
		alarmLibrarian.add(alarm);
	}

    /**
     * Holds one alarm until the view exists; the defaults are empty strings and no horn.
     */
    protected class BacviewHtmlAlarm {
        private String alarmID = new String("");
        private String description = new String("");
        private boolean useHorn = false;

        public String getAlarmID() {
            return alarmID;
        }

        public void setAlarmID(String alarmID) {
            this.alarmID = alarmID;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean useHorn() {
            return useHorn;
        }

        public void setUseHorn(boolean useHorn) {
            this.useHorn = useHorn;
        }
    }

	/**
	 * The name attribute must be present. The special name "prev" only stores a hot key, which
	 * Integer.parseInt needs to be numeric. Any other name appends a new screen, and all content
	 * that follows goes into it.
	 */
	private void processScreen(Element anchorElement){
		Attribute name = anchorElement.getAttribute("name");
		if(name.getValue().equalsIgnoreCase("prev")){
			// the "prev" anchor only carries the global previous-screen hot key
			globalPrevKey = Integer.parseInt(anchorElement.getAttributeValue("hotkey"));
		} else {
			BacviewHtmlScreen screen = new BacviewHtmlScreen();
			screen.setName(name);
			screen.setHotKey(anchorElement.getAttribute("hotkey"));
			screen.setPasswordLevel(anchorElement.getAttribute("access"));
			screenLibrarian.add(screen);
		}
	}

	/**
	 * An anchor with href and content is a link in the current screen. An empty one is treated as
	 * a screen declaration.
	 */
	private void processScreenLink(Element linkElement){
		if(linkElement.getContentSize() > 0 ){
			screenLibrarian.lastElement().addContent(processScreenLinkControl(linkElement));
		} else {
			processScreen(linkElement);
		}
	}

	/**
	 * Keeps what follows the first '#', or "" when there is none. Home and standby are brought to
	 * lower case. For example "page.htm#HOME" gives "home" and "#Setup" stays "Setup".
	 */
	private String parseScreenLink(String screenName){
		String cleanName = new String("");
		if(screenName.contains("#")){
			cleanName = screenName.substring(screenName.indexOf("#") + 1);
		}
		if(cleanName.equalsIgnoreCase("home")){
			cleanName = "home";
		}else  if(cleanName.equalsIgnoreCase("standby")){
			cleanName = "standby";
		}
		return cleanName;
	}

	/**
	 * Text inside a pre child is preferred. If that is missing or empty, the whole anchor text is
	 * used, with space markers turned back into spaces.
	 */
	private String parseScreenLinkText(Element bacviewControl){
		String newLinkText = new String("");
		Element childContent = bacviewControl.getChild("pre");
		if (childContent != null){
			newLinkText = convertBackToPreSpaces(childContent.getValue());
		}
		if (newLinkText.length() == 0){
			newLinkText = convertBackToPreSpaces(bacviewControl.getValue());
		}			
		return newLinkText;
	}

	@SuppressWarnings({ "ResultOfMethodCallIgnored" })
    private Document tidyUpFile(File sourceFile) throws IOException, BacviewFrontPageHTMLException {
		// The temporary file is named after the source with a .tmp suffix and is removed when the
		// JVM exits. createTempFile creates it, so the existence checks in setContents pass.
		File parsedInFile = File.createTempFile(sourceFile.getName(), TEMP_FILE_EXT);
		parsedInFile.deleteOnExit();
		DOMBuilder builder = new DOMBuilder();
		String fContents;
		org.w3c.dom.Document dDoc;
        // The lines are cleaned before JTidy sees them, so spaces inside pre sections survive as
        // markers and rejected entities are already replaced.
        fContents = parseInvalidsFromHTML(sourceFile);
        setContents(parsedInFile, fContents);
        try (FileInputStream in = new FileInputStream(parsedInFile)) {
			Tidy tidy = new Tidy();
			// The JTidy configuration is read from bacview_tidy_config.txt in the view builder
			// resources directory.
			tidy.setConfigurationFromFile(new File(PropertyHelper.getViewBuilderResources(),
					new StringBuffer("bacview_tidy_config.txt").toString()).getAbsolutePath());
			dDoc = tidy.parseDOM(in, null);
		} catch (Throwable e) {
			throw new BacviewFrontPageHTMLException();
		}
		// Turns the W3C DOM from JTidy into a JDOM Document, which the rest of the converter
		// walks.
		return builder.build(dDoc);
	}

	/**
	 * Reads line by line with FileReader, so the platform default charset applies. Only lines
	 * holding <PRE> in any case get space markers. Every line goes through removeInvalid and gets
	 * the platform line separator back.
	 */
	private String parseInvalidsFromHTML(File sourceFile) throws IOException, BacviewFrontPageHTMLException {
		String str;
		StringBuilder contents = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(sourceFile))){
			while ((str = in.readLine()) != null) {
                if(str.toUpperCase().contains("<PRE>")){
                    str = onlyConvertSpacesBetweenPreTags(str);
                }
                contents.append(removeInvalid(str));
                contents.append(System.getProperty("line.separator"));
            }
        }
        return contents.toString();
	}

	/**
	 * Recursive. Each pre...</pre> section on the line has its spaces changed, and the rest of the
	 * line is processed again. A line with <PRE> but no later </PRE> has its spaces changed up to
	 * the end of the line. Matching ignores case.
	 */
	private String onlyConvertSpacesBetweenPreTags(String str) {
		String convertedString = str;
		String subString;
		String subStringKey;
		String partial;
		String upper;
		int start = 0;
		int end  = 0;
		if(str.toUpperCase().contains("<PRE>")){
			upper = str.toUpperCase();
			start = upper.indexOf("<PRE>");
			end = upper.indexOf("</PRE>", start);
			// The + 6 keeps the closing tag, which is six characters long. For "x <pre>a b</pre>
			// y", start is 2 and end is 10 + 6 = 16, so the section is "<pre>a b</pre>". Only the
			// space between a and b is marked; the space after x is left alone.
			end = (end < 0) ? str.length() : end + 6;
			convertedString = str.substring(0,end);
			subString = convertedString.substring(start,end);
			subStringKey = subString;
			subString = convertSpaces(subString);
			// String.replace changes every copy of the section within the prefix. The rest of the
			// line, " y" in the example, goes through the same method again.
			partial = convertedString.replace(subStringKey,subString);
			partial += onlyConvertSpacesBetweenPreTags(str.substring(end));
			return partial; 
		}
		return convertedString;		
	}

	// Replaces spaces outside of tags with SPACE_MARKER so tidy keeps them
	private String convertSpaces(String str) {
		char ch;
		boolean flagMarker = true;
		CharacterIterator it = new StringCharacterIterator(str);
		StringBuffer result = new StringBuffer("");
		ch = it.first();
		while (ch != CharacterIterator.DONE){
			if(ch == '<'){
				flagMarker = false;
			} else if (ch == '>'){
				flagMarker = true;
			} else if (ch == SPACE && flagMarker){
				ch = SPACE_MARKER;
			}
			result.append(ch);
			ch = it.next();
		}		
		return result.toString();
	}

	/**
	 * Does nothing unless the text holds SPACE_MARKER. In that case every marker becomes a space
	 * and then every TIDY_ESCAPE character is deleted. Neither character is a regex metacharacter,
	 * so replaceAll matches them literally.
	 */
	private String convertBackToPreSpaces(String inString)
    {
		String strID;
		char[] data = { SPACE_MARKER };
		strID = new String(data);
		String strID2;
		data = new char[]{ TIDY_ESCAPE }; 
		strID2 = new String(data);
		if(inString.contains(strID))
        {
			inString = inString.replaceAll(String.valueOf(SPACE_MARKER),String.valueOf(SPACE));
			if(inString.contains(strID2))
            {
				inString = inString.replaceAll(String.valueOf(TIDY_ESCAPE),"");
			}
		}
		return inString;
	}

    /**
     * The file must already exist, be a regular file and be writable; otherwise an exception is
     * thrown before anything is written. The contents replace the whole file using the default
     * charset, and the writer is closed in finally even if the write fails.
     */
    public void setContents(File aFile, String aContents) throws IOException
    {
      if (aFile == null) {
        throw new IllegalArgumentException("File should not be null.");
      }
      if (!aFile.exists()) {
        throw new FileNotFoundException ("File does not exist:  " + aFile);
      }
      if (!aFile.isFile()) {
        throw new IllegalArgumentException("Should not be a directory:  " + aFile);
      }
      if (!aFile.canWrite()) {
        throw new IllegalArgumentException("File cannot be written:  " + aFile);
      }
      Writer output = null;
      try {
        output = new BufferedWriter(new FileWriter(aFile));
        output.write( aContents );
      }
      finally {
        if (output != null) {
          output.close();
        }
      }
    }

    /**
     * A line containing WEBBOT, in any case, stops the whole import with
     * BacviewFrontPageHTMLException.
     */
    private String removeInvalid(String str) throws BacviewFrontPageHTMLException {
		if(str.toUpperCase().contains("WEBBOT")){
			throw new BacviewFrontPageHTMLException();
		}
		// Only the first matching entity on a line is replaced, because of the else-if chain. A
		// line holding both &#001; and &#002; keeps the second. Any match raises warning_flag for
		// the view.
		if(str.contains("&#001;")){
			warning_flag = true;
			str = str.replace("&#001;",INVALID_IMPORT);
		} else if(str.contains("&#002;")){
			warning_flag = true;
			str = str.replace("&#002;",INVALID_IMPORT);
		} else if(str.contains("&#003;")){
			warning_flag = true;
			str = str.replace("&#003;",INVALID_IMPORT);
		} else if(str.contains("&#004;")){
			warning_flag = true;
			str = str.replace("&#004;",INVALID_IMPORT);
		} else if(str.contains("&#005;")){
			warning_flag = true;
			str = str.replace("&#005;",INVALID_IMPORT);
		} else if(str.contains("&#006;")){
			warning_flag = true;
			str = str.replace("&#006;",INVALID_IMPORT);
		} else if(str.contains("&#007;")){
			warning_flag = true;
			str = str.replace("&#007;",INVALID_IMPORT);
		} else if(str.contains("&#008;")){
			warning_flag = true;
			str = str.replace("&#008;",INVALID_IMPORT);
		} else if(str.contains("&#009;")){
			warning_flag = true;
			str = str.replace("&#009;",INVALID_IMPORT);
		}
		return str;
	}
	
	private String retrievePassword(Element body)  {
		return body.getAttributeValue("password");
	}
	
	/**
	 * "small", in any case, selects BACVIEW1; any other value, or no type attribute, selects
	 * BACVIEW2.
	 */
	private SerializedViewInfo.ViewType retrieveViewType(Element body)  {
		SerializedViewInfo.ViewType viewType = SerializedViewInfo.ViewType.BACVIEW2;
		String viewTypeAsString = body.getAttributeValue("type");
		if("small".equalsIgnoreCase(viewTypeAsString))
			viewType =  SerializedViewInfo.ViewType.BACVIEW1;
		return viewType;     
	}

    /**
     * Builds one screen's rows. rowContent is the row being filled: addContent appends to it and
     * addNewRow closes it into rows. getContent later pads and trims the rows for the chosen view.
     */
    protected class BacviewHtmlScreen {
        private String name;
        private int passWordLevel;
        private BacviewConstants.HOT_KEY hotKey;
        /**
         * Returned by getScreenWidth; getContent uses its own local width instead.
         */
        private int screenWidth = 40;
        private int headerCount = 0;
        private int footerCount = 0;
        private Vector<BacviewRow> rows = new Vector<BacviewRow>();
        private Vector<Object> rowContent = new Vector<Object>();

        public BacviewHtmlScreen() {
            init();
        }

        /**
         * Each row holding link placeholders is rebuilt with BacviewScreenLinkControl for BACview
         * 1, which has no function key. For BACview 2 it uses Bacview2ScreenLinkControl, which
         * keeps the function key. Rows without placeholders are left as they are. Vector.set does
         * not change the list's structure, so the for-each loop keeps going. newRow can be reused
         * because toArray copies it.
         */
        public void resolveScreenLinkObjects(BacviewView view) {
            boolean updateRow = false;
            Vector<Object> newRow = new Vector<Object>();
            for (BacviewRow row : rows) {
                newRow.clear();
                for (Object item : row.getValues()) {
                    if(item instanceof BacviewHtmlScreenLinkControl){
                        BacviewHtmlScreenLinkControl workingItem = (BacviewHtmlScreenLinkControl) item;
                        if (view instanceof BacviewView1){
                            BacviewScreenLinkControl convertedLinkControl = new BacviewScreenLinkControl();
                            convertedLinkControl.setLinkText(workingItem.getLinkText());
                            convertedLinkControl.setIntendedLinkToScreenName(workingItem.getScreenToLinkName());
                            convertedLinkControl.setPrevScreenLink(workingItem.isPrevLink());
                            newRow.add(convertedLinkControl);
                            updateRow = true;
                        } else {
                            Bacview2ScreenLinkControl convertedLinkControl = new Bacview2ScreenLinkControl();
                            convertedLinkControl.setLinkText(workingItem.getLinkText());
                            convertedLinkControl.setIntendedLinkToScreenName(workingItem.getScreenToLinkName());
                            convertedLinkControl.setFunctionKey(workingItem.getFunctionKey());
                            convertedLinkControl.setPrevScreenLink(workingItem.isPrevLink());
                            newRow.add(convertedLinkControl);
                            updateRow = true;
                        }
                    } else {
                        newRow.add(item);
                    }
                }
                if(updateRow){
                    rows.set(rows.indexOf(row),new BacviewRow(newRow.toArray()));
                    updateRow = false;
                }
            }
        }

        private void init() {
            rowContent.clear();
            rows.clear();
        }

        public String getName() {
            return name;
        }

        /**
         * The attribute must not be null; its value is stored as written.
         */
        public void setName(Attribute name) {
            this.name = name.getValue();
        }

        public BacviewConstants.HOT_KEY getHotKey() {
            return hotKey;
        }

        public void setHotKey(Attribute hotKey) {
            this.hotKey = transFormHotKey(hotKey);
        }

        public int getPassWordLevel() {
            return passWordLevel;
        }

        public void setPasswordLevel(Attribute passWordLevel) {
            this.passWordLevel = transformLevel(passWordLevel);
        }

        public int getHeaderCount() {
            return headerCount;
        }

        /**
         * The thead size attribute gives the header line count, defaulting to 1 when absent; no
         * thead gives 0. A non-numeric size throws NumberFormatException.
         */
        public void setHeaderCount(Element headCount) {
            if(headCount != null){
                this.headerCount = Integer.parseInt(headCount.getAttributeValue("size", "1"));
            } else {
                this.headerCount = 0;
            }
        }

        public int getFooterCount() {
            return footerCount;
        }

        /**
         * Same rule as the header: the tfoot size attribute or 1, and 0 without a tfoot.
         */
        public void setFooterCount(Element footerCount) {
            if(footerCount != null){
                this.footerCount = Integer.parseInt(footerCount.getAttributeValue("size", "1"));
            } else {
                this.footerCount = 0;
            }
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        /**
         * Strings have space markers turned back into spaces on the way in; controls and link
         * placeholders are stored as they are.
         */
        public void addContent(Object content) {
            if(content instanceof String) {
                content = new String(convertBackToPreSpaces((String) content));
            }
            rowContent.add(content);
        }

        /**
         * Closes the pending row even when it is empty, so a lone br gives a blank row. Then it
         * starts a new one.
         */
        public void addNewRow() {
            rows.add(new BacviewRow(fixRowLengthBasedOnViewType(rowContent)));
            rowContent.clear();
        }

        /**
         * Only copies the pending items into an array; no length is changed here.
         */
        private Object[] fixRowLengthBasedOnViewType(Vector<Object> rowContent) {
            Object[] content = new Object[rowContent.size()];
            for (int index = 0; index < rowContent.size(); index++) {
                content[index] = rowContent.get(index);
            }
            return content;
        }

        /**
         * BACview 1 rows are 16 characters wide and others are 40; both use four rows. Rows are
         * padded first, then each row is trimmed to the width.
         */
        public BacviewRow[] getContent(BacviewView view) {
            int screenWidth = 40;
            int rowCount = 4;
            if (view instanceof BacviewView1){
                screenWidth = 16;
                rowCount = 4;
            }
            correctRowCountForViewType(rowCount);
            BacviewRow[] bacviewRows = new BacviewRow[rows.size()];
            for (int index = 0; index < rows.size(); index++) {
                bacviewRows[index] = trimContentBasedOnViewType(view,rows.get(index),screenWidth,index);
            }
            return bacviewRows;
        }

        /**
         * Pads only screens with a footer, inserting empty rows just above the footer until there
         * are four rows. For example, two rows with footerCount 1 get an empty row at index 1 and
         * then at index 2, so the footer stays last. Screens without a footer are never padded.
         */
        private void correctRowCountForViewType(int rowCount) {
            if(rows.size() < rowCount){
                if(footerCount != 0){
                    while(rows.size() < rowCount){
                        rows.insertElementAt(new BacviewRow(new Object[0]),(rows.size() - footerCount));
                    }
                }else{
                    return;

                }
            }
        }

        /**
         * While the row is wider than screenWidth, its last item is cut. A string loses one
         * character per pass and is warned about once per row. A control is dropped whole, with a
         * warning each time. For example ["ABCDEFGHIJ", "KLMNOPQR"] at width 16 goes from 18 to 17
         * to 16, ending as "KLMNOP". Warnings name the screen from view.getActiveScreen().
         */
        private BacviewRow trimContentBasedOnViewType(BacviewView view, BacviewRow row, int screenWidth, int rowIndex) {
            Object trimmedItem;
            Object[] trimmedContent;
            boolean errorShown = false;
            trimmedContent = row.getValues();
            while (lengthOfContent(trimmedContent) > screenWidth) {
                trimmedItem = trimmedContent[trimmedContent.length - 1];
                // Every trimming pass marks the view with error flag 2.
                view.setViewErrorFlag(2);
                if (trimmedItem instanceof String) {
                    if (!errorShown) {
                        view.addImportWarning("'" + trimmedItem + "' was modified in row(" + (rowIndex + 1) + ") of screen(" + view.getActiveScreen().getName() + ") " +
                                "because it exceeded the maximum number of items allowed per row.");
                        errorShown = true;
                    }
                    trimmedContent = trimStringItem(trimmedContent);
                } else {
                    view.addImportWarning("The '" + ((Control) trimmedItem).getTitle(languageInfo) + "' control on row '" + (rowIndex + 1) + "' of screen '" +
                            view.getActiveScreen().getName() +
                            "' was not imported because it exceeded the maximum number of items allowed per row");
                    trimmedContent = trimAnItem(trimmedContent);
                }
            }
            // Previews are rendered only for the controls still in the row after trimming.
            resolveSelectionHandles(view, trimmedContent);
            return new BacviewRow(trimmedContent);
        }

        private void resolveSelectionHandles(BacviewView view, Object[] content) {
            for(Object control : content)
            {
                if(control instanceof ControlAbstract)
                    ((ControlAbstract)control).renderPreview(view);
            }
        }

        /**
         * Drops the last item. It is only reached while the content is longer than the width, so
         * the array holds at least one item.
         */
        private Object[] trimAnItem(Object[] content) {
            Object[] trimmedContent;
            ArrayList<Object> rowElements = new ArrayList<Object>();
            rowElements.addAll(Arrays.asList(content));
            trimmedContent = new Object[rowElements.size() - 1];
            for (int index = 0; index < rowElements.size() - 1; index++) {
                trimmedContent[index] = rowElements.get(index);
            }
            return trimmedContent;
        }

        /**
         * A last string longer than one character loses its final character; a string of one
         * character or none is dropped whole through trimAnItem.
         */
        private Object[] trimStringItem(Object[] content) {
            Object[] trimmedContent;
            ArrayList<Object> rowElements = new ArrayList<Object>();
            rowElements.addAll(Arrays.asList(content));
            String trimmedStringItem = (String) rowElements.get(rowElements.size() - 1);
            if(trimmedStringItem.length() > 1){
                trimmedContent = new Object[rowElements.size()];
                for (int index = 0; index < rowElements.size() - 1; index++) {
                    trimmedContent[index] = rowElements.get(index);
                }
                trimmedContent[rowElements.size() - 1] = trimmedStringItem.substring(0,trimmedStringItem.length() - 1);
            } else {
                return trimAnItem(content);
            }
            return trimmedContent;
        }

        /**
         * Strings count their length and every other item counts the length of its preview text.
         * Any non-string item is cast to BacviewControl, so link placeholders must be resolved
         * before this runs.
         */
        private int lengthOfContent(Object[] stringContent) {
            int textLength = 0;
            for (int index = 0; index < stringContent.length; index++) {
                if (stringContent[index] instanceof String) {
                    textLength += ((String) stringContent[index]).length();
                } else {
                    BacviewControl workingControl = (BacviewControl) stringContent[index];
                    if (workingControl instanceof BacviewAdvancedMultiStateControl) {
                        textLength += ((BacviewAdvancedMultiStateControl) workingControl).getPreviewText().length();
                    } else {
                        textLength += workingControl.getPreviewText().length();
                    }
                }
            }
            return textLength;
        }

        /**
         * A missing or non-numeric hotkey attribute becomes -1 before it is converted to a
         * HOT_KEY.
         */
        private BacviewConstants.HOT_KEY transFormHotKey(Attribute hotKey) {
            int value = -1;
            if(hotKey != null){
                try {
                    value = Integer.parseInt(hotKey.getValue());
                } catch (NumberFormatException e) {
                    value = -1;
                }
            }
            return BacviewConstants.getHotKeyFromInt(value);
        }

        /**
         * "admin_level" and "user_level" are matched ignoring case; anything else, or no access
         * attribute, means no password.
         */
        private int transformLevel(Attribute level) {
            if(level == null){
                return BacviewConstants.PASSWORD_LEVEL_NONE;
            } else if (level.getValue().equalsIgnoreCase("admin_level")) {
                return BacviewConstants.PASSWORD_LEVEL_ADMIN;
            } else if (level.getValue().equalsIgnoreCase("user_level")) {
                return BacviewConstants.PASSWORD_LEVEL_USER;
            } else {
                return BacviewConstants.PASSWORD_LEVEL_NONE;
            }
        }
    }

	/**
	 * A raw list whose add keeps only BacviewMultiStateValue items and returns false for anything
	 * else, null included. processOptionValues relies on this when its current option is null.
	 */
	public class OptionsList extends ArrayList {
		   public boolean add(Object e) {
	        if(e instanceof BacviewMultiStateValue){
	           return super.add(e);
	        }
	        return false;
	    }
	    
	    /**
	     * Matches on value ignoring case, not on equals, so "ON" and "on" count as the same
	     * option.
	     */
	    public boolean containsOption(BacviewMultiStateValue option){
	    	for(Object item : this){
	    		if(((BacviewMultiStateValue) item).getValue().equalsIgnoreCase(option.getValue())){
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	    
	    /**
	     * Changes only the description of the first entry whose value matches ignoring case; with
	     * no match the list is left as it was.
	     */
	    public void replaceOption(BacviewMultiStateValue option){
	    	for(Object item : this){
	    		if(((BacviewMultiStateValue) item).getValue().equalsIgnoreCase(option.getValue())){
	    			((BacviewMultiStateValue) item).setDescription(option.getDescription());
	    			return;
	    		}
	    	}        	
	    } 
	}
}
