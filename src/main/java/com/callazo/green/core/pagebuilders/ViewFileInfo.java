/*
 * Models one view bundle file as a set of view actions, built from the bundle's .cjv entries, from
 * previously stored CoreNode children, or as a placeholder entry when the file is missing on disk.
 * Action lists and a pages-generated flag are shared through ViewInfoCache, looked up by canonical
 * path and the file's current modification time, so instances for the same file see the same
 * state. updateFileNode writes this state to a file node and one child node per action, and
 * generateDisplay renders each .cjv entry into pages and extracts bundle resources next to them.
 * Static helpers read info.xml from a bundle to get the view type and lock flag, which drive the
 * allowed, selectable, uploadable and replaceable checks.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.builder.common.ResourceReferenceBuilder;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds one view file and the CjvActionInfo list inherited from ActionSetFileInfo; every entry
 * this class adds is a CjvActionInfo, which updateFileNode relies on when it casts.
 */
public class ViewFileInfo extends ActionSetFileInfo
{
    private static final CJTrace trace = new CJTrace(ViewFileInfo.class);
    /**
     * Entries whose names end with this suffix trigger a signature check in retrieveMetaInfs, but
     * only when the product does single view assignment.
     */
    private static final String SIGNATURES    = "signatures";
    /**
     * Bundle entry holding view metadata; getInfoEntryFromView opens it by this exact name, while
     * retrieveMetaInfs matches it ignoring case.
     */
    private static final String ENTRY         = "info.xml";
    /**
     * These name direct children of the info.xml root element, and getValueFromInfo reads the
     * value from their "value" attribute.
     */
    private static final String VIEW_TYPE_ELEMENT = "internal-view-type";
    private static final String LOCKED        = "is-locked-from-user";
    private static final String VALUE_ATTRIBUTE = "value";

    /**
     * Filled once, lazily, by getAllowedExtensions; shared by all instances and locked on itself
     * while being filled.
     */
    private static final Collection<String> allowedExtensions = new HashSet<>();

    /**
     * Extensions are held without the dot and in lower case, because getExtension lowercases what
     * it extracts before comparing.
     */
    private static final String[] DEFAULT_ALLOWED_EXTENSION = {
            "cjv", "signature", "p", "html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "svg","json", "xml", "txt", "pdf", "ogg", "mp4", "webm", "wav", "mp3"
    };
    /**
     * Product property holding a comma-separated list of extra extensions, added to the defaults
     * when the set is first built.
     */
    public static final String VIEW_FILE_ALLOWED_PROPERTY = "viewfile.allowed_extensions";

    /**
     * Set from the stored node, or from the product feature default when this view's flag is
     * editable; setDownloadable only changes it while canEditDownloadable is true.
     */
    private boolean download;

    /**
     * Builds the info straight from the file on disk and throws CJInvalidFileException when the
     * bundle cannot be read or has no .cjv entry.
     */
    public ViewFileInfo(File file) throws CJInvalidFileException
    {
        super();
        // The file must be set before retrieveMetaInfs, which reads it, checks whether it exists
        // and uses its canonical path for the cache.
        this.file = file;

        retrieveMetaInfs();

        // When the flag is not editable, download keeps its default of false.
        if (canEditDownloadable()) download = Feature.ViewDownloadDefault.isSupported();
        if (trace.detail) trace.info("Creating ViewFileInfo for " + file.getPath());
    }

    /**
     * Rebuilds the info from a stored file node and its children without opening the bundle, so it
     * also works when the file is gone.
     */
    public ViewFileInfo(CoreNode fileNode)
    {
        super();
        // The node value holds the portable path that updateFileNode stores, turned back into a
        // File here.
        this.file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());

        // A missing attribute compares unequal to "true", so it reads as not downloadable.
        download = "true".equals(fileNode.getAttribute(CoreNode.DOWNLOADABLE));


        // One CjvActionInfo is built per child, in the node's sorted order.
        List<CoreNode> cjvNodeList = fileNode.getSortedChildren();
        setActionInfo(new ArrayList<ActionInfo>(cjvNodeList.size()));

        for(CoreNode cjvNode:cjvNodeList)
        {
            CjvActionInfo cjvInfo = new CjvActionInfo();
            cjvInfo.setAction(cjvNode.getAttribute(CoreNode.ACTION));
            String category = cjvNode.getAttribute(CoreNode.ACTION_CATEGORY);
            // Category and instance fall back to "default" when the child has no such attribute.
            if(category == null) category = "default";
            cjvInfo.setActionCategory(category);
            String instance = cjvNode.getAttribute(CoreNode.ACTION_INSTANCE);
            if(instance == null) instance = "default";
            String displayName = cjvNode.getDisplayName();
            if(displayName == null)
            {
                // A child without its own display name takes the display name of the default UI
                // instance node in the same session.
                displayName = cjvNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName();
            }
            cjvInfo.setActionInstance(instance);
            cjvInfo.setBaseUrl(cjvNode.getValueString());
            cjvInfo.setDisplayName(displayName);
            cjvInfo.setDefaultInstanceName(cjvNode.getAttribute(CoreNode.DEFAULT));
            cjvInfo.setDefaultLanguage(cjvNode.getAttribute(CoreNode.LOCALE));
            cjvInfo.setFacet(cjvNode.getAttribute(CoreNode.FACET));
            cjvInfo.setViewFile(file);
            // Splits the comma-joined list written by updateCjvNode, so "a,b" gives UI types a and
            // b; the attribute must be present, since StringTokenizer does not take null.
            StringTokenizer tokenizer = new StringTokenizer(cjvNode.getAttribute(CoreNode.UITYPE), ",");
            while (tokenizer.hasMoreTokens()) cjvInfo.addUiType(tokenizer.nextToken());
            // Stored entries are trusted as valid without rereading the bundle.
            cjvInfo.setValid(true);
            addActionInfoElement(cjvInfo);
        }
        // Records in the shared cache that pages exist, so generateDisplay skips regeneration;
        // this does nothing when the file is missing.
        setPagesGenerated(true);                
    }

    public ProcessType getType()
    {
        return TYPE_VIEW;
    }

    /**
     * A phantom view has no file on disk; most methods return early for it, and retrieveMetaInfs
     * makes a placeholder action for it.
     */
    public boolean isPhantom()
    {
        return !file.exists();
    }

    /**
     * Same update as updateFileNode, but never marks the node for memory download.
     */
    @Override
    public void updateFileNodeClean(CoreNode fileNode) throws CJInvalidFileException{
        updateFileNode(fileNode, false);
    }

    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException
    {
        updateFileNode(fileNode, true);
    }

    /**
     * Writes type, download signature, modification date, portable path and download flag to the
     * file node, then makes sure each action has a child node and copies the action's fields onto
     * it.
     */
    public void updateFileNode(CoreNode fileNode, boolean markForDownload) throws CJInvalidFileException
    {
        try
        {
            fileNode.setAttribute(CoreNode.PROCESS_TYPE, TYPE_VIEW.toString());
            // Failures reading the signature or the date are logged and do not stop the update;
            // only a failure setting the process type ends in a runtime exception.
            try
            {
                String viewFileDownloadSignature = CoreNodeUtility.getDownloadSignature(file);
                // When no signature is found, any signature already on the node stays in place.
                if (viewFileDownloadSignature!=null) fileNode.setAttribute(CoreNode.DOWNLOAD_SIGNATURE, viewFileDownloadSignature);
                setLastModifiedDate(file, fileNode);
            }
            catch (CJException e)
            {
                CJProduct.logFault(e.getMessage(), e);
            }
        }
        catch (CJDataValueException e)
        {
            throw new CJRuntimeException("Failed to set a string attribute " + e.getMessage());
        }

        // Stored in portable form so the CoreNode constructor can resolve it back to a file.
        fileNode.setValueString(PlatformUtility.makePortablePath(getFile()));



        // The old flag is read before it is overwritten so a change can be seen.
        boolean wasDownloadable = fileNode.getBooleanAttribute(CoreNode.DOWNLOADABLE);
        fileNode.setBooleanAttribute(CoreNode.DOWNLOADABLE, isDownloadable());
        // Marks the node when the flag changed or when a newly created node is downloadable; for
        // example, false then true marks it, while true then true on an existing node does not,
        // and nothing is marked when markForDownload is false.
        if (markForDownload && (wasDownloadable != isDownloadable() || (fileNode.getNewlyCreated() && isDownloadable())))
            markForMemoryDownload(fileNode);

        // Children are matched to actions by base URL through getBackingCoreNodeForActionInfo, so
        // an action whose base URL changed gets a new child.
        for(ActionInfo actionInfo:getActionInfo())
        {
            CjvActionInfo cjvActionInfo = (CjvActionInfo)actionInfo;
            CoreNode cjvNode;
            try
            {
                cjvNode = getBackingCoreNodeForActionInfo(cjvActionInfo, fileNode);
            }
            catch (CoreNotFoundException e)
            {
                // A new child is named after the action instance; only new children get the
                // permission marker, which is read by opening the bundle again.
                cjvNode = fileNode.createChild((short) 48, cjvActionInfo.getActionInstance());
                try
                {
                    ViewBundle viewBundle = createViewBundle(getFile());
                    cjvNode.setAttribute(CoreNodeConstants.MARKERP, viewBundle.getPermissionsAsEncryptedString());
                }
                catch(CJDataValueException e1)
                {
                    throw new CJInvalidFileException("Failed to set a string attribute " + e1.getMessage());
                }
                catch(IOException ioe)
                {
                    throw new CJInvalidFileException(ioe.getMessage());
                }
            }
            // Runs for both found and newly created children, so the stored fields always follow
            // the current action info.
            updateCjvNode(cjvNode, cjvActionInfo);
        }
    }

	/**
	 * Stores the bundle's own last modified date as GMT milliseconds in a string attribute; the
	 * date is read from this object's file field.
	 */
	public void setLastModifiedDate(File viewFile, CoreNode fileNode) throws CJDataValueException
    {
		Calendar lastModifiedCal = ViewBundle.getLastModifiedDate(file);
		long lastModifiedTime;
		if (lastModifiedCal != null)
        {
			if (trace.on)
				trace.info("Using last modified date from view file: " + lastModifiedCal.getTime());
			lastModifiedTime = CJTimeStamp.getMillisAtGmt(lastModifiedCal.getTime());
		} else {
			if (trace.on)
				trace.info(
						"last modified date NOT found in view file. Using epoch: "
						);
			// A bundle without a stored date gets 0, the epoch, in the attribute.
			lastModifiedTime = 0;
		}
		fileNode.setAttribute(CoreNode.MOD_DATE, String.valueOf(lastModifiedTime));
	}
    
    /**
     * Copies one action's fields onto its child node after checking that no other child uses the
     * same instance name.
     */
    private void updateCjvNode(CoreNode cjvNode, CjvActionInfo actionInfo) throws CJInvalidFileException
    {
        try
        {
            // Make sure no other instances in this node have the same index name
            try
            {
                // A sibling found under the instance name with a different dbid is a clash;
                // finding the node itself, or finding nothing, passes.
                CoreNode tempNode = cjvNode.getParent().getChild(actionInfo.getActionInstance());
                if (tempNode.getDbid() != cjvNode.getDbid())
                    throw new CJInvalidFileException("Duplicate instance name " + actionInfo.getActionInstance());
            } catch (CoreNotFoundException e) {}
            
            cjvNode.setValueString(actionInfo.getBaseUrl());
            cjvNode.setAttribute(CoreNode.ACTION, actionInfo.getAction());
            cjvNode.setAttribute(CoreNode.FACET, actionInfo.getFacet());
            cjvNode.setAttribute(CoreNode.ACTION_CATEGORY, actionInfo.getActionCategory());
            cjvNode.setAttribute(CoreNode.ACTION_INSTANCE, actionInfo.getActionInstance());
            cjvNode.setDisplayName(actionInfo.getDisplayName());
            cjvNode.setAttribute(CoreNode.DEFAULT, actionInfo.getDefaultInstanceName());
            cjvNode.setAttribute(CoreNode.LOCALE, actionInfo.getDefaultLanguage());
            
            // Joins UI types with commas, the reverse of the tokenizer in the CoreNode
            // constructor; ["a","b"] becomes "a,b" and an empty set becomes "".
            StringBuffer uis = new StringBuffer();
            for(Iterator iterator = actionInfo.getUiTypes().iterator(); iterator.hasNext();)
            {
                uis.append((String)iterator.next());
                if(iterator.hasNext()) uis.append(",");
            }
            cjvNode.setAttribute(CoreNode.UITYPE, uis.toString());
            if(trace.detail)trace.info("Added " + getFile().getPath());
        }
        catch (CJDataValueException e)
        {
            throw new CJInvalidFileException("Failed to set a string attribute " + e.getMessage());
        }
    }

    /**
     * Finds the child whose VALUE attribute equals the action's base URL; the
     * CoreNotFoundException it throws when there is none makes updateFileNode create a child.
     */
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException
    {
        return fileNode.getChildByAttribute(CoreNode.VALUE, actionInfo.getBaseUrl());
    }

    /**
     * Returns true for a phantom file so generateDisplay does nothing for it, and false when the
     * canonical path cannot be resolved.
     */
    public boolean getPagesGenerated()
    {
        if(isPhantom()) return true;
        try
        {
            String canonicalPath  = getFile().getCanonicalPath();
            long lastModified  = getFile().lastModified();
            // The cache is queried with the file's current modification time; on a miss a new
            // wrapper built from the current action list is stored before its flag is read.
            CachedViewWrapper wrapper = ViewInfoCache.get(canonicalPath, lastModified);
            if ( wrapper == null )
            {
            	wrapper  = new CachedViewWrapper(canonicalPath, lastModified, getActionInfo());
            	ViewInfoCache.put(canonicalPath, wrapper);
            }
            return wrapper.isGenerated();
        } catch (IOException ioe) {
            if(trace.verbose)trace.error("in setPagesGenerated: "+ioe.getMessage());
            return false;
        }
    }

    /**
     * Sets the flag on the shared cache wrapper, creating one on a miss as getPagesGenerated does,
     * so every instance for the same canonical path sees it; phantom files and path errors are
     * ignored.
     */
    public void setPagesGenerated(boolean value)
    {
        if(isPhantom()) return;
        try
        {
            String canonicalPath  = getFile().getCanonicalPath();
            long lastModified = getFile().lastModified();
            CachedViewWrapper wrapper = ViewInfoCache.get(canonicalPath, lastModified);
            if ( wrapper == null )
            {
            	wrapper  = new CachedViewWrapper(canonicalPath, lastModified, getActionInfo());
            	ViewInfoCache.put(canonicalPath, wrapper);
            }
            wrapper.setGenerated(value);
        } catch (IOException ioe) {
      		if(trace.verbose)trace.error("in setPagesGenerated: " + ioe.getMessage());
        }
    }


    /**
     * Renders pages for each .cjv entry and copies resource entries beside the generated pages for
     * each action and UI type; it skips phantom files and files already marked generated.
     */
    public void generateDisplay() throws PageNotMadeException
    {
        if(isPhantom() || getPagesGenerated()) return;

        ViewBundle viewBundle = null;
        try
        {           
            StringBuffer pageExceptionMessages = new StringBuffer(100);
            ViewInteraction viewInteraction = new ViewInteraction();
            try
            {
                viewBundle = new ViewBundle(file, viewInteraction);
            }catch(Exception e)
            {
                // Any failure opening the bundle becomes an IOException, which the outer catch
                // turns into PageNotMadeException.
                throw new IOException("Error creating ViewBundle resource for " + file.getName() + " " + e.getMessage());
            }           
            List<String> entryNames = viewBundle.getEntryNames();
            List<CjvActionInfo> actionInfoChildren = new ArrayList<>();
            Map<String,EntryInputStreamInfo> resourceEntries = new HashMap<>();
            
            ResourceReferenceBuilder referenceBuilder = new ResourceReferenceBuilder();
            
            // Check file types
            for (String entryName : entryNames)
                checkFileAllowed(entryName);

            for (String entryName : entryNames)
            {
                EntryInputStreamInfo entryInputStreamInfo = viewBundle.getEntry(entryName);
                
                // Page errors from one .cjv entry are collected and the loop goes on, so every
                // entry is tried before the collected messages are thrown.
                if(entryName.endsWith(".cjv"))
                {
                    try
                    {
                        CjvDisplayGenerator cdg = new CjvDisplayGenerator();
                        cdg.setCjvFilePath(entryName);
                        cdg.setOwnerFile(file);
                        try
                        {
                            cdg.generatePages(entryInputStreamInfo.inputStream, true);            			                			
                            actionInfoChildren.add(cdg.retrieveCjvMetaInformation());
                        }
                        catch(PageNotMadeException | CJInvalidFileException e)
                        {
                            pageExceptionMessages.append(e.getMessage()).append("\n");
                        }
                        entryInputStreamInfo.inputStream.reset();
                        entryInputStreamInfo.inputStream.close();
                    }
                    catch(IOException ioe)
                    {
                    	pageExceptionMessages.append(ioe.getMessage());
                    }
                    // .cjv entries are kept in the resource map too, so they are extracted along
                    // with the other resources.
                    resourceEntries.put(entryName, entryInputStreamInfo);
                }
                else if( referenceBuilder.isResource(entryName) && !referenceBuilder.isForced(entryName))
                {
                    // Other entries are kept only when the builder counts them as resources and
                    // does not report them as forced.
                    resourceEntries.put(entryName, entryInputStreamInfo);
                }
                IOUtils.closeQuietly(entryInputStreamInfo.inputStream);
            }

            // Nothing is extracted or deleted unless at least one entry was kept.
            if(!resourceEntries.isEmpty())
            {
                for (CjvActionInfo cjvActionInfo : actionInfoChildren)
                {
                    for (Iterator uiTypeIter = cjvActionInfo.getUiTypes().iterator(); uiTypeIter.hasNext();)
                    {
                        String uiType = (String) uiTypeIter.next();
                        // The target folder is the parent of the page's relative URI for this UI
                        // type in the system locale; resources go there and into its "resources"
                        // subfolder.
                        File destinationDir = PlatformUtility.getFileFromPortablePath(cjvActionInfo.getRelativeUri(uiType, LanguageManager.getSystemLocale().toString())).getParentFile();
                        File resourcesDir = new File(destinationDir, "resources");
                        // delete existing resources dir first
                        if(resourcesDir.exists())
                        {
                            // Only the direct entries of the old resources folder are deleted
                            // before the new files are extracted.
                            File[] resources = resourcesDir.listFiles();
                            for(int i = 0; i < resources.length; i++)
                                resources[i].delete();
                        }
                        Set<String> keys = resourceEntries.keySet();
                        for(String entryName: keys)
                        {
                            EntryInputStreamInfo entryInputStreamInfo = resourceEntries.get(entryName);
                            ZipUtils.extractEntryToFile(entryName , entryInputStreamInfo.inputStream, destinationDir, true);
                        }
                    }
                }
            }
        	// Collected page errors are thrown only after extraction, so resources are still
        	// written for the pages that did succeed.
        	if ( pageExceptionMessages.length() > 0 )
        		throw new PageNotMadeException(pageExceptionMessages.toString());
        } catch(IOException ioe) {
            throw new PageNotMadeException(ioe.getMessage());
        }
        finally
        {
            try
            {
                // If the bundle was never created, the exception from this call is swallowed by
                // the empty catch.
                viewBundle.close();
            }catch(Exception e){}
        }
       // Reached only when nothing was thrown, so a failed run leaves the flag false and
       // generation is tried again next time.
       setPagesGenerated(true);
    }   

    /**
     * Accepts a name only when its lowercased extension is in the allowed set; "img/Logo.PNG"
     * passes as "png", while "README" gives "" and is always rejected, since the empty string is
     * never added to the set.
     */
    static void checkFileAllowed(String name) throws PageNotMadeException
    {
        if (!getAllowedExtensions().contains(getExtension(name)))
            throw new PageNotMadeException("'"+name+"' is not an allowed resource file type");
    }

    /**
     * Builds the set on the first call from the defaults plus the product property, so later
     * changes to the property are not picked up.
     */
    private static Collection<String> getAllowedExtensions()
    {
        synchronized (allowedExtensions)
        {
            if (allowedExtensions.isEmpty())
            {
                allowedExtensions.addAll(Arrays.asList(DEFAULT_ALLOWED_EXTENSION));

                // An unset property gives "", which splits to one empty item that the loop skips;
                // " MD , ,Yaml" adds "md" and "yaml".
                String[] additions = CJProduct.getProperty(VIEW_FILE_ALLOWED_PROPERTY, "").split(",");

                for (String item : additions)
                {
                    item = item.trim().toLowerCase();
                    if (!item.isEmpty())
                        allowedExtensions.add(item);
                }
            }
        }
        return allowedExtensions;
    }

    /**
     * Takes the text after the last dot in lower case; a name with no dot gives "", and a trailing
     * dot also gives "".
     */
    private static String getExtension(String name)
    {
        int pos = name.lastIndexOf('.');
        if (pos < 0)
            return "";
        return name.substring(pos+1).toLowerCase();
    }

    /**
     * Reloads the action list from the file while keeping the display name, instance and category
     * of any action whose base URL matches one from before.
     */
    public void refresh() throws CJInvalidFileException
    {
        if(isPhantom()) return;
        // Clearing the flag first means that when retrieveMetaInfs hits the cache it takes this
        // false value, and the next generateDisplay renders again.
        setPagesGenerated(false);
        List oldActions = new ArrayList();
        // The old list is copied before retrieveMetaInfs replaces the action list.
        oldActions.addAll(getActionInfo());

        retrieveMetaInfs();

        List newActions = getActionInfo();
        if(!oldActions.isEmpty())
        {
            for(Iterator outer = newActions.iterator(); outer.hasNext();)
            {
                ActionInfo newActionInfo = (ActionInfo)outer.next();
                for (Iterator inner = oldActions.iterator(); inner.hasNext();)
                {
                    ActionInfo oldActionInfo = (ActionInfo)inner.next();
                    // When several old actions share a base URL, the last match in the old list
                    // wins.
                    if(oldActionInfo.getBaseUrl().equals(newActionInfo.getBaseUrl()))
                    {
                        newActionInfo.setDisplayName(oldActionInfo.getDisplayName());
                        newActionInfo.setActionInstance(oldActionInfo.getActionInstance());
                        newActionInfo.setActionCategory(oldActionInfo.getActionCategory());
                    }
                }
            }
        }
    }

    public boolean canRemove()
    {
       return true;
    }

    /**
     * Editing the download flag depends only on the inherited isLvl5 check.
     */
    public boolean canEditDownloadable()
    {
        return isLvl5();
    }

    public boolean isDownloadable()
    {
        return download;
    }

    /**
     * Calls made while the flag is not editable are ignored without any error.
     */
    public void setDownloadable(boolean download)
    {
        if (canEditDownloadable()) this.download = download;
    }

    /**
     * Replaces the action list: a phantom file gets one placeholder action, a cache hit copies the
     * cached actions, and otherwise every .cjv entry in the bundle is read and the result is
     * cached.
     */
    private void retrieveMetaInfs() throws CJInvalidFileException
    {
    	setActionInfo(new ArrayList<ActionInfo>());
        if(isPhantom())
        {
            CjvActionInfo cjvInfo = new CjvActionInfo();
            cjvInfo.setAction("graphics");
            cjvInfo.setActionCategory("default");
            // The file name must contain a dot with at least one character before it; "boiler.zip"
            // gives the display name "Boiler" and the reference name "boiler".
            StringBuffer fileName = new StringBuffer(file.getName().substring(0, file.getName().lastIndexOf('.')));
            fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));
            cjvInfo.setDisplayName(fileName.toString());
            String referenceName = file.getName().substring(0, file.getName().lastIndexOf('.'));
            cjvInfo.setActionInstance(ActionInfo.fixUpReferenceName(referenceName));
            cjvInfo.setBaseUrl("source.cjv");
            cjvInfo.setDefaultInstanceName("Default");
            Locale loc = LanguageManager.getSystemLocale();
            // The UK locale maps to "en_int"; any other locale is lowercased, so Locale.US gives
            // "en_us".
            cjvInfo.setDefaultLanguage(loc == Locale.UK? "en_int" : loc.toString().toLowerCase());
            cjvInfo.setFacet("view");
            cjvInfo.setViewFile(file);
            cjvInfo.addUiType("lvl5");
            cjvInfo.setValid(true);

            addActionInfoElement(cjvInfo);
            setPagesGenerated(true);
        }
        else
        {
            String          canonicalPath     = null;
            long            lastModified      = file.lastModified();
            ViewBundle      viewBundle        = null;
            CachedViewWrapper wrapper         = null;
            // Without signature or info.xml entries, the signature counts as valid, the view as
            // locked and the view type stays null.
            boolean         isSignatureValid  = true; // Assume true unless otherwise indicated
            boolean 		locked			  = true;
			String 			toolType 		  = null;
			CjvActionInfo	allInfo			  = null;
            List<CjvActionInfo> actionInfoForCache = new ArrayList<>();
            
            try
            {
                StringBuffer pageExceptionMessages = new StringBuffer(100);
                canonicalPath = file.getCanonicalPath();
                wrapper = ViewInfoCache.get(canonicalPath, lastModified);
                if ( wrapper != null )
                {
                    // A wrapper cached as in error is rethrown at once, so a file that failed is
                    // not reread until the cache entry changes.
                    checkWrapperForError(canonicalPath, wrapper);
                    List info = wrapper.getInfo();
                    for (Iterator iterator = info.iterator(); iterator.hasNext();)
                    {
                        CjvActionInfo cjvActionInfo = (CjvActionInfo)iterator.next();
                        // Each cached entry is wrapped in a new CjvActionInfo pointed at this
                        // object, so later renames from refresh go to the copy held by this
                        // object.
                        CjvActionInfo copyInfo      = new CjvActionInfo(cjvActionInfo);
                        copyInfo.setFileInfo(this);
                        addActionInfoElement(copyInfo);
                    }
                    setPagesGenerated(wrapper.isGenerated());
                }
                else
                {
                	File cannonicalFile = new File(canonicalPath);
                	viewBundle = createViewBundle(cannonicalFile);
                    List<String> entries = viewBundle.getEntryNames();
                    for (String entryName : entries)
                    {
                        if (entryName.endsWith(".cjv"))
                        {
                            try
                            {
                            	InputStream in =viewBundle.getEntry(entryName).inputStream;
                            	// Each .cjv entry adds its info here; read errors are collected so
                            	// every entry is tried before the file is rejected.
                            	allInfo = CjvDisplayGenerator.retrieveCjvMetaInformation(file, entryName, in);
                                addActionInfoElement(allInfo);
                                in.close();
                            }
                            catch(IOException ioe)
                            {
                            	pageExceptionMessages.append(ioe.getMessage());
                            }
                            catch(CJException cje)
                            {
                            	pageExceptionMessages.append(cje.getMessage());
                            }
                        }
						else if (CoreProduct.doesSingleViewAssignment())
						{
	                        if (entryName.endsWith(SIGNATURES))
							{
	                           // isSignatureValid, getViewType and getViewLocked each open the
	                           // bundle again instead of using the one open here.
	                           isSignatureValid = isSignatureValid(cannonicalFile);
							}
	                        else if (entryName.equalsIgnoreCase(ENTRY))
							{
								toolType = getViewType(cannonicalFile);
								locked = getViewLocked(cannonicalFile);
							}
						}
                    }
                    // Signature, type and lock results go onto the info from the last .cjv entry
                    // read, which is the one placed in the cache list.
                    if (allInfo != null)
                    {
                        allInfo.setSignedCorrectly(isSignatureValid);
                        allInfo.setViewType(toolType);
                        allInfo.setLocked(locked);
                        
                        actionInfoForCache.add(allInfo);
                    }
                    // One failed .cjv entry makes the whole file invalid, even if other entries
                    // were read.
                    if ( pageExceptionMessages.length() > 0 )
                    	throw new CJInvalidFileException(pageExceptionMessages.toString());
                    // A bundle with no .cjv entry is rejected, which also holds when metadata
                    // reading failed for every entry.
                    if (actionInfoForCache.isEmpty()) 
                    	throw new CJInvalidFileException(canonicalPath + " does not contain any .cjv files");
                   
                    wrapper = new CachedViewWrapper(canonicalPath, lastModified, actionInfoForCache);
                    checkWrapperForError(canonicalPath, wrapper);
                }
            } catch(IOException ioe) {
                throw new CJInvalidFileException(ioe.getMessage());
            }
            finally
            {
            	if (viewBundle!=null) viewBundle.close();

            	// put in cache in case we got an exception. We won't get here again until view file changes.
               if ( canonicalPath != null ) {
                  // A null canonicalPath means the path could not be resolved, so nothing is
                  // cached; when it is known but no wrapper was built, an error wrapper is cached
                  // so checkWrapperForError rejects the file next time.
                  if ( wrapper == null ) {
                     wrapper = new CachedViewWrapper(canonicalPath, lastModified, null);
                     wrapper.setInError(true);
                  }
                  ViewInfoCache.put(canonicalPath, wrapper);
               }

            }
        }
    }

    /**
     * Turns a cached error into CJInvalidFileException, with a message asking for another editor
     * version when the error came from single view assignment.
     */
    private void checkWrapperForError(String canonicalPath, CachedViewWrapper wrapper) throws CJInvalidFileException {
        if(wrapper.isInError()) {
            if(wrapper.isSingleViewAssignmentError()) {
                throw new CJInvalidFileException(canonicalPath + " is not valid.  Must be edited with correct version of ViewBuilder");
            }
            else{
                throw new CJInvalidFileException(canonicalPath + " is not valid");
            }
        }
    }

    /**
     * Reads the view type, from the action info if already cached there or else from the file's
     * info.xml, and caches it on the action; graphic or untyped views pass when graphic views are
     * supported, and express views pass when express views are supported.
     */
    public static boolean isViewAllowed(CjvActionInfo cjvActionInfo)
	{
		String createdBy = cjvActionInfo.getViewType();
		if (createdBy == null) // type not cached; retrieve from file.
		{
			try
			{
				createdBy = getViewType(cjvActionInfo.getFileInfo().getFile());
                cjvActionInfo.setViewType(createdBy);
			} catch (IOException e) {
				return false;
			}
		}

		boolean allowed = false;

		if (CoreProduct.doesSupportViewBuilderGraphicViews())
			allowed |= SerializedViewInfo.ViewType.GRAPHIC.toString().equals(createdBy) ||
			           SerializedViewInfo.ViewType.NONE.toString().equals(createdBy);

		if (CoreProduct.doesSupportViewBuilderExpressViews())
			allowed |= SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) ||
					   SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy);

		return allowed;
	}

    public static boolean isViewSelectable(CjvActionInfo cjvActionInfo)
    {
        // Passes the product's current support flags to the three-argument overload.
        return isViewSelectable(cjvActionInfo, CoreProduct.doesSupportViewBuilderGraphicViews(), CoreProduct.doesSupportViewBuilderExpressViews());
    }

    /**
     * Graphic and untyped views are selectable when ALC graphics are supported;
     * otherwise express area and express controller views are selectable when
     * Carrier graphics are supported.
     */
    public static boolean isViewSelectable(CjvActionInfo cjvActionInfo, boolean supportsAlcGraphicsType, boolean supportsCarrierGraphicsType)
    {
        String createdBy = cjvActionInfo.getViewType();
        // Same read-and-cache of the view type as in isViewAllowed; an IOException makes the view
        // not selectable.
        if (createdBy == null) // type not cached; retrieve from file.
        {
            try
            {
                createdBy = getViewType(cjvActionInfo.getFileInfo().getFile());
                cjvActionInfo.setViewType(createdBy);
            }
            catch (IOException e)
            {
                return false;
            }
        }

        boolean selectable = false;

        if (supportsAlcGraphicsType)
            selectable |= SerializedViewInfo.ViewType.GRAPHIC.toString().equals(createdBy) ||
                       SerializedViewInfo.ViewType.NONE.toString().equals(createdBy);

        // Express types are checked only when the view is not already selectable as a graphic or
        // untyped view.
        if (!selectable && supportsCarrierGraphicsType)
        {
            Boolean locked  = cjvActionInfo.isLocked();
            if(locked == null) // not cached; retrieve from file
            {
                try {
                    locked = getViewLocked(cjvActionInfo.getFileInfo().getFile());
                    cjvActionInfo.setLocked(locked);
                } catch(IOException e) {
                    return true;
                }
            }                
        
            selectable |= SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) ||
                          SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy);
        }

        return selectable;
    }

    /**
     * Checks whether the view type stored in the view file is supported by this product.
     *
     * @param view - view file
     * @return - true if the view type is supported, false otherwise
     */
	public static boolean isViewUploadable(File view)
	{
		try
		{
			// getViewType returns NONE when info.xml is absent or has no type element, so such
			// bundles count as graphic views whenever graphic views are supported.
			String createdBy = getViewType(view);
			boolean uploadable = false;

			if (CoreProduct.doesSupportViewBuilderGraphicViews())
				uploadable |= SerializedViewInfo.ViewType.GRAPHIC.toString().equals(createdBy) ||
				              SerializedViewInfo.ViewType.NONE.toString().equals(createdBy);

			if (!uploadable && CoreProduct.doesSupportViewBuilderExpressViews())
				uploadable |= SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) ||
				              SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy);

			return uploadable;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reports whether a view may be overwritten: a file that does not exist yet is a new view and
	 * is always accepted.
	 */
	public static boolean isViewReplaceable(File view)
	{
		if (view != null)
		{
			if (!view.exists()) // this is a new view to add
				return true;
		}

		try
		{
			String createdBy = getViewType(view);
			boolean replacable = false;

			if (CoreProduct.doesSupportViewBuilderGraphicViews())
				replacable |= SerializedViewInfo.ViewType.GRAPHIC.toString().equals(createdBy) ||
				              SerializedViewInfo.ViewType.NONE.toString().equals(createdBy);

			// Express views are replaceable only when info.xml does not mark them as locked.
			if (!replacable && CoreProduct.doesSupportViewBuilderExpressViews())
				replacable |= (SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) ||
				               SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy)) && !getViewLocked(view);

			return replacable;
		} catch (IOException e) {
			// An IOException while reading the type or the lock flag counts as replaceable.
			return true;
		}
	}

    /**
     * Opens the bundle with a fresh interaction and returns its validity; any exception, including
     * a failure to open, gives false.
     */
    public static boolean isSignatureValid(File view)
    {
        try
        {
            ViewInteraction viewInteraction = new ViewInteraction(); // just for checking signature
            ViewBundle viewBundle = new ViewBundle(view, viewInteraction);
            return viewBundle.isValid();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the type from info.xml, or NONE when info.xml or its type element is missing;
     * IOExceptions are rethrown and any other failure, such as bad XML, returns null.
     */
    public static String getViewType(File view) throws IOException
    {
        InputStream inputStream = null;
        try
        {
            inputStream = getInfoEntryFromView(view);
            final String viewType;
            if (inputStream == null)
                viewType = null;
            else //Will be null if it can't be determined.
                viewType = getValueFromInfo(inputStream, VIEW_TYPE_ELEMENT);
            return viewType==null?SerializedViewInfo.ViewType.NONE.toString():viewType;
        }
        catch(Exception e)
        {
            if(e instanceof IOException) throw (IOException)e;
            else
            {
                return null;
            }
        } finally { IOUtils.closeQuietly(inputStream);}
    }

    /**
     * Returns true only when the lock element's value is exactly "true"; a missing element and any
     * failure other than an IOException give false.
     */
    public static Boolean getViewLocked(File view) throws IOException
    {
        InputStream inputStream = null;
        try
        {
            inputStream = getInfoEntryFromView(view);
            String locked = getValueFromInfo(inputStream, LOCKED);
            return "true".equals(locked);
        }
        catch(Exception e)
        {
            if(e instanceof IOException) throw (IOException)e;
       }
        finally { IOUtils.closeQuietly(inputStream);}

        return false;
    }

    /**
     * Returns the info.xml stream, or null on any failure; callers close the stream.
     */
    private static InputStream getInfoEntryFromView(File view)
    {
        InputStream inputStream  = null;
        try
        {
            ViewBundle viewBundle           = createViewBundle(view);
            inputStream                     = viewBundle.getEntry(ENTRY).inputStream;
        }
        catch(Exception e){} // ignore since we'll get here if the zip file is corrupt
       // Let the signatures take care of the actual verification.

       return inputStream;
    }

    /**
     * Wraps any failure to open the bundle in an IOException that names the file and keeps the
     * cause.
     */
    private static ViewBundle createViewBundle (File view)
            throws IOException
    {
        try
        {
            ViewInteraction viewInteraction   = new ViewInteraction();
            return  new ViewBundle(view, viewInteraction);
        }
        catch (Exception e)
        {
            throw new IOException("Error creating ViewBundle for view: " + view.getName(), e);
        }
    }

    /**
     * Parses the XML and returns the "value" attribute of the root's direct child with the given
     * name; a root with a child is-locked-from-user whose value is "true" gives "true", and a
     * missing child gives null.
     */
    private static String getValueFromInfo(InputStream in, String field)
        throws Exception
    {
        Document doc = XMLHelper.JDOMParse(in);
        Element root = doc.getRootElement();

        if (root != null)
        {
            Element child = root.getChild(field);
            if (child != null)
                return child.getAttributeValue(VALUE_ATTRIBUTE);
        }
        return null;
    }

    /**
     * Name of this view relative to the views folder, falling back as
     * retrieveViewNameRelativeToHomeDirectory does.
     */
    public String getNameRelativeToHomeDirectory()
    {
        return retrieveViewNameRelativeToHomeDirectory(file);
    }

    /**
     * Strips the system folder prefix and its separator: with system folder /s, /s/views/a.zip
     * gives "views/a.zip", a file outside /s gives its full canonical path, and an IOException
     * gives null.
     */
    public static String retrieveViewNameRelativeToSystemDirectory(File viewFile)
    {
        try
        {
            String systemBasePath = Core.getSystemDirectory().getCanonicalPath() + File.separator;
            String canonicalPath = viewFile.getCanonicalPath();
            if(!canonicalPath.startsWith(systemBasePath))
                return canonicalPath;
            else
                return canonicalPath.substring(systemBasePath.length());
        }
        catch(IOException e)
        {
            return null;
        }
    }
    /**
     * Tries the views subfolder of the system folder first, so /s/views/a.zip gives "a.zip", while
     * /s/other/b.zip falls back to "other/b.zip".
     */
    public static String retrieveViewNameRelativeToHomeDirectory(File viewFile)
    {
        try
        {
            String basePath = Core.getSystemDirectory().getCanonicalPath() + File.separator + "views" + File.separator;
            String canonicalPath = viewFile.getCanonicalPath();
            if(canonicalPath.startsWith(basePath))
                return canonicalPath.substring(basePath.length());
            else
                return retrieveViewNameRelativeToSystemDirectory(viewFile);
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Callback object passed to every ViewBundle this class opens, recording whether the bundle's
     * signatures held up.
     */
    static class ViewInteraction extends ViewBuilderInputterInteraction
    {
    	boolean signatureValid = true;

		public void noSignaturesFound()
		{
			// Missing signatures are tolerated unless the product uses single view assignment.
			signatureValid = !CoreProduct.doesSingleViewAssignment();
		}

		/**
		 * Any single mismatched entry sets the flag to false.
		 */
		public void signatureMismatch(String entryName)
		{
			signatureValid = false;
		}
    }
}
