package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetBVLCSender;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.List;

/**
 * This class contains some methods to help support BACnet/IPv6 clients.
 */
public class Ipv6ClientHelper {
	private static final CJTrace trace = new CJTrace(Ipv6ClientHelper.class);

	private final BACnetBVLCSender bvlcSender;
	private final BACnetDataLinkIPv6 bacnetDataLinkIPv6;
	
	public Ipv6ClientHelper(BACnetDataLinkIPv6 bacnetDataLinkIPv6) {
		this.bvlcSender = bacnetDataLinkIPv6;
		this.bacnetDataLinkIPv6 = bacnetDataLinkIPv6;
	}
	
	/**
	 * This method will send a VirtualAddressResolution BVLC message to the 
	 * specified native address within the byte array passed in.  If a 
	 * non-zero virtual address is returned then a match was 
	 * found for this raw address.
	 * 
	 * @param raw_address			Contains the address in its native format 
	 * 								used on the IPV6 network layer
	 * @return						Returns the virtual address found at this node, or 0
	 * @throws CommException
	 */
	public int virtualAddressResolution(byte[] raw_address) throws CommException {
		
		// The request is sent unicast to the given native address, with 3 tries and a 1000 wait
		// per try.
		BACnetPacket packet = new BACnetPacket();

		packet.setBroadcast(false);

		packet.setDLDestinationAddress(new Address(raw_address, null));
		
		BVLCHelper helper = new BVLCHelper(bvlcSender, 3, 1000, true);
		
		Buffer result = helper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 6);
		
		if(trace.detail)
			trace.info("Result from Virtual Address Resolution: " + result);

		// We got a response back.  We will look in our VMAC table and see if 
		// we can find a match here for the native mac-address that was returned
		if (result != null) {
			
			// The table is keyed by this string form of the raw address, so the lookup has to use
			// the same conversion.
			String str_raw_addr = CJIO.byteArrayToString(raw_address);	// Get this canonical string for the vmac table entry

			if(trace.detail) {
				trace.info("VMAC table size: " + bacnetDataLinkIPv6.getMyBACnetVMACTable().getSizeOfVMACTable());
				trace.info("Looking for: " + str_raw_addr);
			}

			// Attempt to find this device in our VMAC table
			BACnetVirtualMACAddress vmacaddress = 
				bacnetDataLinkIPv6.getMyBACnetVMACTable().findVMACAddressEntryByNativeMACAddress(str_raw_addr);
			
			// If we found it, then we will return the vmac associated during this time
			if(vmacaddress != null) {
				// Only a response that also has an entry in the local VMAC table gives a non-zero
				// result.
				return vmacaddress.getVirtualMACAddress();
			}
		}
		
		// We didn't find this node in our vmac address table
		// or we timed out (no response)
		return 0;

	}

	/**
	 * This method gets the entire VMAC table of entries
	 * 
	 * @return List of BACnetVirtualMACAddress objects with information about this CP's VMAC mappings
	 */
	public List<BACnetVirtualMACAddress> getVMACEntries(){

		// Get all the vmac entries for our device
		return bacnetDataLinkIPv6.getMyBACnetVMACTable().getAllVMACEntries();

	}
}
