/*
 * Eight-row table object whose rows describe a network point as labels with parallel lists of
 * values, modes, units and ranges. loadProperties reads only the object name and fills the other
 * lists from fixed default strings. The load helpers parse those strings into ValueData entries,
 * each pairing a BACnet application tag number with the value text. Remote writes reach single
 * value entries only, and only rows whose mode is false accept them.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Network Point Table Object: a table of labelled values exposed
 * as a BACnet object.
 *
 */

public class NetworkPointTableObject extends TableObject {
	/**
	 * Used only as the initial list capacity; the lists are not limited to eight entries.
	 */
	private final int TABLE_SIZE = 8;

	private final int table_type = 0;

 	private ObjectHelper oh;
	private List<String>  labels = new ArrayList<String>(TABLE_SIZE);
	private List<Object>  values = new ArrayList<Object>(TABLE_SIZE);
	private List<Boolean>  modes = new ArrayList<Boolean>(TABLE_SIZE);
	private List<Integer>  units = new ArrayList<Integer>(TABLE_SIZE);
	private List<Object>    lows = new ArrayList<Object>(TABLE_SIZE);
	private List<Object>   highs = new ArrayList<Object>(TABLE_SIZE);
	
	/**
	 * type is the application tag number (0 null, 2 unsigned, 3 integer, 4 real, 7 character
	 * string, 9 enumerated) that selects the encoding of the value text.
	 */
	class ValueData {
		String value;
		int type;
		public ValueData(int type, String value){
			this.type = type;
			this.value = value;
		}
		
		public void encodeData(BACnetPacket p) throws CommException{
			switch(type){
			case 0: // null
				p.encodeNull(-1);
				break;
			case 2: // unsigned
				// A null or non-numeric value makes parseInt throw NumberFormatException, here and
				// in the integer and enumerated cases.
				p.encodeUnsigned(-1,Integer.parseInt(value));
				break;
			case 3: // integer
				p.encodeInteger(-1,Integer.parseInt(value));
				break;
			case 4: // real
				p.encodeReal(-1,Float.parseFloat(value));
				break;
			case 7: // character string
				p.encodeCharacterString(-1, value, (byte)0);
				break;
			case 9: // enumerated
				p.encodeEnumerated(-1, Integer.parseInt(value));
				break;
			// Any other tag number encodes nothing.
			default:
				break;
			}
		}
	}
	
	public NetworkPointTableObject(int i) {
		super(i);
		labels.add("NAME");                //0
		labels.add("EXPRESSION");          //1
		labels.add("POLLING INTERVAL");    //2
		labels.add("SUBSCRIPTION TIME");   //3
		labels.add("STATUS");   		   //4
		labels.add("VALUE");			   //5
		labels.add("NEXT SUBSCRIPTION");   //6
		labels.add("NEXT POLL");		   //7
		
		setObjectName("OAT");
		oh = new ObjectHelper(this,getShortName(),i);
	}

	@Override
	public List<String> getLabels() {
		return labels;
	}

	@Override
	public List<Object> getValues() {
		return values;
	}

	@Override
	public List<Boolean> getModes() {
		return modes;
	}

	@Override
	public List<Integer> getUnits() {
		return units;
	}

	@Override
	public List<Object> getLows() {
		return lows;
	}

	@Override
	public List<Object> getHighs() {
		return highs;
	}

	@Override
	public int getTableType() {
		return table_type;
	}

	private void loadModes(String property) {
		StringTokenizer toks = new StringTokenizer(property,", ");
		int i=0;
		modes.clear();
		while(toks.hasMoreTokens()){
			String tok = toks.nextToken();
				if(tok==null) {modes.add(i++,null);continue;}
			// Any token starting with T or t becomes true and every other token false;
			// "F,F,F,F,T,T,T,T" gives four writable rows followed by four read-only ones.
			boolean bval = tok.toUpperCase().startsWith("T");
			modes.add(i++,bval);
		}
	}

	private void loadUnits(String property) {
		StringTokenizer toks = new StringTokenizer(property,", ");
		int i=0;
		units.clear();
		while(toks.hasMoreTokens()){
			String tok = toks.nextToken();
			// The word null gives an empty unit; any other token must parse as an integer, or
			// NumberFormatException is thrown.
			if(tok.equals("null")) {units.add(i++,null);continue;}
			int bval = Integer.parseInt(tok);
			units.add(i++,bval);
		}
	}
	
	
	private void loadDataValues(String property, List<Object> list) {
		StringTokenizer toks = new StringTokenizer(property, ";");
		int i = 0;
		list.clear();
		while(toks.hasMoreTokens()){
			String tok = toks.nextToken();
			// Tokenize the value and type
			StringTokenizer valuedatas = new StringTokenizer(tok,"(), ");
			// Need two tokens to make the data good
			if(valuedatas.countTokens()==2){
				int type = Integer.parseInt(valuedatas.nextToken());
				String value = valuedatas.nextToken();
				// "(0, null)" therefore stores a null-tag entry with no text.
				if(type==0) value = null; // null tag
				list.add(i++,new ValueData(type,value));
			}
		}
	}

	/**
	 * Loads the object name and fills the table properties with defaults.
	 * 
	 */
	@Override
	public void loadProperties(Properties p) {
		// Every table property starts from the defaults below; a stored value is in the save
		// format and comes back through restoreObject.
		setObjectName(p.getProperty(this.getShortName()+"."+getInstance()+".name",""));
		
		// Only the five table list ids have cases; every other id is ignored.
		for(int pid: getAllPropids()){
			String property_value;
				switch(pid){
				case BACnet.PROPID_VALUES: // values
					property_value = "(7, OAT); (7, //123:0:1/present-value); (2, 5); (2, 4); (7, binding); (4, 0.0); (2, 3); (2, 2)";
					loadDataValues(property_value,values);
					break;
				case BACnet.PROPID_MODES: // modes
					property_value = "F,F,F,F,T,T,T,T";
					loadModes(property_value);
					break;
				case BACnet.PROPID_TABLE_UNITS: // units
					property_value = "null, null, 72, 72, null, null, 72, 72";
					loadUnits(property_value);
					break;
				case BACnet.PROPID_LOW_RANGES: // lows
					property_value = "(0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null)";
					loadDataValues(property_value,lows);
					break;
				case BACnet.PROPID_HIGH_RANGES: // highs
					property_value = "(0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null)";
					loadDataValues(property_value,highs);
					break;
				default:
					break;
				}
		}
	}
	
	@Override
	public void encodeData(BACnetPacket p, Object s)
	throws CommException {
		
		((ValueData)s).encodeData(p);
	}

	
	@Override
	public Object decodeData(BACnetPacket p)
	throws CommException{
		ASNBuffer buf = p.getAsnBuffer();
	
		// Peeking records the next tag's type without consuming it, so the full value can still be
		// decoded as text.
		buf.peekTag();
		int tagType = buf.getTagType();
		
		String tmp = p.decodeAnyIntoString(-1);
		return (Object) new ValueData(tagType,tmp);
	}
	
	
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException{

		String sval;
		switch(propid){
		// The index is 1-based: index 2 writes values[1], while index 0, -1 or anything past the
		// end of modes or values is refused with write-access-denied; with the default modes,
		// index 6 is refused and index 2 is accepted.
		case BACnet.PROPID_VALUES:
			// Whole-table writes are denied; single entries depend on their mode
			if((index==0)||(index==-1)
					||(index<1)||(index>modes.size())||(index>values.size()))
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
						null,-1,getObjid(),propid,index,-1);
			else if(modes.get(index-1)) // Write access is denied if mode is true.
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
							BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
							null,-1,getObjid(),propid,index,-1);
				else{
					// Only the six tag types that ValueData can encode are accepted; any other
					// type gets datatype-not-supported.
					p.getAsnBuffer().peekTag();
					int type = p.getAsnBuffer().getTagType();
					if(type!=0&&type!=2&&type!=3&&type!=4&&type!=7&&type!=9)
						throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
								BACnetErrorException.ERROR_DATATYPE_NOT_SUPPORTED,
								null,-1,getObjid(),propid,index,-1);
					sval = p.decodeAnyIntoString(-1);
					values.set(index-1,new ValueData(type,sval));
				}
			break;
		default:
			// Every other property goes to the table superclass.
			super.decodeProperty(p,propid,index,priority);
			break;
		}
	}
}
