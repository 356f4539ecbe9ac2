/*
 * Maps each EditorType to a reader-writer, reads a DisplayedFieldRule from a JDOM element with the
 * one registered for the given type, and interns the result so that rules equal by equals() come
 * back as one shared instance. The constructor fills the map once. readRuleFromElement is the only
 * public entry point, and each call goes through map lookup, then read, then cache lookup or
 * insert. A null or unregistered type, or a reader that returns null, gives null and nothing is
 * cached.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.AlarmTextDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.ArrayDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.BitDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.BitOneZeroDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.BooleanDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.ByteDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.CategoryDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.CharacterStringDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.DateDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.DisplayedFieldRuleDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.HardCodedReadWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.IntegerDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.RealDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.TemplateDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.TimeDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.URLDOMReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.UnsignedIntDOMReaderWriter;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DeviceAliasReferenceRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DeviceAliasRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.LonworksProgramIdRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ModbusRegisterNumberRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.N2PointAddressRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.NetworkVariableNameRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ObjectIDRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.OclTextRule2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Class to lord over all the reader and writers of various DisplayedFieldRules
 *
 */
public class DisplayedFieldRuleReaderWriterLord
{

    /**
     * This map is filled only in initialize, and a later put for the same key replaces the earlier
     * one.
     */
    private HashMap <EditorType, DisplayedFieldRuleDOMReaderWriter> associations = new HashMap<EditorType, DisplayedFieldRuleDOMReaderWriter>();
    /**
     * Interning cache searched linearly with equals(). Nothing in this class removes entries, so
     * it grows with every distinct rule read.
     */
    private List <DisplayedFieldRule> ruleCache = new ArrayList<DisplayedFieldRule>();


    public DisplayedFieldRuleReaderWriterLord()
    {
        initialize();
    }

    private void initialize()
    {
        // Put in associations between the various types and the specific DR Reader Writers
        UnsignedIntDOMReaderWriter unsignedIntDOMReaderWriter = new UnsignedIntDOMReaderWriter();
        // One UnsignedIntDOMReaderWriter instance serves both UNSIGNED_INT types, while
        // UNSIGNED_LONG and DURATION_HMS each get their own instance.
        put(EditorType.UNSIGNED_INT, unsignedIntDOMReaderWriter);
        put(EditorType.UNSIGNED_INT_2, unsignedIntDOMReaderWriter);
        put(EditorType.INT, new IntegerDOMReaderWriter());
        put(EditorType.FLOAT, new RealDOMReaderWriter());
        put(EditorType.REAL, new RealDOMReaderWriter());
        put(EditorType.EMSREAL, new RealDOMReaderWriter());
        put(EditorType.UNSIGNED_LONG, new UnsignedIntDOMReaderWriter());
        put(EditorType.ALARM_TEXT, new AlarmTextDOMReaderWriter());
        put(EditorType.RETURN_TEXT, new AlarmTextDOMReaderWriter());
        put(EditorType.BOOL, new BooleanDOMReaderWriter());
        put(EditorType.BOOLEAN, new BooleanDOMReaderWriter());
        put(EditorType.BIT, new BitDOMReaderWriter());
        put(EditorType.BIT_ONE_ZERO, new BitOneZeroDOMReaderWriter());
        // CRITICAL, ALARM_SOURCE and both acknowledgement types each get a new
        // BooleanDOMReaderWriter, as do BOOL and BOOLEAN.
        put(EditorType.CRITICAL, new BooleanDOMReaderWriter());
        put(EditorType.CATEGORY, new BooleanDOMReaderWriter());
        put(EditorType.ALARM_SOURCE, new BooleanDOMReaderWriter());
        put(EditorType.ALARM_ACKED, new BooleanDOMReaderWriter());
        put(EditorType.RETURN_ACKED, new BooleanDOMReaderWriter());
        put(EditorType.DURATION_HMS, new UnsignedIntDOMReaderWriter());
        put(EditorType.BYTE, new ByteDOMReaderWriter());
        put(EditorType.UBYTE, new ByteDOMReaderWriter());
        // CATEGORY was already put with a BooleanDOMReaderWriter above. This put replaces it, so
        // CATEGORY ends up mapped to CategoryDOMReaderWriter, and moving this line above that one
        // would reverse the result.
        put(EditorType.CATEGORY, new CategoryDOMReaderWriter());
        put(EditorType.TEMPLATE, new TemplateDOMReaderWriter());
        put(EditorType.TIME, new TimeDOMReaderWriter());
        put(EditorType.EMSTIME, new TimeDOMReaderWriter());
        put(EditorType.URL, new URLDOMReaderWriter());
        put(EditorType.EMSDATE, new DateDOMReaderWriter());
        put(EditorType.CHRSTR, new CharacterStringDOMReaderWriter());
        put(EditorType.ARRAY, new ArrayDOMReaderWriter());

        // Types whose rule is fixed rather than read from the element
        put(EditorType.OBJID, new HardCodedReadWriter(new ObjectIDRule()));
        // Each HardCodedReadWriter wraps one rule object built here, once per instance of this
        // class.
        put(EditorType.OCL, new HardCodedReadWriter(new OclTextRule2()));
        put(EditorType.DEVICE_ALIAS, new HardCodedReadWriter(new DeviceAliasRule()));
        put(EditorType.DEVICE_ALIAS_REFERENCE, new HardCodedReadWriter(new DeviceAliasReferenceRule()));

        put(EditorType.N2_POINT_ADDRESS, new HardCodedReadWriter(new N2PointAddressRule()));
        put(EditorType.MODBUS_REGISTER_NUMBER, new HardCodedReadWriter(new ModbusRegisterNumberRule()));
        put(EditorType.PROGRAM_ID, new HardCodedReadWriter(new LonworksProgramIdRule()));
        put(EditorType.NETWORK_VARIABLE_NAME, new HardCodedReadWriter(new NetworkVariableNameRule()));
    }

    /**
     * Overwrites any previous association for the same type without warning.
     */
    private void put(EditorType editorType, DisplayedFieldRuleDOMReaderWriter displayedFieldRuleSAXReaderWriter)
    {
        this.associations.put(editorType, displayedFieldRuleSAXReaderWriter);
    }

    /**
     * Returns null for any type not registered in initialize.
     */
    private DisplayedFieldRuleDOMReaderWriter getReaderWriter(EditorType editorType)
    {
        return this.associations.get(editorType);
    }

    /**
     * @return The DisplayedFieldRule that ends up being added - this may not be the same instance as the one passed into
     * this method.  If the rule was not added to the cache because it was equivalent to an existing rule, then the
     * existing rule is returned.
     */
    private DisplayedFieldRule addCachedRule(DisplayedFieldRule displayedFieldRule)
    {
        // A null rule from a reader is returned as is and never enters the cache.
        if (displayedFieldRule == null)
            return null;

        DisplayedFieldRule rule = getCachedDisplayedFieldRule(displayedFieldRule);
        // Example: the cache holds rule A and the reader yields B, with A.equals(B) true. A is
        // returned and B is dropped, so callers always get the first instance seen.
        if (rule != null)
        {
            return rule;
        }
        else
        {
            // No equal rule is cached yet, so this instance becomes the shared one for later equal
            // reads.
            this.ruleCache.add(displayedFieldRule);
            return displayedFieldRule;
        }
    }

    private DisplayedFieldRule getCachedDisplayedFieldRule(DisplayedFieldRule displayedFieldRule)
    {
        Iterator<DisplayedFieldRule> iterator = this.ruleCache.iterator();
        DisplayedFieldRule rule = null;
        // The loop stops at the first cached rule equal to the argument. An unequal candidate is
        // reset to null so the loop goes on, and null at the end means no match.
        while(iterator.hasNext() && rule == null)
        {
            rule = iterator.next();
            // equals is called on the cached rule with the new one as its argument, so the cached
            // rule's class decides equality.
            if (!rule.equals(displayedFieldRule))
            {
                rule = null;
            }
        }
        return rule;    
    }

    public DisplayedFieldRule readRuleFromElement(Element element, EditorType editorType)
    {
        if (editorType == null)
            return null;
        DisplayedFieldRuleDOMReaderWriter readerWriter = getReaderWriter(editorType);
        // Types without a registered reader-writer give null, not an exception.
        if (readerWriter == null)
            return null;

        DisplayedFieldRule rule = readerWriter.read(element);
        // Swapping in the cached instance means two elements describing equal rules return the
        // same object.
        rule = this.addCachedRule(rule);
        return rule;
    }

}
