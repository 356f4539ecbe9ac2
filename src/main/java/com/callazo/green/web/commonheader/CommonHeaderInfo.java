/*
 * Holds a header message, a small-message flag and an ordered list of buttons, and builds a JSON
 * object string by hand in toJSON. Message, label, hover and warning strings pass through CJIO.js.
 * Each field is written only when present, and commas go in only when another field follows. For
 * each button, addWarningMessage must run right after the text or hover value, since it closes
 * that open string. addDisableOnActionList then runs before the button's closing brace.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.util.JSONFormatter;

import java.util.ArrayList;
import java.util.List;

public class CommonHeaderInfo implements JSONFormatter {

	private String 						message;
	/**
	 * Written as the string "true" under the key small when set; when false the key is left out.
	 */
	private boolean						smallMessage;
	/**
	 * getButtons returns this list itself, so changes through it show up in toJSON.
	 */
	private List<CommonHeaderButton>	buttons = new ArrayList<CommonHeaderButton>();
	
	private static final String JSON_LEFT_BRACE = "{";
	private static final String JSON_MESSAGE = "\"message\": \"";
	private static final String JSON_SMALL = "\"small\": \"";
	private static final String JSON_QUOTE = "\"";
	private static final String JSON_COMMA_SPACE = ", ";
	private static final String JSON_BUTTONS = "\"buttons\": {";
	private static final String JSON_TEXT = "\": { \"text\": \"";
	private static final String JSON_HOVERTEXT = "\", \"hoverText\": \"";
	private static final String JSON_WARN = "\", \"warning\": \"";
	private static final String JSON_SEMICOLON = "\": \"";
	private static final String JSON_RIGHT_BRACE = "}";

	
	public CommonHeaderInfo(String message) {
		this.message = message;
	}

	public CommonHeaderInfo(String message, boolean smallMessage) {
		this.message = message;
		this.smallMessage = smallMessage;
	}
	
	public CommonHeaderInfo(String message, CommonHeaderButton button) {
		this.message = message;
		buttons.add(button);
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public List<CommonHeaderButton> getButtons() {
		return buttons;
	}
	
	public void addButton(CommonHeaderButton button) {
		buttons.add(button);
	}
	
	/**
	 * Converts this object into JSON. Returns the resulting form
	 * as a string.
	 */
	public String toJSON() {
		StringBuffer data = new StringBuffer();
		String i18nMessage = message;
		data.append(JSON_LEFT_BRACE);
		
		if (i18nMessage != null) {
			data.append(JSON_MESSAGE);
			data.append(CJIO.js(i18nMessage));
			data.append(JSON_QUOTE);
			// The comma comes only when a small flag or button block follows, so the object never
			// has a trailing comma.
			if (smallMessage || buttons.size() >0) {
				data.append(JSON_COMMA_SPACE);
			}
		}
		
		if (smallMessage) {
			data.append(JSON_SMALL);
			data.append("true");
			data.append(JSON_QUOTE);
			if (buttons.size() >0) {
				data.append(JSON_COMMA_SPACE);
			}
		}
		// Example: message Hi, no small flag and one DOWNLOAD button labelled Go with nothing else
		// gives {"message": "Hi", "buttons": {"ch_Download": { "text": "Go"}}}.
		if ( buttons.size() > 0) {
			boolean firstTimeThruButtons= true;
			data.append(JSON_BUTTONS);
			for (CommonHeaderButton button : buttons){
				// Buttons keep list order; duplicate types would repeat the same key in the
				// object.
				if (!firstTimeThruButtons) 
					data.append(JSON_COMMA_SPACE);
				
				data.append(JSON_QUOTE);
				data.append(button.getType().getKey());
				data.append(JSON_TEXT);
				data.append(CJIO.js(button.getText()));
				String hoverText = button.getHoverText();
				// With no hover text the text value's string stays open for the warning step to
				// close.
				if (hoverText != null)
				{
					data.append(JSON_HOVERTEXT);
					data.append(CJIO.js(hoverText));
				}
				addWarningMessage(button, data);
				addDisableOnActionList(button, data);
				data.append(JSON_RIGHT_BRACE);
				firstTimeThruButtons = false;
			}
			data.append(JSON_RIGHT_BRACE);
		}
		data.append(JSON_RIGHT_BRACE);
		return data.toString();
	}
	
	
	private void addWarningMessage(CommonHeaderButton button, StringBuffer data)
	{
		// With no warning this appends only the quote that ends the text or hover value.
		if (button.getWarning() == null)
			data.append(JSON_QUOTE);
		else {
			data.append(JSON_WARN);
			data.append(CJIO.js(button.getWarning()));
			data.append(JSON_QUOTE);
		}
	}
	
	
	private void addDisableOnActionList(CommonHeaderButton button, StringBuffer data)
	{
		// The constructor replaces a null list with NO_DISABLE, so the size check alone decides
		// whether the array is written.
		if (button.getDisableOnAction().size() > 0) 
		{
			//buttons to disable on this action
			data.append(", \"disableonaction\":[");
			boolean firstTimeThruDisableButtons= true;
			for(CommonHeaderButton.Type type : button.getDisableOnAction())
			{
				if(!firstTimeThruDisableButtons)
					data.append(", ");
				data.append(JSON_QUOTE);
				data.append(type.getKey());
				data.append(JSON_QUOTE);
				firstTimeThruDisableButtons = false;
			}
			data.append("]");
		}
	}

	
}
