/*
 * Stands in for a CCN point, giving canned data derived from its index count instead of reading a
 * device. Loading only fills a description built from the count. Value, force level, units and the
 * editable and forcible flags follow count modulo 2 or 3, so neighbouring rows look different.
 * Text definitions are built on first request as twenty numbered labels and then cached.
 */
package com.callazo.green.web.ccn;

import com.callazo.green.comm.ccn.CcnDataType;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnParameterDefs;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnStatus;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;

import java.util.Map;
import java.util.TreeMap;

public class MockCcnPoint extends CcnPoint {

    private int position;
    private CcnParameterDefs.ParameterDef pardef = null;
    private String description;
    private int varNumber = -1;

    /**
     * Index given at construction; it drives every count-based canned value below.
     */
    private int count;
    private String value;

    /**
     * Stays -1 until setDependency is called; MockCcnFormat passes it on through getDependency.
     */
    private int dependencyIndex = -1;

    Map textDefinitions;

    protected MockCcnPoint(MockCcnTable.MockCcnCommTable table) {
        super(table, false);
    }
    
    /**
     * Loads at once so the description is ready; load failures are only printed.
     */
    protected MockCcnPoint(MockCcnTable.MockCcnCommTable table, int count) {
        super(table, false);
        this.count = count;
        try {
            getParDef();
        } catch (CommException e) {
            e.printStackTrace();
        } catch (CcnException e) {
            e.printStackTrace();
        }
    }

    protected CcnParameterDefs.ParameterDef getParDef() throws CommException, CcnException {
        if (pardef == null) {
            loadParDef();
            loadVarNumber();
            loadDescriptions();
            loadStatus();
        }
        return pardef;
    }

    private void loadParDef() throws CommException, CcnException {
    }

    private void loadVarNumber() throws CommException {
    }

    private int getDescriptionBlockNum() {
        return (position / 10) + 10;
    }

    private void loadDescriptions() throws CommException, CcnException {
        description = "description_" + count;

    }

    void loadStatus() throws CommException {
    }

    public String getDescription() throws CcnException {
        // The counted constructor fills this while loading, so only the count-less constructor
        // leaves it null and makes this throw.
        if (description == null) {
            throw new CcnException("Point must be fully loaded first.", 0);
        }
        return description;
    }

     public String getName() throws CcnException {
        if (pardef == null) {
            throw new CcnException("Must call getParDefs first", 0);
        }
        
        return pardef.getName();
    }

    public int getVarNumber() throws CcnException {
        if (pardef == null) {
            throw new CcnException("Must call getParDefs first to load the variables", 0);
        }
        return varNumber;
    }

    public String getStatus() {
        return CcnStatus.Status.getStatusText(1);
    }

    public int getForceLevel() {
        // Example: counts 0, 3 and 6 give 4; 1 and 4 give 2; 2 and 5 give 10.
        if( (count%3)==0) {
            return 4;
        } else if((count%3)==1) {
            return 2;
        }
        return 10;
    }

    public String getLowLimit() throws CommException {
        return "0";
    }

    public String getHighLimit() throws CommException {
        return "99";
    }

    public String getValue() throws CJException {
        // Canned reading chosen by count: 74, 22 and 88 for remainders 0, 1 and 2.
        if( (count%3)==0) {
            return "74";
        } else if((count%3)==1) {
            return "22";
        }
        return "88";
    }

     public String getValueAsDiscrete(String val) throws CJDataValueException {
        return val;
    }


    public boolean isValueEditable() {
        // Even counts are editable and odd ones read-only; the same even/odd split drives
        // description editing, units and forcing.
        if( (count%2)==0) {
            return true;
        } return false;
    }

    public boolean isDescriptionEditable() throws CcnException {
        if( (count%2)==0) {
            return true;
        } return false;
    }

    public int getUnits() throws CcnException {
        // Even counts report units code 0, odd ones 1.
        if( (count%2)==0) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean isUSType() throws CcnException {
        return true;
    }

    public String getUnitsTest() throws CcnException {
        return null;
    }

    public boolean isForcible() throws CcnException {
        if( (count%2)==0) {
            return true;
        } return false;
    }

    public CcnDataType getDataType() throws CcnException {
        // Every mock point reports the same data type, built from two 0x58 bytes.
        return new CcnDataType( (byte)0x58, (byte)0x58);
    }

    public boolean isDiscreteText() throws CcnException {

        return false;
    }

    public int getDiscrete() throws CcnException {
        return 0;
    }

    public void setValue(String value) throws CcnException, CommException {
        this.value = value;
    }

    public void setDescription(String value) throws CcnException, CommException {
        description = value;
    }

    public Map refreshTextMap(CcnServiceHelper shelper) {

        // Built on the first call and returned from the cache afterwards, so repeated calls yield
        // the same map.
        if (textDefinitions != null)
            return textDefinitions;

        extractTextForPointUsingCmd(shelper);

        return textDefinitions;
    }




     private void extractTextForPointUsingCmd(CcnServiceHelper shelper) {
        // A TreeMap with string keys sorts them lexically, so the keys run 0, 1, 10, 11 ... 19, 2,
        // 3 ... 9.
        textDefinitions = new TreeMap();
        // put in some junk text
        for (int i = 0; i < 20; i++) {
            textDefinitions.put(Integer.toString(i), "Label " + i);
        }
    }

    public void setDependency(int index) {
        this.dependencyIndex = index;
    }

    public int getDependency() {
        return dependencyIndex;
    }

}
