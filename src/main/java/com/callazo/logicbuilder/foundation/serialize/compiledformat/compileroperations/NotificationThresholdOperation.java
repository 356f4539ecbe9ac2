/*
 * Works out the notification threshold written into compiled output from two companion properties
 * reached through the operation properties: a buffer size and a flag saying whether the entered
 * threshold should be used. When the flag is "true" the entered value passes through as a whole
 * number; otherwise the threshold becomes 45 percent of the buffer size, rounded down. validate
 * checks that the two operation properties point at buffer_size and use_notification_threshold in
 * that order, which is the order process relies on when it reads them by index.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationThresholdOperation implements CompilerOperation
{
    private static final String NOTIFICATION_THRESHOLD = "notification_threshold";
    private static final String BUFFER_SIZE = "buffer_size";
    private static final String USE_NOTIFICATION_THRESHOLD = "use_notification_threshold";


    public NotificationThresholdOperation(Map<String, CompilerOperation> compilerOperationMap)
    {
        compilerOperationMap.put(this.getID(), this);
    }

    public String getID()
    {
        return "notification-threshold";
    }

    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue, ValueSetIdentifier valueSetIdentifier,
                          ChoiceLord choiceLord)
    {
        // The operation properties are expected to be: buffer size first, use notification threshold second.
        List children = compilerProperty.getCompilerOperationProperties();

        // A missing or wrongly sized list is not fatal here: a warning is printed and the value
        // passes through unchanged, so compilation continues with the raw entry.
        if(children == null || children.size() != 2)
        {
            System.out.println("Compiler operation properties not setup correctly for '" + getID() + "' compiler operation on '" + microblock.getDefinitionName() + "'. Run MicroblockBuilder and validate.");
            return stringValue;
        }

        // Index 0 is read as the buffer size and index 1 as the flag, matching the order validate
        // enforces.
        CompiledProperty.OperationProperty bufferSizeProperty = (CompiledProperty.OperationProperty) children.get(0);
        CompiledProperty.OperationProperty useNotificationProperty = (CompiledProperty.OperationProperty) children.get(1);


    // Get the raw useNotification value.
        String useNotification;
        {
            Path notificationPath = useNotificationProperty.getPath();
            useNotification = microblock.getPropertyValue(notificationPath, valueSetIdentifier);
        }

    // Get the raw bufferSize value
        String bufferSizeStr;
        {
            Path bufferSizePath = bufferSizeProperty.getPath();
            bufferSizeStr = microblock.getPropertyValue(bufferSizePath, valueSetIdentifier);
        }
        // Both numbers are parsed before the flag is examined, so a non-numeric or null buffer
        // size or threshold throws NumberFormatException even on the branch that ignores it.
        long bufferSize = Long.parseLong(bufferSizeStr);

        long notificationThresh;
        notificationThresh = Long.parseLong(stringValue);

        // avoid floating point round off errors:
        if(Boolean.parseBoolean(useNotification))
        {
            return Long.toString( notificationThresh );
        }
        else
        {
            // Multiplying before dividing keeps the integer result exact up to truncation: a
            // buffer size of 1000 gives 45000/100 = 450, and 999 gives 44955/100 = 449. Sizes
            // above Long.MAX_VALUE/45 wrap around during the multiply.
            long longValue = (bufferSize * 45L)/100L;
            return Long.toString(longValue);
        }

    }


    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String toString()
    {
        return "Notification Threshold";
    }

    public String validate(Evaluator evaluator, Path path, String s, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String label)
    {
        // Checks follow the order hint, count, first property, second property, and the first
        // failure's message is returned.
        if(s != null && !s.equals(""))
        {
            return "No hint is required";
        }

        if(operationProperties == null || operationProperties.size() != 2)
        {
            return "two compiler operation properties are required pointing to '" + NOTIFICATION_THRESHOLD + "'.";
        }

        CompiledProperty.OperationProperty firstProperty = operationProperties.get(0);
        String firstPropertyReferenceName = PathInstance.getLastNodeReferenceName(firstProperty.getPath());
        // The first name must match buffer_size exactly, while the second only has to start with
        // use_notification_threshold, so a name such as use_notification_threshold_2 also passes.
        if(!BUFFER_SIZE.equals(firstPropertyReferenceName))
        {
            return "incorrect first property value of '" + firstProperty + "' pointing to '" + BUFFER_SIZE + "'.";
        }

        CompiledProperty.OperationProperty secondProperty = operationProperties.get(1);
        String secondPropertyReferenceName = PathInstance.getLastNodeReferenceName(secondProperty.getPath());
        if(!secondPropertyReferenceName.startsWith(USE_NOTIFICATION_THRESHOLD))
        {
            return "incorrect second property value of '" + secondProperty + "' pointing to '" + USE_NOTIFICATION_THRESHOLD + "'.";
        }

        return null;
    }

    public String getInstructions()
    {
        //
        // 1. setup 2 properties for this operation.
        //
        // buffer_size, use_notification_threshold
        //
        // 2. setup the operation properties on the main notification threshold property
        // pointing to the 2 properties above
        //
        return "Calculates the default notification threshold of a TrendLog object " +
                "given the TrendLog buffer size. " +
                " ((bufsize) * 45UL / 100UL)." +
                " The buffer size is  \"number of samples\" " +
                "on the microblock's property editor.";
    }
}
