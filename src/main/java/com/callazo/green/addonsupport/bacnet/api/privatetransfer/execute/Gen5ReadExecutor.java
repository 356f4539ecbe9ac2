/*
 * Answers a confirmed private transfer read. execute decodes the request into Gen5ResultData,
 * settles which read requests apply, fills in property values and encodes the reply. A request
 * either carries its own list of paths with property references, or carries an identifier that
 * selects a list stored earlier in savedRequests. When the save flag is set on a fresh list, that
 * list is stored under a new identifier, which is echoed back in the reply. buildResponses turns
 * each request_format into a response_format that shares the same PropertyRef objects, filling in
 * their values. encodeResults then walks those objects to write the reply and appends the
 * controller's par_stamp.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * Executor for Read service for Gen5
 *
 */

public class Gen5ReadExecutor implements ConfirmedPrivateTransferExecutor {

    /**
     * Service number that getPrivateTransferNumber reports, so the dispatcher routes this private
     * transfer to this executor.
     */
    public final static int GEN5_READ_SERVICE = 20;

    /**
     * Used only by buildResponses, to list the properties of a target when a request names none.
     */
    CustomCommHandler commHandler;

    /**
     * Per-instance store of request lists, keyed by the identifier from saveRequests and looked up
     * again by getSavedRequests.
     */
    Map<Integer, List<request_format>> savedRequests = new TreeMap<>();


    /**
     * Create new Gen5ReadExecutor given a CustomCommHandler,
     * used to list the available properties of a target object.
     * @param commHandler
     */
    public Gen5ReadExecutor(CustomCommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public int getPrivateTransferNumber() {
        return GEN5_READ_SERVICE;
    }


    @Override
    public void execute(BACnetServer server, BACnetServiceRequest request, BACnetConfirmedServiceResponse response) {

        System.out.println("In execute (Gen5 Read) ...");

        // decoded Gen5 private transfer service request
        ServiceDecoder decoder = request.getDecoder();

        Gen5ResultData result_data;

        // A malformed request is answered with a reject (invalidTag), and nothing else is sent for
        // it.
        try {
            result_data = decodeRequest(decoder);
        } catch (EncodeDecodeException ex) {
            System.out.println("Decoding error: " + ex.getMessage());
            response.sendReject(RejectReasons.invalidTag);
            return;
        }
        if (result_data == null) return;

        // An identifier from context 3 takes priority over the save flag. An unknown identifier
        // yields an empty list, which encodeResults answers with an inconsistentParameters error.
        // Saved lists are shared objects, so the values filled in now stay attached to them until
        // the next lookup overwrites them.
        if (result_data.read_request_identifier != -1) {
            // we have a request identifier, so we have to look up the data gathered previously.
            result_data.requests = getSavedRequests(result_data.read_request_identifier);
        } else if (result_data.save_request) {
            // we are saving the request
            result_data.read_request_identifier = saveRequests(result_data.requests);
        }

        System.out.println(result_data.read_request_identifier + ": " + result_data.requests.size() + ": " + result_data.requests.toString());

        // build responses: this means retieving the values of each property, and
        // generating a response_format for each of the requests.
        List<response_format> responses = buildResponses(result_data.requests);

        // send results
        sendResult(response, result_data.cp_number, responses, result_data.read_request_identifier);
    }

    /**
     *
     * Private class used to hold request data
     *
     */
    private static class Gen5ResultData {
        List<request_format> requests = new ArrayList<request_format>(1);
        boolean save_request = false;
        /**
         * -1 means no identifier was received or assigned. Any other value is written back in the
         * reply.
         */
        int read_request_identifier = -1;
        /**
         * Becomes the first element of every binary group path and the prefix of every expanded
         * path string.
         */
        int cp_number = 0;
    }

    /**
     * Decode the request.
     */
    private Gen5ResultData decodeRequest (ServiceDecoder decoder)
        throws EncodeDecodeException {

        // This local list replaces result_data.requests at the end, so a request using context 3
        // or 4 leaves the list empty.
        List<request_format> requests = new ArrayList<request_format>(1);

        Gen5ResultData result_data = new Gen5ResultData();

        // decode service request, pulling out list of read requests.
        result_data.cp_number = decoder.forContext(0).unsignedAsInt();
        // The save flag is optional and stays false when absent.
        if (decoder.isContext(1)) {
            result_data.save_request = decoder.forContext(1).bool().getValue();
        }
        // Contexts 2, 3 and 4 are alternatives checked in that order, and only the first one
        // present is read. If none is present, the request list stays empty.
        if (decoder.isContext(2)) {
            decoder.forContext(2).open();
            while (!decoder.isClose()) {

                GroupPath pgroup_path = new GroupPath();
                String pgroup_path_str = "";
                List<PropertyRef> properties = new ArrayList<PropertyRef>();
                // Every binary path starts with cp_number. For example, cp 3 followed by elements
                // 1 and 4 gives [3,1,4]; encodeResults drops that first element again.
                pgroup_path.add(result_data.cp_number);

                // read group path is available, use that
                if (decoder.isContext(0)) {
                    decoder.forContext(0).open();
                    while (!decoder.isClose()) {
                        pgroup_path.add(decoder.unsignedAsInt());
                    }
                    decoder.close();
                } // otherwise, use the expanded path
                else if (decoder.isContext(1)) {
                    // The expanded path is read only when no binary path came first. An empty
                    // string here ends up in the binary branch below, with a path of just
                    // [cp_number].
                    pgroup_path_str = decoder.forContext(1).string().getValue();
                }

                // An absent or empty property list leaves properties empty, and buildResponses
                // later fills it from the handler.
                if (decoder.isContext(2)) {
                    decoder.forContext(2).open();
                    while (!decoder.isClose()) {
                        // Tag type 2, the BACnet unsigned application tag, gives a numeric
                        // property identifier; any other tag is read as a character string name.
                        if (decoder.getNextTagType() == 2) {
                            int pid = decoder.unsignedAsInt();
                            properties.add(new PropertyRef(pid));
                        }
                        else {
                            String name = decoder.string().getValue();
                            properties.add(new PropertyRef(name));
                        }
                    }
                    decoder.close();
                }

                if (pgroup_path_str.isEmpty()) {
                    requests.add(new request_format(pgroup_path, properties));
                }
                else {
                    // For an expanded path, only cp_number (the first path element) is kept
                    // alongside the string.
                    requests.add(new request_format(pgroup_path.path.get(0), pgroup_path_str, properties));
                }
            }
            decoder.close();
        }
        else if (decoder.isContext(3)) {
            result_data.read_request_identifier = decoder.forContext(3).unsignedAsInt();
        }
        else if (decoder.isContext(4)) {
            // The group type is read only to advance the decoder. Because requests stays empty,
            // the reply is the inconsistentParameters error.
            decoder.forContext(4).enumeratedAsInt();
            System.out.println("Group Type Usage has not been implemented.  Response will be empty.");
        }
        result_data.requests = requests;
        return result_data;
    }

    /**
     *
     * Encode the results using the Message Builders and send them.
     *
     */
    private void sendResult(BACnetConfirmedServiceResponse response,
                            int cp_number,
                            List<response_format> resultdata,
                            int read_request_identifier) {
        // Encoding failures become a services/internalError error, and any other exception becomes
        // an abort with reason other.
        try {
            ServiceMessageBuilder result = response.createResponse();
            result = encodeResults(result, resultdata, read_request_identifier, cp_number);
            result.send();
        } catch (EncodeDecodeException e) {
            response.sendError(ErrorClasses.services, ErrorCodes.internalError);
        } catch (Exception e) {
            response.sendAbort(AbortReasons.other);
        }
    }

    /**
     * A success reply is an outer context 0 holding three parts: a context 0 list of results, an
     * optional context 1 identifier and a context 2 par_stamp. Each result holds a path, then
     * either a context 1 list of property/value pairs or a context 2 error.
     */
    private ServiceMessageBuilder encodeResults(ServiceMessageBuilder result,
                                                List<response_format> resultdata,
                                                int read_request_identifier,
                                                int cp_number)
        throws EncodeDecodeException {
        boolean inError = false;
        // With no results at all, only a context 1 error is sent, and no par_stamp is read.
        if (resultdata.isEmpty()) {
            result.forContext(1)
                    .open()
                    .enumeratedAsInt(ErrorClasses.property.getId())
                    .enumeratedAsInt(ErrorCodes.inconsistentParameters.getId())
                    .close()
            ;
        } else {
            result.forContext(0).open();
            if (inError) {
                result.forContext(1)
                        .open()
                        .enumeratedAsInt(ErrorClasses.property.getId())
                        .enumeratedAsInt(ErrorCodes.inconsistentParameters.getId())
                        .close()
                ;
            } else {

                ////////////////////////////
                // send data
                ////////////////////////////
                result.forContext(0).open();
                for (response_format resp : resultdata) {
                    if (resp.isBinaryPathUsed()) {
                        result.forContext(0).open();
                        // Starts at index 1, so the cp_number prefix added during decoding is not
                        // echoed.
                        for (int i = 1; i < resp.group_path.path.size(); i++) {
                            result.unsignedAsInt(resp.group_path.path.get(i));
                        }
                        result.close();
                    } else {
                        result.forContext(1).stringAsString(resp.exp_path);
                    }
                    // A request with no property references gets a single unknownProperty error in
                    // place of a value list.
                    if (resp.values == null || resp.values.isEmpty()) {
                        result
                                .forContext(2)
                                .open()
                                .enumeratedAsInt(ErrorClasses.property.getId())
                                .enumeratedAsInt(ErrorCodes.unknownProperty.getId())
                                .close()
                        ;
                    } else {
                        result.forContext(1).open();
                        for (PropertyRef valpair : resp.values) {
                            result.forContext(0).open();
                            // A pid of -1 marks a reference by name.
                            if (valpair.pid != -1) {
                                result.unsignedAsInt(valpair.pid);
                            } else {
                                result.stringAsString(valpair.name);
                            }
                            result.close();
                            // A missing value turns into an unknownProperty error for that
                            // property alone; the other pairs are still encoded.
                            if (valpair.value == null) {
                                result
                                        .forContext(2)
                                        .open()
                                        .enumeratedAsInt(ErrorClasses.property.getId())
                                        .enumeratedAsInt(ErrorCodes.unknownProperty.getId())
                                        .close()
                                ;
                            } else {
                                result.forContext(1).open();
                                result.anyPrimitive(valpair.value);
                                result.close();
                            }
                        }
                        result.close();
                    }
                }
                result.close();

                ////////////////////////////
                // send (optional) request
                ////////////////////////////
                if (read_request_identifier != -1) {
                    result.forContext(1).unsignedAsInt(read_request_identifier);
                }
                // par_stamp is looked up afresh each time a success reply is built.
                long par_stamp = readParstamp(cp_number);
                result.forContext(2).unsignedAsLong(par_stamp);
            }
            result.close();
        }
        return result;
    }

    /**
     * Read the par_stamp of the controller.
     */
    private long readParstamp(int cp_number) {
        PropertyRef parStamp_pref = readParstampRef(cp_number);
        BACnetAny value = parStamp_pref.value;
        long par_stamp = 0;
        // A value of any other type yields 0.
        if (value instanceof BACnetUnsigned) {
            par_stamp = ((BACnetUnsigned) value).asLong();
        }
        return par_stamp;
    }

    private PropertyRef readParstampRef(int cp_number) {

        // look for par_stamp
        String path = cp_number + "/";
        PropertyRef parstamp_pref = new PropertyRef("par_stamp");
        path += "program/";
        BACnetAny value;
        try {
            value = lookupAndGetResult(path, parstamp_pref);
        } catch (Exception e) {
            System.out.println("par_stamp not found in properties file of device.  Add " + path
                                + parstamp_pref.toString()
                                + " to resolve."
                    );
            value = new BACnetUnsigned(0); // default value
        }
        parstamp_pref.setValue(value);
        return parstamp_pref;
    }

    /**
     * Used to hold either a PropertyID or name
     */
    private static class PropertyRef {

        /**
         * Stays -1 when the reference is by name; toString and encodeResults both test this value
         * to choose between number and name.
         */
        int pid = -1;
        String name = "";
        BACnetAny value; // value of property

        public PropertyRef (String name) { this.name = name; }
        public PropertyRef (int pid) { this.pid = pid; }
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (pid != -1) { sb.append("<").append(pid).append(">"); }
            else { sb.append(name); }
            return sb.toString();
        }
        public void setValue(BACnetAny value) {this.value = value;}
    }

    /**
     *
     * Class to hold a Group Path in the Gen5 system.
     *
     */
    private static class GroupPath {
        List<Integer> path;
        public GroupPath() { path = new ArrayList<Integer>(); }
        public GroupPath(List path) { this.path = path; }
        public void add(Integer item) { path.add(item); }
        /**
         * Elements are joined with no separator, so [3,1,4] gives "314". This string is what the
         * handler and lookups receive as the path.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();;
            if (path == null) return "";
            for (int item : path) {
                sb.append(item);
            }
            return sb.toString();
        }
    }

    /**
     * class used to hold request format
     */
    private static class request_format {
        GroupPath path;
        String exp_path = "";
        /**
         * Meaningful only for expanded paths. Binary-path requests leave it at 1 and carry
         * cp_number as their first path element instead.
         */
        int cp_number = 1;
        List<PropertyRef> properties;
        public request_format(int cp_number, String exp_path, List properties) { this.cp_number = cp_number; this.exp_path = exp_path; this.properties = properties; }
        public request_format(GroupPath path, List properties) { this.path = path; this.properties = properties; }
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (path != null) { sb.append(path); }
            else { sb.append(cp_number).append("/").append(exp_path).append("."); }
            sb.append(properties);
            return sb.toString();
        }
        /**
         * For example, cp_number 3 with exp_path "ahu" gives "3/ahu.".
         */
        public String getPathStr() {
            if (path==null) {
                StringBuilder sb = new StringBuilder();
                sb.append(cp_number).append("/").append(exp_path).append(".");
                return sb.toString();
            }
            return path.toString();
        }
        /**
         * A request uses the binary path exactly when a GroupPath was given; otherwise exp_path
         * applies.
         */
        public boolean isBinaryPathUsed() { return (path!=null); }
    }

    /**
     * class used to hold response format
     */
    private static class response_format {
        GroupPath group_path;
        String exp_path = "";
        List<PropertyRef> values;
        public response_format(GroupPath path, List values) { group_path = path; this.values = values; }
        public response_format(String exp_path, List values) { this.exp_path = exp_path; this.values = values; }
        /**
         * Mirrors request_format, so encodeResults writes the same kind of path it received.
         */
        public boolean isBinaryPathUsed() { return (group_path!=null); }
    }

    // current global read request number
    private static int global_read_request = 0;
    /**
     * Keys run from 1 to 998, then 0, then repeat. The counter is static and put overwrites, so
     * the 1000th save reuses key 1 and replaces the list stored there.
     */
    private synchronized int getReadKey () { global_read_request = (global_read_request + 1) % 999 ; return global_read_request;  }

    /**
     *
     * Save the inputted requests, generating a request identifier
     *
     * @param requests
     * @return read_request_identifier
     */
    private int saveRequests(List<request_format> requests) {
        int readKey = getReadKey();
        // The stored list is the same object that buildResponses later changes. A saved request
        // with no properties therefore keeps the list that was filled on its first read.
        savedRequests.put(readKey, requests);
        return readKey;
    }

    /**
     *
     * Retrieved saved requests associated with the given read_request_identifier
     *
     * @param readKey
     */
    private List<request_format> getSavedRequests (int readKey) {
        if (savedRequests.containsKey(readKey)) {
            return savedRequests.get(readKey);
        }
        else {
            // An unknown key gives an immutable empty list. Iterating it is harmless and leads to
            // the error reply.
            return (List<request_format>) Collections.EMPTY_LIST;
        }
    }

    /**
     *
     * List through the inputted requests, building the response by looking up
     * each variable and placing a result in the return list.
     * @param requests
     */
    private List<response_format> buildResponses(List<request_format> requests) {
        List<response_format> responses = new ArrayList<response_format>(1);
        for (request_format req : requests) {

            // for each request, populate any empty property list with all of the
            // available properties of a the target object.
            if (req.properties.isEmpty()) {
                // Fills the request's own list in place, so this handler call happens only while
                // the list is still empty.
                List<String> listofproperties = commHandler.getProperties(req.getPathStr());
                for (String property : listofproperties) {
                    int propid = -1;
                    String name = "";
                    try {
                        // Entries that parse as integers, such as "85", become numeric references;
                        // others, such as "temp", become named ones.
                        propid = Integer.parseInt(property);
                        req.properties.add(new PropertyRef(propid));
                    }
                    catch (NumberFormatException ex) {
                        name = property;
                        req.properties.add(new PropertyRef(name));
                    }
                }
            }

            // for each property, read the value associated with the property and add to property reference.
            for (PropertyRef pref : req.properties) {
                // A null value here later becomes an unknownProperty error for that property in
                // the reply.
                BACnetAny value = lookupAndGetResult(req.getPathStr(), pref);
                pref.setValue(value);
            }

            // add this after all the property values have been enumerated.
            if (req.isBinaryPathUsed()) {
                responses.add(new response_format(req.path, req.properties));
            } else {
                responses.add(new response_format(req.exp_path, req.properties));
            }
        }
        return responses;
    }

    /**
     *
     * Read the value of the Property in the Object specified by the path
     *
     * @param path
     * @param pref
     */
    private BACnetAny lookupAndGetResult(String path, PropertyRef pref) {
        return new BACnetString("Testing");
    }
}
