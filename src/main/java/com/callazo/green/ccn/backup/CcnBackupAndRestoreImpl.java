/*
 * Backs up and restores CCN devices that belong to a site network. It stores one file per device
 * under the product's system directory, in a folder named after the site. Each operation resolves
 * the site name through the CcnCoreNodeResolver and builds a fresh CcnBackupTableReader from the
 * network's current IP connection. It then delegates the work to CcnBackup or CcnRestore.
 */
package com.callazo.green.ccn.backup;

import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.util.List;

public class CcnBackupAndRestoreImpl implements CcnBackupAndRestore {
    /**
     * Holds the same value as the backup-version attribute that CcnBackup writes into each backup.
     */
    public static final String BACKUP_VERSION = "1.0";
    CcnNetwork network;
    CcnCoreNodeResolver resolver;
    CcnBackup backup = new CcnBackup();
    CcnRestore restore = new CcnRestore();

    /**
     * Replaces the CcnBackup and CcnRestore made by the field initializers; the one-argument
     * constructor keeps those defaults.
     */
    public CcnBackupAndRestoreImpl(CcnNetwork network, CcnBackup backup, CcnRestore restore, CcnCoreNodeResolver resolver) {
        this.network = network;
        this.backup = backup;
        this.restore = restore;
        this.resolver = resolver;
    }

    public CcnBackupAndRestoreImpl(CcnNetwork network) {
        this.network = network;
        resolver = CcnFactory.instance().createCcnCoreNodeResolver();
    }

    public void createBackup(CcnAddress ccnAddress) throws CcnBackupException {
        File backupFile = getBackupFile(ccnAddress);
        CcnBackupTableReader helper = getTableReader();
        backup.createBackup(ccnAddress, backupFile, helper);
    }

    public List<CcnRestoreResult> restoreBackup(CcnAddress ccnAddress) throws CcnBackupException {
        File restoreFrom = getBackupFile(ccnAddress);
        if (restoreFrom.exists()) {
            CcnBackupTableReader helper = getTableReader();
            return restore.restoreBackup(ccnAddress, restoreFrom, helper);
        } else {
            throw new CcnBackupException("Failed to restore " + ccnAddress + ". The file " + restoreFrom + " does not exist");
        }
    }

    public boolean isRestorable(CcnAddress ccnAddress) {
        return getBackupFile(ccnAddress).exists();
    }

    /**
     * The site name is looked up on every call, so the path follows the site's current reference
     * name. For example, site "north", bus 0 and element 15 give
     * ccnbackup/north/device_0_15.ccnbackup.
     */
    private File getBackupFile(CcnAddress ccnAddress) {
        String siteName = getSiteName();
        return getBackupFile("ccnbackup/" + siteName + "/device_" + ccnAddress.getBus() + "_" + ccnAddress.getElement() + ".ccnbackup");
    }

    /**
     * Resolves the relative path against the system directory. Being protected, a subclass may
     * place the files elsewhere.
     */
    protected File getBackupFile(String path) {
        return new File(CoreProduct.getSystemDir(), path);
    }

    private String getSiteName() {
        CoreSiteNode site = resolver.toCoreSiteNode(network);
        return site.getReferenceName();
    }

    /**
     * Both connection and service failures surface as CcnBackupException, so callers handle one
     * exception type. createTableReader is the overridable step that builds the reader.
     */
    private CcnBackupTableReader getTableReader() throws CcnBackupException {
        try {
            CcnIPConnection connection = network.getCcnConnection().getCcnIpConnection();
            CcnDiscoveryHelper helper = connection.getDiscoveryHelper();
            return createTableReader(helper);
        } catch (ConnectionException e) {
            throw new CcnBackupException("Failed to get a connection", e);
        } catch (CcnException e) {
            throw new CcnBackupException("Failed to get the CCN service", e);
        }
    }

    protected CcnBackupTableReader createTableReader(CcnDiscoveryHelper helper) {
        return new CcnBackupTableReader(helper);
    }
}
