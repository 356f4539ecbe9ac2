/*
 * Enforces rules from an XML file that at most one microblock from each group of equivalent types
 * may appear in a control program, nested multiblocks included. The constructor loads the groups
 * from mb-quantity.xml in the given directory and throws a RuntimeException if the file is missing
 * or cannot be parsed. validate first flattens the logic block tree into a work list of
 * microblocks, each with its own multiblock heritage stack. It then takes the head of that list,
 * finds the head's group and pulls every other member of the group out of the list. When any are
 * found, one TooManyOfMicroblockTypeMistake lists all of them.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.TooManyOfMicroblockTypeMistake;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MicroblockQuantityValidator implements ValidationRule {
    /**
     * The constructor replaces this list with what readRules returns; groups keep the order they
     * have in the file.
     */
    private List<EquivalentTypes> typeInfo = new LinkedList<EquivalentTypes>();
    private final static String RULE_FILE_NAME = "mb-quantity.xml";
    private final static String RULE = "rule";
    private final static String TYPE = "type";
    private final static String RESOURCE_KEY = "resource-key";
    private final static String NAME = "name";

    public MicroblockQuantityValidator(File validationResourcesDirectory) {
        File file = new File(validationResourcesDirectory, RULE_FILE_NAME);
        typeInfo = readRules(file);
    }

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram,EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList){
        List<MicroblockInfo> microblockInfoList = new LinkedList<MicroblockInfo>();
        // The stack starts at the top logic block and is pushed and popped while getAllMicroblocks
        // recurses.
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        getAllMicroblocks(controlProgram.getLogicBlock(), microblockInfoList, heritage);
        // Items are taken from the head, and findViolations removes every match it reports, so
        // each microblock is reported in at most one error.
        while(!microblockInfoList.isEmpty() && !validationCancellation.hasValidationBeenCanceled()){
            MicroblockInfo info = microblockInfoList.remove(0);
            // Microblocks whose type is in no group are dropped without checks.
            EquivalentTypes equivalentTypes = getEquivalentTypesInfo(info.microblock);
            if(equivalentTypes != null){
                Violations violations = findViolations(validationCancellation, microblockInfoList, equivalentTypes, info);
                if(violations != null){
                    generateError(violations, mistakeDestinationList);
                }
            }
        }
    }

    /**
     * Depth first: each level's own microblocks are added before its multiblocks are entered.
     */
    private void getAllMicroblocks(LogicBlock logicBlock, List<MicroblockInfo> microblockInfo, MultiblockHeritageStack currentHeritage){
          LogicList logicList = logicBlock.getLogicList();

          for(Microblock microblock : logicList.getMicroblocks()){
              // Each entry gets its own stack built from currentHeritage rather than the shared
              // one, because the shared one keeps changing as multiblocks are entered and left.
              MicroblockInfo info = new MicroblockInfo(microblock, new MultiblockHeritageStack(currentHeritage));
              microblockInfo.add(info);
          }

          for(Multiblock multiblock : logicList.getMultiblocks()){
              // Stepping in and out must stay paired around the recursion so the next sibling
              // multiblock starts from the same stack.
              currentHeritage.stepIntoMultiblock(multiblock);
              getAllMicroblocks(multiblock.getLogicBlock(), microblockInfo, currentHeritage);
              currentHeritage.stepOutOfMultiblock();
          }
    }

    /**
     * Returns the first group whose type list has this definition name, ignoring case, or null if
     * none does.
     */
    private EquivalentTypes getEquivalentTypesInfo(Microblock microblock){
        EquivalentTypes equivalentTypes = null;
        String type = microblock.getDefinitionName();
        Iterator<EquivalentTypes> iterator = typeInfo.iterator();
        while(iterator.hasNext() && equivalentTypes == null){
            equivalentTypes = iterator.next();
            if(!equivalentTypes.containsType(type))
                equivalentTypes = null;
        }
        return equivalentTypes;
    }

    /**
     * Removes matches from the shared work list so later passes neither use them as sources nor
     * report them again. For a list A2, B, A3 with A1 as source, A2 and A3 are removed, B remains,
     * and the result holds A1, A2 and A3.
     */
    private Violations findViolations(ValidationCancellation validationCancellation, List<MicroblockInfo> microblockList, EquivalentTypes equivalentTypes, MicroblockInfo sourceInfo){
        Violations violations = null;
        Iterator<MicroblockInfo> iterator = microblockList.iterator();
        while(iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
            MicroblockInfo microblockInfo = iterator.next();
            if(equivalentTypes.containsType(microblockInfo.microblock.getDefinitionName())){
                iterator.remove();
                // The source is added only when a first match is found, so a lone microblock of a
                // group returns null and gives no error. If the scan is canceled partway, the
                // matches found so far are still returned.
                if(violations == null){
                    violations = new Violations(equivalentTypes);
                    violations.add(sourceInfo);
                }
                violations.add(microblockInfo);
            }
        }
        return violations;
    }

    private void generateError(Violations violations, ErrorList mistakeDestinationList){
        // The count includes the source, so one source plus two matches gives 3.
        TooManyOfMicroblockTypeMistake error = new TooManyOfMicroblockTypeMistake(violations.equivalentTypes.getTypeNameResourceKey(), violations.size());
        mistakeDestinationList.add(error);
        Iterator<MicroblockInfo> iterator = violations.iterator();
        while(iterator.hasNext()){
            MicroblockInfo microblockInfo = iterator.next();
            error.addSource(microblockInfo.microblock, microblockInfo.heritage);
        }
    }

    private class Violations{
        private EquivalentTypes equivalentTypes;
        private List<MicroblockInfo> violators = new ArrayList<MicroblockInfo>();

        public Violations(EquivalentTypes equivalentTypes) {
            this.equivalentTypes = equivalentTypes;
        }

        public void add(MicroblockInfo info){
            violators.add(info);
        }

        public Iterator<MicroblockInfo> iterator(){
            return violators.iterator();
        }

        public int size(){
            return violators.size();
        }
    }

    /**
     * Types are stored and looked up in lower case, so matching ignores case. Adding a type twice
     * to one group throws, and readRules turns that into a load failure.
     */
    private class EquivalentTypes{
        private List<String> types = new LinkedList<String>();
        private String typeNameResourceKey;

        public EquivalentTypes(String typeNameResourceKey) {
            this.typeNameResourceKey = typeNameResourceKey;
        }

        public void addType(String type){
            type = type.toLowerCase();
            if(types.contains(type)){
                throw new RuntimeException("Attempting to add type " + type + " when it already exists.");
            }
            types.add(type);
        }

        public String getTypeNameResourceKey() {
            return typeNameResourceKey;
        }

        public boolean containsType(String type){
            type = type.toLowerCase();
            return types.contains(type);
        }
    }

    private class MicroblockInfo{
        Microblock microblock;
        MultiblockHeritageStack heritage;

        public MicroblockInfo(Microblock microblock, MultiblockHeritageStack heritage) {
            this.microblock = microblock;
            this.heritage = heritage;
        }
    }

    private List<EquivalentTypes> readRules(File file) {
        // A missing file makes construction fail rather than leaving the rule with no groups.
        if(!file.exists()){
            throw new RuntimeException("Unable to load MB Quantity Rules. Missing file: " + file.getAbsolutePath());
        }

        List<EquivalentTypes> rules = new ArrayList<EquivalentTypes>();

        SAXBuilder builder = new SAXBuilder();
        // keep external entities from being resolved while parsing the rule file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Document doc = builder.build(file);
            Element root = doc.getRootElement();
            // Only direct children of the root named "rule" become groups, one group per element.
            for ( Iterator iterator = root.getChildren(RULE).iterator(); iterator.hasNext(); ) {
                Element ruleElement = (Element) iterator.next();
                rules.add(readEquivalentTypesRule(ruleElement));
            }
            return rules;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to instantiate microblock from definition: "  + file.getAbsolutePath() + ". Cause:\n" + e.getMessage());
        }
    }

    private EquivalentTypes readEquivalentTypesRule(Element ruleElement) {
        // If the resource-key attribute is absent, the key is null.
        String nameResourceKey = ruleElement.getAttributeValue(RESOURCE_KEY);
        EquivalentTypes rule = new EquivalentTypes(nameResourceKey);
        for ( Iterator iterator = ruleElement.getChildren(TYPE).iterator(); iterator.hasNext(); ) {
            Element typeElement = (Element) iterator.next();
            // A type element without a name attribute gives null, and addType then fails on
            // toLowerCase, which readRules reports as a load failure.
            String MBTypeName = typeElement.getAttributeValue(NAME);
            rule.addType(MBTypeName);
        }
        return rule;
    }

}
