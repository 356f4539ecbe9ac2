/*
 * Gives tests access to a CCN client request processor through one shared instance of this class.
 * here must run first: it finds the service by a name built from a configuration node, builds the
 * service and discovery helpers from it and records the local server element. Until then the
 * table, variable and device methods reach null helpers. getTableList caches its discovered tables
 * in tableList, getTableFromList searches that cache and resetTableList empties it. The out
 * methods write HTML table cells to a Writer.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnPocDataTable;
import com.callazo.green.comm.ccn.CcnPocDefTable;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * A simple helper bean that provides easy access to the CCN client service.
 */
public class CcnHelperTest {
    private static final CJTrace trace = new CJTrace(CcnHelperTest.class);
    private static int OutPort = 50005;

    /**
     * Configuration node whose display name, plus " Client", is the name looked up in
     * ServiceManager.
     */
    private static final String CCN_SERVICE_CONNECTION_PATH = "/trees/config/connections/ccnip";
    public static final String CCN_SERVICE_NAME  = CCN_SERVICE_CONNECTION_PATH + " Client";

    /**
     * Cache filled by getTableList; its elements are CcnTable, and POC definition tables among
     * them carry child data tables.
     */
    List tableList;

    /**
     * Created on the first getHelper call and returned by every later one.
     */
    static CcnHelperTest instance = null;

	CcnClientRequestProcessor service;
	CcnServiceHelper shelper;
	CcnDiscoveryHelper dhelper;

    /**
     * Becomes true once here finds the service; nothing in this class sets it back.
     */
    boolean connectionPresent = false;

    /**
     * Server element from the protocol's binding table, or 0 until here has found a service.
     */
    private int myAddress = 0;
    
    public static CcnHelperTest getHelper(){
    	if(instance == null){
    		instance = new CcnHelperTest();
    	}
    	return instance;
    }

    public CcnServiceHelper getServiceHelper() {
        return shelper;
    }

    public CcnClientRequestProcessor getClientService() {
        return service;
    }

    private CcnHelperTest(){
    }

    /**
     * Depends only on service, which stays set once here has found it.
     */
    public boolean isConnected(){
    	if (service == null){
    		return false;
    	}
    	return true;
    }
    /**
     * If the lookup finds nothing, the fields keep whatever an earlier call stored, so an earlier
     * connection stays in use.
     */
    public void here(CoreNode node) throws CJException {
    	String serviceName = getServiceName();
    	Service myservice = ServiceManager.lookup(serviceName);
    	if (myservice != null) {
    		service = (CcnClientRequestProcessor)myservice.getRequestProcessor();
            shelper = new CcnServiceHelper(service);
            dhelper = new CcnDiscoveryHelper(service);
    		connectionPresent = true;
    	}

        if (service != null) {
            myAddress = service.getProtocol().getBindingTable().getServerElement();
        }
    }

    /**
     * Does nothing until here has set the service.
     */
    public void register(CoreNode node) throws CJException {
        if (service != null) {
            service.serviceTransferBindings(1);
        }
    }
    
    public int getMyAddress() { return myAddress; }
    
    /**
     * The session is closed in finally on both paths; on a database error the stack trace is
     * printed and an empty name is returned for the lookup.
     */
    private String getServiceName(){
        String serviceName = "";
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode connectionNode = session.getExpectedNode(CCN_SERVICE_CONNECTION_PATH);
            return connectionNode.getDisplayName() + " Client";
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
            return serviceName;
        } finally {
            if(session!=null){
                session.close();
            }
        }
    }

    //**************************************************************************
    //
    //  tables
    //
    //**************************************************************************
    public CcnBlock readTableBlock(int bus,int address, int tableType, int block, int instance) throws CJException
    {
      // Both readTableBlock overloads and writeTableBlock pass their arguments straight to the
      // service helper.
      return shelper.readTableBlockByType(bus, address, tableType, block, instance);
    }

    public CcnBlock readTableBlock(int bus,int address, String tableName, int tableType, int block)
                 	throws CJException
    {
    	return shelper.readTableBlockByName(bus, address, tableName, tableType, block);
    }

    public void writeTableBlock(int bus,int address, int tableType,int block_num, int instance, CcnBlock block)
      throws CJException
    {
    	shelper.writeTableBlock(bus, address, tableType, block_num, instance, block);
    }

    /**
     * Once tableList is set, it is returned unchanged whatever the arguments until resetTableList
     * runs. Otherwise the first discovery result becomes the cache, and the extended list and the
     * lists for types 153 and 145 are appended to it, all reported through one observer.
     */
    public List getTableList(int bus, int address, int  types, int maxNumber)
         throws CJException
    {
    	if(tableList!=null){
    		return tableList;
    	}

    	TableDiscoveryObserver observer = new TableDiscoveryObserver();

    	tableList = dhelper.getTableList(bus,address, types,maxNumber,observer);
    	List extList = dhelper.getExtendedTableList(bus, address, types, observer);

    	tableList.addAll(extList);

        List menuList = dhelper.getTableList(bus,address, 153,maxNumber,observer);
        tableList.addAll(menuList);

        List langList = dhelper.getTableList(bus,address, 145,maxNumber,observer);
        tableList.addAll(langList);
         
        return tableList;
    }

    /**
     * Reports discovery progress on standard output; setCancelled ignores its value and
     * hasCancelled always returns false, so discovery is never cancelled through this observer.
     */
    private class TableDiscoveryObserver implements CcnTableDiscoveryObserver{

		private TableDiscoveryObserver() {
		}
		public void start() {
			System.out.println("Started discovering tables");
		}

		public void attempt(String status) {
			System.out.println("Attempting to discover table " + status);
		}

		public void update(String changedSubject) throws CJException {
			System.out.println("Found table "+ changedSubject);
		}

		public void complete() {
			System.out.println("Completed discovering tables");
		}

		public void setCancelled(boolean cancelled) {
		}

		public boolean hasCancelled() {
			return false;
		}

		public void operationHasBeenCanceled() {
			System.out.println("Operation has been cancelled by user");
		}
    }

    /**
     * Device listing and the device table read both go through the discovery helper.
     */
    public List getDeviceList(int bus, int startAddr, int endAddr)
        throws CJException
    {
        return dhelper.getDeviceList(bus, startAddr, endAddr);
    }

    public CcnDeviceTable readDeviceTable(int bus, int address) throws CJException
    {
        return dhelper.readDeviceTable(bus, address);
    }


    /**
     * The three getTable overloads look up by type and instance, by name, or as a POC instance
     * table by POC and data name.
     */
    public CcnTable getTable(int bus, int address, int type, int instance)
         throws CJException
     {
    	return shelper.getTable(bus, address, type, instance);
     }

    public CcnTable getTable(int bus, int address, String name)
             throws CJException
         {
        	return shelper.getTable(bus, address, name);
         }

    public CcnTable getTable(int bus, int address, String pocName, String dataName)
             throws CJException
         {
        	return shelper.getPOCInstanceTable(bus, address, pocName, dataName);
         }

    //**************************************************************************
    //
    //  variables
    //
    //**************************************************************************


	public void autoVariable(int bus, int address, int number, int forceLevel) throws CJException{
		// The auto calls and the forceVariable writes go to the service helper by variable number
		// or by name, at the given force level.
		shelper.autoVariableByNumber(bus, address, number, forceLevel);
	}

	public void autoVariable(int bus, int address, String name, int forceLevel) throws CJException{
		shelper.autoVariableByName(bus, address, name, forceLevel);
	}

	 public void forceVariable(int bus, int address, int number, float value, int forceLevel) throws CJException{
		shelper.writeVariableByNumber(bus, address, number, value, forceLevel);
	}

    public void forceVariable(int bus, int address, String name, float value, int forceLevel) throws CJException{
    	shelper.writeVariableByName(bus, address, name, value, forceLevel);
    }

    /**
     * Returns null if the cache was never filled. A POC definition table is matched through its
     * child data tables on type and instance, and blocknum 0 accepts any block: with type 19,
     * instance 1 and blocknum 0, the first child of type 19 and instance 1 is returned whatever
     * its block. Other tables are matched on type and instance alone, and CcnException is thrown
     * when nothing matches.
     */
    public CcnTable getTableFromList(int type, int instance, int blocknum) throws CJException{

    	if(tableList==null){
    		return null;
    	}

    	Iterator iter = tableList.iterator();
    	while(iter.hasNext()){
    		CcnTable table = (CcnTable) iter.next();
    		if(table.isPOCType()){
    			CcnPocDefTable ptable = (CcnPocDefTable)table;
    			List childTables = ptable.getDataTables();
    			Iterator iter2 = childTables.iterator();
    			while(iter2.hasNext()){
    				CcnPocDataTable dtable = (CcnPocDataTable)iter2.next();
    				if(dtable.getType()==type && dtable.getInstance()==instance){

    					if(blocknum == 0 || dtable.getDataBlockNumber()==blocknum){
    						return dtable;
    					}
    				}
    			}
    		}
    		else{
    			if(table.getType()==type && table.getInstance()==instance){
                    return table;
    			}
    		}
    	}
    	throw new CcnException("Could not locate table <"+type+","+instance+"> in our list.", 0);
    }


    /**
     * The next getTableList call runs discovery again.
     */
    public void  resetTableList(){
    	tableList = null;
    }
    
    /**
     * A forcible cell is bold and top-aligned; a null or whitespace-only value becomes &nbsp; so
     * the cell is still drawn.
     */
    public void outcell(Writer out, String value, boolean forcible) throws IOException {
        if (forcible)
            out.write("<td valign=\"top\" style=\"font-weight:bold\" >");
        else
            out.write("<td>");
        if (value == null)
            out.write("&nbsp;");
        else if (value.trim().length() == 0)
            out.write("&nbsp;");
        else
            out.write(value);
        out.write("</td>");
    }

    /**
     * Like outcell, but every cell also calls editHandler() when clicked.
     */
    public void outcelledit(Writer out, String value, boolean forcible) throws IOException {
        if (forcible) 
            out.write("<td onclick=\"editHandler()\" valign=\"top\" style=\"font-weight:bold\" >");
        else
            out.write("<td onclick=\"editHandler()\">");
        if (value == null)
            out.write("&nbsp;");
        else if (value.trim().length() == 0)
            out.write("&nbsp;");
        else
            out.write(value);
        out.write("</td>");
    }

    /**
     * value is only the link text; the target is the fixed query string in test, the same for
     * every call.
     */
    public void outcelllink(Writer out, String value, boolean bold) throws IOException {
        String test = "ccntables.jsp?location=1051&page1=3&ccnip=172.19.233.232&ccnipbus=0&ccnipelement=2&deviceId=null&bus=0&address=2";
        out.write("<td vAlign="+"\"top\" noWrap"+">");

            String link = "<a class="+"\"linkText\""+" href="+"\"JavaScript:nextPage('"+
                test+
                "')"+"\"" +">"+value+"</a>";

            out.write(link);
        out.write("</td>");
    }

}
