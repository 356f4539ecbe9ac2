/*
 * The constructor registers one TrendAssociation for every TrendObject constant through the
 * supplied Interaction, keyed by that constant's definition. Each association fires when its
 * use-notification-threshold property equals "true". Its single link then sets the notification
 * threshold from the buffer size shown in the editor. Registration through Interaction is the only
 * output; initialize ignores the association that createAssociation returns.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class HardCodedTrendPropertyAssociations
{
    private Interaction interaction;
    
    public HardCodedTrendPropertyAssociations(Interaction interaction)
    {
        this.interaction = interaction;
        // Registration runs inside the constructor, so every association has been passed to the
        // Interaction before the constructor returns.
        initialize();
    }
    
    private void initialize()
    {
        for (TrendObject trendObject: TrendObject.values())
            createAssociation(trendObject);
    }

    private PropertyAssociation createAssociation(TrendObject trendObject)
    {
        // The link writes to the trend's notification threshold path and reads the buffer size
        // from a separate path.
        NotificationThresholdPropertyAssociationLink propertyAssociationLink = new NotificationThresholdPropertyAssociationLink(trendObject.getNotificationThreshold(), trendObject.getBufferSize());

        Path useNotificationThreshold = trendObject.getUseNotificationThreshold();
        PropertyAssociation trendAssociation = new TrendAssociation(useNotificationThreshold.getPath(), useNotificationThreshold.getAttribute(), "true", propertyAssociationLink);
        interaction.addPropertyAssociation(trendObject.getDefinition(), trendAssociation);
        return trendAssociation;
    }

    public interface Interaction
    {
        void addPropertyAssociation(String definition, PropertyAssociation propertyAssociation);
    }

    /**
     * The threshold value is not fixed at construction; setProperty computes it from the buffer
     * size each time the link is applied.
     */
    public class NotificationThresholdPropertyAssociationLink extends PropertyAssociationLink
    {
        private Path bufferSizePath;
        
        private NotificationThresholdPropertyAssociationLink(Path notificationThresholdPath, Path bufferSizePath)
        {
            super(notificationThresholdPath, null, true, false);
            this.bufferSizePath = bufferSizePath;
        }

        public void setProperty(MicroblockInstanceDisplayedFieldEditor microblockDisplayedFieldEditor, CompoundMemento compoundMemento)
        {
            // If the editor has no field for the buffer size path, the link does nothing.
            PropertyDisplayedField propertyDisplayedField = microblockDisplayedFieldEditor.getPropertyDisplayedField(bufferSizePath);
            if (propertyDisplayedField != null)
            {
                String bufferSizeValue = propertyDisplayedField.getValue();
                try
                {
                    int bufferSize = Integer.parseInt(bufferSizeValue);
                    // Example: a buffer size of 250 gives 250 * 45 = 11250, then 11250 / 100 =
                    // 112, because integer division truncates; multiplying by a long keeps large
                    // buffer sizes from overflowing int.
                    long longValue = bufferSize * 45L;
                    longValue = longValue / 100;
                    // The inherited value field is set first because super.setProperty writes that
                    // value.
                    value = Long.toString(longValue);
                    super.setProperty(microblockDisplayedFieldEditor, compoundMemento);
                }
                catch (Exception e)
                {
                    //  field not a number, leave notification threshold unchanged
                }
            }
        }        
    }

    /**
     * It uses the same exact, case-sensitive string match as BasicPropertyAssociation and always
     * returns the one notification threshold link.
     */
    public class TrendAssociation implements PropertyAssociation
    {
        private Path path;
        private String trigger;
        private List<PropertyAssociationLink> associations;

        public TrendAssociation(String path, String attribute, String trigger, PropertyAssociationLink propertyAssociationLink) {
            this.path = new PathInstance(path, attribute);
            this.trigger = trigger;
            associations = new ArrayList<PropertyAssociationLink>();
            associations.add(propertyAssociationLink);
        }

        public List<PropertyAssociationLink> activate(Path path, String triggerValue, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, boolean isSerializing, String previousValue)
        {
            // A triggerValue of "TRUE" or null does not fire; only an exact match does.
            if (this.path.equals(path) && trigger.equals(triggerValue))
                return associations;
            else
                return null;
        }

        public List<PropertyAssociationLink> getAssociations()
        {
            return associations;
        }

        public Path getPath()
        {
            return path;
        }

        public String getTriggerValue() {
            return trigger;
        }

        public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
        {
            // Applies the same test to the value currently stored at the path; a null evaluation
            // never matches.
            String currentValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
            if (trigger.equals(currentValue))
                return associations;
            else
                return null;
        }
    }
}
