package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.field.SourceFileInflatorDeflatorFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewSerializer;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLNumberControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Touch views: a new view with a control is saved through the touch view serializer and opened
 * again, and the server's download signature of the saved file, behind the licence check
 * ({@link BuilderWiring}). The save is unencrypted, the developer setting the tool offers,
 * because hidden entries are not supported.
 */
class TouchViewBuilderTest
{
    @BeforeAll
    static void wire()
    {
        BuilderWiring.wireAsFoundationDoes(EquipmentTouchViewAdapter.class);
    }

    @AfterAll
    static void close()
    {
        Foundation.springContext.close();
    }

    private static EquipmentTouchViewAdapter newViewWithControl()
    {
        EquipmentTouchViewAdapter view = new TouchViewFactory().createEquipmentTouchViewAdapter();
        view.initForAuthoring(null);
        view.setCreatedBy("End User");
        TouchViewControlFactory controlFactory = Foundation.springContext.getBean("EquipmentTouchViewControlFactory", TouchViewControlFactory.class);
        TouchViewControlAdapter number = (TouchViewControlAdapter) controlFactory.getAppliedControlInstance(GQLNumberControl.class, view.getTouchView());
        assertTrue(view.addControl(number, new Point(30, 40)));
        return view;
    }

    @Test
    void saveAndReopen(@TempDir Path dir) throws Exception
    {
        EquipmentTouchViewAdapter view = newViewWithControl();
        int screens = view.getTouchView().getScreens().size();
        TouchViewSerializer serializer = Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class);
        File file = dir.resolve("pump.touch").toFile();

        assertTrue(serializer.serializeOut(file, BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, null)));
        assertTrue(serializer.canSerializeIn(file));
        TouchViewAdapter reopened = (TouchViewAdapter) serializer.serializeIn(file,
                BuilderWiring.interaction(SerializationDirector.SerializeInInteraction.class, null, null), null, BuilderWiring.languageInfo);

        assertTrue(reopened instanceof EquipmentTouchViewAdapter);
        assertEquals("pump.touch", reopened.getName());
        assertEquals("End User", reopened.getCreatedBy());
        assertEquals(screens, reopened.getTouchView().getScreens().size());
        List<Control> controls = reopened.getAllControls();
        assertEquals(1, controls.size());
        assertTrue(((TouchViewControlAdapter) controls.get(0)).getTouchViewControl() instanceof GQLNumberControl);
        assertEquals(new Point(30, 40), controls.get(0).getLocation());
    }

    /**
     * The server's download signature of a saved touch file, and of the file it writes back from
     * the bytes it sends, is the one the builder wrote into it.
     */
    @Test
    void serverSignatureMatchesSavedFile(@TempDir Path dir) throws Exception
    {
        EquipmentTouchViewAdapter view = newViewWithControl();
        File file = dir.resolve("ahu.touch").toFile();
        TouchViewSerializer serializer = Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class);
        assertTrue(serializer.serializeOut(file, BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, null)));
        String written;
        try (ZipFile zip = new ZipFile(file))
        {
            written = new String(zip.getInputStream(zip.getEntry("download.signature")).readAllBytes(), StandardCharsets.UTF_8);
        }

        SourceFileInflatorDeflator server = SourceFileInflatorDeflatorFactory.getTouchViewFileInflatorDeflator();
        File uploaded = dir.resolve("uploaded.touch").toFile();
        server.inflate(server.deflate(file, null), uploaded, null);

        assertFalse(written.isEmpty());
        assertEquals(written, server.getDownloadSignature(file));
        assertEquals(written, server.getDownloadSignature(uploaded));
    }
}
