/*
 * Holds the settings for one comparison run: compile classification, unit system, compile version,
 * difference handler, output format and flags for which parts of the equipment to compare.
 * AutomatedEquipmentComparator reads the classification, metric flag, version and format type
 * while compiling. The comparison flags and the handler are read elsewhere. getIgnoredString and
 * toString turn the settings into one summary line for display.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandler;

public class EquipmentComparisonOptions
{
    /**
     * The constructor overwrites this default and the next two, as well as the format type. The
     * comparison flags all start as true, so everything is compared unless a setter turns it off.
     */
    private EquipmentClassification equipmentClassification = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
    private boolean isMetric = false;
    private CompileVersion compileVersion = CompileVersion.FourZero;
    private ComparisonDifferenceHandler comparisonDifferenceHandler;
    private boolean compareRoots = true;
    private boolean compareMicroblocks = true;
    private boolean compareDisplayOrder = true;
    private boolean compareExecutionOrder = true;
    private boolean compareEquipmentInfo = true;
    private boolean compareLogicPageImageElements = true;
    private boolean compareIncompleteMicroblocks = true;
    private boolean compareMicroblockText = true;
    /**
     * Selects the writer in performActualCompile. This default is replaced by the constructor
     * argument, so it only matters if that argument is later reset.
     */
    private FormatType formatType = FormatType.LogicBuilderEquipment;

    /**
     * Arguments are stored as given. A null handler, classification or version makes toString fail
     * later.
     */
    public EquipmentComparisonOptions(EquipmentClassification equipmentClassification,
                                      boolean metric,
                                      CompileVersion compileVersion,
                                      ComparisonDifferenceHandler comparisonDifferenceHandler,
                                      FormatType formatType)
    {
        this.formatType = formatType;
        this.equipmentClassification = equipmentClassification;
        isMetric = metric;
        this.compileVersion = compileVersion;
        this.comparisonDifferenceHandler = comparisonDifferenceHandler;
    }

    public EquipmentClassification getEquipmentClassification()
    {
        return equipmentClassification;
    }

    public void setEquipmentClassification(EquipmentClassification equipmentClassification)
    {
        this.equipmentClassification = equipmentClassification;
    }

    public boolean isMetric()
    {
        return isMetric;
    }

    public void setMetric(boolean metric)
    {
        isMetric = metric;
    }

    public CompileVersion getCompileVersion()
    {
        return compileVersion;
    }

    public void setCompileVersion(CompileVersion compileVersion)
    {
        this.compileVersion = compileVersion;
    }

    public void setCompareRoots(boolean compareRoots)
    {
        this.compareRoots = compareRoots;
    }

    public boolean compareRoots()
    {
        return compareRoots;
    }

    public void setCompareDisplayOrder(boolean compareDisplayOrder)
    {
        this.compareDisplayOrder = compareDisplayOrder;
    }

    public boolean compareDisplayOrder()
    {
        return compareDisplayOrder;
    }

    public void setCompareExecutionOrder(boolean compareExecutionOrder)
    {
        this.compareExecutionOrder = compareExecutionOrder;
    }

    public boolean compareExecutionOrder()
    {
        return compareExecutionOrder;
    }

    public void setCompareMicroblocks(boolean compareMicroblocks)
    {
        this.compareMicroblocks = compareMicroblocks;
    }

    public boolean compareMicroblocks()
    {
        return compareMicroblocks;
    }

    public void setCompareEquipmentInfo(boolean compareEquipmentInfo)
    {
        this.compareEquipmentInfo = compareEquipmentInfo;
    }

    public boolean compareEquipmentInfo()
    {
        return compareEquipmentInfo;
    }

    public void setCompareLogicPageImageElements(boolean compareLogicPageImageElements)
    {
        this.compareLogicPageImageElements = compareLogicPageImageElements;
    }

    public boolean compareLogicPageImageElements()
    {
        return compareLogicPageImageElements;
    }

    public void setCompareMicroblockText(boolean compareMicroblockText)
    {
        this.compareMicroblockText = compareMicroblockText;
    }

    public boolean compareMicroblockText()
    {
        return compareMicroblockText;
    }

    public ComparisonDifferenceHandler getComparisonDifferenceHandler()
    {
        return comparisonDifferenceHandler;
    }

    public void setComparisonDifferenceHandler(ComparisonDifferenceHandler comparisonDifferenceHandler)
    {
        this.comparisonDifferenceHandler = comparisonDifferenceHandler;
    }

    public FormatType getFormatType()
    {
        return formatType;
    }

    public void setFormatType(FormatType formatType)
    {
        this.formatType = formatType;
    }

    /**
     * Names each part that is turned off, followed by two spaces. With compareRoots and
     * compareMicroblockText off, this returns "Ignored: Roots  Microblock Text  ", keeping the
     * trailing spaces. With every flag on, it returns "Ignored: Nothing".
     */
    public String getIgnoredString()
    {
        StringBuffer buffer = new StringBuffer();

        if (!compareRoots) {
            buffer.append("Roots  ");
        }

        // When microblocks are skipped entirely, the finer microblock flags are not listed because
        // they are covered by "Microblocks".
        if (!compareMicroblocks) {
            buffer.append("Microblocks  ");
        } else {
            if (!compareIncompleteMicroblocks) {
                buffer.append("Incomplete Microblocks  ");
            }

            if (!compareMicroblockText) {
                buffer.append("Microblock Text  ");
            }
        }

        if (!compareExecutionOrder) {
            buffer.append("Execution Order  ");
        }

        if (!compareDisplayOrder) {
            buffer.append("Display Order  ");
        }

        if (!compareEquipmentInfo) {
            buffer.append("Equipment Info  ");
        }

        if (!compareLogicPageImageElements) {
            buffer.append("Logic Page Image Elements  ");
        }

        String result = buffer.toString();
        if (result.length() == 0) {
            return "Ignored: Nothing";
        }

        return "Ignored: " + result;
    }

    /**
     * Calls toString on the classification, version and handler, so all three must be non-null.
     * The format type appears as its label, and a default run ends with "...Format type:
     * 'LogicBuilder .equipment' Non-Metric, Difference Handler: '...', Ignored: Nothing".
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Compile Type: '").append(equipmentClassification.toString()).append("', ");
        buffer.append("Compile Version: '").append(compileVersion.toString()).append("', ");
        buffer.append("Format type: '").append(formatType).append("' ");
        if (isMetric) {
            buffer.append("Metric, ");
        } else {
            buffer.append("Non-Metric, ");
        }
        buffer.append("Difference Handler: '")
                .append(comparisonDifferenceHandler.toString()).append("', ");

        buffer.append(getIgnoredString());

        return buffer.toString();
    }

    /**
     * Each constant carries a display label that toString returns and get matches against.
     */
    public enum FormatType
    {
        EikonEquipment("Eikon .equipment"),
        LogicBuilderEquipment("LogicBuilder .equipment");

        private String name;

        private FormatType(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }

        /**
         * Matches the display label, not the constant name. So get("LogicBuilder .equipment")
         * returns LogicBuilderEquipment, while get("LogicBuilderEquipment"), null or any other
         * text returns null.
         */
        public static FormatType get(String name)
        {
            FormatType[] formatTypes = FormatType.values();
            for (int index = 0; index < formatTypes.length; index++) {
                FormatType type = formatTypes[index];

                if (type.name.equals(name)) {
                    return type;
                }
            }

            return null;
        }
    }
}
