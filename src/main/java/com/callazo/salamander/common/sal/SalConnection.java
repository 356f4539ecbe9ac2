/*
 * Base wrapper that holds SAL preferences and a file connection pool, and forwards open, close and
 * pic type lookups to the pool. It never assigns either field itself, so a subclass constructor,
 * such as EquipmentBuilderSalConnection's, must set them before any call. Pool access is
 * synchronized on the instance, while reading the preferences is not.
 */
package com.callazo.salamander.common.sal;

import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.connection.SalPreferences;

import java.util.List;

public class SalConnection {

    protected SalPreferences salPreferences;
    protected FileConnectionPool connectionPool;

    public synchronized void openConnection() throws SalConnectionException {
        connectionPool.openConnections();
    }

    public synchronized void closeConnection() throws SalConnectionException {
        connectionPool.closeConnections();
    }

    public synchronized FileConnectionPool getConnection() {
        return connectionPool;
    }

    /**
     * Delegates to the pool's own resolution from a list of properties, unlike the string-based
     * lookup in CcnPropertiesHelper.
     */
    public synchronized String getRealPicType(List<CcnPicProperties> ccnPicProperties) {
        return connectionPool.getRealPicType(ccnPicProperties);
    }

    public SalPreferences getSalPreferences() {
        return salPreferences;
    }

}
