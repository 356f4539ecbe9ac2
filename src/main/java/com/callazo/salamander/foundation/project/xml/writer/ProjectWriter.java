/*
 * Writes a whole Project into a caller-supplied project element by handing each part to its own
 * writer. execute fixes the child order: the name attribute, versions, settings, an empty styles
 * element, three products groups, related sections, bidders, codes, an equipment section with one
 * child per equipment, then history. Each helper creates the child element and passes it, with the
 * matching project data, to a writer whose execute fills it. An exception from any writer stops
 * the remaining steps and reaches the caller.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ProjectWriter implements Command, PDDConstants
{
	private Element projectElement;
	private Project projectInstance;


	public ProjectWriter(Element projectElement, Project projectInstance)
	{
		super();
		this.projectElement = projectElement;
		this.projectInstance = projectInstance;
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public void execute() throws Exception
	{
		writeProjectHeader();
		writeVersions();
		writeSettings();
		writeStyles();
		writeProducts();
		writeRelatedSections();
		writeBidders();
		writeBuildingCodes();
		writeEquipment();
		writeHistory();
	}

	private void writeProjectHeader() throws Exception
	{
		projectElement.addAttribute("name", projectInstance.getDisplayName());
	}

	private void writeVersions() throws Exception
	{
		Element versionsElement = projectElement.addElement("versions");
        // VersionsWriter receives the whole project rather than a single part, unlike the other
        // writers here.
        VersionsWriter writer = new VersionsWriter(versionsElement, projectInstance);
        writer.execute();
	}

	private void writeSettings() throws Exception
	{
		Element settingsElement = projectElement.addElement("settings");
		Settings settingsInstance = projectInstance.getSettings();
		SettingsWriter writer = new SettingsWriter(settingsElement, settingsInstance);
		writer.execute();
	}

	// Only an empty styles element is written.
	private void writeStyles() throws Exception
	{
		projectElement.addElement("styles");
	}

	private void writeProducts() throws Exception
	{
		// The key strings are only used for lookup and are not written here; in the output the
		// three groups differ only by position and by the attributes ProductsWriter writes.
		writeProducts(projectInstance.getProducts("products_furnished_not_installed"));
		writeProducts(projectInstance.getProducts("products_installed_not_furnished"));
		writeProducts(projectInstance.getProducts("products_not_furnished_not_installed"));
	}

	/**
	 * Each call adds a new products element, so the three groups never share one element.
	 */
	private void writeProducts(Products productsInstance) throws Exception
	{
		Element productsElement = projectElement.addElement("products");
		ProductsWriter writer = new ProductsWriter(productsElement, productsInstance);
		writer.execute();
	}


	private void writeRelatedSections() throws Exception
	{
		Element relatedSectionsElement = projectElement.addElement("relatedsections");
		RelatedSections relatedSectionsInstance = projectInstance.getRelatedSections();
		RelatedSectionsWriter writer = new RelatedSectionsWriter(relatedSectionsElement, relatedSectionsInstance);
		writer.execute();
	}

	private void writeBidders() throws Exception
	{
		Element biddersElement = projectElement.addElement("bidders");
		Bidders biddersInstance = projectInstance.getBidders();
		BiddersWriter writer = new BiddersWriter(biddersElement, biddersInstance);
		writer.execute();
	}

	private void writeBuildingCodes() throws Exception
	{
		Element codesElement = projectElement.addElement("codes");
		BuildingCodes codesInstance = projectInstance.getCodes();
		BuildingCodesWriter writer = new BuildingCodesWriter(codesElement, codesInstance);
		writer.execute();
	}

	private void writeEquipment() throws Exception
	{
		// A project with no equipment still gets an empty equipmentsection element.
		Element equipmentSectionElement = projectElement.addElement("equipmentsection");
		List equipmentList = projectInstance.getEquipmentList();
		for (Iterator iterator = equipmentList.iterator(); iterator.hasNext();)
		{
			Element equipmentElement = equipmentSectionElement.addElement("equipment");
			Equipment equipmentInstance = (Equipment)iterator.next();
			// The two-argument constructor makes the writer fill this child of equipmentsection
			// instead of building a separate element through createEquipmentElement; an exception
			// here ends the loop and skips the history step.
			EquipmentWriter writer = new EquipmentWriter(equipmentElement, equipmentInstance);
			writer.execute();
		}
	}

	private void writeHistory() throws Exception
	{
		Element historyElement = projectElement.addElement("history");
		History historyInstance = projectInstance.getHistory();
		HistoryWriter writer = new HistoryWriter(historyElement, historyInstance);
		writer.execute();
	}

	/**
	 * Returns null, like getTitle and getName; errors reach the caller as exceptions from execute.
	 */
	public String getErrorMessage()
	{
		return null;
	}
}
