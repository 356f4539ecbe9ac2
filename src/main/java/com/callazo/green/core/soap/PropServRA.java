/*
 * Accepts a propagate-to-server event over SOAP, checks the caller's password against the
 * hierarchical server password, and turns the event into a CoreEventRecord tied to a local
 * location of node type 68. The record's long text is built from field codes and then resolved,
 * the short text is derived from it, and the record is added to the event service queue. Static
 * calls go through the inner PropServRAHelper, and a preset testSession replaces opening a new
 * session, so both can be substituted.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventFieldCode;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.event.PropServEvent;
import com.callazo.green.core.hierserv.HSUtil;

import java.rmi.RemoteException;

import org.apache.axis.MessageContext;
import org.jetbrains.annotations.NotNull;

public class PropServRA
    {
        /**
         * When set, this session is used instead of opening a new one, and the finally block
         * closes it after each call as well.
         */
        CoreDataSession testSession;
        /**
         * Holds the most recently built record. Each call replaces it, so the field is shared
         * across calls on one instance.
         */
        CoreEventRecord eventRecord;
        PropServRAHelper servRAHelper = new PropServRAHelper();

        public PropServRA()
        {
        }

        /**
         * Takes the password from the current Axis message context and delegates to the
         * two-argument form.
         */
        public void eventReceived(@NotNull PropServEvent pse)
                throws RemoteException
        {
            eventReceived(pse, servRAHelper.getPassword());
        }

        public void eventReceived(@NotNull PropServEvent pse, @NotNull String password)
                throws RemoteException
        {
            CoreDataSession tmpSession = null;
            try
            {
                if(testSession != null)
                    tmpSession = testSession;
                else{
                    tmpSession = CoreDataSession.open();
                }   
                
                // A wrong password stops the call before any record is built.
                String serverPass = servRAHelper.getPassword(tmpSession);
                if(!password.equals(serverPass))
                    throw new RemoteException("Invalid authentication credentials. Remote access not allowed.");        
                            
                // Record type 7 and event type 1 are fixed, and acknowledgement is always
                // required. State, criticality, category and generation time come from the event.
                eventRecord = new CoreEventRecord();
                eventRecord.setGenerationTime(pse.generationTime);
                eventRecord.setRecordType(7);
                eventRecord.setEventType(1);                
                eventRecord.setFromState(pse.fromState);
                eventRecord.setToState(pse.toState);
                eventRecord.setCritical(pse.critical);                
                eventRecord.setAckRequired(true);
                eventRecord.setTemplate("universal");
                eventRecord.setCategory(pse.alarmCategory);
                // The path must resolve to a node of type 68; any other node is rejected with a
                // RemoteException.
                CoreNode alarmLocation = tmpSession.getRoot().evalToNode(pse.systemLocationPath);
                if(alarmLocation.getNodeType() != 68)
                    throw new RemoteException("\"" + alarmLocation + "\" is not a valid hierarchical server location that can receive propagate to server events");                                
                
                long locationDbid = alarmLocation.getDbid();
                eventRecord.setEquipmentDbid(locationDbid);
                eventRecord.setSourcePath("");
                // The event text is wrapped between field codes 42 and 41 on separate lines, then
                // resolved against the session, the record and the alarm location, with no
                // event-values node.
                String eventText = EventFieldCode.getFieldCode(42) + pse.eventText + System.getProperty("line.separator") + EventFieldCode.getFieldCode(41);
                String longText = servRAHelper.resolveFieldCodes(eventText, tmpSession, eventRecord, null, alarmLocation);
                String shortText = EventAdapter.normalizeShortText(longText);
                eventRecord.setShortText(shortText);
                eventRecord.setLongText(longText);                
                servRAHelper.addEventToServiceQueue(eventRecord);                    
            }
            catch(CJException ex)
            {             
                // The CJException is logged and then rethrown as a RemoteException that carries
                // only its message.
                servRAHelper.logFault(ex);
                throw new RemoteException(ex.getMessage());
            }
            finally
            {
                if(tmpSession != null)
                    tmpSession.close();
            }
        }
        
        /**
         * Wraps the password, field-code, queue and logging calls in instance methods, so the
         * object held in servRAHelper can be swapped for a subclass.
         */
        class PropServRAHelper{ 
            String getPassword() {
                MessageContext ctx = MessageContext.getCurrentContext();
                return ctx.getPassword();
            }
            
            String getPassword(CoreDataSession session) throws CJDataValueException {
                 return HSUtil.getPassword(session);
            }
            
            String resolveFieldCodes(String eventText, CoreDataSession session, CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmLocation) {
                return EventRequestProcessor.resolveFieldCodes(eventText, session, eventRecord, eventValues, alarmLocation);
            }
            
            void addEventToServiceQueue(CoreEventRecord eventRecord) throws CJException {
                EventRequestProcessor.addEventToServiceQueue(eventRecord);
            }         
            
            void logFault(Throwable e) {
                 CJProduct.logFault("Error when logging propagate to server event", e);
            }
        }
    }
