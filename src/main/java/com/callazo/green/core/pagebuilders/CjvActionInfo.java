package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class CjvActionInfo extends ActionInfo
{
	public static final String EXTENSION = ".cjv";
	public static final String FILE_START = "view_";

	public static final int CJV_LEGACY = 0;
	public static final int CJV_CURRENT = 1;

	private static final String TYPE = "type";
	private static final String XML_LANG = "xml:lang";
	private static final String DEFAULT_NAME = "default-name";

	private static final String ACTION = "action";
	private static final String ACTION_CATEGORY = "action-category";
	private static final String INSTANCE = "instance";
	private static final String FACET = "facet";
	private static final String DEFAULT_LANGUAGE = "default-language";
	private static final String UI_TARGET = "ui-target";
	private static final String SUPPORTED_LOCALE = "supported-locale";

	private boolean multiLingual = false;
	private static final ArrayList<String> baseSupportedLocales = new ArrayList<String>();

	static
	{
		baseSupportedLocales.add("en");
	}

	// marker file in the generated directory; it is removed before the view is regenerated.
	final static String VERSION_FILE_NAME = ".version";

	// this is the cjv file that this action refers to.
	protected File viewFile;

	protected String defaultLanguage;
	protected List supportedLocales = new ArrayList<String>(5);
	protected String defaultInstanceName;

	// directory part of the base url, appended to the generated path of the view.
	private String baseExtension = null;

	// CJV_LEGACY or CJV_CURRENT
	private int versionId = CJV_LEGACY;

	// a view is initially not valid.
	private boolean valid = false;

	// If this view was created by an incorrect level of ViewBuilder, then this is set to true.
	private boolean inVersionMismatch;

	// This variable indicates whether or not this view is signed correctly.
	private boolean signedCorrectly = false;

	// The type of view.
	private String viewType = null;

	// Whether editing is locked; null unless set explicitly.
	private Boolean locked = null;

	// details of the current version mismatch, if any
	private CjvVersionMismatchInfo cjvVersionMismatchInfo;

	public CjvActionInfo()
	{
	}

	/**
	 * Copies every field, but supportedLocales and cjvVersionMismatchInfo are shared with the
	 * source, so adding a locale to either object shows up in both.
	 */
	public CjvActionInfo(CjvActionInfo inf)
	{
		this.baseUrl = inf.baseUrl;
		this.baseExtension = inf.baseExtension;
		this.viewFile = inf.viewFile;
		this.action = inf.action;
		this.actionCategory = inf.actionCategory;
		this.displayName = inf.displayName;
		this.defaultInstanceName = inf.defaultInstanceName;
		this.facet = inf.facet;
		this.defaultLanguage = inf.defaultLanguage;
		this.actionInstance = inf.actionInstance;
		this.disabled = inf.disabled;
		this.hidden = inf.hidden;
		this.versionId = inf.versionId;
		this.supportedLocales = inf.supportedLocales;
		this.multiLingual = inf.multiLingual;
		this.setSignedCorrectly(inf.signedCorrectly);
		this.viewType = inf.viewType;
		this.locked = inf.locked;
		this.setInVersionMismatch(inf.isInVersionMismatch());
		this.cjvVersionMismatchInfo = inf.cjvVersionMismatchInfo;

		// Reading the source's UI types seeds a default type into the source when its list is
		// empty.
		Iterator i = inf.getUiTypes().iterator();
		while (i.hasNext())
		{
			String uiType = (String)i.next();

			// compatibility code that takes an
			// incorrectly named versionId and makes it
			// reflect the uiType contents.
			if (versionId < CJV_CURRENT && "lvl5".equalsIgnoreCase(uiType))
				versionId = CJV_CURRENT;

			this.addUiType(uiType);
		}

		// Validity is copied after the UI types are in place.
		if(inf.isValid())
		{
			setValid(true);
		}
	}

	@Override
	public boolean canEditActionCategory(){
		return (true & canEdit);
	}

	public boolean isValid(){
		return valid;
	}

	public void setValid(boolean valid){
		this.valid = valid;
	}

	/**
	 * @return true if the view file has been verified to be signed correctly.
	 */

	public boolean isSignedCorrectly(){
		return signedCorrectly;
	}

	public void setSignedCorrectly(boolean correct){
		signedCorrectly = correct;
	}


	public void setViewType(String type){
		viewType = type;
	}

	public String getViewType(){
		return viewType;
	}

	/**
	 * Three states: null means never set, which is distinct from false.
	 */
	public Boolean isLocked(){
		return locked;
	}

	public void setLocked(Boolean lock){
		locked = lock;
	}

	public String getDefaultLanguage(){
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage){
		this.defaultLanguage = defaultLanguage;
	}

	public List getSupportedLocales(){
		return supportedLocales;
	}

	public void setSupportedLocales(List supportedLocales){
		this.supportedLocales = supportedLocales;
	}

	public boolean isMultiLingual(){
		return multiLingual;
	}

	public void setMultiLingual(boolean multiLingual){
		this.multiLingual = multiLingual;
	}

	public boolean isLocaleSupported(String locale){
		return supportedLocales.contains(locale);
	}

	public void addLocaleSupport(String locale){
		if (isLocaleSupported(locale))
			return;

		supportedLocales.add(locale);
	}


	/**
	 * The version must change before getUiTypes() runs, so a seeded default matches the new
	 * version. With an empty list on a legacy view, adding "html" gives [wap, html], and adding
	 * "lvl5" gives [lvl5].
	 */
	public void addUiType(String type){
		// a lvl5 target marks a current-format view
		if ("lvl5".equalsIgnoreCase(type))
			versionId = CJV_CURRENT;

		// skip duplicate uiTypes
		if (!getUiTypes().contains(type))
			getUiTypes().add(type);
	}

	public String getDefaultInstanceName()
	{
		return defaultInstanceName;
	}

	public void setDefaultInstanceName(String name)
	{
		defaultInstanceName = name;
	}

	public String getDisplayName()
	{
		String result = super.getDisplayName();

		if ((result == null) || (result.length() == 0))
			result = getDefaultInstanceName();

		// For a view file "home.cjv" the display name is "Home". The file name must contain a dot
		// and at least one character before it.
		if ((result == null) || (result.length() == 0))
		{
			StringBuffer fileName = new StringBuffer(getViewFile().getName().substring(0, getViewFile().getName().lastIndexOf('.')));
			fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));

			result = fileName.toString();
		}

		return result;
	}

	public String getActionInstance(){
		if(super.getActionInstance() == null){
			// For a baseUrl of "/views/home/index.cjv" the instance is built from "home". Without
			// a slash, the view file name minus its extension is used, and that name must contain
			// a dot.
			if((baseUrl != null) && (baseUrl.contains("/"))){
				String path = baseUrl.substring(0, baseUrl.lastIndexOf('/'));

				if(path.contains("/"))
					path = path.substring(path.lastIndexOf('/') + 1);

				return fixUpReferenceName(path);
			}else
				return fixUpReferenceName(viewFile.getName().substring(0, viewFile.getName().lastIndexOf('.')));

		}else{
			return super.getActionInstance();
		}
	}

	public File getViewFile()
	{
		return viewFile;
	}

	public void setViewFile(File file)
	{
		viewFile = file;
	}

	public List getUiTypes(){
		List uiTypes = super.getUiTypes();

		// Stores the default list, so later adds go into that same list instead of replacing it.
		if(uiTypes == null || uiTypes.isEmpty()){
			ArrayList altTypes = new ArrayList();

			altTypes.add(versionId == CJV_CURRENT ? "lvl5" : "wap");

			setUiTypes(altTypes);

			return altTypes;
		}

		return uiTypes;
	}

	private String getBaseExtension(){
		if (baseExtension == null)
			return "";

		return baseExtension;
	}

	void setVersionId(int version)
	{
		versionId = version;
	}

	int getVersionId()
	{
		return versionId;
	}

	public void setBaseUrl(File file){
		setBaseUrl(PlatformUtility.makePortablePath(file));
	}

	public void setBaseUrl(String fileValue){
		super.setBaseUrl(fileValue);

		String url = getBaseUrl();

		// For "/views/home/index.cjv" the extension becomes "views/home", and for "/index.cjv" it
		// becomes "". With no slash, or with a "/" directory part, the previous extension is kept.
		if (url.contains("/")){
			String extension = url.substring(0, url.lastIndexOf('/'));

			if (extension.startsWith("/")){
				if (extension.equals("/"))
					return;

				extension = extension.substring(1);
			}

			baseExtension = extension;
		}
	}

	public void setInfo(String fieldName, Element infNode){
		// Each missing attribute falls back to a fixed default. An unknown field name is ignored.
		if(ACTION.equals(fieldName)){
			Attr attr = infNode.getAttributeNode(TYPE);
			setAction((attr == null) ? "graphics" : attr.getValue());
		}else if(ACTION_CATEGORY.equals(fieldName)){
			Attr typeAttr = infNode.getAttributeNode(TYPE);
			setActionCategory((typeAttr == null) ? "default" : typeAttr.getValue());
		}else if(INSTANCE.equals(fieldName)){
			// The attribute read depends on versionId, so a lvl5 ui-target must be processed
			// before instance for the "type" attribute to be used.
			Attr attr = infNode.getAttributeNode(versionId == CJV_CURRENT ? TYPE : DEFAULT_NAME);
			setDefaultInstanceName((attr == null) ? "" : attr.getValue());
		}else if(FACET.equals(fieldName)){
			Attr attr = infNode.getAttributeNode(TYPE);
			setFacet((attr == null) ? "view" : attr.getValue());
		}else if(DEFAULT_LANGUAGE.equals(fieldName)){
			Attr attr = infNode.getAttributeNode(XML_LANG);
			setDefaultLanguage((attr == null) ? "en" : attr.getValue());
		}else if(UI_TARGET.equals(fieldName)){
			Attr attr = infNode.getAttributeNode(TYPE);
			addUiType((attr == null) ? ((versionId == CJV_CURRENT) ? "lvl5" : "wap") : attr.getValue());
		}else if(SUPPORTED_LOCALE.equals(fieldName)){
			if (infNode.hasAttribute("lang"))
				addLocaleSupport(infNode.getAttributeNode("lang").getValue());
			else
				addLocaleSupport("en");
		}
	}

	/**
	 * @param uiType - Must be a String in the action info's set of uiTypes
	 * @param lang   - If a multilingual view, then this specifies the
	 *               language to display
	 * @return the relative URI to this view for the given UI and language.
	 */
	public String getRelativeUri(String uiType, String lang){
		// File.length() is 0 for a missing file as well as an empty one, so both are rejected.
		// lang must be non-blank even for wap, which ignores it.
		if (!isValid() || (getViewFile() == null) || (getViewFile().length() == 0) ||
				(lang == null) || (lang.trim().length() == 0))
		{
			throw new CJRuntimeException("Missing required information to generate relative uri");
		}

		if (!getUiTypes().contains(uiType)){
			throw new CJRuntimeException("UI " + uiType + " not supported by the cjv in " + getViewFile());
		}

		// With system directory "sys" and no base extension, this gives
		// "/sys/generated/<view>/lvl5/view_en.jsp", where <view> has its separators turned into
		// "/".
		return "/" + Core.getSystemDirectory().getName() + "/generated/"
				+ replaceFileSeperator(ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(getViewFile()))
				+ (getBaseExtension().equals("") ? "" : "/" + getBaseExtension())
				+ "/" + uiType + "/"
				+ (uiType.equals("wap") ? "source.cjv" : FILE_START + lang + ".jsp");
	}

	/**
	 * On a platform whose separator is already "/", the path is returned as is.
	 */
	private String replaceFileSeperator(String filePath){
		if(filePath.indexOf(File.separatorChar) == -1)
			return filePath;

		StringBuffer result = new StringBuffer();
		for(int i = 0; i < filePath.length(); i++){
			if(filePath.charAt(i) == File.separatorChar)
				result.append("/");
			else
				result.append(filePath.charAt(i));
		}

		return result.toString();
	}

	/**
	 * @param oper   operator who may or may not have generated files for them
	 * @param uiType - Must be a String in the action info's set of uiTypes
	 * @return the relative URI to this view for the given UI, available for opers language
	 * Unless files must be generated for the operators, the relative URI is not guaranteed
	 * to be for their preferred language, but its obviously preferred when possible
	 */
	public String getRelativeUri(Operator oper, String uiType){

		// Fails through getRelativeUri if the operator's language is blank or the view is not
		// valid.
		String operLang = oper.getUserLocale().toString();

		String systemLang = LanguageManager.getSystemLocale().toString();

		String operRelativeUri, systemLangRelativeUri;

		operRelativeUri = getRelativeUri(uiType, operLang);
		File directory;

		if("wap".equals(uiType)){
			// A failed regeneration is ignored, and the servlet URI is returned anyway.
			if(!ViewInfoCache.verifyFilesGenerated(Arrays.asList(new CjvActionInfo[]{this}))){
				try{
					fileInfoOwner.refresh();
					fileInfoOwner.generateDisplay();
				}catch(CJException ignore){
				}
			}

			return "/_common/servlet/portable" + "?" +
					"display" + "=" + operRelativeUri;
		}

		// The system-language path fixes the generated directory that is checked and listed.
		systemLangRelativeUri = getRelativeUri(uiType, systemLang);

		File sysLangRelativeUriFile = PlatformUtility.getFileFromPortablePath(systemLangRelativeUri);
		directory = sysLangRelativeUriFile.getParentFile();

		File[] children = CJFileUtils.findFileArray(directory, FILE_START + "*.*jsp", false);

		try{
			// Must run before the second listing, because it may delete and regenerate every file
			// in the directory.
			verifyGeneratedLvl5FilesUpdated(directory, children);
		}catch(CJException e){
			// Any failure to regenerate, including refresh errors, ends up on this error page.
			return "/_common/lvl5/pageloaderror.jsp?message1=File_created_by_incorrect_version_of_ViewBuilder";
		}

		// necessary to grab the new children in case they were all deleted before the regeneration
		children = CJFileUtils.findFileArray(directory, FILE_START + "*.*jsp", false);

		if (children == null || children.length == 0)
			throw new CJRuntimeException("Missing generated files after reload");

		String result;
		File firstGeneratedChild = children[0];
		File operRelativeUriFile = PlatformUtility.getFileFromPortablePath(operRelativeUri);

		// Order of preference: the operator's language, then the system language, then whichever
		// generated file was listed first.
		if (operRelativeUriFile.exists())
			result = operRelativeUri;
		else if (sysLangRelativeUriFile.exists())
			result = systemLangRelativeUri;
		else{
			result = PlatformUtility.makePortablePath(firstGeneratedChild);

			// make the path absolute under the system directory
			if(!result.startsWith("/"))
				result = "/" + Core.getSystemDirectory().getName() + "/" + result;
		}

		return result;
	}

	public boolean checkActionInfoExistence(String uiType, String lang){
		return getFileInfo().getFile().exists();
	}

	/**
	 * Removes the stale view_*.jsp files, the cached bundle and the version marker, then
	 * regenerates. Exceptions from regeneration reach the caller.
	 */
	private void verifyGeneratedLvl5FilesUpdated(File directory, File[] children) throws CJException{
		File versionFile = new File(directory, VERSION_FILE_NAME);

		// nothing to do when the files are generated (their version marker matches the view's time)
		if (ViewInfoCache.verifyFilesGenerated(Arrays.asList(new CjvActionInfo[]{this}))) return;

		if (children != null)
			for(int i = 0; i < children.length; i++)
				children[i].delete();

		// Clears the property bundle keyed by the view file name, so the regenerated pages do not
		// read old text.
		PropertyResource.clearBundle(viewFile.getName());

		if (versionFile.exists())
			versionFile.delete();

		fileInfoOwner.refresh();
		fileInfoOwner.generateDisplay();
	}

	public boolean hasVersionMismatch(){
		return inVersionMismatch;
	}

	public boolean isInVersionMismatch(){
		return hasVersionMismatch();
	}

	public void setInVersionMismatch(boolean mismatch){
		inVersionMismatch = mismatch;
	}

	public boolean showVersionMismatchError(){
		if(cjvVersionMismatchInfo == null)
			return false;

		return cjvVersionMismatchInfo.showMismatchError();
	}

	/**
	 * A null argument leaves the flag and the existing info untouched. The flag is never cleared
	 * here.
	 */
	public void setVersionMismatchInfo(CjvVersionMismatchInfo info){
		if(info != null){
			inVersionMismatch = true;
			cjvVersionMismatchInfo = info;
		}
	}

	public CjvVersionMismatchInfo getVersionMismatchInfo(){
		return cjvVersionMismatchInfo;
	}

	/**
	 * Only ever raises versionId to CJV_CURRENT, never lowers it.
	 */
	void reviewSerializedUiTypes()
	{
		for (Object uiTypeObj : getUiTypes()){
			String uiType = (String)uiTypeObj;

			// compatibility code that takes an
			// incorrectly named versionId and makes it
			// reflect the uiType contents.
			if (versionId < CJV_CURRENT && "lvl5".equalsIgnoreCase(uiType))
				versionId = CJV_CURRENT;
		}
	}

}
