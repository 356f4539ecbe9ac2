package com.callazo.green.web;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.tomcat.security.CJSingleSignOn;
import com.callazo.green.tomcat.security.CJWebRealm;
import com.callazo.green.web.util.SimpleConverter;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A new Derby system with one operator, "alice" (administrator role, made by the code's operator
 * classes), and the root web app as installed (install/webroot, the shipped
 * authentication.properties) in an embedded Tomcat on a loopback port; plus a browser for it.
 */
public final class WebTestSystem
{
    /**
     * One server and one system per JVM: start and stop must come in pairs, and a second start
     * before stop replaces tomcat and root.
     */
    private static Tomcat tomcat;
    private static String root;

    private WebTestSystem()
    {
    }

    /** Creates and opens the system, makes alice with the password (temporary: to be changed at login) and starts the web app. */
    public static void start(String system, String password, boolean temporary) throws Exception
    {
        // Tomcat's base directory is put below the directory that enter returns.
        File base = CoreTestSystems.enter();
        CoreTestSystems.create(system);
        CoreDatabaseServer.open(system, false, true, CoreDatabaseServer.TOOLS_MODE);
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "alice"; }
            public String getDisplayName() { return "Alice"; }
            public String getSubjectId() { return "alice"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        // The password and its temporary flag go on the node the operator classes just made, and
        // are committed before the server starts, so the first login sees them.
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            CoreNode alice = Operator.getOperatorNode(cs, "alice");
            alice.getExpectedChild("password").setValueString(password);
            alice.getExpectedChild("password_is_temporary").setBooleanAttribute(CoreNode.VALUE, temporary);
            cs.commit();
        }
        // Both are copied before Tomcat starts. Stop deletes only the properties file again.
        FileUtils.copyFileToDirectory(new File("install/programdata/properties/authentication.properties"), CJProductDirectories.getProgramPropertiesDir());
        FileUtils.copyDirectory(new File("install/webroot"), CJProductDirectories.getWebrootDir());

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(base, "tomcat").getPath());
        Connector http = new Connector();
        http.setPort(0);
        http.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(http);
        // Registering this connector as the server's own keeps Tomcat from making a default one on
        // a fixed port.
        tomcat.setConnector(http);
        // the realm and single sign-on valve of server_defaults.xml: a browser that logged in is the
        // operator's principal (the system's generated pages need one)
        tomcat.getEngine().setRealm(new CJWebRealm());
        tomcat.getHost().getPipeline().addValve(new CJSingleSignOn());
        Context context = tomcat.addWebapp("", CJProductDirectories.getWebrootDir().getAbsolutePath());
        // The web app's classes resolve against the test classpath.
        context.setParentClassLoader(WebTestSystem.class.getClassLoader());
        // the system's files (its generated pages) below /<system>, as TomcatWrapperXml mounts them
        StandardRoot resources = new StandardRoot(context);
        File systemDir = Core.getSystemDirectory();
        // These post resources come after the webroot, so a webroot file wins on the same path.
        // With a system directory named ccndisc, its files appear under /ccndisc/.
        resources.addPostResources(new DirResourceSet(resources, "/" + systemDir.getName(), systemDir.getAbsolutePath(), "/"));
        context.setResources(resources);
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        // getLocalPort gives the bound port only once the server has started.
        root = "http://127.0.0.1:" + http.getLocalPort();
    }

    public static void stop() throws Exception
    {
        // Stop comes before destroy, which frees the port.
        tomcat.stop();
        tomcat.destroy();
        new File(CJProductDirectories.getProgramPropertiesDir(), "authentication.properties").delete();
        CoreTestSystems.leave();
    }

    /** The address of a path of the web app. */
    public static String url(String path)
    {
        return root + path;
    }

    public static String enc(String s)
    {
        // Form values are encoded; a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** One browser: its cookies (the session's and the single sign-on's) and the last answer. */
    public static class Browser
    {
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public int code;
        public String location;
        public String type;
        public byte[] bytes;
        public String body;

        /** GET (form null) or POST of a form (or of an XML document, as the page scripts post). */
        public Browser send(String path, String form) throws Exception
        {
            HttpURLConnection http = (HttpURLConnection) new URL(root + path).openConnection();
            // Redirects are not followed, so a test can read each step's code and Location.
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
            if (!cookies.isEmpty())
                http.setRequestProperty("Cookie", String.join("; ", cookies.values()));
            if (form != null) {
                http.setDoOutput(true);
                // A body starting with "<" is sent as XML. Anything else keeps HttpURLConnection's
                // default form content type.
                if (form.startsWith("<"))
                    http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            // This call sends the request. Headers and streams are read only after it.
            code = http.getResponseCode();
            location = http.getHeaderField("Location");
            type = http.getContentType();
            for (String set : http.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
                // Only name=value before the first ';' is kept. "JSESSIONID=ABC; Path=/; HttpOnly"
                // becomes "JSESSIONID=ABC".
                String pair = set.substring(0, set.indexOf(';') < 0 ? set.length() : set.indexOf(';'));
                String name = pair.substring(0, pair.indexOf('='));
                // Max-Age=0 or an empty value means the server cleared the cookie. The map is
                // keyed by name, so a new value replaces the old one in place.
                if (set.contains("Max-Age=0") || pair.endsWith("="))
                    cookies.remove(name);
                else
                    cookies.put(name, pair);
            }
            // From 400 up the body is on the error stream, which may be null; then the body is
            // empty.
            InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
            bytes = in == null ? new byte[0] : in.readAllBytes();
            body = new String(bytes, StandardCharsets.UTF_8);
            return this;
        }

        /** The value of a hidden field of the page. */
        public String field(String name)
        {
            // The name goes into the pattern unquoted, and name must come right before value with
            // one space between them. A miss fails the test with the whole page.
            Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(body);
            assertTrue(m.find(), name + " in " + body);
            return m.group(1);
        }

        /** Shows the login page, then posts it as the page's script does (password converted). */
        public Browser login(String name, String password) throws Exception
        {
            // The tokens are read from this page, so the GET must come before the post.
            send("/~index", null);
            assertEquals(200, code, body);
            // The name is sent unencoded. The password is converted, then URL-encoded.
            return send("/~index", "name=" + name + "&pass=" + enc(new SimpleConverter().convert(password))
                    + "&login-auth-tok=" + field("login-auth-tok") + "&login-tracker=" + field("login-tracker"));
        }

        /** The browser session id of the main page a login sent to. */
        public String wbs()
        {
            assertTrue(location != null && location.startsWith("/_common/lvl5/main.jsp?wbs="), location + " " + body);
            // "/_common/lvl5/main.jsp?wbs=-123&x=1" gives "-123".
            return location.replaceAll(".*wbs=(-?[0-9]+).*", "$1");
        }
    }
}
