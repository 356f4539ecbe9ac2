/*
 * Drives a LocalRenderer end to end. The test points the product directories at the install
 * folder, builds library equipment, starts only the spec service, and queues one spec request for
 * the sequence-and-points section as a DOC file before rendering it. The observer ignores every
 * callback; the test then checks the request's result and reads the written file. The finally
 * block shuts the renderer down and puts back the previous product directories, because
 * CJProductDirectories holds global state that other tests also use.
 */
package com.callazo.salamander.renderer;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.foundation.connection.FileConnectionLicenceTest;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.spec.SpecServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.spec.SpecService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The renderer runs a spec request for equipment of a library through its spec service. The
 * project template and document templates come from the library itself, which is refused
 * without a licence; the sequence-and-points document needs neither.
 */
class LocalRendererTest
{
    @Test
    void sequenceAndPointsDocumentForEquipment(@TempDir Path temp) throws Exception
    {
        CJDirectory previous = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
        Equipment equipment = FileConnectionLicenceTest.libraryEquipment(temp);
        RendererObserver observer = new RendererObserver()
        {
            public void startingUp() {}
            public void startingService(Service.Type service) {}
            public void serviceError(Service.Type service, RendererResult result) {}
            public void startupComplete() {}
            // The only callback with a result; it answers true for every list of requests.
            public boolean startToRenderFiles(List<BaseRequest> requests) { return true; }
            public void reportProgress(BaseRequest request, int percentComplete, int percentOfTotal) {}
            public void requestComplete(BaseRequest request) {}
            public void shuttingDown() {}
            public void shutdownComplete() {}
        };
        LocalRenderer renderer = new LocalRenderer();
        renderer.initialize(new RendererPreferences()
        {
            // Only the spec service is started, and both renderers handed back are null, so the
            // request has to render without them.
            public boolean shouldStartService(Service.Type service) { return service == Service.Type.SPEC; }
            public LogicRendererAPI getLogicRenderer() { return null; }
            public ViewRendererAPI getViewRenderer() { return null; }
        }, observer);
        try
        {
            // The project holds settings and the equipment; the request is initialized with this
            // project and is then told separately which equipment to render.
            Project project = new Project("North Wing");
            project.setSettings(new Settings());
            project.addEquipment(equipment);
            File doc = temp.resolve("ahu.doc").toFile();
            // The request uses the equipment's own connection and reports to the same observer as
            // the renderer.
            SpecServiceRequest request = new SpecServiceRequest(equipment.getConnection(), observer);
            request.initialize(project, SpecService.Section.SEQUENCE_POINTS, SpecService.FileType.DOC, doc);
            request.setEquipment(equipment);
            renderer.addRequest(request);
            renderer.render();

            // The result's exception serves as the assertion message, so a failure shows why
            // rendering failed.
            assertTrue(request.getResult().wasSuccessful(), String.valueOf(request.getResult().getException()));
            // The .doc file is read as text, and the expected fragments show that it holds HTML
            // with the equipment heading and a table row giving each point's name and type.
            String html = Files.readString(doc.toPath());
            assertTrue(html.contains("1. Air Handler (typical of 1)</a>"), html);
            assertTrue(html.contains("<td>Fan Speed</td><td>AO</td>") && html.contains("<td>Fan Status</td><td>BI</td>"), html);
        }
        finally
        {
            renderer.shutdown();
            CJProductDirectories.init(previous);
        }
    }
}
