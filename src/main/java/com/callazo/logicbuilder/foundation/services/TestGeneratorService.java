package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;

import java.util.HashMap;

/**
 * The TestGeneratorService is a class used to generate setup code for ControlPrograms for Unit testing purposes
 */
public class TestGeneratorService
{
    private ServiceDirector serviceDirector;

    private static final String TEST_FOUNDATION_NAME = "creator";
    private static final String STARTING_LOGIC_BLOCK_TEXT = "controlProgram.getLogicBlock()";

    /**
     * Create a new TestGeneratorService tied to the specified ServiceDirector.
     * @param serviceDirector  the specified ServiceDirector
     */
    public TestGeneratorService(ServiceDirector serviceDirector)
    {
        this.serviceDirector = serviceDirector;
    }

    /**
     * Clients call this method to generate the test code for a particular Control Program. If the addSelection
     * boolean is set to true and the selection is not empty, the setup code for the current selection will be
     * added to the end of the code.
     * @param controlProgram  the ControlProgram for which to generate test code
     * @param addSelection  true if the setup code for the current selection should be added to the end of the
     * code returned
     * @return the test code for the ControlProgram specified
     */
    public String generateCode(ControlProgram controlProgram, boolean addSelection)
    {
        TestSetupGeneratorInteraction testSetupGeneratorInteraction = new  TestSetupGeneratorInteraction();
        String testFoundationName = TEST_FOUNDATION_NAME;
        String startingLogicBlockName = STARTING_LOGIC_BLOCK_TEXT;
        LogicBlock logicBlock = controlProgram.getLogicBlock();
        // The value sets are emitted first, then the logic block, then the graphic info, all into
        // one shared interaction, so names registered by an earlier generator can be looked up by
        // a later one.
        controlProgram.getValueSetLord().generateTestSetupCode(testFoundationName, startingLogicBlockName,
                testSetupGeneratorInteraction, logicBlock);
        logicBlock.generateTestSetupCode(testFoundationName, startingLogicBlockName, testSetupGeneratorInteraction,
                logicBlock);
        controlProgram.getGraphicInfo().generateTestSetupCode(testFoundationName,
                startingLogicBlockName, testSetupGeneratorInteraction, logicBlock);

        // Without an if-block, only the next statement is conditional; the selection code is
        // appended last, after the whole program's setup code.
        if(addSelection)
        addSelection(logicBlock, testSetupGeneratorInteraction);

        return testSetupGeneratorInteraction.toString();
    }

    /**
     * Clients call this method to generate the test code for the selected items of a ControlProgram. The ControlProgram
     * is used for things such as ValueSets that are needed for the selection code.
     * @param controlProgram  the ControlProgram containing the items for which code is to be generated
     * @param parentLogicBlock  the parent block containing the items to generate selection code for
     * @return the generated test code for the selected items of the ControlProgram
     */
    public String generateCodeForSelection(ControlProgram controlProgram, LogicBlock parentLogicBlock)
    {
        TestSetupGeneratorInteraction testSetupGeneratorInteraction = new  TestSetupGeneratorInteraction();
        String testFoundationName = TEST_FOUNDATION_NAME;
        String startingLogicBlockName = STARTING_LOGIC_BLOCK_TEXT;
        // The value set code is generated against the parent block rather than the program's top
        // block, so the selection code that follows can refer to the same variable names.
        controlProgram.getValueSetLord().generateTestSetupCode(testFoundationName, startingLogicBlockName,
                testSetupGeneratorInteraction, parentLogicBlock);
        parentLogicBlock.getSelectionLord().generateTestSetupCode(testFoundationName, startingLogicBlockName,
                testSetupGeneratorInteraction, parentLogicBlock);

        return testSetupGeneratorInteraction.toString();
    }

    private void addSelection(LogicBlock logicBlock, TestSetupGeneratorInteraction testSetupGeneratorInteraction)
    {
        // An empty selection adds nothing, so the SelectionService is never looked up in that
        // case.
        if(logicBlock.getSelectionLord().isEmpty())
        {
            return;
        }
        SelectionService selectionService = serviceDirector.getService(SelectionService.class);
        selectionService.generateTestSetupCode(TEST_FOUNDATION_NAME, STARTING_LOGIC_BLOCK_TEXT,
                testSetupGeneratorInteraction, logicBlock);
    }

//------------------------------------------------------------------------------------------
//TestSetupGeneratorInteraction class
//
    /**
     * The inner TestSetupGeneratorInteraction class contains all the information necessary for generating new
     * test files and is reused as each file's code is generated.
     */
    protected class TestSetupGeneratorInteraction implements TestSetupGenerator.GeneratorInteraction
    {
        /**
         * Keyed by object identity via equals/hashCode, so a generator can find the variable name
         * an earlier generator assigned to the same object; a later setVariableName for an equal
         * key replaces the old name.
         */
        HashMap<Object, String> variableNamesMap = new HashMap<Object, String>();
        HashMap<String, Integer> variableCounterMap = new HashMap<String, Integer>();
        StringBuffer buffer = new StringBuffer();
        private int indention = 0;
        private String indentionString = "";

        /**
         * The only constructor. Performs initialization.
         */
        TestSetupGeneratorInteraction()
        {
            resetIndentionString();
        }

        /**
         * Clients call this method to get the variable name index for a specific type.
         * @param variableTypeName  the name of the variable type
         */
        public int getVariableIndex(String variableTypeName)
        {
            Integer integer = variableCounterMap.get(variableTypeName);
            if(integer == null)
            {
                integer = 1;
                variableCounterMap.put(variableTypeName, 1);
            }
            return integer;
        }

        /**
         * Clients call this method to increment the variable name index for a specific type.
         * @param variableTypeName  the name of the variable type
         */
        public void incrementVariableIndex(String variableTypeName)
        {
            // A type with no counter yet starts from 0 here, so incrementing before any
            // getVariableIndex also yields 1.
            Integer integer = variableCounterMap.get(variableTypeName);
            if(integer == null)
                integer = 0;
            int integerValue = integer.intValue();
            integerValue++;
            variableCounterMap.put(variableTypeName, integerValue);
        }

        /**
         * Clients call this method to add a string to the buffer. A new line must be added at the end of the
         * string to generate a new line in the code.
         * @param s  the String to add to the buffer
         */
        public void addString(String s)
        {
            buffer.append(s);
        }

        /**
         * The toString() method return the buffer contents as a String.
         * @return the contents of the buffer as a String
         */
        public String toString()
        {
            return buffer.toString();
        }

        /**
         * Each level is three spaces; for example, level 2 gives six spaces. The indention string
         * is rebuilt on every change so getLineIndentionString never has to compute it.
         */
        public void incrememntIndentionLevel()
        {
            indention++;
            resetIndentionString();
        }

        /**
         * Nothing stops the level from going below zero; String.repeat throws
         * IllegalArgumentException for a negative count, so every decrement must be paired with an
         * earlier increment.
         */
        public void decrememntIndentionLevel()
        {
            indention--;
            resetIndentionString();
        }

        private void resetIndentionString()
        {
            indentionString = "   ".repeat(indention);
        }

        public String getLineIndentionString()
        {
            return indentionString;

        }

        public String getVariableName(Object obj)
        {
            return variableNamesMap.get(obj);
        }

        public void setVariableName(Object obj, String name)
        {
            variableNamesMap.put(obj, name);
        }

        /**
         * Membership is checked in the given parent block's selection, not in the program's top
         * block.
         */
        public boolean isSelected(Object item, LogicBlock parentLogicBlock)
        {
           return parentLogicBlock.getSelectionLord().contains(item);
        }
    }

 //------------------------------------------------------------------------------------------
//

    /**
     * Used by clients to escape special characters in Property Strings for the Compiler
     * @param propertyValue String containing property values (ie ExpandProperty string)
     * @param indentionString String containing white space for auto indenting
     * @return String containing escaped property values that can be compiled by Compiler
     */
    public static String escapePropertyString(String propertyValue, String indentionString)
    {
        // Continuation lines are indented one level (three spaces) deeper than the caller's
        // indention.
        indentionString = indentionString + "   ";
        StringBuilder buffer = new StringBuilder(propertyValue.length() + 30);
        for (int i = 0; i < propertyValue.length(); i++)
        {
            char c = propertyValue.charAt(i);
            if ( (c == '\n'))
            {
                // A newline ends the current Java string literal and starts a concatenated literal
                // on the next line. For example, "a\nb" becomes "a\\n\" + " followed by a line
                // break, the indention, and "\"b".
                buffer.append("\\n\" + \n" ).append( indentionString).append( "\"");
            }
            else if ((c == '\r'))
            {
                // For a \r\n pair, the \r is emitted inline and the line is broken only at the
                // following \n, so each pair produces one source line break rather than two.
                boolean isNextCharacterNewline = false;
                if(i + 1 < propertyValue.length())
                    if(propertyValue.charAt(i + 1) == '\n')
                        isNextCharacterNewline = true;
                if(isNextCharacterNewline)
                   buffer.append("\\r");
                else
                   buffer.append("\\r\" + \n").append( indentionString).append( "\"");
            }
            else if ((c == '\t'))
            {
                buffer.append("\\t");
            }
            else if (c == '\\')
            {
                buffer.append("\\\\");
            }
            else if (c == '"')
            {
                buffer.append("\\\"");
            }
            else
            {
                buffer.append(c);
            }
        }
        return (buffer.toString());
    }
}
