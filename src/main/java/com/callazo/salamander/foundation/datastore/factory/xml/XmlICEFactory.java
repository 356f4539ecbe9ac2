/*
 * Turns one ICE XML element, read with dom4j, into an ICE object and registers what it declares on
 * the parent Equipment. createICE checks the UI type to decide whether the ICE is built at all,
 * and it either attaches the ICE to a category or ties it straight to an Equipment. It then adds
 * logic, graphic, bacview and program spec identifiers to that Equipment and runs a fixed chain of
 * create* helpers that fill in the texts, points, bacviews and alarms. Under any UI type other
 * than SPEC, createOptions builds one EngineeringOption for each "option" child and runs the same
 * helpers on each one. The helpers take the target as an Object and branch with instanceof, so
 * only ICE and EngineeringOption targets receive anything.
 */
package com.callazo.salamander.foundation.datastore.factory.xml;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.factory.BacviewAlarmFactory;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.BacviewText;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.ConfigurationTextIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

public class XmlICEFactory {
    /**
     * Returns null, and touches neither the category nor the equipment, when the UI filter rejects
     * the ICE. parentInstance must be an Equipment or an ICECategory, because any other type fails
     * the cast in the else branch with a ClassCastException. Missing boolean attributes are passed
     * to StringUtility.stringToBoolean as null.
     */
    public static ICE createICE(Element iceElement, Object parentInstance, SalPreferences salPreferences) {
        boolean addIce;
        boolean isGlobal = false;

        String referenceName = iceElement.attributeValue("reference_name");
        String displayName = iceElement.attributeValue("display_name");
        boolean selected = StringUtility.stringToBoolean(iceElement.attributeValue("is_selected"));
        boolean hidden = StringUtility.stringToBoolean(iceElement.attributeValue("is_hidden"));
        boolean breaksZNRules = StringUtility.stringToBoolean(iceElement.attributeValue("breaks_zn_rules"));
        boolean isUseInCtrlSpecBuilder = StringUtility.stringToBoolean(iceElement.attributeValue("show_in_spec"));
        boolean isUseInEngineering = StringUtility.stringToBoolean(iceElement.attributeValue("show_in_engineering"));
        ICECategory iceCategory = null;
        Equipment equipment;
        ICE ice;

        // An Equipment parent means the ICE sits directly on the equipment with no category, and
        // isGlobal records that for the constructor call below.
        if (parentInstance instanceof Equipment) {
            //  Global level
            equipment = (Equipment) parentInstance;
            isGlobal = true;
        } else {
            iceCategory = (ICECategory) parentInstance;
            equipment = iceCategory.getEquipment();
        }

        // Generic equipment always keeps its ICEs. For other equipment, ADMIN keeps everything,
        // ENGINEERING and SPEC use their own show flags, and any other UI type leaves the default
        // of true. For example, non-generic equipment under ENGINEERING with show_in_engineering
        // false gives addIce false, so the method returns null.
        addIce = true;
        if (!equipment.isGeneric() ) {
            switch (salPreferences.getUiType() ) {
                case ADMIN:
                    addIce = true;
                    break;
                case ENGINEERING:
                    addIce = isUseInEngineering;
                    break;
                case SPEC:
                    addIce = isUseInCtrlSpecBuilder;
                    break;
                default:
                    break;
            }
        }

        if (addIce) {
            /*
             * Create the ICE instance in its parent container, and assign reference to instance in parent container.
             */
            if (isGlobal) {
                // A global ICE has no category, so the Equipment link is set by hand before the
                // getEquipment() calls below read it.
                ice = new ICE(null, referenceName, displayName, selected, hidden, breaksZNRules, isUseInCtrlSpecBuilder, isUseInEngineering, true);
                ice.setEquipment(equipment); //  Manually associate the ICE instance with its parent Equipment instance.
            } else {
                // A category ICE is registered in its category as soon as it is created, before
                // any of its content has been read.
                ice = new ICE(iceCategory, referenceName, displayName, selected, hidden, breaksZNRules, isUseInCtrlSpecBuilder, isUseInEngineering, false);
                iceCategory.addIce(ice);
            }

            //  Add logic, graphic, bacview and program spec types to the equipment.
            Element logicsElement = iceElement.element("logics");
            if (logicsElement != null) {
                // Identifier types go onto the shared Equipment, not the ICE, so the types from
                // every ICE and option under one equipment add up in the same place.
                ice.getEquipment().addLogicTypes(getLogicTypes(logicsElement));
            }
            Element graphicsElement = iceElement.element("graphics");
            if (graphicsElement != null) {
                ice.getEquipment().addGraphicTypes(getGraphicTypes(graphicsElement));
            }
            Element bacviewsElement = iceElement.element("bacviews");
            if (bacviewsElement != null) {
                ice.getEquipment().addBacviewTypes(getBacviewTypes(bacviewsElement));
            }
            Element programSpecsElement = iceElement.element("program_specs");
            if (programSpecsElement != null) {
                ice.getEquipment().addProgramSpecTypes(getProgramSpecTypes(programSpecsElement));
            }

            //  Record which texts and file types are present

            Element configurationTextsElement = iceElement.element("configuration_texts");
            // The has-flags are only ever set to true here. One ICE with the element is enough to
            // mark the whole equipment, and an ICE without it does not clear the flag.
            if (configurationTextsElement != null) {
                ice.getEquipment().setHasConfigurationText(true);
            }
            Element sequencesElement = iceElement.element("sequences");
            if (sequencesElement != null) {
                ice.getEquipment().setHasSequenceOfOperations(true);
            }
            Element pointListsElement = iceElement.element("point_lists");
            if (pointListsElement != null) {
                ice.getEquipment().setHasPoints(true);
            }

            ice.clearLinks();

            // These helpers run after the equipment registration. Each of the first five sets an
            // empty value when its element is missing, so the ICE always gets a sequence,
            // configuration text, help text, program spec and point list. The bacview helpers add
            // nothing in that case.
            createSequence(iceElement, ice, salPreferences);
            createConfigurationText(iceElement, ice);
            createHelpText(iceElement, ice);
            createProgramSpec(iceElement, ice);
            createPointList(iceElement, ice);
            createBacviewText(iceElement, ice);
            createBacviewAlarms(iceElement, ice);
            // Under the SPEC UI, setEngineeringOptions is never called, so the ICE keeps whatever
            // option list it had from construction.
            if (salPreferences.getUiType() != SalPreferences.UiType.SPEC) {
                createOptions(iceElement, ice, salPreferences);
            }

            return ice;
        }
        return null;
    }



    /*
     *   Engineering Options
     */

    private static void createOptions(Element iceElement, ICE iceInstance, SalPreferences salPreferences) {
        // Holds the per-option attribute flags, which are read again for each option element. The
        // final setEngineeringOptions call runs even when no "options" element exists, so the ICE
        // gets an empty list rather than keeping an older one.
        boolean hasSequence;
        boolean hasConfigurationText;
        boolean hasProgramSpec;
        boolean hasPointList;
        boolean isDefault;
        boolean hasLogic;
        boolean hasGraphic;
        boolean hasBacview;
        boolean hasBacviewAlarm;

        //  Gather data from the ICE element's options.
        List<EngineeringOption> engineeringOptions = new Vector<EngineeringOption>();
        Element optionlistElement = iceElement.element("options");
        if (optionlistElement != null) {
            // Every option records the owning ICE's reference name as well as the ICE object,
            // which is set further down through setIce.
            String iceReferenceName = iceInstance.getReferenceName();
            // Only direct children named "option" are visited, in document order, and that order
            // becomes the order of the list.
            for ( Iterator iterator = optionlistElement.elementIterator( "option" ); iterator.hasNext(); ) {
                Element optionElement = (Element)iterator.next();
                String referenceName = optionElement.attributeValue("reference_name");
                String displayName = optionElement.attributeValue("display_name");
                hasSequence = StringUtility.stringToBoolean(optionElement.attributeValue("has_sequence"));
                hasConfigurationText = StringUtility.stringToBoolean(optionElement.attributeValue("has_configuration_text"));
                hasProgramSpec = StringUtility.stringToBoolean(optionElement.attributeValue("has_program_spec"));
                hasPointList = StringUtility.stringToBoolean(optionElement.attributeValue("has_point_list"));
                hasLogic = StringUtility.stringToBoolean(optionElement.attributeValue("has_logic"));
                hasGraphic = StringUtility.stringToBoolean(optionElement.attributeValue("has_graphic"));
                hasBacview = StringUtility.stringToBoolean(optionElement.attributeValue("has_bacview"));
                hasBacviewAlarm = StringUtility.stringToBoolean(optionElement.attributeValue("has_bacview_alarm"));
                isDefault = StringUtility.stringToBoolean(optionElement.attributeValue("is_default"));
                boolean breaksZNRules = StringUtility.stringToBoolean(optionElement.attributeValue("breaks_zn_rules"));

                //  Add logic, graphic, bacview and program spec types to the equipment.
                Element logicsElement = optionElement.element("logics");
                // Option-level identifier types are added to the same Equipment as the ICE-level
                // ones, so an option's types are registered whether or not the option is selected.
                if (logicsElement != null) {
                    iceInstance.getEquipment().addLogicTypes(getLogicTypes(logicsElement));
                }
                Element graphicsElement = optionElement.element("graphics");
                if (graphicsElement != null) {
                    iceInstance.getEquipment().addGraphicTypes(getGraphicTypes(graphicsElement));
                }
                Element bacviewsElement = optionElement.element("bacviews");
                if (bacviewsElement != null) {
                    iceInstance.getEquipment().addBacviewTypes(getBacviewTypes(bacviewsElement));
                }
                Element programSpecsElement = optionElement.element("program_specs");
                if (programSpecsElement != null) {
                    iceInstance.getEquipment().addProgramSpecTypes(getProgramSpecTypes(programSpecsElement));
                }

                // The option is added to the list before its setters and content helpers run.
                // Every later change still shows up in the list, because the list holds the same
                // object.
                EngineeringOption engineeringOption = new EngineeringOption(referenceName, displayName, isDefault, iceReferenceName, breaksZNRules);
                engineeringOptions.add(engineeringOption);

                engineeringOption.setHasPointList(hasPointList);
                engineeringOption.setHasSequenceOfOperation(hasSequence);
                engineeringOption.setHasConfigurationText(hasConfigurationText);
                engineeringOption.setHasProgramSpec(hasProgramSpec);
                engineeringOption.setHasLogic(hasLogic);
                engineeringOption.setHasGraphic(hasGraphic);
                engineeringOption.setHasBacview(hasBacview);
                engineeringOption.setHasBacviewAlarm(hasBacviewAlarm);
                engineeringOption.setIce(iceInstance);

                // The initial selection mirrors is_default, so default options start out selected.
                engineeringOption.setSelected(isDefault);

                //  Build option's sequence text, configuration text, program spec, points, & bacviews.
                createSequence(optionElement, engineeringOption, salPreferences);
                createConfigurationText(optionElement, engineeringOption);
                createHelpText(optionElement, engineeringOption);
                createProgramSpec(optionElement, engineeringOption);
                createPointList(optionElement, engineeringOption);
                createBacviewText(optionElement, engineeringOption);
                createBacviewAlarms(optionElement, engineeringOption);
            }
        }
        //  Set the ICE instance's Engineering Options.
        iceInstance.setEngineeringOptions(engineeringOptions);
    }

    /**
     * Finds the first "sequenceofoperation" child of "sequences" whose identifier attribute equals
     * SequenceIdentifier.base and serializes its "div" child, tags included, with asXML. If any
     * step is missing the text stays as the empty string.
     */
    private static void createSequence(Element parentElement, Object parentInstance, SalPreferences salPreferences) {
        String sequenceText = "";
        Element sequencesElement = parentElement.element("sequences");
        if (sequencesElement != null) {
            // The identifier value is placed inside single quotes in the XPath, and
            // selectSingleNode keeps only the first match.
            String xpath = "sequenceofoperation[@identifier='" + SequenceIdentifier.base + "']";
            Node sequenceNode = sequencesElement.selectSingleNode( xpath );
            if (sequenceNode != null) {
                Element sequenceElement = (Element) sequenceNode;
                Element divTag = sequenceElement.element("div");
                if (divTag != null) {
                    sequenceText = divTag.asXML();
                }
            }
        }

        if (null != sequenceText) {
            // Only the ENGINEERING UI rewrites the wording. replaceAll treats "shall" as a regular
            // expression and replaces it everywhere in the serialized markup, including inside
            // longer words, so "shalls" becomes "wills".
            if ( salPreferences.getUiType() == SalPreferences.UiType.ENGINEERING ) {
                sequenceText = sequenceText.replaceAll("shall", "will");
            }
        }

        if (parentInstance instanceof ICE) {
            ((ICE)parentInstance).setSequenceText(sequenceText, false);
        } else if (parentInstance instanceof EngineeringOption) {
            ((EngineeringOption)parentInstance).setSequenceText(sequenceText, false);
        }

    }

    /**
     * Uses the same lookup as createSequence, but on the "configuration_texts" and
     * "configuration_text" elements and with no wording change. The result is the serialized div,
     * or the empty string when any step is missing.
     */
    private static void createConfigurationText(Element parentElement, Object parentInstance) {
        String configurationText = "";
        Element configurationTextsElement = parentElement.element("configuration_texts");
        if (configurationTextsElement != null) {
            String xpath = "configuration_text[@identifier='" + ConfigurationTextIdentifier.base + "']";
            Node configurationTextNode = configurationTextsElement.selectSingleNode( xpath );
            if (configurationTextNode != null) {
                Element configurationTextElement = (Element) configurationTextNode;
                Element divTag = configurationTextElement.element("div");
                if (divTag != null) {
                    configurationText = divTag.asXML();
                }
            }
        }

        if (parentInstance instanceof ICE) {
            ((ICE)parentInstance).setConfigurationText(configurationText, false);
        } else if (parentInstance instanceof EngineeringOption) {
            ((EngineeringOption)parentInstance).setConfigurationText(configurationText, false);
        }

    }

    /**
     * Unlike the other texts, help is not filtered by identifier. Everything inside "ice_help" is
     * turned into one string by Dom4JUtility.getChildrenAsString, and the text is empty when
     * "ice_help" is absent.
     */
    private static void createHelpText(Element parentElement, Object parentInstance) {
        String helpText = "";
        Element iceHelpElement = parentElement.element("ice_help");
        if (iceHelpElement != null) {
            helpText = Dom4JUtility.getChildrenAsString(iceHelpElement);
        }

        if (parentInstance instanceof ICE) {
            ((ICE)parentInstance).setHelpText(helpText);
        } else if (parentInstance instanceof EngineeringOption) {
            ((EngineeringOption)parentInstance).setHelpText(helpText);
        }
    }

    /**
     * Takes the first "program_spec" child that matches the identifier XPath and stores its
     * serialized div. The text stays empty when "program_specs", the match or the div is missing.
     */
    private static void createProgramSpec(Element parentElement, Object parentInstance) {
        String programSpecText = "";
        Element programSpecsElement = parentElement.element("program_specs");
        if (programSpecsElement != null) {
            String xpath = "program_spec[@identifier='" + LogicIdentifier.base + "']";
            Node programSpecNode = programSpecsElement.selectSingleNode( xpath );
            if (programSpecNode != null) {
                Element programSpecElement = (Element) programSpecNode;
                Element divTag = programSpecElement.element("div");
                if ( divTag != null ) {
                    programSpecText = divTag.asXML();
                }
            }
        }

        if (parentInstance instanceof ICE) {
            ((ICE)parentInstance).setProgramSpecText(programSpecText);
        } else if (parentInstance instanceof EngineeringOption) {
            ((EngineeringOption)parentInstance).setProgramSpecText(programSpecText);
        }
    }

    /**
     * A new PointList is built on every call and always assigned, so a missing "point_lists"
     * element, or no matching "point_list", leaves the target with an empty list.
     */
    private static void createPointList(Element parentElement, Object parentInstance) {
        String displayName;
        PointType type;
        boolean isTrend;
        boolean isAlarm;
        boolean isShowOnGraphic;

        PointList pointList = new PointList();
        Element pointListsElement = parentElement.element("point_lists");
        if (pointListsElement != null) {
            String xpath = "point_list[@identifier='" + PointListIdentifier.base + "']";
            Node pointListNode = pointListsElement.selectSingleNode( xpath );
            if (pointListNode != null) {
                Element pointListElement = (Element) pointListNode;
                // Each direct "point" child becomes one entry, added in document order. The three
                // boolean flags come from StringUtility.stringToBoolean, and the type comes from
                // PointType.getValueFromString.
                for ( Iterator pointIterator = pointListElement.elementIterator( "point" ); pointIterator.hasNext(); ) {
                    Element pointElement = (Element)pointIterator.next();
                    displayName = pointElement.attributeValue("display_name");
                    type = PointType.getValueFromString( pointElement.attributeValue("type")) ;
                    isTrend = StringUtility.stringToBoolean(pointElement.attributeValue("is_trend"));
                    isAlarm = StringUtility.stringToBoolean(pointElement.attributeValue("is_alarm"));
                    isShowOnGraphic = StringUtility.stringToBoolean(pointElement.attributeValue("is_show_on_graphic"));

                    pointList.addPoint( displayName, type, isTrend, isAlarm, isShowOnGraphic  );
                }
            }
        }
        if (parentInstance instanceof ICE) {
            ((ICE)parentInstance).setPoints(pointList);
        } else if (parentInstance instanceof EngineeringOption) {
            ((EngineeringOption)parentInstance).setPoints(pointList);
        }
    }

    /**
     * Unlike the single-text helpers, this one keeps every matching "bacview" element, not just
     * the first. Each becomes a BacviewText that holds the screen_name and the raw div Element
     * rather than a serialized string. Nothing is added or cleared when "bacviews" is absent.
     */
    private static void createBacviewText(Element parentElement, Object parentInstance) {
        Element bacviewsElement = parentElement.element("bacviews");
        if (bacviewsElement != null) {
            String xpath = "bacview[@identifier='" + BacviewIdentifier.base + "']";
            List<Node> bacviewNodes = bacviewsElement.selectNodes(xpath);
            if (bacviewNodes != null) {
                for (Node bacviewNode : bacviewNodes) {
                    Element bacviewElement = (Element) bacviewNode;
                    String screenName = bacviewElement.attributeValue("screen_name");
                    Element div = bacviewElement.element("div");
                    BacviewText bacviewText = new BacviewText(screenName, div);

                    if (parentInstance instanceof ICE) {
                        ((ICE)parentInstance).addBacviewText(bacviewText);
                    } else if (parentInstance instanceof EngineeringOption) {
                        ((EngineeringOption)parentInstance).addBacviewText(bacviewText);
                    }
                }
            }

            /*
             * Add bacview types to the ICE or EO's parent equipment.
             */
            if (parentInstance instanceof ICE) {
                ((ICE)parentInstance).getEquipment().addBacviewTypes(getBacviewTypes(bacviewsElement));
            } else if (parentInstance instanceof EngineeringOption) {
                ((EngineeringOption)parentInstance).getEquipment().addBacviewTypes(getBacviewTypes(bacviewsElement));
            }
        }
    }

    /**
     * Gathers every matching "bacview_alarm" element and converts them in a single
     * BacviewAlarmFactory call. The resulting list is appended to the ICE or option with
     * addBacviewAlarms, and nothing happens when "bacview_alarms" is absent.
     */
    private static void createBacviewAlarms(Element parentElement, Object parentInstance) {
        Element bacviewAlarmsElement = parentElement.element("bacview_alarms");
        if (bacviewAlarmsElement != null) {
            String xpath = "bacview_alarm[@identifier='" + BacviewIdentifier.base + "']";
            List<Element> bacviewAlarmElements = Dom4jHelper.selectElementNodes(bacviewAlarmsElement, xpath);
            if (bacviewAlarmElements != null) {
                List<BacviewAlarm> bacviewAlarms = BacviewAlarmFactory.createBacviewAlarmsFromXML(bacviewAlarmElements);
                if (parentInstance instanceof ICE) {
                    ((ICE)parentInstance).addBacviewAlarms(bacviewAlarms);
                } else if (parentInstance instanceof EngineeringOption) {
                    ((EngineeringOption)parentInstance).addBacviewAlarms(bacviewAlarms);
                }
            }
        }
    }

    /*
     *   Helper Methods
     */

    private static List<LogicIdentifier> getLogicTypes(Element logicsElement) {
        // Collects the identifier of each direct "logic" child. An identifier that isSupported
        // rejects, including a missing one, is skipped instead of being passed to valueOf. The
        // result is in document order and is never null, though it may be empty.
        String identifierAsString;
        List<LogicIdentifier> logicIdentifiers = new ArrayList<LogicIdentifier>();
        List<Element> logicElements = logicsElement.elements("logic");
        if (logicElements != null) {
            for (Element logicElement : logicElements) {
                identifierAsString = logicElement.attributeValue("identifier");
                if (LogicIdentifier.isIdentifierSupported(identifierAsString)) {
                    logicIdentifiers.add(LogicIdentifier.valueOf(logicElement.attributeValue("identifier")));
                }
            }
        }
        return logicIdentifiers;
    }

    /**
     * Works like getLogicTypes, but over "graphic" children, filtered by
     * GraphicIdentifier.isIdentifierSupported.
     */
    private static List<GraphicIdentifier> getGraphicTypes(Element graphicsElement) {
        String identifierAsString;
        List<GraphicIdentifier> graphicIdentifiers = new ArrayList<GraphicIdentifier>();
        List<Element> graphicElements = graphicsElement.elements("graphic");
        if (graphicElements != null) {
            for (Element graphicElement : graphicElements) {
                identifierAsString = graphicElement.attributeValue("identifier");
                if (GraphicIdentifier.isIdentifierSupported(identifierAsString)) {
                    graphicIdentifiers.add(GraphicIdentifier.valueOf(graphicElement.attributeValue("identifier")));
                }
            }
        }
        return graphicIdentifiers;
    }

    /**
     * Works like getLogicTypes, but over "bacview" children, filtered by
     * BacviewIdentifier.isIdentifierSupported. It is called both when the ICE or option is built
     * and from createBacviewText.
     */
    private static List<BacviewIdentifier> getBacviewTypes(Element bacviewsElement) {
        String identifierAsString;
        List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<BacviewIdentifier>();
        List<Element> bacviewElements = bacviewsElement.elements("bacview");
        if (bacviewElements != null) {
            for (Element bacviewElement : bacviewElements) {
                identifierAsString = bacviewElement.attributeValue("identifier");
                if (BacviewIdentifier.isIdentifierSupported(identifierAsString)) {
                    bacviewIdentifiers.add(BacviewIdentifier.valueOf(bacviewElement.attributeValue("identifier")));
                }
            }
        }
        return bacviewIdentifiers;
    }

    /**
     * Works like getLogicTypes, but over "bacview_file" children, converted with
     * BacviewFileIdentifier.valueOf.
     */
    private static List<BacviewFileIdentifier> getBacviewFileTypes(Element bacviewsElement) {
        String identifierAsString;
        List<BacviewFileIdentifier> bacviewFileIdentifiers = new ArrayList<BacviewFileIdentifier>();
        List<Element> bacviewFileElements = bacviewsElement.elements("bacview_file");
        if (bacviewFileElements != null) {
            for (Element bacviewFileElement : bacviewFileElements) {
                identifierAsString = bacviewFileElement.attributeValue("identifier");
                if (BacviewFileIdentifier.isIdentifierSupported(identifierAsString)) {
                    bacviewFileIdentifiers.add(BacviewFileIdentifier.valueOf(bacviewFileElement.attributeValue("identifier")));
                }
            }
        }
        return bacviewFileIdentifiers;
    }

    /**
     * Works like getLogicTypes, but over "program_spec" children. An identifier is kept only when
     * the support check at the loop passes, and it is then converted with
     * ProgramSpecIdentifier.valueOf.
     */
    private static List<ProgramSpecIdentifier> getProgramSpecTypes(Element programSpecsElement) {
        String identifierAsString;
        List<ProgramSpecIdentifier> programSpecIdentifiers = new ArrayList<ProgramSpecIdentifier>();
        List<Element> programSpecElements = programSpecsElement.elements("program_spec");
        if (programSpecElements != null) {
            for (Element programSpecElement : programSpecElements) {
                identifierAsString = programSpecElement.attributeValue("identifier");
                if (LogicIdentifier.isIdentifierSupported(identifierAsString)) {
                    programSpecIdentifiers.add(ProgramSpecIdentifier.valueOf(programSpecElement.attributeValue("identifier")));
                }
            }
        }
        return programSpecIdentifiers;
    }
}
