package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarianDirector;
import com.callazo.green.builder.foundation.undoredo.TokenCollectorFactory;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewSerializer;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLNumberControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Touch views: a new view with a control is saved through the touch view serializer and opened
 * again, and the server's download signature of the saved file. The view builder's context is
 * wired as Foundation wires it after its licence check (the check itself is not passed here, so
 * there is no licence template marker); the user interface is left out. The save is unencrypted,
 * the developer setting the tool offers, because hidden entries are not supported.
 */
class TouchViewBuilderTest
{
    private static LanguageInfo languageInfo;

    @BeforeAll
    static void wireAsFoundationDoes()
    {
        var context = Foundation.springContext;
        context.initializeWith(new AnnotationConfigApplicationContext());
        BuilderUI ui = new BuilderUI()
        {
            public Component getParent() { return null; }
            public boolean shutdownInterface() { return true; }
            public void updateUI(Object obj) { }
            public Locale getDefaultLocale() { return Locale.US; }
        };
        InternationalizationLord lord = new InternationalizationLord();
        SharedSettings settings = new SharedSettings();
        settings.setOverrideTouchViewEncryption(true);
        context.registerLegacySpringSingleton("BuilderUI", ui);
        context.registerLegacySpringSingleton("InternationalizationLord", lord);
        context.registerLegacySpringSingleton("TouchViewDownloadSignatureCreator", new TouchViewDownloadSignatureCreator());
        context.registerLegacySpringSingleton("SharedSettings", settings);
        context.registerLegacySpringSingleton("ScreenSizeChangeNotifier", new ScreenSizeChangeNotifier());
        languageInfo = lord.getCurrentApplicationLanguageInfo();
        context.registerLegacySpringSingleton("LanguageInfo", languageInfo);
        context.registerConfiguration();
        LanguageFontRelations fonts = lord.getLanguageFontRelations();
        fonts.setDefaultLanguageFontRelationForApplication(Locale.US);
        DefaultFormatVersion formatVersion = new DefaultFormatVersion(Foundation.class);
        context.registerLegacySpringSingleton("FormatVersion", formatVersion.getFormatVersion());
        ActuatorsDirector actuators = new ActuatorsDirector();
        ControlLibrarianDirector controls = new ControlLibrarianDirector(languageInfo, context);
        context.registerLegacySpringSingleton("ControlLibrarianDirector", controls);
        ViewLibrarian views = new ViewLibrarian(controls, context);
        context.registerLegacySpringSingleton("ViewLibrarian", views);
        context.registerLegacySpringSingleton("ActuatorsDirector", actuators);
        ModificationObservable modifications = new ModificationObservable();
        ViewDirector viewDirector = new ViewDirector(new StyleDefaultsDirector(), modifications, views);
        context.registerLegacySpringSingleton("ViewDirector", viewDirector);
        context.registerLegacySpringSingleton("ControlSerializerLibrarianDirector", new ControlSerializerLibrarianDirector(controls));
        actuators.init(modifications, viewDirector, views, new SerializationDirector(), fonts, languageInfo, controls, null,
                formatVersion, null, MostRecentlyUsedListManager.create());
        context.registerLegacySpringSingleton("TokenCollectorFactory", new TokenCollectorFactory(actuators));
    }

    @AfterAll
    static void close()
    {
        Foundation.springContext.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T interaction(Class<T> type, EquipmentTouchViewAdapter view)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getView": return view;
                case "nameViewFile": return true;
                case "getLastEditedByFlag": return "End User";
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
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

        assertTrue(serializer.serializeOut(file, interaction(SerializationDirector.SerializeOutInteraction.class, view)));
        assertTrue(serializer.canSerializeIn(file));
        TouchViewAdapter reopened = (TouchViewAdapter) serializer.serializeIn(file,
                interaction(SerializationDirector.SerializeInInteraction.class, null), null, languageInfo);

        assertTrue(reopened instanceof EquipmentTouchViewAdapter);
        assertEquals("pump.touch", reopened.getName());
        assertEquals("End User", reopened.getCreatedBy());
        assertEquals(screens, reopened.getTouchView().getScreens().size());
        List<Control> controls = reopened.getAllControls();
        assertEquals(1, controls.size());
        assertTrue(((TouchViewControlAdapter) controls.get(0)).getTouchViewControl() instanceof GQLNumberControl);
        assertEquals(new Point(30, 40), controls.get(0).getLocation());
    }

    /** The server's download signature of a saved touch file is the one the builder wrote into it. */
    @Test
    void serverSignatureMatchesSavedFile(@TempDir Path dir) throws Exception
    {
        EquipmentTouchViewAdapter view = newViewWithControl();
        File file = dir.resolve("ahu.touch").toFile();
        TouchViewSerializer serializer = Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class);
        assertTrue(serializer.serializeOut(file, interaction(SerializationDirector.SerializeOutInteraction.class, view)));
        String written;
        try (ZipFile zip = new ZipFile(file))
        {
            written = new String(zip.getInputStream(zip.getEntry("download.signature")).readAllBytes(), StandardCharsets.UTF_8);
        }

        assertFalse(written.isEmpty());
        assertEquals(written, new TouchViewSourceFileInflatorDeflator().getDownloadSignature(file));
    }
}
