/*
 * Stages edits to a program's value sets before anything is committed. The constructor wraps each
 * existing ValueSetIdentifier in a WorkingValueSetIdentifier. Adding, editing and removing then
 * change only that working list and a list of removed originals. save applies the changes to the
 * ValueSetIdentifierLord in a fixed order: it removes the originals first, then saves every
 * working copy, which creates the new sets, and finally notifies the ValueSetService once. edit
 * keeps asking the ValueSetEditorInteraction for input until the user cancels or enters a valid
 * name that no other working set uses.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ValueSetEditor
{
    /**
     * Working copies shown to the user; the lord itself is not changed until save.
     */
    private List<WorkingValueSetIdentifier>  workingValueSetIdentifiers = new ArrayList<WorkingValueSetIdentifier>();
    /**
     * Originals whose working copies were removed; save deletes them from the lord.
     */
    private List<ValueSetIdentifier>   removedValueSetIdentifiers    = new ArrayList<ValueSetIdentifier>();
    private ValueSetIdentifierLord     valueSetIdentifierLord;
    private Modifiable                 modifiable;
    private ValueSetService            valueSetService;
    private LanguageInfo               applicationLanguageInfo;
    /**
     * Upper bound on name length, checked in isValid after trimming; 40 characters pass and 41 are
     * rejected.
     */
    public static final int            MAXIMUM_CHARACTERS    = 40;
    /**
     * Default set captured at load time; new sets copy its locale and metric setting.
     */
    private WorkingValueSetIdentifier     defaultWorkingValueSetIdentifier;

    ValueSetEditor(ValueSetIdentifierLord valueSetIdentifierLord, Modifiable modifiable,
                   ValueSetService valueSetService, LanguageInfo applicationLanguageInfo)
    {
        this.valueSetIdentifierLord = valueSetIdentifierLord;
        this.modifiable = modifiable;
        this.valueSetService = valueSetService;
        this.applicationLanguageInfo = applicationLanguageInfo;
        initializeValueSetLists();
    }

    private void initializeValueSetLists()
    {
        // Clears both lists so the working state mirrors the lord's current sets.
        removedValueSetIdentifiers.clear();
        workingValueSetIdentifiers.clear();

        Iterator iterator = valueSetIdentifierLord.getValueSetIdentifiers().iterator();

        while (iterator.hasNext())
        {
            ValueSetIdentifier valueSetIdentifier = (ValueSetIdentifier) iterator.next();

            WorkingValueSetIdentifier workingValueSetIdentifier  = new WorkingValueSetIdentifier(valueSetIdentifier);

            workingValueSetIdentifiers.add(workingValueSetIdentifier);

            // If several sets report isDefault, the last one iterated is kept.
            if(valueSetIdentifier.isDefault())
            {
                defaultWorkingValueSetIdentifier = workingValueSetIdentifier;
            }
        }
    }

    public int getSize()
    {
        return workingValueSetIdentifiers.size();
    }
    public WorkingValueSetIdentifier getValueSetIdentifier(int index)
    {
        return workingValueSetIdentifiers.get(index);
    }

    /**
     * Builds a name from the localized default name with a rising numeric suffix starting at 2.
     * For example, if the base is "Values" and both "Values" and "values2" exist, "Values2"
     * matches case-insensitively, so the result is "Values3". The new copy is not added to the
     * working list here.
     */
    public WorkingValueSetIdentifier createUniqueValueSet()
    {
       Locale locale = defaultWorkingValueSetIdentifier.getLocale();
       boolean isMetric = defaultWorkingValueSetIdentifier.isMetric;
       String name = applicationLanguageInfo.getText("default-value-set-name");
       String originalName = name;
       int suffixIndex = 2;
       if(getValueSetIdentifier(name) == null)
           return new WorkingValueSetIdentifier(name, locale, isMetric);

       while(getValueSetIdentifier(name) != null)
       {
           name = originalName  + suffixIndex;
           suffixIndex++;
       }
       return new WorkingValueSetIdentifier(name, locale, isMetric);
    }

    /**
     * Case-insensitive linear search that returns the first working set with that name, or null if
     * none matches.
     */
    public WorkingValueSetIdentifier getValueSetIdentifier(String name)
    {
        WorkingValueSetIdentifier soughtValueSetIdentifier = null;

        Iterator<WorkingValueSetIdentifier> iterator = workingValueSetIdentifiers.iterator();

        while (iterator.hasNext() && soughtValueSetIdentifier == null)
        {
            soughtValueSetIdentifier = iterator.next();

            if (!soughtValueSetIdentifier.getName().equalsIgnoreCase(name))
                soughtValueSetIdentifier = null;
        }
        return soughtValueSetIdentifier;
    }

    public void remove(WorkingValueSetIdentifier valueSetIdentifier)
    {
        List<WorkingValueSetIdentifier> itemsToRemove = new ArrayList<WorkingValueSetIdentifier>();
        itemsToRemove.add(valueSetIdentifier);
        remove(itemsToRemove);
    }

    /**
     * Default sets in the list are skipped without notice. Only sets that existed before this
     * editor was opened go to the removed list, so a new unsaved set is simply dropped.
     */
    public void remove(List<WorkingValueSetIdentifier> itemsToRemove)
    {
        Iterator<WorkingValueSetIdentifier> iterator = itemsToRemove.iterator();

        while(iterator.hasNext())
        {
            WorkingValueSetIdentifier workingValueSetIdentifier = iterator.next();
            if(!workingValueSetIdentifier.isDefault())
            {
                workingValueSetIdentifiers.remove(workingValueSetIdentifier);

                if(workingValueSetIdentifier.originalValueSetIdentifier != null)
                    removedValueSetIdentifiers.add(workingValueSetIdentifier.originalValueSetIdentifier);
            }
        }
    }

    public void save()
    {
        // Removals are applied before any working copy is saved.
        Iterator iterator = removedValueSetIdentifiers.iterator();

        while (iterator.hasNext())
        {
            ValueSetIdentifier valueSetIdentifier = (ValueSetIdentifier) iterator.next();

            valueSetIdentifierLord.remove(valueSetIdentifier, modifiable);
        }

        iterator = workingValueSetIdentifiers.iterator();

        while (iterator.hasNext())
        {
            WorkingValueSetIdentifier workingValueSetIdentifier = (WorkingValueSetIdentifier) iterator.next();

            workingValueSetIdentifier.save(valueSetIdentifierLord);
        }

        // Observers are notified once, after every removal and save has been applied.
        valueSetService.notifyAvailableValueSetsChanged(valueSetIdentifierLord);
    }

    public boolean addNewValueSet(ValueSetEditorInteraction valueSetEditorInteraction,
                                  LanguageInfo languageInfo)
    {
        //fetch unique name
        WorkingValueSetIdentifier workingValueSetIdentifier = createUniqueValueSet();

        // A new set is appended only if the user confirms it in edit; cancelling discards it.
        if(!edit( workingValueSetIdentifier, languageInfo, valueSetEditorInteraction))
            return false;

        workingValueSetIdentifiers.add(workingValueSetIdentifier);
        return true;
    }

//--------------------------------------------------------
// WorkingValueSetIdentifier
//
    public class WorkingValueSetIdentifier
    {
        private String               name;
        private String               description;
        private ValueSetIdentifier originalValueSetIdentifier;
        private boolean                isDefault;
        /**
         * Set by the setters: setDescription and setLocale set it on any call, setMetric only on a
         * real change, and setName only when the name may be edited. save reads it to decide
         * whether to mark the program modified.
         */
        private boolean 			   wasModified = false;
        private Locale 				   locale;
        private boolean				   isMetric;

        /**
         * Wraps an existing set, keeping a reference to it so save updates that set instead of
         * creating one.
         */
        public WorkingValueSetIdentifier(ValueSetIdentifier valueSetIdentifier)
        {
            originalValueSetIdentifier = valueSetIdentifier;
            name = valueSetIdentifier.getName();

            description = valueSetIdentifier.getDescription();

            isDefault = valueSetIdentifier.isDefault();
            locale =  valueSetIdentifier.getLanguageInfo().getLocale();
            isMetric = valueSetIdentifier.isMetric();
        }

        /**
         * A set with no original, so save creates it in the lord.
         */
        public WorkingValueSetIdentifier(String name, Locale locale, boolean isMetric)
        {
            this.locale = locale;
            this.name = name;
            description = "";
            isDefault = false;
            this.isMetric = isMetric;
        }

        public String getDescription()
        {
            return description;
        }
        public void setDescription(String description)
        {
            this.description = description;
            wasModified = true;
        }

        public String getName()
        {
            return name;
        }
        public void setName(String name)
        {
            // The default set's name cannot change; the call is ignored without any error.
            if( canEditName() == false )
            {
                return;
            }
            this.name = name;
            wasModified = true;
        }

        public boolean isDefault()
        {
            return isDefault;
        }

        public boolean isWasModified()
        {
            return wasModified;
        }

        public Locale getLocale()
        {
            return locale;
        }

        public void  setLocale(Locale locale)
        {
            this.locale = locale;
            wasModified = true;
        }

        public boolean isMetric()
        {
            return isMetric;
        }

        public void setMetric( boolean isMetric )
        {
            if( this.isMetric != isMetric )
            {
                this.isMetric = isMetric;
                wasModified = true;
            }
        }

        public boolean canEditName()
        {
            return( isDefault == false );
        }

        public void save(ValueSetIdentifierLord valueSetIdentifierLord)
        {
            ValueSetIdentifier valueSetIdentifier = null;

            //if this was a new value set, add it to the valueSetLord now
            if(originalValueSetIdentifier == null)
            {
                // New sets are created in the lord only at save time, under the working name.
                valueSetIdentifier = valueSetIdentifierLord.createValueSet(name, false, modifiable, locale, false);
            }
            else
            {
               valueSetIdentifier = originalValueSetIdentifier;
            }


            // All four properties are written back whether or not they changed.
            valueSetIdentifier.setName(name);
            valueSetIdentifier.setDescription(description);
            valueSetIdentifier.setLocale(locale);
            valueSetIdentifier.setMetric(isMetric);


            // Only a modified copy marks the program as changed.
            if(wasModified)
                modifiable.setModified(true, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String toString()
	{
            // Shows the name with the locale displayed in the application's language, plus the
            // description when one exists. For example, a set "Plant" with locale French (France),
            // shown in English with no description, reads "Plant (French (France))".
            if( description.equals("") )
            {
                return( name + " (" + locale.getDisplayName(applicationLanguageInfo.getLocale()) + ")" );
            }
            else
            {
	        return( name + " (" + locale.getDisplayName(applicationLanguageInfo.getLocale())
                        + ") " + description );
            }
	}
    }

//------------------------------------------------------
// ValueSetEditorInteraction
//
    public interface ValueSetEditorInteraction
    {
       	//fills in the given value set info; returns true if it has been filled in
        public boolean getValueSetInfo(ValueSetInfo valueSetInfo,
                                         LanguageInfo languageInfo);

        /**
         * Called by edit when the entered name matches a different working set.
         */
        public void displayNonUniqueErrorMessage();

        /**
         * Called by isValid with the localized blank-name or too-long message.
         */
        public void reportErrorMessage(String message);
    }

//-----------------------------------------
// ValueSetInfo
//
    //the inner class that contains all the information for creating a value set
    public class ValueSetInfo
    {
        /**
         * Public fields that the interaction reads and overwrites in place; edit then trims the
         * name and validates it.
         */
        public String name;
        public String description;
        public Locale locale;
        public boolean isMetric;


        public boolean canEditName;
        /**
         * The constructor is private, so only ValueSetEditor creates these.
         */
        private ValueSetInfo(String name, String description, Locale locale, boolean isMetric, boolean canEditName)
 	    {
            this.canEditName = canEditName;
            this.locale = locale;
            this.name = name;
            this.description = description;
            this.isMetric = isMetric;
	}

    }
//------------------------------------------------------
// edit
//
    public boolean  edit(WorkingValueSetIdentifier workingValueSetIdentifier,
                                 LanguageInfo languageInfo,
                                 ValueSetEditorInteraction interaction)
    {
        // Asks the interaction to fill valueSetInfo. A false answer means cancel and returns
        // false, leaving the working copy as it was. Otherwise the name is trimmed and validated.
        // Invalid or duplicate input reports an error and asks again with the user's entries still
        // in valueSetInfo. For example, when editing "Alpha" while "beta" exists, " BETA " trims
        // to "BETA" and is refused, whereas "alpha" matches the set being edited and is accepted.
        boolean valueSetAdded = false;

        boolean loopForever = true;

        ValueSetInfo valueSetInfo = new ValueSetInfo(workingValueSetIdentifier.getName(),
                workingValueSetIdentifier.getDescription(),workingValueSetIdentifier.getLocale(),
                workingValueSetIdentifier.isMetric(),
                workingValueSetIdentifier.canEditName());
	    while(loopForever == true)
	    {

            if(!interaction.getValueSetInfo(valueSetInfo, languageInfo))
            {
                loopForever = false;
            }
            else
            {
                valueSetInfo.name = valueSetInfo.name.trim();

                if(isValid(valueSetInfo, interaction))
                {
                    WorkingValueSetIdentifier otherValueSetIdentifier = getValueSetIdentifier(valueSetInfo.name);

                    if(otherValueSetIdentifier != null && otherValueSetIdentifier != workingValueSetIdentifier)
                        interaction.displayNonUniqueErrorMessage();
                    else
                    {
                        // The values are copied back only after validation and the uniqueness
                        // check pass. setName still ignores the new name for the default set.
                        workingValueSetIdentifier.setName(valueSetInfo.name);
                        workingValueSetIdentifier.setDescription(valueSetInfo.description);
                        workingValueSetIdentifier.setLocale(valueSetInfo.locale);
                        workingValueSetIdentifier.setMetric(valueSetInfo.isMetric);

                        loopForever = false;
                        valueSetAdded = true;
                  }
            	}
       		}
	    }

        return (valueSetAdded);
    }

    /**
     * The name is already trimmed, so whitespace-only input fails the blank check here.
     */
    private boolean isValid(ValueSetInfo valueSetInfo, ValueSetEditorInteraction interaction)
    {
       //name cannot be empty
        if (valueSetInfo.name.equals(""))
        {
           String message = applicationLanguageInfo.getText("value-set-blank-error");
           interaction.reportErrorMessage(message);
           return false;
        }

        //name cannot be too long
        if(valueSetInfo.name.length() > MAXIMUM_CHARACTERS)
        {
            // The limit is passed to the message text as its argument.
            String message = applicationLanguageInfo.getText("value-set-too-long-error", new Object[] {Integer.valueOf(MAXIMUM_CHARACTERS)   });
            interaction.reportErrorMessage(message);
            return false;
        }

        return true;
    }

    /**
     * Scans the current working list and returns the first set flagged as default, or null if
     * there is none.
     */
    public WorkingValueSetIdentifier getDefaultValueSetIdentifier()
    {
        WorkingValueSetIdentifier defaultValueSetIdentifier = null;

        Iterator<WorkingValueSetIdentifier> iterator = workingValueSetIdentifiers.iterator();

        while (iterator.hasNext() && defaultValueSetIdentifier == null)
        {
            defaultValueSetIdentifier = iterator.next();

            if (!defaultValueSetIdentifier.isDefault())
                defaultValueSetIdentifier = null;
        }
        return defaultValueSetIdentifier;
 	}

}
