/*
 * Declares the operations of a holder for one Equipment and its setup: its connections, vendor,
 * UI, graphic identifier, chosen file types, path, locale, BACview admin password, ZN-rules flag,
 * and the global ICEs attached to its graphic.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.types.UI;
import com.callazo.salamander.foundation.types.Vendor;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface EquipmentLord
{
	/**
	 * Each constant carries the string that toString returns and a flag; the trailing comments
	 * mark flagged constants System and the rest User.
	 */
	enum FileType
	{
		LOGICBUILDER("logicbuilder", true), //System
		VIEWBUILDER("viewbuilder", true), //System
		BACVIEW("bacview", true), //System
		SEQUENCE("sequence", false), //User
		SCHEMATIC("schematic", false), //User
		PROGRAMSPEC("program_spec", false), //User
		ATTACHMENT("attachment", false), //User
		DRIVER("driver", true), //System
		EQUIPMENTTOUCH("equipment_touch", true); //System

		/**
		 * Returned by toString, so it differs from name(): PROGRAMSPEC prints as "program_spec".
		 */
		private String type;
		private boolean isSystemFile;

		FileType(String fileType, boolean isSystemFile) {
			this.type = fileType;
			this.isSystemFile = isSystemFile;
		}

		public boolean isSystemFile() { return this.isSystemFile; }

		public String toString() {
            return this.type;
        }
	}

	boolean shouldShowConflictWarning();
	Equipment getEquipment();

	void setEquipment(Equipment equipment);
	void setConnection(SalConnection connection);
	List<SalConnection> getConnections();
	boolean areLibrariesPresent();
	boolean createEquipment();

	Vendor getVendor();
	SalConnection getCurrentConnection();
	String getFileNameBase();

	void setEquipmentProperties(String controllerName, String equipmentName, String humanReadableEquipmentName, SalConnection connection);

	UI getUI();

	GraphicIdentifier getGraphicIdentifier();

	void setGraphicIdentifier(GraphicIdentifier graphicIdentifier);

	/**
	 * Returned as a Set, so each FileType appears at most once.
	 */
	Set<FileType> getFileTypes();

	void addFileType(FileType fileType);

	void removeFileType(FileType fileType);

	void clearFileTypes();

	void setPath(String equipmentStartingPath);

	String getPath();

    void setBACviewAdminPassword(String bacviewAdminPassword);

    String getBACviewAdminPassword();

	void setCanBreakZNRules(boolean canBreakZNRules);
	boolean canBreakZNRules();

	List<ICE> getAttachedGlobalICEs();
	List<ICE> getGlobalICEs();

	/**
	 *Attach the specified ICE to an equipment graphic
	 *
	 *@return	ICE that was attached to the EG
	 */
	ICE attachGlobalICE(ICE globalICE);

	void detachGlobalICE(ICE eg_ICE, int index);

	java.util.Locale getLocale();

	void setLocale(Locale locale);
}
