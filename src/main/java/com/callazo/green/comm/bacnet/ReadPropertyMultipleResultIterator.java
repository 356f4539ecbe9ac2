package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.api.CommException;

/**
 * A helper class to iterate over the complex data of a read property multiple (rpm)
 * The basic structure is alternating series of objid/property info and value info until
 * the end of the buffer. Use this by first calling next() to go to the first (and each subsequent) result.
 * Then call get<property/objid> to get that data (which is maintained with each call to next()
 * Then call getValueBuffer to advance the internal buffer to point to the value.
 * Important: next() will not validate whether the complex raw data is proper.
 *  getValueBuffer will only decode the first value before moving to the next item (i.e. only for multiple-value properties)
 */
public class ReadPropertyMultipleResultIterator
{

    private ASNBuffer buffer;
    private int objid = -1;
    private int propid = -1;
    private int index = -1;
    private int curReadCursor = -1;
    private int startingReadCursor = -1;
    private boolean asRaw = false;

    private boolean firstTime = true;
    private boolean done = false;
    private boolean already_performed = false;

    /**
     * With this constructor, don't do anything except initialize in preparation for next()
     * @param buffer The buffer of data after the header of a read property multiple response
     * @param asRaw True if you want to get the raw complex data value, false if you want to take the first atom
     */
    public ReadPropertyMultipleResultIterator(ASNBuffer buffer, boolean asRaw)
    {
        this.buffer = buffer;
        this.asRaw = asRaw;
        // The starting cursor is recorded so that rewind can return to the first result.
        startingReadCursor = buffer.getReadCursor();
    }

    /**
     * Create a simple iterator for a read property multiple for single-valued properties, starting from the beginning of the response
     * @param buffer The buffer to use
     */
    public ReadPropertyMultipleResultIterator(ASNBuffer buffer)
    {
        this(buffer, false);
    }

    /**
     * Is the iteration done?
     * @return true if done, false otherwise
     */
    public boolean isDone()
    {
        return done;
    }

    /**
     * Reset the move back to the beginning.
     * Only works if original buffer is intact. Does not work on ASNBuffers whose parents were cleared.
     */
    public void rewind()
    {
        // Rewinding restores the cursor and all iteration flags but not objid or propid. Those are
        // refreshed by the next call to next().
        buffer.setReadCursor(startingReadCursor);
        firstTime = true;
        done = false;
        already_performed = false;
    }

    private void decodeObjectInfo() throws CommException
    {
        objid = buffer.decodeObjectId(0);
        buffer.decodeOpen(1);
    }

    private void decodePropertyInfo() throws CommException
    {
        propid = buffer.decodeEnumerated(2);

        index = -1;
        if (buffer.isContext(3))
        {
            index = buffer.decodeUnsigned(3);
        }
    }

    /**
     * Get the next row of the result, consisting of an object/property/index structure
     * Use this function to move to the next value.
     * Note that the data is only advanced past the first value, so processeing a value is critical.
     * @return true if there was something to decode, false if nothing left (a corrupt buffer with mismatched brackets could throw an exception)
     * @throws CommException if an error occurred
     */
    public boolean next() throws CommException
    {
        // Once done is set, every later call returns false without touching the buffer.
        if (done)
        {
            return !done;
        }

        //clean up the data previous MUST have been done
        propid = -1;
        index = -1;

        // If the cursor has not moved since the last row, the caller did not consume the value.
        // Continuing would decode the value as a property tag, so this throws instead.
        if (curReadCursor == buffer.getReadCursor())
        {
            throw new IllegalStateException("Iterator did not process the buffer to advance the cursor past the original value location. Object: " +
                                            BACnet.intToDisplayString(objid) + " Property: " + propid);
        }


        if (firstTime)
        {
            firstTime = false;

            if (buffer.hasMore())
            {
                decodeObjectInfo();
                decodePropertyInfo();
            }
        }
        else
        {
            //consume any lingering cruft
            if (buffer.isClose(4))
            {
                buffer.decodeClose(4);
            }
            if (buffer.hasMore())
            {
                // Until the closing [1] tag appears, further properties belong to the same object,
                // and objid is kept.
                if (!buffer.isClose(1))
                {
                    decodePropertyInfo();
                }
                else
                {
                    buffer.decodeClose(1);
                    if (buffer.hasMore())
                    {
                        // After an object's list closes, only a context [0] object id starts a new
                        // result. Any other tag ends iteration.
                        if (!buffer.isContext(0))
                        {
                            // its gotta be this or throw the exception, but its cleaner this way
                            // because it doesn't create a flow where we exit too early
                            done = true;
                        }
                        else
                        {
                            decodeObjectInfo();
                            decodePropertyInfo();
                        }
                    }
                    else
                    {
                        done = true;
                    }
                }
            }

        }
        //the buffer is now pointing to the first element in the value (after [4])
        curReadCursor = buffer.getReadCursor();
        already_performed = false;
        return !done;
    }

    /**
     * Get the object identifier associated with the property
     * @return the object id
     */
    public int getObjectIdentifier()
    {
        return objid;
    }

    /**
     * Get the property identifier of thisvalue
     * @return The property token (int) . Not necessarily an enum in the BACnet class . Refer to properties without prop prefix, e.g. BACnet.ACTIVATION_PRIORITY
     */
    public int getPropertyIdentifier()
    {
        return propid;
    }

    /**
     * Get the index (if applicable)
     * @return the index or -1 if not available
     */
    public int getIndex()
    {
        return index;
    }

    private void initializeValue() throws BACnetException, CommException
    {
        if (buffer.isContext(4))
        {
            // In raw mode the opening [4] tag is left in the buffer, so the caller reads the whole
            // constructed value including its tags.
            if (!asRaw)
            {
                buffer.decodeOpen(4);
            }
            return;
        }
        else
        if (buffer.isContext(5))
        {
            // A context [5] tag is a per-property error result, and it is raised as an exception
            // for that row only.
            int error_reason = buffer.decodeError(5);
            throw new BACnetErrorException(error_reason);
        }
        throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "RPM Result Parsing");
    }


    /**
     * initialize the buffer to return the value if it hasn't already been done.
     * Must call this value after each next() operation to position the buffer properly.
     * @return the buffer with the buffer cursor set behing the value (to continue parsing, as you would wnat to).
     * @throws BACnetException if a response with an error was encountered in the actual data
     * @throws CommException if there was a parsing error or other fault
     */
    public ASNBuffer getValueBuffer() throws BACnetException, CommException
       {
         // Positioning happens once per row, so repeated calls do not decode the opening tag
         // twice.
         if (!already_performed)
         {
            initializeValue();
         }

         already_performed = true;
         return buffer;
     }

 }
