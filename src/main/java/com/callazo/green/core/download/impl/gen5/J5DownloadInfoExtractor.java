package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.permissions.ForDownloadSummaryMarker;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.ProtectedResource;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TouchViewGQLAccessSpecifierConverter;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.gcp.DeviceToVendorId;
import com.callazo.green.core.gcp.Gen5Exception;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.PermissionsHandlerHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A simple factory class to gather the information needed to perform a download to a Gen5 cp device. The gathered information goes
 * into a {@link J5DownloadInfo} object.
 */
class J5DownloadInfoExtractor
{
	/**
	 * Gather download information from a device's core node in preparation for a download
	 *
	 * @param deviceNode - the core node of the device to be downloaded
	 * @return - an instance of {@link J5DownloadInfo} populated with the information needed to perform the download
	 * @throws IllegalArgumentException if the passed core node is not for a device
	 */
	public J5DownloadInfo gatherDownloadInfo(CoreNode deviceNode) throws Gen5Exception
	{
		// 4096 is the device category
		if (!deviceNode.isInCategory(4096))
			throw new IllegalArgumentException("Not a device");

		// Summary marker failures are logged and swallowed, so the download info is still returned
		// without a marker rather than aborting the download.
		J5DownloadInfo downloadInfo = new J5DownloadInfo();
		try
		{
			// The cast assumes every node in category 4096 is a CoreBACnetHWDevice; a
			// ClassCastException here lands in the catch below and only loses the marker.
			ForDownloadSummaryMarker forDownloadSummaryMarker = initializeDownloadSummaryMarker((CoreBACnetHWDevice) deviceNode, downloadInfo);
			downloadInfo.setForDownloadSummaryMarker(forDownloadSummaryMarker);
		}
		catch (Exception e)
		{
			CoreProduct.logFault("Error generating summary permissions marker!", e);
		}
		// System device info and the touch view are set before equipment instances so they do not
		// depend on any child being valid.
		setSystemDeviceInfo(downloadInfo, deviceNode);
		setTouchViewDeviceInfo(downloadInfo, deviceNode);
		// Sorted children keep equipment instances, and so their definition files, in a stable
		// order from one download to the next.
		for (CoreNode child : deviceNode.getSortedChildren())
		{
			// node type 2 is an equipment link
			if (child.getNodeType() == 2)
			{
				gatherEquipmentInstanceInfo(downloadInfo, child);
			}
		}


		return downloadInfo;
	}

	/**
	 * Collect download information for an equipment instance into the passed {@link J5DownloadInfo} object. The passed {@code equipmentLink}
	 * is a reference to the equipment instance container. If the {@code equipmentLink} does not point to an equipment instance
	 * node, then this method quietly returns.
	 *
	 * @param downloadInfo - the download info object to be filled in
	 * @param equipmentLink - the equipment link node at the top of the equipment
	 */
	private void gatherEquipmentInstanceInfo(J5DownloadInfo downloadInfo, CoreNode equipmentLink) throws Gen5Exception
	{
		try
		{
			// A missing TARGET or DEFINITION attribute raises CoreNotFoundException, which is
			// logged and skips only this equipment link.
			CoreNode equipmentInstanceNode = equipmentLink.getCoreNodeAttribute(CoreNode.TARGET);
			// node type 207 is an equipment instance
			if (equipmentInstanceNode.getNodeType() == 207)
			{
				CoreNode definitionNode = equipmentInstanceNode.getCoreNodeAttribute(CoreNode.DEFINITION);

				// node type 219 is a multi-state value
				List<CoreNode>multiStateValues = equipmentInstanceNode.getChildrenByType((short) 219);

				// Every multi-state value that names a schedule category must resolve to an
				// existing allowedvalues node; one missing category fails the whole download with
				// a Gen5Exception naming the equipment's display path.
				for (CoreNode mb: multiStateValues)
				{
					try
					{
						if (mb.hasChild(RefName.SCHEDULE_CATEGORY))
						{
							String categoryText = mb.getChild(RefName.SCHEDULE_CATEGORY).getValueString();
							// This finds the node at an absolute path. It throws an exception if not found.
							mb.evalToNode("#schedulecategories/" + categoryText + "/allowedvalues");
						}
					}
					catch (CJException ex)
					{
						String displayPath = equipmentInstanceNode.getDisplayPath(LanguageManager.getSystemLocale());
						throw new Gen5Exception(NetworkStage.DownloadEquipmentProgram, NetworkFailureDetail.MissingScheduleCategory, new String[]{displayPath});
					}
				}

				// Definition files are shared: two instances of the same definition reuse one
				// J5DefinitionFile, keyed by reference name.
				J5DefinitionFile equipmentFile = populateEquipmentFile(downloadInfo, definitionNode);

				int instanceNumber = equipmentInstanceNode.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);

				List<String> viewFilePaths = getViewFilePaths(equipmentInstanceNode);

				J5InstanceInfo equipmentInfo = new J5InstanceInfo(equipmentFile, equipmentInstanceNode, equipmentInstanceNode.getReferenceName(), instanceNumber, viewFilePaths);

				// Overrides are filled in after construction; the instance starts with an empty
				// override set.
				populateOverrides(equipmentInstanceNode, equipmentInfo);

				downloadInfo.addEquipmentInstance(equipmentInfo);
			}
		} catch (CoreNotFoundException e)
		{
			CoreProduct.logFault("Database corruption encountered while extracting download information", e);
		}
	}

	/**
	 * Package visible so tests can replace the session lookup.
	 */
	int getSystemDeviceID(CoreDataSession session){
		return CoreHWDevice.getSystemDeviceID(session);
	}

	private void setSystemDeviceInfo(J5DownloadInfo downloadInfo, CoreNode deviceNode)
	{
		int systemDeviceInstance = getSystemDeviceID(deviceNode.getSession());
		downloadInfo.setSystemDeviceInstance(systemDeviceInstance);
	}

	private void setTouchViewDeviceInfo(J5DownloadInfo downloadInfo, CoreNode deviceNode)
	{
		try
		{
			// The empty default means a device with no screen file simply fails the extension
			// check and gets no touch view.
			String path = deviceNode.getAttribute(CoreNode.SCREENFILE, "");
			if (deviceNode instanceof CoreBACnetHWDevice && path.endsWith(FileType.TOUCHVIEW.extension()))
			{
				CoreBACnetHWDevice bacnetDeviceNode = (CoreBACnetHWDevice) deviceNode;
				SourceFile sourceFile = SourceFile.createTouchviewSourceFile(bacnetDeviceNode);
				List<String> accessSpecifiers = TouchViewGQLAccessSpecifierConverter.convertGQLPaths(bacnetDeviceNode, sourceFile.getFile());
				J5TouchView view = new J5TouchView(sourceFile.getRelativePath(), accessSpecifiers);
				downloadInfo.setTouchView(view);
			}
		}
		catch (CJException e)
		{
			CoreProduct.logFault("Error extracting touch view download information", e);
		}
	}

	/**
	 * Find the file that contains the equipment definition from the core node of the definition. If a
	 * {@link J5DefinitionFile} for the definition already exists in the {@link J5DownloadInfo}, that one is
	 * returned. Otherwise a new {@link J5DefinitionFile} object populated with information extracted from the
	 * provided {@code definitionNode} is added to the download and returned.
	 * @param downloadInfo the download
	 * @param definitionNode the core node of the equipment definition
	 * @return the {@link J5DefinitionFile} object describing the definition
	 * @throws CoreNotFoundException if the definition file is not listed as a property of the
	 *    definition node. This should never occur
	 */
	private J5DefinitionFile populateEquipmentFile(J5DownloadInfo downloadInfo, CoreNode definitionNode) throws CoreNotFoundException
	{
		// Lookup by reference name means the first definition node seen for a name is the one
		// kept.
		String definitionName = definitionNode.getReferenceName();
		Optional<J5DefinitionFile> optional = downloadInfo.getEquipmentDefinition(definitionName);
		if (optional.isPresent())
		{
			return optional.get();
		}
		Path path = getEquipmentFile(definitionNode);
		J5DefinitionFile equipmentFile = new J5DefinitionFile(definitionNode, definitionName, path);
		downloadInfo.addEquipmentDefinition(equipmentFile);
		return equipmentFile;
	}

	private Path getEquipmentFile(CoreNode definitionNode) throws CoreNotFoundException
	{
		// The definition node's own DEFINITION attribute points at the node holding the file path,
		// relative to the system directory.
		CoreNode gcpNode = definitionNode.getCoreNodeAttribute(CoreNode.DEFINITION);
		String relativePath = gcpNode.getAttribute(CoreNode.FILE_PATH);
		return createFile(relativePath);
	}

	/**
	 * Build a list of file paths to the view files associated with this equipment instance. The list excludes
	 * non-downloadable and web display view files.
	 *
	 * @param equipmentInstanceNode core node of the equipment instance
	 * @return list of Strings holding the file paths of the relevant view files
	 */
	private List<String> getViewFilePaths(CoreNode equipmentInstanceNode)
	{
		List fileList = getSourceFiles(equipmentInstanceNode);
		List<String> viewFilePaths = new ArrayList<>();
		for (Object fileInfoObject : fileList)
		{
			ActionSetFileInfo fileInfo = (ActionSetFileInfo) fileInfoObject;
			// Keep only downloadable view files that are not web display views
			if (fileInfo.getType() == ActionSetFileInfo.TYPE_VIEW && fileInfo.isDownloadable() && !fileInfo.isWap())
			{
				Path filePath = fileInfo.getFile().toPath();
				// Assumes the view file sits under the system directory; a file outside it yields
				// a path with "..".
				Path filePathRelativeToSystemDir = getSystemDir()
						.relativize(filePath);
				// replace Windows path separators with forward slashes
				String pathRelativeToSystemDir = filePathRelativeToSystemDir.toString().replace("\\", "/");
				viewFilePaths.add(pathRelativeToSystemDir);
			}
		}
		return viewFilePaths;
	}

	Path getSystemDir(){
		return Core.getSystemDirectory().toPath();
	}

	/**
	 * Package visible so tests can redirect file resolution away from the real system directory.
	 */
	Path createFile(String relativePath){
		return new File(Core.getSystemDirectory(), relativePath).toPath();
	}

	/**
	 * Build a set of overrides for this equipment instance. The set will include all parameters below the {@code equipmentNode} whose
	 * values differ from their default values. This method populates the passed {@code equipmentInfo} of having the equipment instance
	 * node at the top of the overrides parameter tree. The {@code equipmentInfo} should contain a definition node for a definition that
	 * corresponds to the passed equipment instance node.
	 *
	 * @param equipmentNode the core node containing the overrides being processed
	 * @param equipmentInfo a structure containing other equipment information like its definition tree
	 */
	void populateOverrides(CoreNode equipmentNode, J5InstanceInfo equipmentInfo)
	{
		CoreNode definitionNode = equipmentInfo.getEquipmentFile().getDefinitionNode();
		// The definition tree is the baseline and the instance tree the target; J5OverrideWalker
		// records what differs.
		CoreNodeUtility.walkTwoTrees(new J5OverrideWalker(equipmentInfo), definitionNode, equipmentNode);
	}

	List getSourceFiles(CoreNode equipmentInstanceNode)
	{
		ActionSetFileManager fileManager = new ActionSetFileManager(equipmentInstanceNode);
		return fileManager.getFiles();
	}

	/**
	 * Combines the vendors supported by this device with its protected resources into the
	 * permissions marker.
	 */
	private ForDownloadSummaryMarker initializeDownloadSummaryMarker(CoreBACnetHWDevice device, J5DownloadInfo downloadInfo) throws CJException, PermissionsException
	{
		DeviceToVendorId deviceToVendorId = new DeviceToVendorId();
		SupportedVendors supportedVendors = deviceToVendorId.getSupportedVendors(device);
		PermissionsHandlerHelper permissionsHandlerHelper = new PermissionsHandlerHelper();
		List<ProtectedResource> protectedResources = permissionsHandlerHelper.getProtectedResources(device);
		return Manager.createForDownloadSummaryMarker(protectedResources, supportedVendors);
	}
}
