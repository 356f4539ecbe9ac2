/*
 * Sets up a renderer with no user interface. initialize builds an internationalization lord over
 * the resources directory and creates and initializes a Foundation with the stored application
 * context and a fixed-credential authenticator. It then hands the foundation and lord to the base
 * renderer and registers a headless logic system with the extension lord. Any exception along the
 * way is printed and swallowed, so a failed setup leaves the renderer partly initialized rather
 * than throwing. initializeForTesting skips all of this and passes a prepared foundation straight
 * to the base class.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.extension.LogicBuilderExtensionLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;

public class HeadlessLogicRenderer extends AbstractLogicRenderer {
    private Foundation.ApplicationContext applicationContext;

    public HeadlessLogicRenderer(SerializationContext serializationContext, Foundation.ApplicationContext applicationContext) {
        super(serializationContext);
        this.applicationContext = applicationContext;
    }

    public String getRendererName() {
        return "Headless";
    }

    public void initialize() {
        try {
            InternationalizationLord internationalizationLord = new InternationalizationLord();
            internationalizationLord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
            Foundation foundation = new Foundation(applicationContext);
            foundation.initialize(internationalizationLord.getResourceLord(), internationalizationLord.getLanguageFontRelations(), internationalizationLord.getCurrentApplicationLanguageInfo(), false, new HeadlessLogicBuilderRemoteAuthentication());

            // The foundation is fully initialized before this call, and the extension lord is set
            // up only after the base renderer has both objects.
            super.initialize(foundation, internationalizationLord);
            LogicBuilderExtensionLord.initialize(new HeadlessLogicSystemFactory().create(foundation, internationalizationLord));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void initializeForTesting(Foundation foundation, InternationalizationLord internationalizationLord) {
        super.initialize(foundation, internationalizationLord);
    }

    /**
     * Does nothing; the given program descriptor is not kept.
     */
    public void setCurrentControlProgram(ControlProgramDescriptor controlProgram) {
    }

    private class HeadlessLogicBuilderRemoteAuthentication implements RemoteAuthentication {
        /**
         * Accepts only one fixed user name and password pair. For that pair it returns a Result
         * carrying the user name, the requested authentication type and a fixed token; any other
         * pair yields null.
         */
        public Result authenticate(String userName, String password, String authenticationType) throws Exception {
            if(userName.equals("equipmentbuilder") && password.equals("PASSWORD_PLACEHOLDER")) {
                return new Result(userName, authenticationType, "TOKEN_PLACEHOLDER", "0");
            }
            return null;
        }
    }
}
