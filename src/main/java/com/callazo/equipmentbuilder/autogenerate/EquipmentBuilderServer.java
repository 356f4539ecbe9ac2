/*
 * Runs a headless server that accepts socket connections on a port taken from the first argument.
 * It wraps each connection in an EquipmentBuilderSocket and hands it to an
 * EquipmentBuilderDispatcher on a fixed pool of threads. The constructor initialises the product
 * and preferences, then builds one SAL connection, logger and discovery generator that every
 * dispatcher shares. The accept loop runs until any exception, then shuts the pool down and closes
 * the server socket and the connection.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJHelp;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalConnection;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Headless Equipment Builder server.
 *
 * Listens on a server socket; every incoming connection is handed to an EquipmentBuilderDispatcher
 * which runs on a thread pool backed by a blocking queue.
 */
public class EquipmentBuilderServer {

    private DiscoveryEquipmentGenerator equipmentGenerator;
    private EBServerLogger logger;
    private SalConnection connection;

    public static void main(String[] args) {

        // Falls back to 7011 when no argument is given, when the argument is empty, or when it is
        // not an integer, for example "abc".
        int port = 7011;
        if (args.length > 0){
            String portAsString = args[0];

            if (portAsString.length() != 0) {
                try {
                    port = Integer.parseInt(portAsString);
                } catch (Exception e) {
                    port = 7011;
                }
            }
        }

        try {
            EquipmentBuilderServer ccnEquipmentBuilderServer = new EquipmentBuilderServer();
            ccnEquipmentBuilderServer.start(port);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EquipmentBuilderServer() throws SalConnectionException{
        CJHelp.initHelpContext(new CJHelp.Context() {
            @Override
            public void setContext(Object obj) {
                try {
                    // An IOException from product initialisation is ignored here, as it is in
                    // overridePreferencesIfNecessary.
                    CJProduct.init(getProduct().getName(),true);
                } catch (IOException e) {
                }
            }
        });

        // Runs before the connection and logger are created. The Preferences API picks its factory
        // from this system property on first use, so setting it later would have no effect.
        overridePreferencesIfNecessary();
        connection = new EquipmentBuilderSalConnection();
        logger = new EBServerLogger();
        equipmentGenerator = new DiscoveryEquipmentGenerator(connection, logger);
    }

    private void overridePreferencesIfNecessary(){

        try {
            CJProduct.init(getProduct().getName(),true);


            //which OS am I running on.
            boolean runningOnLinux = CJProduct.isOsLinux();

            if(runningOnLinux || CJProduct.isAOpen()) {
                // On Linux, or when CJProduct.isAOpen is true, Preferences is served by
                // EquipmentBuilderPreferenceFactory; elsewhere the platform default stays.
                System.setProperty("java.util.prefs.PreferencesFactory", EquipmentBuilderPreferenceFactory.class.getName());
            }
        }
        catch(IOException e){
            //ignore
        }

    }

    public void start(int port) throws IOException {

        ServerSocket serverSocket = new ServerSocket(port);
        BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(20);
        // Five core and five maximum threads with a queue of 20. Five dispatchers run at once and
        // 20 more wait, so a 26th concurrent connection is rejected and its socket is closed at
        // once.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 0, TimeUnit.NANOSECONDS, blockingQueue);

        boolean terminate = false;
        while(!terminate)
        {

            try {
                Socket socket = serverSocket.accept();
                EquipmentBuilderSocket equipmentBuilderSocket = new EquipmentBuilderSocket(socket, logger);
                EquipmentBuilderDispatcher dispatcher = new EquipmentBuilderDispatcher(equipmentBuilderSocket, serverSocket,connection, equipmentGenerator, logger);
                try {
                    executor.execute(dispatcher);
                } catch (RejectedExecutionException ree) {
                    try{socket.close();}catch(Exception ze){}
                }
            }
            catch (Exception e){
                // A stop request closes this server socket from a dispatcher thread, which makes
                // accept throw and ends the loop here. shutdownNow interrupts any dispatchers
                // still running.
                terminate=true;
                executor.shutdownNow();
                try{serverSocket.close();}catch(Exception ze){}
                try{connection.closeConnection();}catch(Exception ze){}
                connection = null;
                equipmentGenerator = null;
            }
        }

    }

    /**
     * Picks the product from which properties file exists in the properties directory: the web
     * server file wins if both exist, then the field assistant file, otherwise DEFAULT.
     */
    private CJProduct.Product getProduct() {
        CJProduct.Product product = CJProduct.Product.DEFAULT;

        String productFileSuffix = "-product.properties";
        File webserverProperties = new File(CJProductDirectories.getPropertiesDir(), CJProduct.Product.WEBSERVER.getName()+productFileSuffix);
        File fieldAssistantProperties = new File(CJProductDirectories.getPropertiesDir(), CJProduct.Product.FIELDASSISTANT.getName()+productFileSuffix);

        if (webserverProperties.exists()) {
            product = CJProduct.Product.WEBSERVER;
        }
        else if (fieldAssistantProperties.exists()) {
            product = CJProduct.Product.FIELDASSISTANT;
        }

        return product;
    }

}
