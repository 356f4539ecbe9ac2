/*
 * Executes a create-object request for file objects. The object specifier and the optional list of
 * initial values are decoded from a clone of the request. A file object is built from them in the
 * folder set by setFilePath and added to the device's local objects, and its object identifier is
 * returned in the response. Requests for any other object type are refused with an error before
 * the initial values are read.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateObjectServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(CreateObjectServiceExecute.class);   
    /**
     * Folder that new file objects are created in and that isInFileFolder checks names against;
     * the empty default resolves to the process working directory.
     */
    private String filePath = "";

    public void setFilePath(String path)
    {
        filePath = path;
    }
    @Override
    public void execute(BACnetServer server, BACnetPacket request) throws CommException
    {
        BACnetPacket packet = (BACnetPacket) request.clone();
        int objtype = -1;
        int  instance=-1;
        int  objid=-1;
        packet.decodeOpen(0);
        if(packet.isContext(0))
        {
            objtype=packet.decodeEnumerated(0);			
        }
        else
        if(packet.isContext(1))
        {
            int useobjid=packet.decodeObjectId(1);
            objtype = BACnet.getObjidType(useobjid);
            instance= BACnet.getObjidInstance(useobjid);			
        }
        else
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expecting context 0 or 1 for create object service");
        
        packet.decodeClose(0);
        
        IBACnetObject object=null;
        if(!isCreateObjectSupported(objtype))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, 
                    BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "create object not supported for this object type", -1, -1, -1, -1, -1);
        if(instance == -1)
            instance = getNextInstance(server.getDevice(),objtype);
        Map<Integer,String> propValues=new HashMap<Integer,String>();
        int propid;
        // The initial values list is optional; without it the file gets the default name and size
        // and no modification date.
        if(packet.isContext(1))
        {
            packet.decodeOpen(1);
            while(!packet.isClose(1))
            {
                String value="";
                propid=packet.decodeEnumerated(0);
                // The array index and, further down, the priority are read only to move past them
                // and are not used.
                if(packet.isContext(1))
                    packet.decodeUnsigned(1);
                // When the tag-type check passes, the value is a constructed sequence up to
                // closing tag 2. For the modification date, the date and time pair becomes
                // milliseconds as text. For other properties, each element is decoded to text and
                // appended with no separator.
                if(packet.isContext(2) && packet.isTagType((byte) 100))
                {
                    packet.decodeOpen(2);
                    value="";
                    while(!packet.isClose(2))
                    {
                        if (propid == BACnet.PROPID_MODIFICATION_DATE) // local date in case of modification date
                        {
                            byte[] date = packet.decodeDate(-1);
                            byte[] time = packet.decodeTime(-1);
                            CJTimeStamp ts = new CJTimeStamp();
                            ts.fromASN(date, time);
                            value = Long.toString(ts.getDate().getTime());
                        }
                        else
                        value= value + packet.decodeAnyIntoString(-1);
                    }
                    packet.decodeClose(2);                    
                }
                else
                {
                    value = packet.decodeAnyIntoString(2);
                }
                if(packet.isContext(3))
                    packet.decodeUnsigned(3);
                // A property listed twice keeps its last value.
                propValues.put(propid, value);
            }
            packet.decodeClose(1);
        }
        if(objtype == BACnet.OBJTYPE_FILE)
        {
            // A given name must stay inside the folder; with no name the check is skipped and
            // createFileObject uses its default.
            if(propValues.containsKey(77) && !isInFileFolder(propValues.get(77)))
                throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                        BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "invalid file name for create object", -1, -1, -1, -1, -1);
            IBACnetObject newObject = createFileObject(instance,propValues);
            server.getDevice().addLocalObject(newObject);
            objid = newObject.getObjid();
        }
        sendResult(server,packet,objid);

    }
    /**
     * Returns one more than the highest instance of that type in the local object table, whose
     * entries are object identifiers held as strings. E.g. file instances 3 and 7 give 8, and none
     * give 1, so instance 0 is never chosen.
     */
    private int getNextInstance(BACnetDevice device,int objType)
    {
         List objTable = device.getLocalObjectTable();
         int maxInstance = 0;      
         for(int i=0;i<objTable.size();i++)
         {
             String objidstr = (String)objTable.get(i);
             int id = BACnet.stringToInt(objidstr);
             int type = BACnet.getObjidType(id);
             if(type == objType)
             {
                 int newInstance = BACnet.getObjidInstance(id);
                 if(newInstance > maxInstance)
                     maxInstance = newInstance;
             }
         }
         return maxInstance+1;
    }
    /**
     * Resolves the name against the absolute, normalized folder and accepts it only when the
     * result lies strictly below the folder. E.g. with folder /data/files, sub/a.txt passes, while
     * ../x normalizes to /data/x and is refused. The folder itself, absolute names outside it and
     * strings that are not valid paths are refused too.
     */
    private boolean isInFileFolder(String name)
    {
        if(name == null)
            return false;
        try
        {
            Path base = Paths.get(filePath).toAbsolutePath().normalize();
            Path target = base.resolve(name).normalize();
            return !target.equals(base) && target.startsWith(base);
        }
        catch(InvalidPathException e)
        {
            return false;
        }
    }
    private boolean isCreateObjectSupported(int objType)
    {
        if(objType == BACnet.OBJTYPE_FILE)
            return true;
        return false;
    }
    /**
     * Size and date are parsed from the text decoded earlier. A size that is not a plain integer
     * makes parseInt throw NumberFormatException out of execute, and a date of 0 is not set on the
     * object.
     */
    private IBACnetObject createFileObject(int instance,Map<Integer, String> propValues)
    {
        String name = "xxx";
        int size = 0;
        long mod_date = 0;
        if(propValues.containsKey(77))
            name =propValues.get(77);
        if(propValues.containsKey(42))
            size = Integer.parseInt(propValues.get(42));
        if(propValues.containsKey(71))
            mod_date = Long.parseLong(propValues.get(71));
        FileObject newObject = new FileObject(filePath,name,instance);
        newObject.getObjid();
        newObject.setFileSize(size);
        if(mod_date != 0)
            newObject.setModification_date(mod_date);
        newObject.start();
        return newObject;
    }
    
    private void sendResult(BACnetServer server, BACnetPacket packet,int result) throws CommException
    {
        BACnetPacket response = packet.createResponsePacket();
        response.resetWritePointers();

        response.setServiceChoice(packet.receivedServiceChoice);
        response.encodeObjectId(-1, result);
        server.confirmed_response(response,(byte) 48);
    }  
}
