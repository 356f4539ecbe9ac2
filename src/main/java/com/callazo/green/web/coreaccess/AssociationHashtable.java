package com.callazo.green.web.coreaccess;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements a 'database' of Associations to allow rapid
 * access of Associations by expression (primitive field values
 * rely on the expression in their Association objects) and
 * by id.
 */
public class AssociationHashtable {
    private Hashtable associationsById = new Hashtable(); // may be String, Object
    private Hashtable associationsByExpression = new Hashtable(); // may be String, Object

    public AssociationHashtable() {
        super();
    }

    /**
     * Puts association by its id and, if it is a
     * SingleValuedAssociation (or subclass) it stores it in a hashtable by
     * expression of that class as well.
     * @param assoc the association to store
     */
    public void put(Association assoc) {
        associationsById.put(assoc.getId(), assoc);
        if (assoc instanceof SingleValuedAssociation) {
            associationsByExpression.put(((SingleValuedAssociation) assoc).getExpression().toLowerCase(), assoc);
        }
    }

    /**
     * Retrieves Association from table by its id.
     * @param id the id of entry
     * @return null if it isn't there
     */
    public Association getById(String id) {
        return (Association) associationsById.get(id);
    }

    /**
     * Retrieves Association by its expression.
     * @param expression the expression by which to search, without regard to case differences.
     * @return the association or null.
     */
    public Association getByExpression(String expression) {
        // A null expression throws NullPointerException here.
        return (Association) associationsByExpression.get(expression.toLowerCase());
    }

    /**
     * Removes entry of given id if it's found.
     * @param id index into table
     */
    public void removeById(String id) {
        Association assoc = (Association) associationsById.get(id);
        if (assoc != null) {
            // Both entries are removed together so the id and expression tables stay consistent.
            associationsById.remove(assoc.getId());
            if (assoc instanceof SingleValuedAssociation) {
                associationsByExpression.remove(((SingleValuedAssociation) assoc).getExpression().toLowerCase());
            }
        }
    }

    /**
     * Removes an entry from the database based on its expression.
     * @param expression the expression of the entry to remove.
     */
    public void removeByExpression(String expression) {
        Association assoc = (Association) associationsByExpression.get(expression.toLowerCase());
        if (assoc != null) {
            associationsById.remove(assoc.getId());
            associationsByExpression.remove(expression.toLowerCase());
        }
    }

    /**
     * Returns an enumeration of the values.
     * @return the enumeration of values in this object.
     */
    public Enumeration elements() {
        return associationsById.elements();
    }

    /**
     * Closes all Associations in this collection before clearing it out.
     */
    public void clear() {
        if (associationsById != null) {
            Enumeration en = associationsById.elements();
            while (en.hasMoreElements()) {
                Association assoc = (Association) en.nextElement();
                assoc.close();
            }
        }
        associationsById.clear();
        associationsByExpression.clear();
    }

    @Override
    public String toString() {
        StringBuffer outputBuffer = new StringBuffer();
        Enumeration en = associationsById.elements();
        while (en.hasMoreElements()) {
            Association assoc = (Association) en.nextElement();
            outputBuffer.append("\n"+assoc);
        }
        return outputBuffer.toString();
    }
}
