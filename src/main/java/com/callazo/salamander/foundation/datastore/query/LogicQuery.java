package com.callazo.salamander.foundation.datastore.query;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class LogicQuery



{


    /**
     * Always returns an empty list.
     *
     * @param iceId
     * @param optionId
     * @param salCrossDatabase
     * @return an empty list
     */
    public static List getLogicPoints(String iceId, String optionId, SALCrossDatabase salCrossDatabase) {
        List logicPointList = new Vector();

        return logicPointList;
    }


    /**
     * Returns an empty list when no ICE matches the reference name and version.
     */
    public static List<LogicDef> getICELogic(String equipmentReferenceName, String equipmentMajorVersion, String equipmentMinorVersion, String iceReferenceName, SALCrossDatabase salCrossDatabase)
    {
        List<LogicDef> logicDefs = new ArrayList<>();
        ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName,equipmentReferenceName, equipmentMajorVersion,equipmentMinorVersion);
        if (iceDef != null) logicDefs = LogicMapper.findByICEID(salCrossDatabase,iceDef.getID());
        return logicDefs;
    }



    public static Element getLogic(LogicDef logicDef) throws Exception {
        if (logicDef != null) {
            // Decodes the stored bytes with the platform default charset.
            return Dom4JUtility.convertStringToElement(new String(logicDef.getData()));
        }
        return null;
    }



    /**
     * Get the microblock names used in the logic.
     * @param logicDef the logic definition
     * @return an empty list
     */
    public static List<String> getCustomRefNames(LogicDef logicDef)
    {
        List<String> customReferenceNames = new ArrayList<String>();

        return customReferenceNames;
    }


    /**
     * Throws NullPointerException when optionDef is null.
     */
    public static List getCustomRefNames(OptionDef optionDef)
    {
        return getCustomRefNames(optionDef.getLogicDef());

    }



    /**
     * Get the microblock properties used in the logic.
     * @param logicDef the logic definition
     * @param mbRefName the reference name of the microblock
     * @param salCrossDatabase the cross database used to obtain the logic
     * @return an empty list
     * @throws Exception
     */
    public static List getMicroblockProperties(LogicDef logicDef, String mbRefName, SALCrossDatabase salCrossDatabase) throws Exception {
        List propertyList = new ArrayList<>();

        return propertyList;
    }


    /**
     * Checks whether an expression of the form "refName/property" names a property of a microblock
     * in the base or option logic of the ICE.
     *
     * @param iceDef
     * @param expression
     * @param salCrossDatabase
     * @return true if the property was found
     */
    public static boolean validateExpression(ICEDef iceDef, String expression, SALCrossDatabase salCrossDatabase)
    {
        // An expression without / gives a single segment, so reading segments[1] would throw; that
        // exception is caught below and the method returns false.
        String[] segments = expression.split("/",2);
        boolean foundRefName = false;
        boolean foundProperty = false;
        List<LogicDef> logicDefList = new ArrayList<LogicDef>();
        // Base logic is checked before option logic, and options without logic are skipped.
        if (iceDef.getLogic() != null) logicDefList.add(iceDef.getLogic());
        List<OptionDef> optionList = iceDef.getOptions();
        for (OptionDef optionDef : optionList) {
            if (optionDef.getLogicDef() != null) logicDefList.add(optionDef.getLogicDef());
        }

        for (LogicDef logicDef: logicDefList) {
            try {
                List refNames = getCustomRefNames(logicDef);
                if (refNames != null) {
                    Iterator refNameIterator = refNames.iterator();
                    // Once a reference name matches in one logic, no later logic definition is
                    // searched, even if the property was not found in the first.
                    while (refNameIterator.hasNext() && !foundRefName) {
                        String ref = (String) refNameIterator.next();
                        if (segments[0].equalsIgnoreCase(ref)) {
                            foundRefName = true;
                            // The property lookup only runs against the logic where the name was
                            // first matched.
                            Iterator propetyIterator = getMicroblockProperties(logicDef, segments[0], salCrossDatabase).iterator();
                            while (propetyIterator.hasNext() && !foundProperty) {
                                String property = (String) propetyIterator.next();
                                if (segments[1].equalsIgnoreCase(property)) foundProperty = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        return foundProperty;
    }


}
