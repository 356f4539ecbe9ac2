/*
 * Base for BACnet multi-state objects: holds the object's identity, present value, lock state,
 * state texts and status flags, and serves property reads, writes and text dumps by propid. When
 * loadProperties has enabled intrinsic alarms, every read, write and dump goes first to the alarm
 * helper, and only propids the helper does not take fall through to the switches here. Subclasses
 * supply the object type and the short name that prefixes configuration keys, and may override
 * getPresentValue, which both encoding and change notification use. Writes to present value, lock
 * and locked value notify registered listeners through OnChange. start and stop pass the server
 * lifecycle on to the alarm helper.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class MSObject implements BACnetObjectEx, ISaveRestoreObject,IChangeListenerProvider,IObjectLifecycle
{
    private int instance;
    private String objectName = "";
    private String desc = "";
    private ObjectHelper oh;

    /**
     * Local flags. When intrinsic alarms are on, getStatusFlags reports the helper's flags instead
     * and these are not read.
     */
    private boolean[] status_flags = new boolean[] { false, false, false, false };
    private EventStateValues event_state = EventStateValues.NORMAL;

    private boolean out_of_service = false;

    /**
     * Value used while unlocked. A lock makes getPresentValue return locked_value without touching
     * this field.
     */
    private int present_value = 0;
    private int locked_value = 0;
    private boolean locked = false;
    /**
     * Kept equal to state_text's size when state text is supported and the list exists. Otherwise
     * it stands alone and can be written directly.
     */
    private int number_of_states = 3;
    private List<String> state_text=null;
    private boolean supports_state_text = false;
    private boolean supports_intrinsic_alarms = false;
    /**
     * Set only by loadProperties, together with supports_intrinsic_alarms. Every use is guarded by
     * that flag because the field stays null otherwise.
     */
    private AlarmHelper intrinsic = null;

    public MSObject(int instance)
    {
        this.instance = instance;
        // getShortName is abstract and is called here during construction, before subclass field
        // initializers run, so implementations must not depend on their own instance fields.
        this.oh = new ObjectHelper(this, this.getShortName(), instance);
    }

    public void setObjectName(String name) {this.objectName=name;}
    public void setDescription(String val) {this.desc=val;}

    public abstract int getObjectType();

    public int getInstance() {return this.instance;}

    public boolean getLocked() { return locked; }
    public Integer getLockedValue() { return locked_value; }
    public Integer getPresentValue() { if (locked) return locked_value; return present_value; }
    public boolean[] getStatusFlags() {
        if (supports_intrinsic_alarms)
        {
            return intrinsic.getStatusFlags();
        }
        return status_flags;
    }

    public int getObjid() { return BACnet.makeObjid(getObjectType(), instance); }


    public String getName() { return objectName; }

    private int[] requiredPropidArray= new int[]
    {
        BACnet.PROPID_OBJECT_IDENTIFIER,  // object-identifier
        BACnet.PROPID_OBJECT_NAME,  // object-name
        BACnet.PROPID_OBJECT_TYPE,  // object-type
        BACnet.PROPID_PROPERTY_LIST, // property-list
        BACnet.PROPID_PRESENT_VALUE,  // present-value
        BACnet.PROPID_STATUS_FLAGS, // status-flags
        BACnet.PROPID_EVENT_STATE,  // event-state
        BACnet.PROPID_OUT_OF_SERVICE,  // out-of-service
        BACnet.PROPID_NUMBER_OF_STATES,  // number-of-states
    };
    /**
     * Uses the overridable getters, so a subclass that replaces getRequiredPropids also changes
     * the full list.
     */
    public int[] getAllPropids() { return BACnet.concatArrays(getRequiredPropids(),getOptionalPropids()); }
    public int[] getRequiredPropids() { return requiredPropidArray; }

    private int[] optionalPropidArray= new int[]
    {
        BACnet.PROPID_DESCRIPTION,   // description
        BACnet.PROPID_LOCKED, // lock flag
        BACnet.PROPID_LOCKED_VALUE  // locked value
    };

    /**
     * Built on every call because the result depends on flags set by loadProperties. The order is:
     * state-text (110) if supported, then the helper's propids, then description, locked and
     * locked value.
     */
    public int[] getOptionalPropids()
    {
        int [] mylist = new int[0];
        if (supports_state_text)
        {
            mylist = BACnet.concatArrays(mylist, new int[]{110});
        }
        if (supports_intrinsic_alarms)
        {
            mylist = BACnet.concatArrays(mylist, intrinsic.getOptionalPropids());
        }
        mylist = BACnet.concatArrays(mylist, optionalPropidArray);
        return mylist;
    }

    /**
     * The helper is asked first; if it claims the propid, nothing else runs. Only state-text and
     * property-list accept an index other than -1. For any other propid, the check after the
     * switch raises property-is-not-an-array.
     */
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
        boolean processed=false;
        if (supports_intrinsic_alarms)
        {
            processed = intrinsic.encodeProperty(p, propid, index);
            if (processed)
                return;
        }
        switch (propid)
        {
        case BACnet.PROPID_OBJECT_IDENTIFIER:  p.encodeObjectId(-1, getObjid()); break;
        case BACnet.PROPID_OBJECT_NAME:  p.encodeCharacterString(-1, objectName, (byte)0); break;
        case BACnet.PROPID_OBJECT_TYPE:  p.encodeEnumerated(-1, this.getObjectType()); break;
        case BACnet.PROPID_DESCRIPTION:  p.encodeCharacterString(-1, desc, (byte)0); break;
        case BACnet.PROPID_PRESENT_VALUE:  p.encodeUnsigned(-1, getPresentValue()); break;
        case BACnet.PROPID_STATUS_FLAGS: p.getAsnBuffer().encodeBitString(-1, this.getStatusFlags()); break;
        case BACnet.PROPID_EVENT_STATE:  p.encodeEnumerated(-1, event_state.ordinal()); break;
        case BACnet.PROPID_OUT_OF_SERVICE:
                p.encodeBoolean(-1, out_of_service);
                break;
        case BACnet.PROPID_PROPERTY_LIST:
        {
            oh.encodePropertyListProperty(p, index);
            break;
        }
        case BACnet.PROPID_NUMBER_OF_STATES:
            // With state text, the count is refreshed from the list so the two cannot disagree on
            // the wire. For example, three texts encode 3 even if number_of_states held 4.
            if (supports_state_text)
            {
                number_of_states =  (state_text==null)?number_of_states:state_text.size();
            }
            p.encodeUnsigned(-1, number_of_states);
            break;
        case BACnet.PROPID_STATE_TEXT: // state-text
            if (supports_state_text)
            {
                if (index == 0)
                {
                    p.encodeUnsigned(-1, (state_text==null)?0:state_text.size());
                }
                else if (state_text==null)
                {
                    p.encodeNull(-1);
                }
                else
                {
                    if (index == -1)
                    {
                        for (String text : state_text)
                        {
                            p.encodeCharacterString(-1, text, (byte)0);
                        }
                    }
                    else
                    {
                        if (index < 1 || index > state_text.size())
                            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
                        p.encodeCharacterString(-1, state_text.get(index-1), (byte)0 );
                    }
                }
            }
            else
            {
                // Objects without state-text support report it as an unknown property.
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
            }
            break;
        case BACnet.PROPID_LOCKED:
                p.encodeBoolean(-1, locked);
            break;
        case BACnet.PROPID_LOCKED_VALUE:
                p.encodeUnsigned(-1, locked_value);
            break;
        default:
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
        }
        if (index != -1 && propid != BACnet.PROPID_STATE_TEXT && propid != BACnet.PROPID_PROPERTY_LIST)
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
        }
    }

    /**
     * Builds a new list of exactly val entries. Existing texts are copied by position, and new
     * slots are named by their 1-based number. For example, [Off,On] resized to 3 gives
     * [Off,On,3], and resized to 1 gives [Off]. Does nothing when state text is unsupported.
     */
    private void resizeStateText(int val)
    {
        if (supports_state_text)
        {
            List<String> newstate_text = new ArrayList<String>(val);
            int i;
            for (i=0;i<val;i++)
            {
                if (state_text != null && state_text.size()>i)
                    newstate_text.add(state_text.get(i));
                else
                    newstate_text.add (""+(i+1));
            }
            if (state_text != null)
            {
                state_text.clear();
            }
            state_text = newstate_text;
        }
    }

    /**
     * Uses the same order as encodeProperty: the helper first. Only number-of-states, object-name,
     * present-value, state-text, locked and locked-value are writable here. Other advertised
     * propids get write-access-denied and unknown ones get unknown-property. Only state-text
     * accepts an index other than -1.
     */
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority)  throws CommException
    {
        if (this.supports_intrinsic_alarms)
        {
            boolean processed = intrinsic.decodeProperty(p, propid, index, priority);

            if (processed)
                return;
        }
        switch (propid)
        {
        case BACnet.PROPID_NUMBER_OF_STATES:
            number_of_states = p.decodeUnsigned(-1);
            // Keeps the state texts sized to the new count.
            resizeStateText(number_of_states);
            break;
        case BACnet.PROPID_OBJECT_NAME:
            this.objectName = p.decodeCharacterString(-1);
            break;
        case BACnet.PROPID_PRESENT_VALUE:
            int new_value = p.decodeUnsigned(-1);
            if (new_value != present_value)
            {
                present_value = new_value;
            }
            // A write at priority 9 stores the value without notifying listeners. Every other
            // priority, including the -1 used by restore, triggers OnChange with the effective
            // value, which is the locked value while locked.
            if (priority != 9)
            {
                OnChange(BACnet.PROPID_PRESENT_VALUE,getPresentValue(),getStatusFlags());
            }
            break;
        case BACnet.PROPID_STATE_TEXT:
            if (index == 0)
            {
                int val = p.decodeUnsigned(-1);
                resizeStateText(val);
            }
            else
                if (index == -1)
                {
                    // A whole-array write replaces the list with texts read until the buffer ends
                    // or closing context tag 3 is reached.
                    state_text = new ArrayList<String>();
                    while (p.hasMore() && !p.isClose(3))
                    {
                        String text = p.decodeCharacterString(-1);
                        state_text.add(text);
                    }
                }
                else
                {
                    if (index < 1 || index > state_text.size())
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null, -1, getObjid(), propid, index, -1);
                    String text = p.decodeCharacterString(-1);
                    state_text.set(index-1, text);
                }
            // Any state-text write resets the count to the list's new size.
            number_of_states = state_text.size();
            break;
        case BACnet.PROPID_LOCKED:
            locked = p.decodeBoolean(-1);
            // The third status flag mirrors the lock. Listeners are told because the effective
            // present value may switch between present_value and locked_value.
            status_flags[2]=locked;
            OnChange(BACnet.PROPID_PRESENT_VALUE,getPresentValue(),getStatusFlags());
            break;
        case BACnet.PROPID_LOCKED_VALUE:
            locked_value = p.decodeUnsigned(-1);
            // Only a locked object's effective value changes, so notification is skipped while
            // unlocked.
            if (locked)
            {
                OnChange(BACnet.PROPID_PRESENT_VALUE,getPresentValue(),getStatusFlags());
            }
            break;
        default:
            // Separates read-only propids the object does advertise from ones it does not know.
            if (oh.propertySupported(propid))
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, getObjid(), propid, index, -1);
            else
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, getObjid(), propid, index, -1);
        }
        if (index != -1 && propid != BACnet.PROPID_STATE_TEXT)
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
        }
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException
    {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException
    {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index)
    {
        String value="";
        if (supports_intrinsic_alarms)
        {
            value=intrinsic.tsProperty(propid, index);
        }
        // A non-empty result from the helper wins; an empty one falls through to the local switch.
        if (!value.isEmpty())
            return value;
        switch (propid)
        {
        case BACnet.PROPID_OBJECT_IDENTIFIER: return BACnetDebug.tsObjid(getObjid());
        case BACnet.PROPID_OBJECT_NAME: return objectName;
        case BACnet.PROPID_OBJECT_TYPE: return BACnetDebug.tsObjType(getObjectType());
        case BACnet.PROPID_DESCRIPTION: return desc;
        case BACnet.PROPID_PRESENT_VALUE: return ""+ getPresentValue();
        case BACnet.PROPID_EVENT_STATE: return BACnetDebug.tsEventState(event_state.ordinal());
        case BACnet.PROPID_OUT_OF_SERVICE: return Boolean.toString(out_of_service);
        case BACnet.PROPID_LOCKED: return ""+locked;
        case BACnet.PROPID_LOCKED_VALUE: return ""+locked_value;
        case BACnet.PROPID_STATUS_FLAGS: return ""+this.getStatusFlags();
        default: return "(unknown property)";
        }
    }

    public abstract String getShortName();

    /**
     * Keys are built as shortName.instance.suffix, e.g. MSO.5.name for instance 5 of a subclass
     * whose short name is MSO. A non-empty state-text_str value both enables state text and
     * supplies the texts. Failing that, a non-empty state-text key enables it without loading any
     * texts. A non-empty supports_alarms value, whatever its content, creates a fresh
     * MSAlarmHelper.
     */
    public void loadProperties(Properties p)
    {
        objectName = p.getProperty(getShortName() + "." + instance + ".name", "");
        String property_value = p.getProperty(getShortName() + "." + instance + ".state-text_str", "");
        if (property_value != null && !property_value.isEmpty())
        {
            supports_state_text=true;
            state_text = this.parseStateText(property_value);
        }
        else
        {
            supports_state_text = false;
        }
        if (supports_state_text==false)
        {
            String pvalue = p.getProperty(getShortName() + "." + instance + ".state-text", "");
            if (pvalue == null || pvalue.isEmpty())
            {
                supports_state_text=false;
            }
            else
            {
                supports_state_text=true;
            }
        }
        property_value = p.getProperty(getShortName() + "." + instance + ".supports_alarms", "");

        if (property_value != null && !property_value.isEmpty())
        {
            supports_intrinsic_alarms=true;
            intrinsic = new MSAlarmHelper(this);

        }
        else
        {
            supports_intrinsic_alarms = false;
        }
    }

    /**
     * A value containing a colon yields an empty list. Otherwise braces, double quotes, commas and
     * spaces all split tokens, so {"Off","On"} gives [Off, On], and a single text cannot contain a
     * space.
     */
    private List<String> parseStateText(String value)
    {
        if (value.contains(":"))
        {
            return Collections.emptyList();
        }

        StringTokenizer toks = new StringTokenizer(value, "{}\", ");
        List<String> newstate_text = new ArrayList<String>(toks.countTokens());

        while (toks.hasMoreTokens())
        {
            String tok = toks.nextToken();
            newstate_text.add (tok);
        }

        return newstate_text;
    }

    /**
     * Only present value and status flags can be monitored; any other propid throws.
     */
    public Object getProperty(int property)
        throws CJException
    {
        switch(property)
        {
            case BACnet.PROPID_PRESENT_VALUE:
                return getPresentValue ();
            case BACnet.PROPID_STATUS_FLAGS:
                return getStatusFlags();
            default:
                throw new CJException ("Monitoring is not support for property: "+
                    BACnetDebug.tsPropid(property)+" ("+property+")");
        }
    }

    public void saveObject(Properties props)
    {
        oh.saveObjectHelper(props);
    }

    public void restoreObject(Properties props)
    {
        oh.restoreObjectHelper(props);
    }
    /**
     * Restore first tries the normal write path with index -1 and priority -1. If that throws,
     * read-only propids are set directly, with the helper asked first. Identifier, type and
     * priority array are accepted and ignored; other propids are only reported on standard output.
     */
    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
        try
        {
            decodeProperty(pkt, pid, -1, -1);
        }
        catch(CommException e)
        {
            if (supports_intrinsic_alarms)
            {
                boolean processed = intrinsic.decodePropertyRestore(pkt, pid);
                if (processed)
                    return;
            }
            switch (pid)
            {

            case BACnet.PROPID_DESCRIPTION:
                desc = pkt.decodeCharacterString(-1);
                break;
            case BACnet.PROPID_OUT_OF_SERVICE:
                out_of_service = pkt.decodeBoolean(-1);
                break;
            case BACnet.PROPID_EVENT_STATE:
                int val = pkt.decodeEnumerated(-1);
                // The decoded number is used as an EventStateValues ordinal, matching how
                // encodeProperty writes it, so the enum constants must stay in wire order.
                event_state = EventStateValues.values()[val];
                break;
            case BACnet.PROPID_OBJECT_IDENTIFIER:
                break;
            case BACnet.PROPID_OBJECT_TYPE:
                break;
            case BACnet.PROPID_PRIORITY_ARRAY:
                break;
            case BACnet.PROPID_STATUS_FLAGS:
                status_flags = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                break;
            default:
                System.out.println("Property " + pid + " is not restored at this time.");
            }
        }
    }

    private List<IObjectChangeListener> listeners = new ArrayList<>();
    /**
     * A newly added listener triggers an immediate notification of the current value. That
     * notification goes to every registered listener, not only the new one. Adding a listener that
     * is already present does nothing.
     */
    public void registerListener(IObjectChangeListener listener) {
        if (!listeners.contains(listener)){
            listeners.add(listener);
            OnChange(BACnet.PROPID_PRESENT_VALUE, getPresentValue(), getStatusFlags());
        }
    }
    public void unregisterListener(IObjectChangeListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }
    /**
     * Listeners are called in registration order, synchronously on the caller's thread.
     */
    protected void OnChange(int propid, Object value, boolean[] sf) {
        for(final IObjectChangeListener l : listeners) {
            l.onChange(this, propid, value, sf);
        }
    }
    public void start(BACnetServer server)
    {
        if (supports_intrinsic_alarms)
        {
            intrinsic.start(server);
        }
    }
    public void stop()
    {
        if (supports_intrinsic_alarms)
        {
            intrinsic.stop();
        }
    }
    public @Override String toString() {return this.objectName;}
}
