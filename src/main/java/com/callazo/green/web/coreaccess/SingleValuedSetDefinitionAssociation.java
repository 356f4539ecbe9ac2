/*
 * Models a read-only association to a set definition whose elements come from a
 * SetDefinitionValueBinder instead of the base ValueBinder. validate always reports VALID and
 * setValue does nothing. Associations that use this definition are recorded by id under a lock on
 * the map.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Association to a set definition
 */
public class SingleValuedSetDefinitionAssociation extends SingleValuedAssociation implements SetDefinitionAssociation {
	private SetDefinitionValueBinder setDefinitionValueBinder;
	
	/**
	 * Keyed by association id, so adding a second association with the same id replaces the first.
	 */
	Map whoUses=new HashMap();
	
	public SingleValuedSetDefinitionAssociation(String id, String expression, SetDefinitionValueBinder sdm) {
		// The base binder is null here, but validate and setValue are both overridden so they
		// never reach it.
		super(id, null);
		this.setDefinitionValueBinder =sdm;
		setReadOnly();
		setExpression(expression);
	}

	@Override
	public Map getWhoUses() {
		synchronized(whoUses) {
			// The view is backed by the live map, so it shows associations added after it was
			// returned.
			return Collections.unmodifiableMap(whoUses);
		}
	}
	@Override
	public 	void addWhoUses(Association uses) {
		synchronized(whoUses) {
			// A null association is ignored.
			if(uses!=null) {
				whoUses.put(uses.getId(),uses);
			}
		}
	}


	@Override
	public SetDefinitionValueBinder getSetDefinitionValueBinder() {
		return setDefinitionValueBinder;
	}

	@Override
	public ValidationDetails validate(String newValue) {
		return ValidationDetails.VALID;
	}

	@Override	
    public void setValue(String value) throws CJDataValueFormatException {
		//ignored
	}

	@Override
	public String toString() {
		return super.toString()+" "+ setDefinitionValueBinder.getElements(this).toString();
	}


}
