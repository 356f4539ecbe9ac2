package com.callazo.green.common.htmlrenderer;

import com.callazo.green.common.htmlrenderer.extensionserver.HtmlExtensionServer;
import com.callazo.green.common.htmlrenderer.server.ServerManager;

import java.io.File;

/**
 * Singleton factory to get renderers.
 * It keeps a single instance of the ServerManager.
 * So that renderers use the same instance.
 */
public class HtmlRendererFactory {

    /**
     * One ServerManager is shared by every renderer the factory hands out.
     */
    private static final ServerManager serverManager;

    static {
        // Extension directories are resolved against the process working directory.
        File rootDirectory = new File(System.getProperty("user.dir"));
        // The extension server is started first, because request URLs need its port.
        HtmlExtensionServer.createServer(rootDirectory);
        //server should be started first to get the server port.
        serverManager = new ServerManager();
    }

    /**
     * Each call returns a new renderer that shares the single ServerManager.
     */
    public static HtmlRenderer getHtmlSvgRenderer() {
       return new HtmlSvgRenderer(serverManager);
    }

    /**
     * Each call returns a new renderer that shares the single ServerManager.
     */
    public static HtmlRenderer getHtmlSnapshotRenderer(){
        return new HtmlSnapshotRenderer(serverManager);
    }

}
