package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.logicbuilder.foundation.contexts.EquipmentBuilderWebApplicationContext;
import com.callazo.logicbuilder.foundation.shape.skins.SkinLord;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonSkin;

import java.lang.reflect.Field;

/**
 * The logic foundation as Foundation.initialize leaves it once the licence check has passed (the
 * check itself stays in force: see FoundationLicenceTest). Runs the steps that follow the check:
 * the librarian loads the microblock libraries of install/resources/logicbuilder, the template
 * marker is made, the services and the control program lord are initialized. The working
 * directory is install/, as for the programs.
 */
public final class FoundationPastLicenceCheck
{
    public final Foundation foundation;
    public final InternationalizationLord lord = new InternationalizationLord();

    public FoundationPastLicenceCheck() throws Exception
    {
        // Points user.dir at install/, so code that reads it finds the resource directories as the
        // programs do.
        System.setProperty("user.dir", new java.io.File("install").getAbsolutePath());
        lord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
        Foundation.ApplicationContext context = new EquipmentBuilderWebApplicationContext();
        LibrarianInstance librarian = new LibrarianInstance(GlyphLordPlus.getInstance(), context);
        foundation = new Foundation(context, librarian, false);
        // templateMarker is static (set with a null receiver) and is made by initialize after the
        // licence check; since that path is skipped, it is set here by reflection and the field
        // name must match.
        Field templateMarker = Foundation.class.getDeclaredField("templateMarker");
        templateMarker.setAccessible(true);
        templateMarker.set(null, Manager.createMarker(Foundation.processIdentity));
        SkinLord.setCurrentSkin(new EikonSkin(lord.getCurrentApplicationLanguageInfo()));
        // Definitions are loaded before the service director and control program lord are
        // initialized, because both are handed the librarian.
        librarian.loadDefinitions(lord.getResourceLord(), lord.getCurrentApplicationLanguageInfo());
        ((ServiceDirectorInstance) foundation.getServiceDirector()).initialize(librarian, foundation.getControlProgramLord(), null,
                foundation.getFormatLord(), foundation.getGlyphLord(), lord.getResourceLord(), lord.getLanguageFontRelations(), false,
                context, new DefaultFormatVersion(Foundation.class));
        // Last step, once the librarian holds the definitions it is given.
        foundation.getControlProgramLord().initialize(librarian);
    }
}
