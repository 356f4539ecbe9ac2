/*
 * Keeps an editable in-memory list of the resources held by a ResourceDirector, and writes changes
 * back to the director only when save is called. The constructor wraps each director resource and
 * uses ResourceInteraction.accept to sort it into a visible working list or a hidden ignored list.
 * The add, replace and remove methods change only these lists and the changesMade flag, and
 * anything taken out is queued in deletedResources. save then calls saveAsRemoved on the queued
 * entries and saveAsAdded on every working entry, so each WorkingResource implementation decides
 * what, if anything, it writes to the director. The caller-supplied interaction interfaces provide
 * file prompts, duplicate decisions and change notifications.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LocaleSuffixHelper;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirectorInstance;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ResourceEditor
{
	private ResourceDirector resourceDirector;
	private Modifiable modifiable;
	private ResourceInteraction resourceInteraction;
	/**
	 * Set by add, remove and replace. While it is false, save returns without touching the
	 * director or the Modifiable.
	 */
	private boolean changesMade = false;
	
	/**
	 * Holds resources rejected by accept at construction. They are not reachable through getSize
	 * or get, but they are still searched for locale clashes, so adding a language file can queue
	 * one of them for deletion.
	 */
	private List<WorkingResource> ignoredResources = new ArrayList<WorkingResource>();
	/**
	 * Visible, index-addressed list behind getSize and get. On save, every entry here receives
	 * saveAsAdded.
	 */
	private List<WorkingResource> workingResources = new ArrayList<WorkingResource>();
	/**
	 * Filled only by internalDelete. On save, these entries receive saveAsRemoved before any
	 * additions run.
	 */
	private List<WorkingResource> deletedResources = new ArrayList<WorkingResource>(); // for deferred delete
	
	
	public ResourceEditor(ResourceDirector resourceDirector, Modifiable modifiable, ResourceInteraction resourceInteraction)
	{
		this.resourceDirector = resourceDirector;
		this.modifiable = modifiable;
		this.resourceInteraction = resourceInteraction;
		// Must run after resourceInteraction is assigned, because the split calls accept on each
		// wrapped resource.
		initializeWorkingResources();
	}

	private void initializeWorkingResources()
	{
		// Each director resource is wrapped as an ExistingResource and goes to exactly one of the
		// two lists, depending on accept.
		Iterator<Resource> iterator = resourceDirector.getResources(true).iterator();
		while (iterator.hasNext())
		{
			Resource resource = iterator.next();
			ExistingResource resourceDialogResource = new ExistingResource(resource);
			if (resourceInteraction.accept(resourceDialogResource))
				workingResources.add(resourceDialogResource);
			else
				ignoredResources.add(resourceDialogResource);
		}
	}

	/**
	 * Owner-supplied filter and listener. accept screens both the initial resources and each newly
	 * added file, and resourcesChanged fires once per add, remove or replace call.
	 */
	public interface ResourceInteraction
	{
		boolean accept(WorkingResource resourceDialogResource);

		void resourcesChanged();
	}

	/**
	 * Common view over existing, new and replaced entries. save only ever calls saveAsRemoved and
	 * saveAsAdded, so these two methods define what each kind writes to the director.
	 */
	public interface WorkingResource
	{
		String getOriginalFileName();

		ResourceType getResourceType();

		byte[] getBuffer();

		void saveAsAdded();

		void saveAsRemoved();

		Locale getLocaleIfInternationalized();

		boolean isHidden();
	}

	/**
	 * Wraps a resource already in the director. saveAsAdded has nothing to write, while
	 * saveAsRemoved deletes the original from the director.
	 */
	private class ExistingResource implements WorkingResource
	{
		private Resource originalResource;
		private Locale locale;
		private String toString;

		public ExistingResource(Resource originalResource)
		{
			this.originalResource = originalResource;
			// Computed once at construction; it is null unless the type is
			// INTERNATIONALIZATION_FILE.
			this.locale = getLocale(originalResource.getResourceType(),originalResource.getOriginalFileName());
			// Must follow the locale assignment, because updateResourceToString reads the locale
			// through getLocaleIfInternationalized.
			toString = updateResourceToString(this);
		}

		public ResourceType getResourceType()
		{
			return originalResource.getResourceType();
		}

		public String getOriginalFileName()
		{
			return originalResource.getOriginalFileName();
		}

		public byte[] getBuffer()
		{
			return originalResource.getBuffer();
		}

		public Locale getLocaleIfInternationalized()
		{
			return locale;
		}

		public boolean isHidden()
		{
			return originalResource.isHidden();
		}

		@Override
		public String toString()
		{
			return toString;
		}

		public void saveAsAdded()
		{
			// no need to touch
		}

		public void saveAsRemoved()
		{
			resourceDirector.removeResource(originalResource);
		}
	}

	/**
	 * A file on disk not yet in the director. saveAsAdded registers it, and saveAsRemoved has
	 * nothing to undo because nothing was written.
	 */
	private class NewResource implements WorkingResource
	{
		private File file;
		private boolean isHidden;
		private String originalFileName;
		private ResourceType resourceType;
		private Locale locale;
		private String toString;


		public NewResource(File file, boolean isHidden, ResourceType resourceType)
		{
			this.resourceType = resourceType;
			this.file = file;
			this.isHidden = isHidden;
			this.originalFileName = file.getName();
			this.locale = getLocale(resourceType, originalFileName);
			// Same ordering rule as ExistingResource: the name and locale must be set before the
			// label is built.
			toString = updateResourceToString(this);
		}

		public ResourceType getResourceType()
		{
			return resourceType;
		}

		public Locale getLocaleIfInternationalized()
		{
			return locale;
		}

		public boolean isHidden()
		{
			return isHidden;
		}

		public String getOriginalFileName()
		{
			return originalFileName;
		}

		public byte[] getBuffer()
		{
			// The file is read on every call rather than captured, so extraction sees the file's
			// contents at that moment.
			return ResourceDirectorInstance.readResource(file.getAbsolutePath());
		}

		@Override
		public String toString()
		{
			return toString;
		}

		public void saveAsAdded()
		{
			resourceDirector.addResource(originalFileName, file, isHidden, resourceType);
		}

		public void saveAsRemoved()
		{
			// no need
		}
	}

	/**
	 * Created by replace. It holds the new bytes in memory and writes them under the new name when
	 * saved.
	 */
	private class ReplacedResource implements WorkingResource
	{
		private boolean isHidden;
		private String originalFileName;
		private byte[] buffer;
		private ResourceType resourceType;
		private Locale locale;
		private String toString;

		public ReplacedResource(String originalFileName, byte[] buffer, boolean isHidden, ResourceType resourceType)
		{
			this.buffer = buffer;
			this.resourceType = resourceType;
			this.isHidden = isHidden;
			this.originalFileName = originalFileName;
			this.locale = getLocale(resourceType, originalFileName);
			// Built after the locale, which comes from the new name, so a renamed language file
			// shows its new language.
			toString = updateResourceToString(this);
		}

		public ResourceType getResourceType()
		{
			return resourceType;
		}

		public Locale getLocaleIfInternationalized()
		{
			return locale;
		}

		public boolean isHidden()
		{
			return isHidden;
		}

		public String getOriginalFileName()
		{
			return originalFileName;
		}

		public byte[] getBuffer()
		{
			return buffer;
		}

		@Override
		public String toString()
		{
			return toString;
		}

		public void saveAsAdded()
		{
			resourceDirector.addResource(originalFileName, buffer, originalFileName, isHidden, resourceType);
		}

		public void saveAsRemoved()
		{
			// no need
		}
	}

	public int getSize()
	{
		return workingResources.size();
	}

	public WorkingResource get(int index)
	{
		return workingResources.get(index);
	}

	/**
	 * Save all changes
	 */
	public void save()
	{
		// Once a change has been made, save is no longer skipped, because nothing here resets the
		// flag.
		if (!changesMade)
			return;

		// Removals run before additions, so a replaced or overwritten entry leaves the director
		// before its successor is added.
		Iterator<WorkingResource> iterator = deletedResources.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			workingResource.saveAsRemoved();
		}

		// Covers unchanged ExistingResource entries too; their saveAsAdded does nothing.
		iterator = workingResources.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			workingResource.saveAsAdded();
		}

		// Runs only after all removals and additions have been handed to the director.
		modifiable.setModified(false, Modifiable.OTHER);
	}

	/**
	 * Prompts used while adding files. promptForDuplicate serves ordinary name clashes, and
	 * confirmOverwriteLanguageResource serves locale clashes.
	 */
	public interface AddInteraction
	{
		List<File> promptForFiles();
		boolean areHidden();
		ResourceType getResourceType(File file);

		DuplicationResult promptForDuplicate();

		boolean confirmOverwriteLanguageResource(Locale locale);

		public static enum DuplicationResult
		{
			ReplaceExisting,
			AddDuplicate,
			Cancel
		};
	}

	public void add(AddInteraction addInteraction)
	{
		List<File> files = addInteraction.promptForFiles();
		// Returns without calling resourcesChanged when nothing was picked.
		if (files == null || files.isEmpty())
			return;

		// Asked once and applied to every file in the batch.
		boolean isHidden = addInteraction.areHidden();
		
		Iterator<File> iterator = files.iterator();
		while (iterator.hasNext())
		{
			File file = iterator.next();
			addSingleFileInternal(file, isHidden, addInteraction);
		}

		// Fires once per batch, even if every file was skipped.
		resourceInteraction.resourcesChanged();
	}

	/**
	 * Internal addSingleFile method. This method adds the single file, asking addInteraction
	 * only about duplicates, without notifying resourceInteraction of the change.
	 */
	private void addSingleFileInternal(File file, boolean isHidden, AddInteraction addInteraction)
	{
		// Files missing on disk are skipped silently.
		if (!file.exists())
			return;

		// A null type from the interaction means the file is skipped.
		ResourceType resourceType = addInteraction.getResourceType(file);
		if (resourceType == null)
			return;

		NewResource newResource = new NewResource(file, isHidden, resourceType);
		if (!resourceInteraction.accept(newResource))
			return;  // the resourceEditor owner has decided that the resource should not be added.

		DuplicateResult result = handleDuplicateResources(newResource, addInteraction);

		// a duplicate exists: stop if the user cancelled, otherwise replace or keep both
		if (result.duplicatedResource != null)
		{
			// A null choice, for example promptForDuplicate returning null, is treated the same as
			// Cancel.
			if (result.duplicationResult == null || result.duplicationResult == AddInteraction.DuplicationResult.Cancel)
				return;

			// With AddDuplicate, nothing is deleted and both entries stay in the working list.
			if (result.duplicationResult == AddInteraction.DuplicationResult.ReplaceExisting)
				internalDelete(result.duplicatedResource);
		}

		// Reached when no duplicate was found, for a replacement, or for a kept duplicate.
		workingResources.add(newResource);
		changesMade = true;
	}

	/**
	 * Both fields are null when no duplicate was found, and duplicatedResource is always checked
	 * before duplicationResult.
	 */
	private class DuplicateResult
	{
		private AddInteraction.DuplicationResult duplicationResult;
		private WorkingResource duplicatedResource;

		public DuplicateResult(AddInteraction.DuplicationResult duplicationResult, WorkingResource duplicatedResource)
		{
			this.duplicationResult = duplicationResult;
			this.duplicatedResource = duplicatedResource;
		}
	}

	/**
	 * Supplies the selection and destinations for extract. A null destination from either prompt
	 * aborts extraction.
	 */
	public interface ExtractionInteraction
	{
		public List<WorkingResource> getResourcesToExtract();
		public File promptForDestinationDirectory();
		public File promptForDestinationFile(String originalFileName);
	}

	/**
	 * @param newResource
	 * @param addInteraction
	 * @return the duplicated resource, if any, and the user's choice for it
	 */
	private DuplicateResult handleDuplicateResources(NewResource newResource, AddInteraction addInteraction)
	{
		WorkingResource duplicatedResource = null;
		AddInteraction.DuplicationResult duplicationResult = null;

		// Language files clash by locale alone, whatever their names, so two differently named
		// files with the same locale still count as duplicates.
		Locale locale = newResource.getLocaleIfInternationalized();
		if (locale != null)
		{
			// find any existing internationalization file with the same language
			duplicatedResource = getResourceWithLocale(locale);
			if (duplicatedResource != null)
			{
				// A language clash offers only replace or cancel, never AddDuplicate.
				if (addInteraction.confirmOverwriteLanguageResource(locale))
					duplicationResult = AddInteraction.DuplicationResult.ReplaceExisting;
				else
					duplicationResult = AddInteraction.DuplicationResult.Cancel;
			}
		}
		else // check for normal duplicates using original file name and resource type
		{
			List<WorkingResource> duplicatedResourceList = getResourcesWithSameOriginalName(newResource.getOriginalFileName(), newResource.getResourceType());
			// Only exactly one match triggers a prompt. With zero matches, or with two or more
			// (which an earlier AddDuplicate can create), both fields stay null and the file is
			// added without asking.
			if (duplicatedResourceList.size() == 1)
			{
				duplicatedResource = duplicatedResourceList.get(0);
				duplicationResult = addInteraction.promptForDuplicate();
			}
		}

		return new DuplicateResult(duplicationResult, duplicatedResource);
	}

	/**
	 * Matches need equal names (case-sensitive String.equals) and an equal type, and only the
	 * working list is searched.
	 */
	private List<WorkingResource> getResourcesWithSameOriginalName(String originalName, ResourceType resourceType)
	{
		List<WorkingResource> resources = new ArrayList<WorkingResource>();
		Iterator<WorkingResource> iterator = workingResources.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			if (workingResource.getOriginalFileName().equals(originalName)
					&& resourceType.equals(workingResource.getResourceType()))
			{
				resources.add(workingResource);
			}
		}
		return resources;
	}

	/**
	 * Get a working resource with the same internationalized locale
	 * @param locale
	 * @return working resource with same locale; null if not found or locale is null
	 */
	private WorkingResource getResourceWithLocale(Locale locale)
	{
		if (locale == null)
			return null;

		Iterator<WorkingResource> iterator = workingResources.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			if (locale.equals(workingResource.getLocaleIfInternationalized()))
			{
				return workingResource;
			}
		}

		// also check the ignored resources, which are not displayed, for one with the locale
		iterator = ignoredResources.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			if (locale.equals(workingResource.getLocaleIfInternationalized()))
			{
				return workingResource;
			}
		}

		return null;
	}

	/**
	 * Each entry moves to the deletion queue. Nothing reaches the director until save.
	 */
	public void remove(List<WorkingResource> resourcesToRemove)
	{
		if (resourcesToRemove == null || resourcesToRemove.isEmpty())
			return;

		Iterator<WorkingResource> iterator = resourcesToRemove.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			internalDelete(workingResource);
			// Set inside the loop, so it changes only when at least one entry was given.
			changesMade = true;
		}

		resourceInteraction.resourcesChanged();

	}


	/**
	 * The extension is lowercased before comparison, so "A.JSP" maps to the JSP type. Any
	 * extension not listed maps to USER_MISCELLANEOUS.
	 */
	public static ResourceType getDefaultResourceType(String fileName)
	{
		String extension = Utility.getFileNameExtensionWithDot(fileName).toLowerCase();
		
		if (".native".equals(extension))
			return ResourceTypeConstants.INTERNATIONALIZATION_FILE;
		else if (".jsp".equals(extension))
			return ResourceTypeConstants.WEBCTRL_JSP_FILE;
		else if (".view".equals(extension))
			return ResourceTypeConstants.VIEW_BUILDER_FILE;	
		else if (".bacview".equals(extension))
			return ResourceTypeConstants.VIEW_BUILDER_BACVIEW_FILE;
		else
			return ResourceTypeConstants.USER_MISCELLANEOUS;
	}

	public void extract(ExtractionInteraction interaction)
	{
		List<WorkingResource> resourcesToExtract = interaction.getResourcesToExtract();
		if (resourcesToExtract == null || resourcesToExtract.size() == 0)
			return;

		// One resource prompts for a target file, while several prompt for a directory and get
		// collision-free names.
		if (resourcesToExtract.size() == 1)
			extractSingleFile(resourcesToExtract.get(0), interaction);
		else
			extractMutlipleResources(resourcesToExtract, interaction);

	}

	private void extractSingleFile(WorkingResource resource,
			ExtractionInteraction interaction)
	{
		File file = interaction.promptForDestinationFile(resource.getOriginalFileName());
		if (file == null)
			return;
		
		saveResource(file, resource);
	}

	private void extractMutlipleResources(
			List<WorkingResource> resourcesToExtract,
			ExtractionInteraction interaction)
	{
		File directory = interaction.promptForDestinationDirectory();
		if (directory == null)
			return;

		Iterator<WorkingResource> iterator = resourcesToExtract.iterator();
		while (iterator.hasNext())
		{
			WorkingResource resource = iterator.next();
			File file = getUniqueFile(directory, resource);
			saveResource(file, resource);
		}
		
	}

	/**
	 * Keeps the original name if it is free. Otherwise it inserts "_N" before the last dot,
	 * counting from 2. For example, if "report.txt" exists it tries "report_2.txt", then
	 * "report_3.txt", and so on. A name without a dot gets a plain "_2" suffix.
	 */
	private File getUniqueFile(File directory, WorkingResource resource)
	{
		File file = new File(directory, resource.getOriginalFileName());
		if (!file.exists())
			return file;

		String extension;
		String fileNameSansExtension;
		// lastIndexOf keeps earlier dots in the base name: "a.b.txt" becomes "a.b_2.txt".
		int indexOfDot = resource.getOriginalFileName().lastIndexOf('.');
		if (indexOfDot == -1)
		{
			extension = "";
			fileNameSansExtension = resource.getOriginalFileName();
		}
		else
		{
			extension = resource.getOriginalFileName().substring(indexOfDot);
			fileNameSansExtension = resource.getOriginalFileName().substring(0, indexOfDot);
		}

		int counter = 2;
		while (file.exists())
		{
			String fileName = fileNameSansExtension + "_" + counter
				+ extension;
			file = new File(directory, fileName);
			counter++;
		}

		return file;
		
	}

	/**
	 * An IOException is printed and swallowed, so extraction of multiple resources carries on with
	 * the next one.
	 */
	private void saveResource(File file, WorkingResource resource)
	{
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(resource.getBuffer());
			fileOutputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Matches on name alone, ignoring type, and searches only the working list, not the ignored
	 * resources.
	 */
	public List<WorkingResource> getAllWorkingResourcesWithOriginalName(
			String originalName)
	{
		List<WorkingResource> matchingWorkingResources = new ArrayList<WorkingResource>();
		Iterator<WorkingResource> iterator = workingResources.iterator();
		while (iterator.hasNext())
		{
			WorkingResource workingResource = iterator.next();
			if (workingResource.getOriginalFileName().equals(originalName))
				matchingWorkingResources.add(workingResource);
		}
		return matchingWorkingResources;
	}

	/**
	 * The entry is taken from whichever list holds it and queued for deletion. This lets an
	 * ignored language file be overwritten and later removed from the director on save.
	 */
	private void internalDelete(WorkingResource workingResource)
	{
		workingResources.remove(workingResource);
		deletedResources.add(workingResource);
		ignoredResources.remove(workingResource);		
	}


	/**
	 * Returns null for every type except INTERNATIONALIZATION_FILE. For that type the locale comes
	 * from the file name and may still be null, which updateResourceToString handles.
	 */
	private Locale getLocale(ResourceType resourceType, String originalFileName)
	{
		Locale locale = null;
		if (resourceType != ResourceTypeConstants.INTERNATIONALIZATION_FILE)
			return locale;
		
		return LocaleSuffixHelper.getLocale(originalFileName);
	}


	public boolean haveChangesBeenMade()
	{
		return changesMade;
	}

	/**
	 * The old entry is queued for deletion and replaced by a ReplacedResource. The new entry keeps
	 * the old hidden flag and type but takes the new name and bytes, and it is appended to the end
	 * of the working list.
	 */
	public void replace(WorkingResource workingResource, byte[] newBytes, String newOriginalName)
	{
		internalDelete(workingResource);
		
		ReplacedResource replacedResource = new ReplacedResource(newOriginalName, newBytes, workingResource.isHidden(), workingResource.getResourceType());
		workingResources.add(replacedResource);
		changesMade = true;
		resourceInteraction.resourcesChanged();
	}
	
	/**
	 * Builds the display label once, from the constructors. A language file gets its locale's
	 * display name in parentheses, or a warning when the locale is null, and other types show the
	 * bare name.
	 */
	private String updateResourceToString(WorkingResource workingResource)
	{
		ResourceType resourceType = workingResource.getResourceType();
		Locale locale = workingResource.getLocaleIfInternationalized();
		String originalFileName = workingResource.getOriginalFileName();
		
		String addition;
		if (resourceType == ResourceTypeConstants.INTERNATIONALIZATION_FILE )
		{
			if (locale == null)
				addition = " (Cannot determine Language. Make sure correct language pack is installed)";
			else
				addition = " (" + locale.getDisplayName() + ")";
		}
		else
			addition = "";
		
		return originalFileName + addition;
	}
}
