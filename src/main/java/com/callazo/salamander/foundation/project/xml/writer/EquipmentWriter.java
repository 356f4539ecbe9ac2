/*
 * Turns one Equipment object into an "equipment" element: its own attributes, the selected ICEs
 * with their overrides and engineering option, equipment-level overrides, an optional user
 * sequence, an optional user point list and the global ICEs, in that order. The target element is
 * either handed in by the caller, as ProjectWriter does, or built fresh by createEquipmentElement
 * when the single-argument constructor is used. Failures in the sequence and point list steps are
 * printed and skipped, so the rest of the element is still written; failures in the other steps
 * propagate out of execute.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.ConfigurationText;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.SequenceOfOperation;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;

import org.dom4j.Element;

public class EquipmentWriter implements Command, PDDConstants
{
	/**
	 * Stays null after the single-argument constructor until createEquipmentElement sets it, so in
	 * that case execute must not be called first.
	 */
	private Element equipmentElement;
	private Equipment equipmentInstance;


	public EquipmentWriter(Equipment equipmentInstance)
	{
		this.equipmentInstance = equipmentInstance;
	}

	public EquipmentWriter(Element equipmentElement, Equipment equipmentInstance)
	{
		this.equipmentElement = equipmentElement;
		this.equipmentInstance = equipmentInstance;
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}



	/**
	 * Each step appends to equipmentElement, so the order of these calls sets the order of the
	 * selections, overrides, sequence, pointlist and global_ices children in the output.
	 */
	public void execute() throws Exception
	{
		writeEquipmentAttributes();
		writeSelections();
		writeOverrides();
		writeUserSequences();
		writeUserPoints();
		writeGlobaleIces();
	}

	/**
	 * Builds a fresh "equipment" root and fills it. Any exception is rethrown unchecked, so the
	 * caller never receives a partly filled element.
	 */
	public Element createEquipmentElement()
	{
		// Replaces any element held from the constructor or an earlier call, so repeated calls
		// return separate elements.
		equipmentElement = Dom4JUtility.createDocument("equipment");
		try
		{
			execute();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Failure in EquipmentWriter method createEquipmentElement().  " + e.getMessage(), e);
		}
		return equipmentElement;
	}

    private void writeEquipmentAttributes()
	{
		equipmentElement.addAttribute("type", equipmentInstance.getType());
		equipmentElement.addAttribute("reference_name", equipmentInstance.getReferenceName());
		equipmentElement.addAttribute("name", equipmentInstance.getDisplayName());
		equipmentElement.addAttribute("qty", Integer.toString(equipmentInstance.getQuantity()));
		// The sal_id is reached through the equipment's connection and its connection info; if
		// either is null this line throws, and execute passes the exception on.
		equipmentElement.addAttribute("sal_id", equipmentInstance.getConnection().getConnectionInfo().getSalID());
		equipmentElement.addAttribute("is_metric", Boolean.toString(equipmentInstance.isMetric()));

        equipmentElement.addAttribute("locale", equipmentInstance.getLocale().toString());

        equipmentElement.addAttribute("selected_driver_name", equipmentInstance.getSelectedDriverName());
        equipmentElement.addAttribute("restriction", equipmentInstance.getRestriction());

        equipmentElement.addAttribute("selected_lon_mapping", equipmentInstance.getSelectedLonMappingFileName());

        // EquipmentVersion derives a major and a minor part from the single stored version; the
        // minor part is written under the plain name "version".
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentInstance.getVersion());
        equipmentElement.addAttribute("major_version", versionHandler.getMajorVersion());
        equipmentElement.addAttribute("version", versionHandler.getMinorVersion());
	}

	private void writeSelections()
	{
		Element selections = equipmentElement.addElement("selections");

		// Only the ICEs that getSelectedIces(false) returns for each category are written, so
		// unselected ICEs leave no trace under selections.
		final List<ICECategory> iceCategories = equipmentInstance.getAllIceCategories();
		for (ICECategory iceCategoryInstance: iceCategories) {
			List<ICE> selectedICEs = iceCategoryInstance.getSelectedIces(false);
			for (ICE iceInstance: selectedICEs) {
				Element iceElement = selections.addElement("ice");
				iceElement.addAttribute("reference_name", iceInstance.getReferenceName());

				ConfigurationText configurationText = iceInstance.getConfigurationText();
				// An ICE without configuration text, or whose override list is empty, gets no
				// overrides child at all rather than an empty one.
				if (configurationText != null) {
					List<Overridable> overrides = configurationText.getOverrides();
					if (!overrides.isEmpty()) {
						Element overridesElement = iceElement.addElement("overrides");
						for (Overridable override: overrides) {
							Element overrideElement = overridesElement.addElement("override");
							overrideElement.addAttribute("name", override.getName());
							overrideElement.addAttribute("type", override.getType());
							overrideElement.addAttribute("value", override.getValue());
							overrideElement.addAttribute("is_metric", String.valueOf(override.isMetric()));
						}
					}
				}

                // The engineering_option attribute is written only when the ICE has options; the
                // selected option's reference name is then read directly, so it must not be null.
                if (iceInstance.hasEngineeringOptions())
                {
                    EngineeringOption engineeringOption = iceInstance.getSelectedEngineeringOption();
                    iceElement.addAttribute("engineering_option", engineeringOption.getReferenceName());
                }
			}
		}
	}

	private void writeOverrides()
	{
		List<Overridable> overrides = equipmentInstance.getOverrides();
		// An empty list writes nothing, so no empty overrides element appears.
		if (overrides.size() > 0)
		{
			Element overridesElement = equipmentElement.addElement("overrides");
			for (Object override : overrides) {
			    // Each entry is cast to the concrete Override class, which provides
			    // getConversionMethod; an entry of another Overridable type throws
			    // ClassCastException here.
			    com.callazo.salamander.foundation.project.Override overrideInstance = (com.callazo.salamander.foundation.project.Override)override;
				Element overrideElement = overridesElement.addElement("override");
                overrideElement.addAttribute("name", overrideInstance.getName());
                overrideElement.addAttribute("type", overrideInstance.getType());
                overrideElement.addAttribute("value", overrideInstance.getValue());
                overrideElement.addAttribute("is_metric", Boolean.toString(overrideInstance.isMetric()));

					// conversion_method is written only when a method is set, in its toString
					// form.
					if (overrideInstance.getConversionMethod() != null)
						overrideElement.addAttribute("conversion_method", overrideInstance.getConversionMethod().toString());
			}
		}
	}

	private void writeUserSequences()
	{
		if (equipmentInstance.hasUserSequenceOfOperation())
		{
			try
			{
				SequenceOfOperation soo = equipmentInstance.getUserSequenceOfOperation();
				// createCopy gives a separate node, so the equipment element does not share the
				// element held by the sequence object.
				Element sequenceElement = soo.getSequence().createCopy(); 
				equipmentElement.add(sequenceElement);
			}
			catch (Exception e)
			{
				// A failure is only printed to standard output; the equipment element then lacks
				// the sequence child while the remaining steps still run.
				System.out.println("Failure in EquipmentWriter method writeUserSequences().  " + e.getMessage());
			}
		}
	}

	private void writeUserPoints()
	{
		if (equipmentInstance.hasUserPoints())
		{
			try
			{
				PointList pointListInstance = equipmentInstance.getUserPoints();
				// A point list that exists but is empty produces no pointlist element.
				if (pointListInstance.getSize() > 0)
				{
					Element pointListElement = equipmentElement.addElement("pointlist");
					// PointListWriter fills the new element with the list's name, a fixed version
					// and one point child per point.
					PointListWriter writer = new PointListWriter(pointListElement, pointListInstance);
					writer.execute();
				}
			}
			catch (Exception e)
			{
				System.out.println("Failure in EquipmentWriter method writeUserPoints().  " + e.getMessage());
			}
		}
	}

	private void writeGlobaleIces()
	{
		// global_ices is added unconditionally, so it appears even when empty; each ICE gets the
		// same layout as a selected ICE in writeSelections.
		Element globalIcesElement = equipmentElement.addElement("global_ices");
		List<ICE> globalIces = equipmentInstance.getGlobalICEs();
		for (ICE globalIce: globalIces) {
			Element iceElement = globalIcesElement.addElement("ice");
			iceElement.addAttribute("reference_name", globalIce.getReferenceName());

			ConfigurationText configurationText = globalIce.getConfigurationText();
			if (configurationText != null) {
				List<Overridable> overrides = configurationText.getOverrides();
				if (!overrides.isEmpty()) {
					Element overridesElement = iceElement.addElement("overrides");
					for (Overridable override: overrides) {
						Element overrideElement = overridesElement.addElement("override");
						overrideElement.addAttribute("name", override.getName());
						overrideElement.addAttribute("type", override.getType());
						overrideElement.addAttribute("value", override.getValue());
						overrideElement.addAttribute("is_metric", String.valueOf(override.isMetric()));
					}
				}
			}

            if (globalIce.hasEngineeringOptions())
            {
                EngineeringOption engineeringOption = globalIce.getSelectedEngineeringOption();
                iceElement.addAttribute("engineering_option", engineeringOption.getReferenceName());
            }
		}
	}

	public String getErrorMessage()
	{
		return null;
	}
}
