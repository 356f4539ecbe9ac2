/*
 * Serves extension content mounted under a context path. The first path segment after the context
 * is taken as the extension name. If a file named name plus the type's suffix exists in the
 * extension directory, the rest of the path is read from inside that archive through a jar: URL;
 * otherwise the path is served as a plain file under the directory. The same canonical-path check
 * and Content-Type mapping as the parent apply, and responses carry a 30-day Cache-Control.
 * Non-GET requests and /favicon.ico are closed without a response.
 */
package com.callazo.green.common.htmlrenderer.extensionserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

public class ExtensionBasedHttpHandler extends DirBasedHttpHandler {

    /**
     * Set once by the constructor from the ExtensionType, for example ADDON gives ".addon".
     */
    private String extensionSuffix;

    /**
     * @param extensionDir the directory which contains the extensions.
     *                     .e.g. for builtins it will be "bin/builtins". This directory can contain html files and also jars which refers to the extension server.
     *                     An example call localhost:8090/bin/builtins/CPPClearHistoryTrenders_default/default_["+item.ref+"], which refers to a jar file (CPPClearHistoryTrenders_default.builtin) in the extension dir
     * @param extensionType the type of extension. It can be "builtin", "addon" or "webapp".
     */
    public ExtensionBasedHttpHandler(File extensionDir, ExtensionType extensionType) {
        super(extensionDir);
        setExtensionSuffix(extensionType);
    }

    private void setExtensionSuffix(ExtensionType extensionType) {
        if (extensionType == ExtensionType.BUILTIN)
            extensionSuffix = ".builtin";
        else if (extensionType == ExtensionType.ADDON)
            extensionSuffix = ".addon";
        else if (extensionType == ExtensionType.WEBAPP)
            extensionSuffix = ".war";
    }


    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String requestMethod = exchange.getRequestMethod();

            if (!requestMethod.equalsIgnoreCase(GET)) {
                return;
            }

            URI requestURI = exchange.getRequestURI();
            // Browser favicon requests are closed without a response instead of being looked up as
            // an extension.
            if (requestURI.getPath().equals("/favicon.ico")) {
                return;
            }

            // For context "/bin/builtins" and request "/bin/builtins/Foo/default/index.html", this
            // gives "Foo".
            String extensionName = extractExtensionName(exchange);

            File requestedFile = convertToFile(exchange);
            // Containment is checked on the plain-file mapping before any archive lookup.
            if (!isInsideBaseDirectory(requestedFile)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String mimeType = determineMimeType(requestedFile.getName());
            exchange.getResponseHeaders().set(CONTENT_TYPE, mimeType);

            // 2592000 seconds is 30 days.
            exchange.getResponseHeaders().set(CACHE_CONTROL, "max-age=2592000");

            // The archive is checked first, so an existing Foo.builtin wins over a directory named
            // Foo.
            boolean isJar = isJar(extensionName);

            if (isJar) {
                respondWithFileInAJar(exchange, extensionName);
            } else if (!requestedFile.exists()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                respondWithFile(exchange, requestedFile);
            }

        } finally {
            exchange.close();
        }
    }

    protected boolean isJar(String extensionName) throws IOException {
        // For directory /x/bin/builtins and name "Foo", this checks "/x/bin/builtins/Foo.builtin".
        String extensionPath = directoryOrJar.getCanonicalPath() + File.separator + extensionName + extensionSuffix;
        File extensionFile = new File(extensionPath);
        return extensionFile.exists();
    }

    private boolean isInsideBaseDirectory(File file) throws IOException {
        Path base = directoryOrJar.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(base);
    }

    private String extractExtensionName(HttpExchange exchange) {
        String contextPath = exchange.getHttpContext().getPath();
        String requestUriPath = exchange.getRequestURI().getPath();
        // replace removes every occurrence of the context path, not only the leading one.
        String path = requestUriPath.replace(contextPath, "");

        // Null is returned when no slash follows the name, as in "/bin/builtins/index.html".
        if (path.length() > 1) {
            path = path.substring(1);
            int indexOfSlash = path.indexOf("/");
            if (indexOfSlash != -1)
                return path.substring(0, indexOfSlash);
        }

        return null;
    }

    private String extractFilePath(HttpExchange exchange, String extensionName) {
        String extensionPath = exchange.getHttpContext().getPath() + "/" + extensionName;
        String requestUriPath = exchange.getRequestURI().getPath();
        // Removing "/bin/builtins/Foo" from "/bin/builtins/Foo/default/index.html" leaves
        // "default/index.html" after the leading slash is cut.
        String path = requestUriPath.replace(extensionPath, "");

        if (path.length() > 1) {
            return path.substring(1);
        }

        return null;
    }


    protected File convertToFile(HttpExchange exchange) {
        String contextPath = exchange.getHttpContext().getPath();
        String requestUriPath = exchange.getRequestURI().getPath();
        // The remaining path is resolved relative to the extension directory.
        String path = requestUriPath.replace(contextPath, "");
        return new File(directoryOrJar, path);
    }


    private void respondWithFileInAJar(HttpExchange exchange, String extensionName) throws IOException {
        try (OutputStream responseBody = exchange.getResponseBody()) {
            URL url = getAbsoluteURL(exchange, extensionName);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            // Headers are sent only after the archive entry opens, so a missing entry still gets a
            // 404.
            exchange.sendResponseHeaders(200, 0);
            writeURLToStream(responseBody, urlConnection);
        } catch (IOException | URISyntaxException e) {
            exchange.sendResponseHeaders(404, 0);
            e.printStackTrace();
        }
    }


    protected URL getAbsoluteURL(HttpExchange exchange, String extensionName) throws URISyntaxException, IOException {
        String directoryURIPath = directoryOrJar.getCanonicalFile().getAbsolutePath().replace("\\", "/");

        String filePathWithinExtension = extractFilePath(exchange, extensionName);

        String prefix = "jar:file:///";
        String fullPath = prefix + directoryURIPath + "/" + extensionName + extensionSuffix + "!/" + filePathWithinExtension;
        return new URI(fullPath).toURL();
    }
}
