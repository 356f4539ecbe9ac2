/*
 * Runs CCN backups and restores over its own gateway connection. The constructor builds a
 * SimpleCcnApp from the local host address, the given gateway address and a fixed server element.
 * connect opens that application and starts a background thread that re-registers with the
 * gateway. Each backup or restore builds a fresh CcnBackupTableReader on the application's
 * processor and hands it to CcnBackup or CcnRestore, using one file per bus and element pair in
 * backupDir. connect must be called before any backup or restore, and close closes the connection
 * and stops the registration thread.
 */
package com.callazo.green.ccn.backup;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.SimpleCcnApp;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.comm.connection.ConnectionUtility;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CcnBackupAndRestoreDirectly implements CcnBackupAndRestore, Closeable {
    File backupDir;
    SimpleCcnApp ccnApplication;
    RegistrationThread ccnRegistration;
    String gatewayIpAddress;
    CcnBackup backup;
    CcnRestore restore;

    /**
     * Processes each address in turn after a single connect. A CcnBackupException for one address
     * is printed and the loop moves on to the next, while any other Throwable ends the whole run.
     * The finally block exits the JVM with status 0 after try-with-resources has closed the
     * connection, so the process ends even after a printed failure.
     */
    public static void main(String[] args) {
        // TODO: enter the correct routable IP address here
        String gatewayIpAddress = "172.31.217.116";
        List<CcnAddress> comfortController = new ArrayList<>();
        comfortController.add(new CcnAddress(0, 22));
        comfortController.add(new CcnAddress(0, 17));

        List<CcnAddress> universalController = new ArrayList<>();
        universalController.add(new CcnAddress(0, 16));

        List<CcnAddress> addressList = new ArrayList<>();
        addressList.add(new CcnAddress(0, 211));
        addressList.add(new CcnAddress(0, 15));
        addressList.add(new CcnAddress(0, 16));
        addressList.add(new CcnAddress(0, 20));
        addressList.add(new CcnAddress(0, 212));

        addressList.add(new CcnAddress(212, 1));

        List<CcnAddress> test = new ArrayList<>();
        test.add(new CcnAddress(0, 15));
        addressList = test;

        boolean restore = isRestore(args);

        // restore, regardless of what args say
        restore = true;

        File backupDirectory = new File("webroot");

        try (CcnBackupAndRestoreDirectly directBackup = new CcnBackupAndRestoreDirectly(gatewayIpAddress, backupDirectory)) {
            directBackup.connect();
            System.out.println("Connected");

            for (CcnAddress ccnAddress : addressList) {
                try {
                    System.out.println("attempting " + ccnAddress);
                    if (restore) {
                        List<CcnRestoreResult> results = directBackup.restoreBackup(ccnAddress);
                        System.out.println("For device " + ccnAddress);
                        for (CcnRestoreResult result : results) {
                            System.out.println("   " + result.toString());
                        }
                    } else {
                        directBackup.createBackup(ccnAddress);
                    }
                } catch (CcnBackupException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            System.out.println("done");
            System.exit(0);
        }
    }

    /**
     * Gives true only when the first argument is exactly "restore". Null or empty args give false,
     * and the match is case-sensitive.
     */
    private static boolean isRestore(String[] args) {
        return args != null && args.length > 0 && args[0].equals("restore");
    }

    /**
     * Only builds objects; no network traffic happens until connect. Only the element of the fixed
     * server address is passed to SimpleCcnApp, so its bus value plays no part.
     */
    public CcnBackupAndRestoreDirectly(String gatewayIpAddress, File backupDir) {
        this.gatewayIpAddress = gatewayIpAddress;
        this.backupDir = backupDir;
        backup = new CcnBackup();
        restore = new CcnRestore();
        String serverIpAddress = CJCommUtility.createIPAddressString(ConnectionUtility.findIpAddressForHost());

        // TODO: there should be some fancy way to do this
        // a fixed server element address is used
        CcnAddress serverCcnAddress = new CcnAddress(0, 238);

        ccnApplication = new SimpleCcnApp(serverIpAddress, gatewayIpAddress, serverCcnAddress.getElement());
        ccnRegistration = new RegistrationThread();
    }

    /**
     * Writes the file from getBackupFile, replacing any existing one. For bus 0 and element 15
     * that is testbackup_0_15.ccnbackup inside backupDir.
     */
    public void createBackup(CcnAddress ccnAddress) throws CcnBackupException {
        File backupFile = getBackupFile(ccnAddress);
        CcnBackupTableReader reader = new CcnBackupTableReader(ccnApplication.getProcessor());
        backup.createBackup(ccnAddress, backupFile, reader);
    }

    /**
     * Checks for the file before building a reader, so a missing backup fails without any CCN
     * traffic.
     */
    public List<CcnRestoreResult> restoreBackup(CcnAddress ccnAddress) throws CcnBackupException {
        File restoreFrom = getBackupFile(ccnAddress);
        if (restoreFrom.exists()) {
            CcnBackupTableReader reader = new CcnBackupTableReader(ccnApplication.getProcessor());
            return restore.restoreBackup(ccnAddress, restoreFrom, reader);
        } else {
            throw new CcnBackupException("Failed to restore " + ccnAddress + ". The file " + restoreFrom + " does not exist");
        }
    }

    public boolean isRestorable(CcnAddress ccnAddress) {
        return getBackupFile(ccnAddress).exists();
    }

    private File getBackupFile(CcnAddress ccnAddress) {
        return new File(backupDir, "testbackup_" + ccnAddress.getBus() + "_" + ccnAddress.getElement() + ".ccnbackup");
    }

    /**
     * Opens the connection before starting registration. A second connect on the same instance
     * starts the thread again, which Thread forbids; that exception, like any other from either
     * step, is rethrown as CcnException.
     */
    public void connect() throws CcnException {
        try {
            ccnApplication.openConnection();
            ccnRegistration.startRegistration();
        } catch (Exception e) {
            throw new CcnException("Failed to connect to gateway " + gatewayIpAddress, e);
        }
    }

    /**
     * Also called from inside the registration thread when a registration step fails. In that case
     * stopRegistration clears shouldRun and interrupts that same thread, which ends its loop.
     */
    public void disconnect() {
        ccnApplication.closeConnection();
        ccnRegistration.stopRegistration();
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * The first registration happens only after the first two-minute wait. The timer is re-armed
     * on each pass, so the period counts from the end of the previous attempt.
     */
    private class RegistrationThread extends Thread {
        /**
         * Volatile because stopRegistration writes it from another thread while run reads it.
         */
        volatile boolean shouldRun = true;
        boolean connected;


        RegistrationThread() {
            super("CCN Gateway Registrator");
        }

        public void stopRegistration() {
            shouldRun = false;
            interrupt();
        }

        public void startRegistration() {
            start();
        }

        @Override
        public void run() {
            // re-register with the gateway every two minutes
            CJTimer registerTimer = new CJTimer();
            try {
                while (shouldRun) {
                    registerTimer.set(2, TimeUnit.MINUTES);
                    registerTimer.sleepUntilExpired();

                    if (registerServerAddressWithGateway() && waitForRoutingTable()) {
                        setConnected();
                    }
                }
            } catch (InterruptedException e) {
                // do nothing, we were asked to shut down
            }
        }

        /**
         * On CJException, disconnect has already interrupted this thread, so the 30-second sleep
         * throws InterruptedException at once. run treats that as shutdown, so a failed
         * registration ends the thread instead of retrying.
         */
        private boolean registerServerAddressWithGateway() throws InterruptedException {
            try {
                System.out.println("Registering with gateway again");

                CcnClientRequestProcessor clientService = ccnApplication.getProcessor();
                clientService.serviceTransferBindings(1);

                return true;
            } catch (CJException e) {
                // if the registration fails, report it, disconnect and pause briefly
                System.out.println("Registration failed");

                disconnect();
                setDisconnected();
                Thread.sleep(30000);
                return false;
            }
        }

        /**
         * Runs only after registration succeeded. On failure, disconnect has already cleared
         * shouldRun, so run leaves its loop after this returns false.
         */
        private boolean waitForRoutingTable() throws InterruptedException {
            // now see if the registration by itself is good
            // connected will not be set to true until registration is complete
            CcnClientRequestProcessor clientService = ccnApplication.getProcessor();
            if (!clientService.waitForRoutingTable()) {
                // if it doesn't succeed, there may be a connection problem, so we
                // stop all the connections.
                System.out.println("Registration took too long");
                disconnect();
                setDisconnected();
                return false;
            }
            return true;
        }

        /**
         * Set only when both registration and the routing-table wait succeed, and cleared on
         * either failure.
         */
        private void setConnected() {
            connected = true;
        }

        private void setDisconnected() {
            connected = false;
        }
    }
}
