/*
 * Both tests root the product directories in a temp folder, write salamander.properties, start a
 * licence that lists library.demo and install an older demo library, then run
 * EquipmentBuilderServer on a free loopback port in a daemon thread. The first test sends
 * ADD_LIBRARY over the line protocol, checks the newer file replaced the older one and stops the
 * server. It then opens the installed library, builds a one-equipment project and renders its
 * sequence and points ODT through LocalRenderer's spec service. The second test floods the server
 * with connections and checks it refuses the extra one yet keeps answering.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.renderer.LocalRenderer;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererPreferences;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.spec.SpecServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.spec.SpecService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Behind the licence check (the licence lists the library): the equipment builder server installs
 * a newer version of a library over its socket, replacing the installed one, and the sequence and
 * points document of a project renders from the installed library, whose project template and
 * document template it reads.
 */
class EquipmentBuilderLibraryTest
{
    /**
     * library() replaces VERSION, so the version and the sal_file_name inside the archive match
     * the name of the file it is written to; the supported licence is the one the tests grant
     * through LicensedState.
     */
    private static final String FILE_INFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><file_info>"
            + "<version value=\"VERSION\"/><timestamp value=\"1705312800000\"/>"
            + "<sal_file_name value=\"demo-VERSION.sal\"/><appended_text value=\"\"/>"
            + "<sal_attributes><sal_attribute name=\"sal_id\" value=\"demo\"/><sal_attribute name=\"sal_name\" value=\"Demo\"/></sal_attributes>"
            + "<supported_licenses><license value=\"library.demo\"/></supported_licenses></file_info>";
    /**
     * One menu item, the air handler with reference name ahu and version 5, matching the equipment
     * document and its ahu_5.xml entry name.
     */
    private static final String MENU = "<menu><menugroup reference_name=\"air\" display_name=\"Air\">"
            + "<menuitem reference_name=\"ahu\" display_name=\"Air Handler\" major_version=\"1\" version=\"5\" show_in_engineering=\"true\" show_in_spec=\"true\"/>"
            + "</menugroup></menu>";
    /**
     * One equipment with one selected fan whose base point list holds "Fan Status"; the first test
     * looks for that point and the equipment's display name in the rendered content.
     */
    private static final String EQUIPMENT = "<equipment display_name=\"Air Handler\" reference_name=\"ahu\" major_version=\"1\" version=\"5\""
            + " equipment_classification=\"0\" sort_order=\"1\" show_in_engineering=\"true\">"
            + "<ice_category display_name=\"Fans\" show_in_engineering=\"true\">"
            + "<ice reference_name=\"supply_fan\" display_name=\"Supply Fan\" is_selected=\"true\" show_in_engineering=\"true\">"
            + "<point_lists><point_list identifier=\"base\"><point display_name=\"Fan Status\" type=\"BI\"/></point_list></point_lists>"
            + "</ice></ice_category></equipment>";
    /**
     * The project template stored in each library; its sal version matches the newer library's
     * version string.
     */
    private static final String PROJECT_TEMPLATE = "<specification name=\"North Wing\"><versions><version name=\"ashrae_spec\" value=\"2004\"/>"
            + "<version name=\"sal\" value=\"20240115\"/><version name=\"pdd\" value=\"1\"/></versions><settings/>"
            + "<products reference_name=\"products_furnished_not_installed\"/><products reference_name=\"products_installed_not_furnished\"/>"
            + "<products reference_name=\"products_not_furnished_not_installed\"/><relatedsections/><bidders/><codes/></specification>";
    /** The document template: a list style for the sequences, a table for the points, the section they go in. */
    private static final String SEQUENCE_POINTS_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"><office:automatic-styles>"
            + "<text:list-style style:name=\"Equipment Sequence\"/>"
            + "<style:style style:name=\"Equipment Sequence\" style:family=\"paragraph\" style:list-style-name=\"Equipment Sequence\"/>"
            + "</office:automatic-styles><office:body><office:text><text:section text:name=\"EquipmentSection\"/>"
            + "<table:table table:name=\"PointList\"><table:table-column table:number-columns-repeated=\"2\"/><table:table-row>"
            + "<table:table-cell><text:p>Point</text:p></table:table-cell><table:table-cell><text:p>Type</text:p></table:table-cell>"
            + "</table:table-row></table:table></office:text></office:body></office:document-content>";

    @Test
    void serverInstallsLibraryAndProjectRendersFromIt(@TempDir Path base) throws Exception
    {
        // Roots the product directories at the temp folder, so the properties and sals directories
        // below are looked up from there.
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        File properties = new File(CJProductDirectories.getPropertiesDir(), "salamander.properties");
        properties.getParentFile().mkdirs();
        // Written before the server starts or any connection opens, so both see this
        // configuration.
        Files.writeString(properties.toPath(), "salamander.connection.type=FILE\nsalamander.connection.salsToLoad=LATEST\ndata.temp=" + base.resolve("temp") + "\n");
        // The licence configuration names library.demo, the same licence value that file_info
        // lists.
        LicensedState.begin("WC", "EB", "8.0", "product.config.equipmentbuilder.libraries=library.demo");
        File sals = EquipmentBuilderDirectory.getSalsDirectory();
        sals.mkdirs();
        // The installed older version that the upload must replace.
        library(sals, "20230101");
        // The newer version is written outside the sals directory, so only the server's install
        // can place it there.
        File newer = library(base.toFile(), "20240115");
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        EquipmentBuilderServer server = new EquipmentBuilderServer();
        // start runs off the test thread, which talks to it over the socket; as a daemon the
        // thread does not keep the JVM running.
        Thread listener = new Thread(() -> {
            try
            {
                server.start(port);
            }
            catch (Exception e)
            {
                // Rethrown unchecked because a Runnable cannot throw checked exceptions; this ends
                // only the listener thread, and the test then fails when connect gives up or a
                // read times out.
                throw new IllegalStateException(e);
            }
        });
        listener.setDaemon(true);
        listener.start();

        // ADD_LIBRARY takes the request XML as one further line, naming the library path and
        // locale.
        List<String> answers = exchange(port, "ADD_LIBRARY", "<request><library-path>" + newer.getPath() + "</library-path><locale>en</locale></request>");
        // READY answers CONNECT and CONTINUE answers the verb; after the request line the server
        // sends CONTINUE and SUCCESS, then closes.
        assertEquals(List.of("READY", "CONTINUE", "CONTINUE", "SUCCESS"), answers);
        // Only the new file remains, so the 20230101 file is gone from the sals directory.
        assertArrayEquals(new String[] {"demo-20240115.sal"}, sals.list(), "the newer version replaces the installed one");
        // Stops the server before the library is opened directly below.
        assertEquals(List.of("READY", "BYE"), exchange(port, "STOP"));

        // Reads the installed library directly, without the server.
        SalConnection installed = new EquipmentBuilderSalConnection();
        installed.openConnection();
        Equipment equipment = installed.getConnection().getEquipmentFromReferenceName("ahu", Locale.ENGLISH);
        Project project = equipment.getConnection().newProject("North Wing");
        project.addEquipment(equipment);
        File document = base.resolve("North Wing.odt").toFile();
        LocalRenderer renderer = new LocalRenderer();
        // The observer ignores every event and agrees to render each batch by returning true from
        // startToRenderFiles.
        RendererObserver observer = new RendererObserver()
        {
            public void startingUp() {}
            public void startingService(Service.Type service) {}
            public void serviceError(Service.Type service, RendererResult result) {}
            public void startupComplete() {}
            public boolean startToRenderFiles(List<BaseRequest> requests) { return true; }
            public void reportProgress(BaseRequest request, int percentComplete, int percentOfTotal) {}
            public void requestComplete(BaseRequest request) {}
            public void shuttingDown() {}
            public void shutdownComplete() {}
        };
        renderer.initialize(new RendererPreferences()
        {
            // Only the spec service is started, and the logic and view renderers are given as
            // null.
            public boolean shouldStartService(Service.Type service) { return service == Service.Type.SPEC; }
            public LogicRendererAPI getLogicRenderer() { return null; }
            public ViewRendererAPI getViewRenderer() { return null; }
        }, observer);
        try
        {
            SpecServiceRequest request = new SpecServiceRequest(equipment.getConnection(), observer);
            // Renders only the sequence and points section, as ODT, into the document file.
            request.initialize(project, SpecService.Section.SEQUENCE_POINTS, SpecService.FileType.ODT, document);
            renderer.addRequest(request);
            renderer.render();

            // The result's exception is the assertion message, so a failed render shows why it
            // failed.
            assertTrue(request.getResult().wasSuccessful(), String.valueOf(request.getResult().getException()));
            try (ZipFile odt = new ZipFile(document))
            {
                String content = new String(odt.getInputStream(odt.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
                // The equipment's display name with its count and the point name must both appear,
                // so the document was filled from the installed library's equipment.
                assertTrue(content.contains(">Air Handler (typical of 1)</text:p>"), content);
                assertTrue(content.contains("<text:p>Fan Status</text:p>"), content);
            }
        }
        finally
        {
            // In finally so a failed assertion still shuts the renderer down and closes the
            // connection.
            renderer.shutdown();
            installed.closeConnection();
        }
    }

    /** Past its five workers and twenty queued clients the server turns a client away by closing it, and keeps serving. */
    @Test
    void serverTurnsAwayAClientPastItsQueueAndKeepsServing(@TempDir Path base) throws Exception
    {
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        File properties = new File(CJProductDirectories.getPropertiesDir(), "salamander.properties");
        properties.getParentFile().mkdirs();
        Files.writeString(properties.toPath(), "salamander.connection.type=FILE\nsalamander.connection.salsToLoad=LATEST\ndata.temp=" + base.resolve("temp") + "\n");
        LicensedState.begin("WC", "EB", "8.0", "product.config.equipmentbuilder.libraries=library.demo");
        File sals = EquipmentBuilderDirectory.getSalsDirectory();
        sals.mkdirs();
        // Only the old library is installed; this test never sends ADD_LIBRARY.
        library(sals, "20230101");
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        EquipmentBuilderServer server = new EquipmentBuilderServer();
        Thread listener = new Thread(() -> {
            try
            {
                server.start(port);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        listener.setDaemon(true);
        listener.start();

        List<Socket> waiting = new ArrayList<>();
        try
        {
            // 25 clients match the five workers and twenty queue places of the method comment;
            // none sends CONNECT yet, so each holds its place.
            for (int i = 0; i < 25; i++)
                waiting.add(connect(port));
            try (Socket turnedAway = connect(port))
            {
                // The timeout turns a hang into a failed read instead of blocking the test
                // forever.
                turnedAway.setSoTimeout(5000);
                // -1 means the server closed the extra connection without sending a line.
                assertEquals(-1, turnedAway.getInputStream().read(), "the client past the queue is closed");
            }
            for (Socket client : waiting)
            {
                // Each waiting client, in connection order, must get READY for CONNECT and READY
                // for PING, so none of the 25 was dropped.
                client.setSoTimeout(20000);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                out.println("CONNECT");
                out.println("PING");
                assertEquals(List.of("READY", "READY"), List.of(in.readLine(), in.readLine()));
            }
            // A fresh connection after the flood is still answered, so turning one client away did
            // not stop the server.
            assertEquals(List.of("READY", "READY"), exchange(port, "PING"));
            assertEquals(List.of("READY", "BYE"), exchange(port, "STOP"));
        }
        finally
        {
            for (Socket client : waiting)
                client.close();
        }
    }

    /** A library of the given version: its description, equipment menu, one equipment and the templates. */
    private static File library(File directory, String version) throws Exception
    {
        // Named demo-<version>.sal, the same name that file_info gives as sal_file_name.
        File sal = new File(directory, "demo-" + version + ".sal");
        try (FileOutputStream out = new FileOutputStream(sal))
        {
            CompressedArchiveDataOutputter archive = new CompressedArchiveDataOutputter(out);
            archive.writeEntry("file_info.xml", FILE_INFO.replace("VERSION", version).getBytes(StandardCharsets.UTF_8));
            archive.writeEntry("menu.xml", MENU.getBytes(StandardCharsets.UTF_8));
            archive.writeEntry("ahu_5.xml", EQUIPMENT.getBytes(StandardCharsets.UTF_8));
            archive.writeEntry("template/specproject.xml", PROJECT_TEMPLATE.getBytes(StandardCharsets.UTF_8));
            // The document template is itself a zip holding only content.xml, built in memory and
            // stored as one entry of the library.
            ByteArrayOutputStream odt = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(odt))
            {
                zip.putNextEntry(new ZipEntry("content.xml"));
                zip.write(SEQUENCE_POINTS_TEMPLATE.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            archive.writeEntry("template/sequence_points_template.odt", odt.toByteArray());
            // Finishes the archive before the try block closes the file stream beneath it.
            archive.close();
        }
        return sal;
    }

    /** The server's listener may still be starting. */
    private static Socket connect(int port) throws Exception
    {
        // Retries every 100 ms while the server thread binds the port: tries 0 to 50 give 51
        // attempts over about five seconds, then the last ConnectException is rethrown.
        for (int tries = 0; ; tries++)
        {
            try
            {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }
            catch (java.net.ConnectException notYet)
            {
                if (tries == 50)
                    throw notYet;
                Thread.sleep(100);
            }
        }
    }

    /** One request to the server: CONNECT, the verb, then each further line; the answers until the server closes. */
    private static List<String> exchange(int port, String verb, String... more) throws Exception
    {
        try (Socket client = connect(port))
        {
            // A stuck server fails the read after 20 seconds instead of hanging the test.
            client.setSoTimeout(20000);
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out.println("CONNECT");
            // One answer is read for CONNECT and one for the verb, so STOP alone yields READY and
            // BYE; after each further line everything is read until the server closes, which fits
            // requests with a single further line such as ADD_LIBRARY.
            List<String> answers = new ArrayList<>(List.of(in.readLine()));
            out.println(verb);
            answers.add(in.readLine());
            for (String line : more)
            {
                out.println(line);
                for (String answer = in.readLine(); answer != null; answer = in.readLine())
                    answers.add(answer);
            }
            return answers;
        }
    }
}
