/*
 * Describes one option of an ICE: the constructor and setters record its identity and flags saying
 * which kinds of content it has, and the content is fetched from the ICE's connection on first
 * request and cached. Points, sequence text, help, program spec and configuration text are looked
 * up by the equipment's type and version, the ICE reference name and this option's reference name;
 * help, program spec and configuration text also pass whether the ICE is global. BACview texts and
 * alarms are fetched per option with no ICE name. setIce must come before any of these getters,
 * since they reach the connection and equipment through the ICE.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class EngineeringOption extends Instance{
    private boolean isDefault;
    private boolean isSelected;
    private boolean hasPointList;
    private boolean hasSequenceOfOperation;
    private boolean hasConfigurationText;
    private boolean hasHelpText;
    private boolean hasProgramSpec;
	private boolean hasLogic;
	private boolean hasGraphic;
	private boolean hasBacview;
	private boolean hasBacviewAlarm;
    private boolean breaksZNRules;
    /**
     * Reference name given at construction; it is stored apart from ice and never checked against
     * the object passed to setIce.
     */
    private String iceReferenceName;
    private ICE ice;

    private PointList points = null;
    private SequenceOfOperation sequence;
    private ConfigurationText configurationText;
    private IceHelp iceHelp;
    private ProgramSpec programSpec;

    /**
     * Per-screen cache filled by addBacviewText and by getBacviewText after a successful fetch.
     */
    private List<BacviewText> bacviewTextList = new Vector<BacviewText>();
    /**
     * Stays null until addBacviewAlarms or a non-empty fetch sets it.
     */
    private List<BacviewAlarm> bacviewAlarmList;

    public EngineeringOption(String optionReferenceName, String displayName, boolean isDefault, String iceReferenceName, boolean breaksZNRules) {
        this.setReferenceName(optionReferenceName);
        this.setDisplayName(displayName);
        this.isDefault = isDefault;
        this.breaksZNRules = breaksZNRules;
        this.iceReferenceName = iceReferenceName;
    }

    /**
     * Reached through the ICE, so it fails until setIce has been called.
     */
    public SalConnection getConnection() {
        return this.getIce().getConnection();
    }

    public Equipment getEquipment() {
    	return this.getIce().getEquipment();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public String getIceReferenceName() {
        return iceReferenceName;
    }

    public ICE getIce() {
        return ice;
    }

    public void setIce(ICE ice) {
        this.ice = ice;
    }

    public boolean hasPointList() {
        return hasPointList;
    }

    public void setHasPointList(boolean hasPointList) {
        this.hasPointList = hasPointList;
    }

    /**
     * Presetting the list keeps getPoints from querying the connection.
     */
    public void setPoints(PointList points) {
        this.points = points;
    }
    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    public void setBreaksZNRules(boolean breaksZNRules) {
        this.breaksZNRules = breaksZNRules;
    }

    public PointList getPoints() {
        // A null result from the connection is not cached, so the next call queries again.
        if (this.points == null){
            this.points = getConnection().getPointList(ice.getEquipment().getType(), ice.getEquipment().getVersion(), ice.getReferenceName(), this.getReferenceName());
        }
        return this.points;
    }

    public boolean hasSequenceOfOperation() {
        return hasSequenceOfOperation;
    }

    public void setHasSequenceOfOperation(boolean hasSequenceOfOperation) {
        this.hasSequenceOfOperation = hasSequenceOfOperation;
    }

    public void setSequenceText(String sequenceText, boolean isMetric) {
        this.sequence = new SequenceOfOperation(sequenceText, isMetric, this.getConnection());
    }

    public boolean hasConfigurationText() {
        return this.hasConfigurationText;
    }

    public void setHasConfigurationText(boolean hasConfigurationText) {
        this.hasConfigurationText = hasConfigurationText;
    }

    public void setConfigurationText(String configurationText, boolean isMetric) {
        this.configurationText = new ConfigurationText(configurationText, isMetric, this.getConnection());
    }

    public boolean hasHelpText() {
        return hasHelpText;
    }

    public void setHasHelpText(boolean hasHelpText) {
        this.hasHelpText = hasHelpText;
    }

    public void setHelpText(String helpText) {
        this.iceHelp = new IceHelp(helpText);
    }

    public boolean hasProgramSpec() {
        return hasProgramSpec;
    }

    public void setHasProgramSpec(boolean hasProgramSpec) {
        this.hasProgramSpec = hasProgramSpec;
    }

    public void setProgramSpecText(String programSpecText) {
        this.programSpec = new ProgramSpec(programSpecText);
    }

    public String getSequenceText() {
        // Fetched text is wrapped as non-metric, and the wrapper is stored whatever the text, so
        // the connection is asked only once.
        if (this.sequence == null){
            String sequenceText = this.getConnection().getSequenceText(this.ice.getEquipment().getType(), this.ice.getEquipment().getVersion(), this.ice.getReferenceName(), this.getReferenceName());
            this.setSequenceText(sequenceText, false);
        }
        return this.sequence.getSequenceAsString();
    }

    public IceHelp getIceHelp() {
        // The fetched help is stored whatever its content, so later calls do not query again.
        if (this.iceHelp == null){
            String helpText = this.getConnection().getHelpText(this.ice.getEquipment().getType(), this.ice.getEquipment().getVersion(), this.ice.getReferenceName(), this.getReferenceName(), this.ice.isGlobalIce());
            this.setHelpText(helpText);
        }
        return iceHelp;
    }

    public ProgramSpec getProgramSpec() {
        // The fetched spec is stored whatever its content, so later calls do not query again.
        if (this.programSpec == null){
            String programSpecText = this.getConnection().getProgramSpecText(this.ice.getEquipment().getType(), this.ice.getEquipment().getVersion(), this.ice.getReferenceName(), this.getReferenceName(), this.ice.isGlobalIce());
            this.setProgramSpecText(programSpecText);
        }
        return programSpec;
    }

    public ConfigurationText getConfigurationText() {
        // Fetched markup goes into a ConfigurationText with the metric flag false; null or empty
        // markup leaves that object empty, but it is still cached.
        if(this.configurationText == null){
            String configurationText = this.getConnection().getConfigurationText(this.ice.getEquipment().getType(), this.ice.getEquipment().getVersion(), this.ice.getReferenceName(), this.getReferenceName(), this.ice.isGlobalIce());
            this.setConfigurationText(configurationText, false);
        }
        return this.configurationText;
    }

	public boolean hasLogic() {
		return this.hasLogic;
	}

	public void setHasLogic(boolean hasLogic) {
		this.hasLogic = hasLogic;
	}

	public boolean hasGraphic() {
		return this.hasGraphic;
	}

	public void setHasGraphic(boolean hasGraphic) {
		this.hasGraphic = hasGraphic;
	}

	public boolean hasBacview() {
		return this.hasBacview;
	}

	public void setHasBacview(boolean hasBacview) {
		this.hasBacview = hasBacview;
	}

	public boolean hasBacviewAlarm() {
		return hasBacviewAlarm;
	}

	public void setHasBacviewAlarm(boolean hasBacviewAlarm) {
		this.hasBacviewAlarm = hasBacviewAlarm;
	}

	public void addBacviewAlarms(List<BacviewAlarm> bacviewAlarms) {
		// Replaces the list reference instead of appending to it.
		this.bacviewAlarmList = bacviewAlarms;
	}

	public void addBacviewText(BacviewText bacviewText) {
		this.bacviewTextList.add(bacviewText);
	}
	
	public BacviewText getBacviewText(String screenName) {
		// Screen names match ignoring case. On a miss the text is fetched with null in the ICE
		// position; only non-empty text is wrapped and cached, otherwise null is returned and the
		// next call fetches again.
		BacviewText bacviewText = this.findBacviewText(screenName);
		if (bacviewText == null) {
			Equipment equipment = this.getIce().getEquipment();
			String text = getConnection().getBacviewText(equipment.getType(), equipment.getVersion(), null, this.getReferenceName(), screenName);
			if (text != null && text.length() > 0) {
				bacviewText = BacviewText.createBacviewText(screenName, text);
				this.addBacviewText(bacviewText);
			}
		}
		return bacviewText;
	}

	@SuppressWarnings({"SuspiciousMethodCalls"})
	private BacviewText findBacviewText(String screenName) {
		BacviewText bacviewText = null;
		Iterator iterator = bacviewTextList.iterator();
		while(iterator.hasNext() && bacviewText == null) {
			BacviewText myBacviewText = (BacviewText) iterator.next();
			if (screenName.equalsIgnoreCase(myBacviewText.getScreenName())) {
				bacviewText = myBacviewText;
			}
		}
		return bacviewText;
	}

	public List<BacviewAlarm> getBacviewAlarms() {
		// A null or empty result is returned as is but not kept, so a later call fetches again; a
		// non-empty list is cached.
		List<BacviewAlarm> bacviewAlarms = this.bacviewAlarmList;
		if (bacviewAlarms == null) {
			Equipment equipment = this.getIce().getEquipment();
			bacviewAlarms = getConnection().getBacviewAlarms(equipment.getType(), equipment.getVersion(), null, this.getReferenceName());
			if (bacviewAlarms != null && !bacviewAlarms.isEmpty()) {
				this.bacviewAlarmList = bacviewAlarms;
			}
		}
		return bacviewAlarms;
	}
}
