/*
 * Base type for the blocks a control program runs. Each subclass implements execute, reading its
 * inputs and writing its outputs through the environment it is given. ControlProgramImpl
 * instantiates subclasses by reflection and sets the definition name. It then applies default
 * expressions, calls postSetDefaultExpressions, and calls createNibDescriptors when the descriptor
 * lacks nibs. The integer constants are fixed numeric codes shared with subclasses.
 */
package com.callazo.green.gcp.executor;

import com.callazo.green.gcp.ControlProgramDescriptorImplFromGCPXML;
import com.callazo.green.gcp.MicroblockDescriptor;
import com.callazo.green.gcp.NibDescriptor;
import com.callazo.green.gcp.executor.datatypes.GQLAccessibleBase;

import java.util.List;

public abstract class Microblock extends GQLAccessibleBase {
	/**
	 * Codes 0 to 8 share the XTYPE prefix; XOPTION_NIL is 0.
	 */
	public static final int XTYPE_NONE = 0;
	public static final int XTYPE_YNOB = 1;
	public static final int XTYPE_ONFB = 2;
	public static final int XTYPE_MMSS = 3;
	public static final int XTYPE_SBYT = 4;
	public static final int XTYPE_SINT = 5;
	public static final int XTYPE_IEEE = 6;
	public static final int XTYPE_ACKB = 7;
	public static final int XTYPE_ENUM = 8;
	public static final int XOPTION_NIL = 0;
	/**
	 * Codes 1 to 65 follow in sequence, each distinct.
	 */
	public static final int MATH_ADD = 1;
	public static final int MATH_SUB = 2;
	public static final int MATH_MUL = 3;
	public static final int MATH_DIV = 4;
	public static final int MATH_AVG = 5;
	public static final int MATH_MOD = 6;
	public static final int MATH_MIN = 7;
	public static final int MATH_MAX = 8;
	public static final int MATH_AND = 9;
	public static final int MATH_OR = 10;
	public static final int MATH_XOR = 11;
	public static final int UNARY_ABS = 12;
	public static final int UNARY_CHS = 13;
	public static final int UNARY_NOT = 14;
	public static final int RELAY_DOM = 15;
	public static final int RELAY_DOB = 16;
	public static final int RELAY_INTVL_RT = 17;
	public static final int RELAY_INTVL_NRT = 18;
	public static final int TRIP_GT = 19;
	public static final int TRIP_LT = 20;
	public static final int TRIP_EQ = 21;
	public static final int LIMIT_HIGH = 22;
	public static final int LIMIT_LOW = 23;
	public static final int SELECT_HIGH = 24;
	public static final int SELECT_LOW = 25;
	public static final int SW_NCV = 26;
	public static final int SW_NCP = 27;
	public static final int SYS_OATEMP = 28;
	public static final int SYS_OAHUM = 29;
	public static final int SYS_OANLP = 30;
	public static final int SYS_TIME = 31;
	public static final int SYS_NOT_IN_USE = 32;
	public static final int SYS_DOW = 33;
	public static final int SYS_OATIMER = 34;
	public static final int SYS_COMMLOST = 35;
	public static final int AM_ALARM = 36;
	public static final int AM_MESSAGE = 37;
	public static final int PID_DA = 38;
	public static final int PID_RA = 39;
	public static final int SUSS_SU_COOL = 40;
	public static final int SUSS_SU_HEAT = 41;
	public static final int SUSS_SU_RUN = 42;
	public static final int SUSS_SS_COOL = 43;
	public static final int SUSS_SS_HEAT = 44;
	public static final int SUSS_SS_RUN = 45;
	public static final int SUSS_SS_BOTH = 46;
	public static final int GLOBAL_DIGITAL = 47;
	public static final int GLOBAL_ANALOG = 48;
	public static final int BULB_ENTH = 49;
	public static final int BULB_DEWP = 50;
	public static final int BULB_WETB = 51;
	public static final int SETPT_HAS_NS_OUT = 52;
	public static final int SETPT_NORM = 53;
	public static final int HIST_HIST = 54;
	public static final int HIST_PEAK = 55;
	public static final int HIST_VALLEY = 56;
	public static final int SYS_MDAY = 57;
	public static final int SYS_MONTH = 58;
	public static final int SYS_YEAR = 59;
	public static final int SYS_MINUTE = 60;
	public static final int SYS_HOUR = 61;
	public static final int SYS_READ_COMMLOST = 62;
	public static final int SYS_WRITE_COMMLOST = 63;
	public static final int SYS_CP_LOCKED_PTS = 64;
	public static final int SYS_SECONDS = 65;
	/**
	 * Comes from the descriptor's type name and is what createNibDescriptors looks up, so it must
	 * be set before that call.
	 */
	private String definitionName;

    /**
     * A public no-argument constructor is required because ControlProgramImpl creates blocks
     * through Class.newInstance.
     */
    public Microblock() {
    }

	/**
	 * Each call must consume exactly the block's declared number of input wires and provide
	 * exactly its declared outputs, or ControlProgramImpl aborts the run.
	 */
	abstract public void execute(MicroblockExecutionEnvironment executionEnvironment) throws Exception;

	public void setDefinitionName(String definitionName) {
		this.definitionName = definitionName;
	}

	public List<NibDescriptor> createNibDescriptors() {
		try {
			List<NibDescriptor> list = ControlProgramDescriptorImplFromGCPXML.makeNormalNibDescriptors(definitionName);
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and rethrown as a RuntimeException naming the subclass; the
			// original exception is not attached as the cause.
			throw new RuntimeException("Error creating nibs for " + this.getClass());
		}
	}

	// hook for subclasses; does nothing by default
	public void postSetDefaultExpressions(MicroblockDescriptor blockdef) throws Exception {
	}

}
