/*
 * Holds the data for one common header button: its Type, label, hover text, optional warning and a
 * list of other button types. CommonHeaderInfo serializes these fields, with the Type key and the
 * list under disableonaction.
 */
package com.callazo.green.web.commonheader;

import java.util.Collections;
import java.util.List;

public class CommonHeaderButton {

	/**
	 * Null, so passing it leaves the warning out of the button's JSON.
	 */
	public static String NO_WARNING = null;
	/**
	 * Shared empty list from Collections.emptyList, which cannot be modified; the constructor puts
	 * it in place of a null list, so getDisableOnAction never returns null.
	 */
	public static List<Type> NO_DISABLE = Collections.emptyList();

	String		text;
	String		hoverText;
	String		warning;
	Type		type;
	List<Type>	disableOnAction;
	
	/**
	 * Each constant pairs the key that names the button in the header JSON with a label, and
	 * several share a label. For example, DOWNLOAD and DOWNLOAD_ALL both carry Download.
	 */
	public static enum Type {
		DOWNLOAD("ch_Download", "Download"),
		DOWNLOAD_SCHED("ch_Download_Sched", "Download"),
		DOWNLOAD_PARAMETERS("ch_Download_Parm", "Download"),
		DOWNLOAD_ALL("ch_Download_All", "Download"),
		DOWNLOAD_FILES("ch_Download_Files", "Start"),
		DOWNLOAD_INSTALL("ch_Download_Install", "Install"),
		
		UPLOAD("ch_Upload", "Upload"),
		UPLOAD_PARAMETERS("ch_Upload_Parm", "Upload"),
		
		DETAILS("ch_Details", "Details"),
		DETAILS_PARAMETERS("ch_Details_Parm", "Details"),
		DETAILS_ERROR("ch_Details_Error", "Details"),
		DETAILS_FAILURE("ch_Details_Fail", "Details"),
		
		IMPORT("ch_Import", "Import"),
		IMPORT_PARAMETERS("ch_Import_Parm","Import"),
		
		EXPORT("ch_Export", "Export"),
		EXPORT_SCHED("ch_Export_Sched", "Export"),
		EXPORT_D_PARAMETERS("ch_D_Export_Parm","Export"),
		
		RESOLVE_PARAMETERS("ch_Resolve_Parm","Resolve"),
		EXPORT_PARAMETERS("ch_Export_Parm","Export"),
		EXPORT_ALL("ch_Export_All", "Export"),
		
		RESOLVE("ch_Resolve","Details"),
		CANCEL("ch_Cancel", "Cancel");
		
		private String key;
		private String text;
		Type (String key, String text) {
			this.key = key;
			this.text = text;
		}

		String getKey() {	return key;	}
		String getText() {	return text;	}
		
		
	};
	
	
	public CommonHeaderButton (Type type, String text, String warning, List<Type> disable, String hoverText) {
		this.type = type;
		this.text = text;
		this.warning = warning;
		if (disable == null)
			disable = NO_DISABLE;
		this.disableOnAction = disable;
		this.hoverText = hoverText;		
	}

	public Type getType() {
		return type;
	}
	
	public String getText() {
		return text;
	}

	public String getHoverText() {
		return hoverText;
	}

	public String getWarning() {
		return warning;
	}
	
	public List<Type> getDisableOnAction() {
		return disableOnAction;
	}
	
}
