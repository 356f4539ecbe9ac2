/*
 * Serves GET requests from a base directory or a jar. handle maps the request path to a file, with
 * "/" mapped to index.html. A path whose canonical form leaves the base gets a 404. Otherwise
 * handle sets Content-Type from the file extension and streams either the file or, when the file
 * does not exist, the matching URL built under the base, using a jar: URL when the base is a
 * regular file. The exchange is closed in a finally block, so a non-GET request gets no response
 * headers at all.
 */
package com.callazo.green.common.htmlrenderer.extensionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

/**
 * Implements HttpHandler interface to handle the http request.
 * It will get files from specified directory and return the response.
 * If the file not found, then it will look the requested path up in the jar.
 * MIME code will be taken from the content type (file extension).
 */
@SuppressWarnings("WeakerAccess")
public class DirBasedHttpHandler implements HttpHandler {

    /**
     * Chunk size used by streamCopy; each read moves at most 1024 bytes.
     */
    protected static final int COPY_BUFFER_SIZE = 1024;

    protected static final String CONTENT_TYPE = "Content-Type";
    protected static final String CACHE_CONTROL = "Cache-Control";

    protected static final String GET = "GET";

    /**
     * A directory, or a jar when it is a regular file (see isJar).
     */
    protected final File directoryOrJar;

    
    public DirBasedHttpHandler(File directoryOrJar) {
        this.directoryOrJar = directoryOrJar;
    }


    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String requestMethod = exchange.getRequestMethod();

            if (requestMethod.equalsIgnoreCase(GET)) {
                URI requestURI = exchange.getRequestURI();
                File requestedFile = convertToFile(requestURI);
                // Canonical paths resolve "..", so "/../secret.txt" lands outside the base and
                // gets a 404 with no body (length -1).
                if (!isInsideBaseDirectory(requestedFile)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // Headers must be set before sendResponseHeaders, because they are fixed once
                // sent.
                String mimeType = determineMimeType(requestedFile.getName());
                exchange.getResponseHeaders().set(CONTENT_TYPE, mimeType);

                if (requestedFile.exists()) {
                    respondWithFile(exchange, requestedFile);
                } else {
                    //the requested file not exists. Check it in the jar files.
                    respondWithJar(exchange);
                }
            }
        } finally {
            exchange.close();
        }
    }

    
    protected void respondWithFile(HttpExchange exchange, File requestedFile) throws IOException {
        // A length of 0 means the body is streamed with no length given in advance.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            writeFileToStream(responseBody, requestedFile);
        } catch (IOException e) {
            exchange.sendResponseHeaders(404, 0);
        }
    }

    protected void respondWithJar(HttpExchange exchange) throws IOException {
        try (OutputStream responseBody = exchange.getResponseBody()) {
            // Headers are sent only after the connection succeeds, so a missing entry can still be
            // answered with a 404.
            URL url = getAbsoluteURL(exchange.getRequestURI());
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            exchange.sendResponseHeaders(200, 0);
            writeURLToStream(responseBody, urlConnection);
        } catch (IOException | URISyntaxException e) {
            exchange.sendResponseHeaders(404, 0);
        }
    }

    
    protected String determineMimeType(String fileName) {
        String mimeType;

        // lastIndexOf takes the final extension, so "a.min.js" gives "js", and toLowerCase lets
        // "PNG" match "png".
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot != -1) {
            String extension = fileName.substring(indexOfDot + 1).toLowerCase();

            if (extension.equals("html") || extension.equals("htm")) {
                mimeType = "text/html";
            } else if (extension.equals("js")) {
                mimeType = "text/javascript";
            } else if (extension.equals("png")) {
                mimeType = "image/png";
            } else if (extension.equals("gif")) {
                mimeType = "image/gif";
            } else if (extension.equals("jpg") || extension.equals("jpeg")) {
                mimeType = "image/jpeg";
            } else if (extension.equals("svg")) {
                mimeType = "image/svg+xml";
            } else if (extension.equals("json")) {
                mimeType = "application/json";
            } else {
                // Unknown extensions, and names with no dot, fall back to text/plain.
                mimeType = "text/plain";
            }
        } else {
            mimeType = "text/plain";
        }
        return mimeType;
    }

    protected URL getAbsoluteURL(URI originalUri) throws URISyntaxException, IOException {
        // Backslashes become forward slashes so Windows paths form a valid URI.
        String directoryURIPath = directoryOrJar.getCanonicalFile().getAbsolutePath().replace("\\", "/");
        String prefix = "file:///";
        String separator = "";
        if (isJar()) {
            prefix = "jar:" + prefix;
            separator = "!";
        }

        String fullPath = prefix + directoryURIPath + separator + originalUri.toString();

        return new URI(fullPath).toURL();
    }

    protected boolean isJar() {
        return directoryOrJar.isFile();
    }

    private boolean isInsideBaseDirectory(File file) throws IOException {
        Path base = directoryOrJar.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so "/base2/x" is not inside "/base".
        return file.getCanonicalFile().toPath().startsWith(base);
    }


    
    protected File convertToFile(URI requestURI) {
        // A bare "/" serves index.html from the base.
        if (requestURI.getPath().equals("/")) {
            return new File(directoryOrJar, "index.html");
        }

        return new File(directoryOrJar, requestURI.getPath());
    }

    
    protected void writeFileToStream(OutputStream outputStream, File file) throws IOException {
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            streamCopy(inputStream, outputStream);
        }
    }

    protected void writeURLToStream(OutputStream outputStream, URLConnection urlConnection) throws IOException {
        try (BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {
            streamCopy(inputStream, outputStream);
        }
    }


    
    protected void streamCopy(InputStream in, OutputStream out) throws IOException {
        
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int bytesRead;

        // read returns -1 at end of stream, and only bytesRead bytes of each chunk are written.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }
}
