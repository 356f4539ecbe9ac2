package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Sends one SNMP trap per enabled destination in a record's config text and reports the combined
 * outcome on the service request.
 */
public class SnmpRARequestProcessor extends RARequestProcessorBase
{

    /**
     * Used as the enterprise number of every trap sent; execute() relies on initialize() having
     * run so the vendor value is used.
     */
    String strEnterpriseNumber= "1.3.6.1.4.1.7061";   // Default value, replaced in initialize()

    private static final CJTrace trace = new CJTrace(SnmpRARequestProcessor.class);

    /**
     * Constructor
     *
     * @param queue the SNMP record queue associated with this processor.
     */
    public SnmpRARequestProcessor(RAServiceRequestQ queue)
    {

        super(queue);

    }

   /**
     * Get the service type.
     *
     * @return the service type value (user defined)
     */
    public int getType() {

      return 4;

     }

    /**
     * This nested class is used to extract the values from the config text.
     *
     */

    public class ConfigExtractor
    {

        /**
         * Parallel lists: index i of the addresses matches index i of the community names.
         */
        private List listNA = new ArrayList();
        private List listCN = new ArrayList();
        private int nTrapNumber = 0;

        /**
         * Expects "trap|addr1|name1|addr2|name2...". Fewer than three tokens leaves both lists
         * empty and the trap number 0, so execute() then reports zero messages sent.
         */
        public ConfigExtractor(String strConfigText)
        {

            if(trace.general)
            {
                trace.info("Extracting config string: " + strConfigText);
            }

            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
            if(tokens.countTokens() < 3)
            {
                return;
            }

            // The first token is the trap number, the rest are pairs. With 6 tokens this gives (6
            // - 1) / 2 = 2 pairs and the extra trailing address is ignored.
            int nTotalPairs = ((tokens.countTokens() - 1) / 2);

            // A non-numeric first token throws NumberFormatException out of the constructor and
            // out of execute().
            nTrapNumber = Integer.parseInt(tokens.nextToken());

            for (int inc = 1; inc <= nTotalPairs; inc++)
            {
                // A pair that runs out of tokens could leave the address list one entry longer
                // than the names list, which would make execute() fail on the missing name.
                try
                {
                    listNA.add(tokens.nextToken());
                    listCN.add(tokens.nextToken());
                }
                catch (NoSuchElementException ex)
                {
                    if(trace.general)
                    {
                        trace.error("String token not found! Exception: " + ex);
                    }
                }
            }

        }

        /**
         * Get the network addresses in the config tokens
         *
         * @return List
         */
        public List getNetworkAddresses()
        {
            return listNA;
        }

        /**
         * Get the community names in the config tokens
         *
         * @return List
         */
        public List getCommunityNames()
        {
            return listCN;
        }

        public int getTrapNumber()
        {
            return nTrapNumber;
        }

    }

    public void initialize()
    {

        super.initialize();

        // our vendor number
        strEnterpriseNumber = CoreProduct.getVendorEnterprise();

        if(trace.general)
        {
            trace.info("Read in the enterprise number: " + strEnterpriseNumber);
        }

    }


    /**
     * Builds the trap number followed by one address/name pair for each of the five services whose
     * enable flag is "true"; disabled services are left out, so pair order follows service number.
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues){

      // Get the parameter node
      CoreNode node = notificationNode.getExpectedChild("parameters");

      // Fill it up
      List list = new ArrayList();

      // Save the trap number
      list.add(getString(node, "trap_number"));

      // Fill up the rest with the network addresses and the community names
      if (getString(node, "service1/enable").equals("true")){
          list.add(getString(node, "service1/network_address"));
          list.add(getString(node, "service1/community_name"));
      }


      if (getString(node, "service2/enable").equals("true")){
          list.add(getString(node, "service2/network_address"));
          list.add(getString(node, "service2/community_name"));
      }

      if (getString(node, "service3/enable").equals("true")){
          list.add(getString(node, "service3/network_address"));
          list.add(getString(node, "service3/community_name"));
      }

      if (getString(node, "service4/enable").equals("true")){
          list.add(getString(node, "service4/network_address"));
          list.add(getString(node, "service4/community_name"));
      }

      if (getString(node, "service5/enable").equals("true")){
          list.add(getString(node, "service5/network_address"));
          list.add(getString(node, "service5/community_name"));
      }

      // Return the formatted config text
      return formatConfigText(list);

    }


    /**
     * Concatenates the strings found in the given list into a single
     * delimted string.
     *
     * @param list
     *
     * @return The concatinated delimited string.
     */
    public static String formatConfigText(List list)
    {
        // Output order must match what ConfigExtractor reads back: fields joined with "|" and no
        // leading or trailing delimiter.
        String strConfigText = "";

        for (int inc = 0; inc < list.size(); inc++)
        {
            String strField = (String)list.get(inc);
            if(inc > 0)
            {
                strConfigText += "|";
            }
            strConfigText += getValidString(strField);
        }

        if(trace.general)
        {
            trace.info("Formatted config string: " + strConfigText);
        }

        return strConfigText;

    }

    public void execute(RAServiceRequest request) throws CJException
    {
        // Status codes used here: 2 executing, 3 success, 4 failure, 5 aborted.
        updateStatus(request,2,"SNMP alarm action is executing.");

        CoreRARecord record = (CoreRARecord)request.getArgs();

        if(record == null)
        {
            String strErr = "SNMP alarm action failed: Service request record object is null.";
            if(trace.general)
            {
                trace.error(strErr);
            }
            updateStatus(request, 4, strErr);
            throw new RAFailedException(strErr);
        }

        // Checked before any trap is sent so an early abort sends nothing.
        if(isAborted())
        {
            String str = "SNMP alarm action aborted by user.";
            updateStatus(request, 5, str);
            throw new RAAbortedException(str);
        }

        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());

        SnmpTrap snmpTrap = new SnmpTrap();

        List listNA = extractor.getNetworkAddresses();
        List listCN = extractor.getCommunityNames();
        String strOutputText = record.getOutputText();

        boolean fTruncated = false;

        // Only records whether the output text is over 255 characters, for the success message;
        // the text itself is passed to the trap unchanged.
        if ( strOutputText.length()  > 255 )
        {
            fTruncated = true;  // Keep track if text is truncated.
        }


        // Use this to keep track of overall results
        int nTotal = listNA.size();
        int nFailed = 0;

        // Use this to track individual items
        String strNetworkAddress = "";
        String strCommunityName = "";
        StringBuffer strbufErrInfo = new StringBuffer(256);

        // Use this to track the current trap number
        int nTrapNum = 0;


        // For each item in the list
        for (int inc = 0; inc < nTotal && isAborted() == false; inc++)
        {

            // Get the values for this item
            strNetworkAddress = (String) listNA.get(inc);
            strCommunityName = (String) listCN.get(inc);

            // If the network address is empty
            if (strNetworkAddress.equals("EMPTY"))
            {
                // Update the number that have failed
                nFailed++;

                // Update our error string with this failure
                nTrapNum = inc + 1;
                strbufErrInfo.append("Trap ");
                strbufErrInfo.append(nTrapNum);
                strbufErrInfo.append(" failure error: ");
                strbufErrInfo.append("Network address is empty.");
                strbufErrInfo.append(" ");

                // Continue the loop and get the next trap
                continue;
            }
            else if (strCommunityName.equals("EMPTY"))
            {
                // Community name is empty

                // Update the number that have failed
                nFailed++;

                // Update our error string with this failure
                nTrapNum = inc + 1;
                strbufErrInfo.append("Trap ");
                strbufErrInfo.append(nTrapNum);
                strbufErrInfo.append(" failure error: ");
                strbufErrInfo.append("Community name is empty.");
                strbufErrInfo.append(" ");

                // Continue the loop and get the next trap
                continue;

            }
            else
            {

                // One SnmpTrap is reused for every destination, so every field is set again before
                // each send.
                snmpTrap.setEnterpriseNumber(strEnterpriseNumber);

                snmpTrap.setTrapNumber(extractor.getTrapNumber());

                snmpTrap.setIPAddress((String)listNA.get(inc));
                snmpTrap.setCommunityName((String)listCN.get(inc));
                snmpTrap.setEventMessage(strOutputText);

                try
                {

                    if(trace.general)
                    {
                        trace.info("Sending SNMP packet: Item[" + inc + "] " + (String)listNA.get(inc) + ", " + (String)listCN.get(inc) + ", " + strOutputText);
                    }

                   // Send the packet
                    snmpTrap.sendMessage();

                }
                catch(Exception ex)
                {
                    // Update the number that have failed
                    nFailed++;

                    // Update our error string with this failure
                    nTrapNum = inc + 1;
                    strbufErrInfo.append("Trap ");
                    strbufErrInfo.append(nTrapNum);
                    strbufErrInfo.append(" failure error: ");
                    strbufErrInfo.append(ex.getMessage());
                    strbufErrInfo.append(" ");


                }

            }

        }

        // The loop stops early on abort, so this reports the abort instead of a partial count.
        if(isAborted())
        {
            String str = "SNMP alarm action aborted by user.";
            updateStatus(request, 5, str);
            throw new RAAbortedException(str);
        }

        StringBuffer strbufMsg = new StringBuffer(256);

        // If any failed
        if (nFailed > 0)
        {
            // Build a failure string
            int nSuccess = nTotal - nFailed;
            if( nSuccess == 1)
            {
                  strbufMsg.append("Successfully sent 1 SNMP message but ");
            }
            else if (nSuccess > 1)
            {
                strbufMsg.append("Successfully sent ");
                strbufMsg.append(nSuccess);
                strbufMsg.append(" SNMP messages but ");
            }

            if(nFailed == 1)
            {
                strbufMsg.append("1 SNMP message failed. ");
                strbufMsg.append(strbufErrInfo.toString());
            }
            else if(nFailed > 1)
            {
                strbufMsg.append(nFailed);
                strbufMsg.append(" SNMP messages failed. ");
                strbufMsg.append(strbufErrInfo.toString());

            }

            if(trace.general)
            {
                trace.error(strbufMsg.toString());
            }

            // Update the service request status and throw an exception
            updateStatus(request, 4, strbufMsg.toString());
            // Any single failure fails the whole action, even when other traps were delivered.
            throw new RAFailedException(strbufMsg.toString());

        } // if(nFailed > 0)


        // Else Success!

        if(nTotal == 1)
        {
            strbufMsg.append("Successfully sent 1 SNMP message.");
        }
        else
        {
            strbufMsg.append("Successfully sent ");
            strbufMsg.append(nTotal);
            strbufMsg.append(" SNMP messages.");
        }

        // With no destinations this still reports success, adding a note that nothing was
        // configured.
        if ( nTotal == 0 )
        {
            strbufMsg.append(" (None were configured.)");   // Warning if nothing was configured
        }
        else if ( fTruncated == true )
        {
            strbufMsg.append(" The report text was truncated after ");
            strbufMsg.append(255);
            strbufMsg.append(" characters.");
        }

        updateStatus(request, 3, strbufMsg.toString());

    }

}
