/*
 * Holds the server revision and subversion recorded for the database and compares them with the
 * running product's revision and Core.getSubVersion() to say which upgrade path applies.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.Core;

public class CoreDatabaseVersionException extends CoreDatabaseException
{
    private int serverRevision;
    private int subVersion;
    private String versionNumber;

    public CoreDatabaseVersionException(String msg, int serverRevision, int subVersion, String versionNumber)
    {
        super(msg);

        this.serverRevision = serverRevision;
        this.subVersion = subVersion;
        this.versionNumber = versionNumber;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public int getSubVersionNumber()
    {
        return subVersion;
    }

    /**
     * For example, if the product is at revision 9 with subversion 4, a database at 9 and
     * subversion 2 can auto-upgrade.
     */
    public boolean canAutoUpgrade()
    {
        // Revision is the same but the subversion is behind
        return (serverRevision == CJProduct.getServerRevision() && subVersion < Core.getSubVersion());
    }

    public boolean canUpgradeInPlace()
    {
        // True for revisions from 6 up to, but not including, the current one, or in the
        // auto-upgrade case.
        return (serverRevision >= 6 && serverRevision < CJProduct.getServerRevision()) || canAutoUpgrade();
    }

    public boolean canUpgrade()
    {
        return (serverRevision < CJProduct.getServerRevision() ||
                serverRevision == CJProduct.getServerRevision() && subVersion < Core.getSubVersion());
    }

    public boolean isSubVersionMismatch()
    {
        // Compares only the revisions, so it is true whenever they are equal, whatever the
        // subversions are.
        return serverRevision == CJProduct.getServerRevision();
    }

    public boolean isDowngrade()
    {
        return (serverRevision > CJProduct.getServerRevision() ||
                serverRevision == CJProduct.getServerRevision() && subVersion > Core.getSubVersion());
    }
}
