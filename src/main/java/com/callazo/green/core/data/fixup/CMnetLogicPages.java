/*
 * For equipment definitions of node type 303, reads the <equipmentName>_logic.xml entry from the
 * equipment's zip file and builds a LOGIC_INFO subtree marked absent, holding an image size, one
 * block per named symbol and one display link per block. Two later steps read that subtree: one
 * picks the node that receives the setpoint global-modify action set, the other copies each
 * microblock's trend category onto the matching trend node. The order matters because both later
 * steps look up LOGIC_INFO. An InvalidGCPNodeException from building the subtree skips both later
 * steps and is logged as session error 1003.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.InvalidGCPNodeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;

public class CMnetLogicPages implements EquipmentDefinitionFixup {
	private static final CJTrace trace = new CJTrace(CMnetLogicPages.class);

	@Override
	public boolean isValid(int serverRevision) {
		return serverRevision >= 6;
	}

	@Override
	public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
		// Any other node type passes through unchanged.
		if (eqDef.getNodeType() == 303) {
			try {
				// When the zip has no logic entry, nothing is created; the setpoint step then uses
				// its no-logic branch and the trend step finds no LOGIC_INFO and does nothing.
				addLogicInfo(eqDef, context.equipmentName);
				fixCMNetSetpointGlobalModifyActionSet(eqDef);
				fixCMnetTrendCategories(eqDef);
			} catch (InvalidGCPNodeException e) {
				// The failure is logged to the session with code 1003 and not rethrown, so
				// fixupDefinition still returns normally.
				String msg = "Cannot get logic information for " + context.equipmentName+ " : "+ e.getMessage();
				if (trace.on) trace.error(msg);
				eqDef.getSession().logError(1003, msg);
			}

		}
	}

	/**
	 * Every failure here, whether I/O, XML parsing, a missing attribute or node creation, leaves
	 * as InvalidGCPNodeException, and the zip file is closed on every path.
	 */
	private void addLogicInfo(CoreNode eDef, String equipmentName) throws InvalidGCPNodeException {

		ZippedFile equipmentZipFile = null;
		try {
			// The zip path is the canonical system directory joined with the relative equipment
			// file path from EquipmentDefinitionBuilder.
			String pathToEquipment = Core.getSystemDirectory().getCanonicalPath() + File.separator + EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
			equipmentZipFile = new ZippedFile(pathToEquipment);

			final String entryName = equipmentName + "_logic.xml";
			ZipEntry entry = equipmentZipFile.getEntry(entryName);
			// A missing or empty entry is not an error: the method returns before any node is
			// created.
			if (entry == null || entry.getSize() == 0) {
				if (trace.verbose) trace.info("logic.xml in " + equipmentName + " is not present or has 0 length.");
				return;
			}

			InputStream logicInputStream = equipmentZipFile.getInputStream(entryName);
			Element rootElement;
			try {
				rootElement = XMLHelper.JDOMParse(logicInputStream).getRootElement();
			} catch (JDOMException e) {
				if (trace.on) trace.error("Error parsing logic data: ", e);
				throw new InvalidGCPNodeException("Can not find root element of logic xml file in " + equipmentZipFile.getName());
			}

			// The version is checked before any node is created, so a rejected file adds no
			// LOGIC_INFO.
			validateLogicFileVersion(rootElement);

			CoreNode logicInfo = eDef.createChild((short) 200, RefName.LOGIC_INFO);
			((BaseNode)logicInfo).setIsAbsent(true);
			CoreNode blocks = logicInfo.createChild((short) 4, "blocks");
			CoreNode display = logicInfo.createChild((short) 4, "display");

			try {

				// The img element is required; without it the file is rejected.
				Element imageElement = rootElement.getChild("img");
				if (imageElement == null)
					throw new InvalidGCPNodeException("Can't find img node in logic.xml file");

				int width, height;

				try {
					// JDOM returns null for a missing width or height, and the resulting
					// NullPointerException is rewrapped by the generic handler below; only a
					// non-integer value reaches the DataConversionException branch.
					width = imageElement.getAttribute("width").getIntValue();
					height = imageElement.getAttribute("height").getIntValue();
				} catch(DataConversionException e) {
					throw new InvalidGCPNodeException("Can't find img information in logic.xml file");
				}

				CoreNode icon = logicInfo.createChild((short) 6, "logicimage");
				icon.setAttribute(CoreNodeConstants.WIDTH, Integer.toString(width));
				icon.setAttribute(CoreNodeConstants.HEIGHT, Integer.toString(height));

				// Only symbols that carry a reference-name attribute become blocks; all others are
				// skipped.
				List logicList = rootElement.getChildren("symbol");
				Iterator it = logicList.iterator();

				while (it.hasNext()) {
					Element nextSymbol = (Element)it.next();
					Attribute refName = nextSymbol.getAttribute("reference-name");

					if (refName != null) {
						String microblockName = refName.getValue();
						CoreNode newBlockChild = blocks.createChild((short) 27, microblockName);
						// The definition path comes from the symbol's name attribute, so name
						// "setpt" gives "$dc/cmnet/m$setpt"; the setpoint and trend steps later
						// compare that definition's reference name.
						String defString = "$dc/cmnet/m$" + nextSymbol.getAttribute("name").getValue();
						newBlockChild.setAttribute(CoreNodeConstants.DEFINITION, defString);

						// set the position node
						CoreNode extents = newBlockChild.createChild((short) 407, "extents");
						// Extents are stored as "left,top,right,bottom", for example
						// "10,20,110,60".
						String extentString = nextSymbol.getAttribute("position-left").getValue() + ","
								+ nextSymbol.getAttribute("position-top").getValue() + ","
								+ nextSymbol.getAttribute("position-right").getValue() + ","
								+ nextSymbol.getAttribute("position-bottom").getValue();

						extents.setValueString(extentString);

						// one input node under the block for each input of the symbol
						List inputList = nextSymbol.getChildren("input");
						for (Iterator<Element> inputIter = inputList.iterator(); inputIter.hasNext(); ) {
							Element nextInput = inputIter.next();
							// makeUniqueRefName gives each input its own reference name under the
							// block; the input's type attribute becomes VALUE and its name becomes
							// DISPLAY_NAME.
							CoreNode inputNode = newBlockChild.createChild((short) 37, newBlockChild.makeUniqueRefName("input"));
							inputNode.setAttribute(CoreNode.VALUE, nextInput.getAttributeValue("type"));
							inputNode.setAttribute(CoreNode.DISPLAY_NAME, nextInput.getAttributeValue("name"));

						}

						CoreNode newDisplayChild = display.createChild((short) 3, microblockName);
						// The target path resolves from the display link up to display, then up to
						// LOGIC_INFO, then down into blocks/<microblockName>.
						newDisplayChild.setAttribute(CoreNodeConstants.TARGET, "~parent/~parent/blocks/" + microblockName);
					}
				}
			} catch (CJDataValueException e) {
				throw new InvalidGCPNodeException("Error creating logic_info section" + e);
			}
		} catch (IOException ioe) {
			if (trace.on) trace.error(ioe.toString(), ioe);
			throw new InvalidGCPNodeException(ioe.toString());
		} catch (InvalidGCPNodeException ex) {
			// Exceptions that are already InvalidGCPNodeException are rethrown as they are, so the
			// generic handler below does not rewrap them.
			throw ex;
		} catch (Exception ex) {
			throw new InvalidGCPNodeException("Something bad happened:" + ex.toString());
		} finally {
			// closeQuietly ignores close errors and also a null file, which is what it gets when
			// the path lookup or zip opening failed.
			IOUtils.closeQuietly(equipmentZipFile);
		}

	}

	/**
	 * This method will conditionally reset the action-set attribute for setpoint globalmodify commands
	 * to $dc/actsets/csetpoint_global.<p>
	 *
	 * If the equipment has logic info, the action-set is set on legacy_fb/ospace when there is a microblock
	 * of type m$setp1, m$setp1d, m$setp1f, m$setpt, m$setptd or m$setptf. Otherwise, if the equipment
	 * definition has a setpoint, it is set on legacy_fb/ospace, or on legacy_fb/parameters if there is no ospace.
	 *
	 * @param eDef equipment definition being processed
	 */
	private void fixCMNetSetpointGlobalModifyActionSet(CoreNode eDef) {
		// A missing node or attribute anywhere below ends the method through the empty catches,
		// leaving ACTION_SET unset.
		try {
			CoreNode node = null;
			if (eDef.hasChild(RefName.LOGIC_INFO)) {
				CoreNode logicBlocks = eDef.getChild(RefName.LOGIC_INFO).getChild("blocks");
				CoreNode mbDefinition;
				CoreNode tempNode;
				Iterator iterator = logicBlocks.getChildren().iterator();
				while (iterator.hasNext()) {
					tempNode = (CoreNode)iterator.next();
					mbDefinition = tempNode.getCoreNodeAttribute(CoreNode.DEFINITION);
					if (mbDefinition.getReferenceName().equals("m$setp1") ||
							mbDefinition.getReferenceName().equals("m$setp1d") ||
							mbDefinition.getReferenceName().equals("m$setp1f") ||
							mbDefinition.getReferenceName().equals("m$setpt") ||
							mbDefinition.getReferenceName().equals("m$setptd") ||
							mbDefinition.getReferenceName().equals("m$setptf")) {
						node = eDef.getChild("legacy_fb").getChild("ospace");
						// The first matching block is enough, and every setpoint type targets
						// legacy_fb/ospace; if ospace is missing, the CoreNotFoundException ends
						// the method silently.
						break;
					}
				}
			} else {
				// Without logic info, the decision falls to EquipmentPageMaker.hasSetpoint on the
				// definition's own DEFINITION node.
				if (!EquipmentPageMaker.hasSetpoint(eDef.getCoreNodeAttribute(CoreNode.DEFINITION)))
					return;

				if (eDef.getChild("legacy_fb").hasChild("ospace"))
					node = eDef.getChild("legacy_fb").getChild("ospace");
				else
					node = eDef.getChild("legacy_fb").getChild("parameters");
			}

			// node stays null when logic blocks exist but none matched, so nothing is written.
			if (node != null)
				node.setAttribute(CoreNode.ACTION_SET, "$dc/actsets/csetpoint_global");
		}
		catch (CJDataValueException e) {}
		catch (CoreNotFoundException e) {}
	}

	/**
	 * This method will set the category of the trends (recording items) on a CMnet equipment definition from the
	 * trendcategory parameter of the corresponding MB.  If the MB has no trendcategory parameter for an item, the
	 * item is left alone, except for items of m$tlo, m$fm, m$pwm and m$pta blocks, which are deleted.
	 * <p>
	 *
	 * A Recording item's category attribute will be decorated on the trend's trend node as an action-category attribute.
	 *
	 * @param eDef CMnet equipment definition being processed
	 */
	private void fixCMnetTrendCategories(CoreNode eDef) {
		// If LOGIC_INFO or its blocks child is missing, for example because the zip had no logic
		// entry, the outer catch turns the whole method into a no-op.
		try {
			CoreNode logicBlocks = eDef.getChild(RefName.LOGIC_INFO).getChild("blocks");
			Iterator iterator = eDef.getChildrenByType(new short[] {342, 345, 344, 343}).iterator();
			CoreNode trendLogNode;
			String category;
			while (iterator.hasNext()) {
				// A CJException on one trend item skips only that item; the loop moves on to the
				// next.
				try {
					trendLogNode = (CoreNode)iterator.next();
					// The text before the first underscore names the block, and the rest,
					// underscore included, picks the parameter: "pid1_sp" gives block "pid1" and
					// parameter "trendcategory_sp".
					int index = trendLogNode.getReferenceName().indexOf('_');
					if (index > 0 && index < trendLogNode.getReferenceName().length()) {
						String blockName = trendLogNode.getReferenceName().substring(0, index);
						String subName = trendLogNode.getReferenceName().substring(index);
						CoreNode mbDefinition = logicBlocks.getChild(blockName).getCoreNodeAttribute(CoreNode.DEFINITION);
						try {
							category = mbDefinition.getChild("trendcategory" + subName).getValueString();
						}
						catch (CoreNotFoundException e) {
							// Both branches must continue, because category still holds the
							// previous item's value and would otherwise be written onto this
							// trend.
							if (!mbDefinition.getReferenceName().equals("m$tlo") && !mbDefinition.getReferenceName().equals("m$fm") &&
									!mbDefinition.getReferenceName().equals("m$pwm") && !mbDefinition.getReferenceName().equals("m$pta"))
								continue;
							// bad trend reference, delete it
							trendLogNode.delete();
							continue;
						}
					}
					else {
						// Names with no underscore, or with one only at position 0, are looked up
						// as whole block names and read the plain trendcategory parameter.
						CoreNode mbDefinition = logicBlocks.getChild(trendLogNode.getReferenceName()).getCoreNodeAttribute(CoreNode.DEFINITION);
						category = mbDefinition.getChild("trendcategory").getValueString();
					}
					// A null category leaves the ~trend node's ACTION_CATEGORY as it was.
					if (category != null)
						trendLogNode.getChild("~trend").setAttribute(CoreNode.ACTION_CATEGORY, category);
				}
				catch (CJException e) {
					// not expected, just ignore
				}
			}
		}
		catch (CoreNotFoundException e) {
			// also not expected, just ignore
		}
	}

	/**
	 * The version must be exactly "1.7", so "1.70" or "1.7.0" fail too; the 8106 message text is
	 * filled in with the root element's reference-name.
	 */
	private void validateLogicFileVersion(Element rootElement) throws InvalidGCPNodeException{
		String s = rootElement.getAttributeValue("version");
		// Accepts only version 1.7. Files with no version or with any other version are rejected
		// by throwing error 8106.
		if (s != null && s.equals("1.7")){
			return;
		}
		String message = ErrorNumber.numberToText(8106, true, new String[]{rootElement.getAttributeValue("reference-name")});
		throw new InvalidGCPNodeException(message);
	}
}
