package com.callazo.green.web.data;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;

/**
 * A Data Access Layer provides access to data entries.
 */
public interface DataAccessLayer {
	/**
	 * The owner and key pairs track registrations. The replace flag chooses between overwriting an
	 * existing registration and adding to it.
	 */
	public void register(Object owner, DataEntry entry, Set keys, boolean replace);

	public void unregister(Object owner, Object key);

	public void unregisterAll();

	public boolean registered(Object owner, Object key);

	public DataEntry queryByPath(final String path)
			throws DataEntryNotFoundException;

	public DataEntry queryByRelativePath(final DataEntry base,
			final String path) throws DataEntryNotFoundException;

	public DataEntry queryById(Object oid) throws DataEntryNotFoundException;

	public DataEntry getParent(DataEntry entry);

	/**
	 * Returns the virtual entries that refer to the given entry.
	 */
	public List<DataEntry> getVirtualReferences(DataEntry entry);

	public List getChildren(DataEntry parent);

	public boolean hasFilteredChildren(DataEntry parent, Predicate filter);

	public List getFilteredChildren(DataEntry parent, Predicate filter);

	
	/**
	 * Returns the attribute known by the given name.
	 */
	public DataAttribute getAttributeConstant(String name);
	/**
	 * Binds a filter to the context of this data access layer.
	 */
	public Predicate bindFilter(Predicate filter);

	/**
	 * Deletion or addition failures are signalled through these exception types, which carry a
	 * message key for the user.
	 */
	public void delete(DataEntry entry) throws DataEntryDeleteException;

	public DataEntry add(DataEntry parent, Object value) throws DataEntryAddException;

	/** The DAL should reset now and may be referenced later */
	public void close();

	/** Lets the DAL know changes can be committed. */
	public void commit();
	
	/** changes are rolled back */
	public void reset();

}
