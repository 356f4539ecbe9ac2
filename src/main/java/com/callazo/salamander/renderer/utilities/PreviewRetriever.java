/*
 * Produces PreviewData for a symbol in a temporary folder. A graphic symbol is written to a file
 * and the view renderer extracts its preview image; a logic symbol is loaded into a new control
 * program from the helper's logic renderer, which supplies the preview image, the microblocks and
 * the symbol offset. The source-control entry point picks the kind from the stored type and uses a
 * session subfolder of the temporary folder, while two wrappers fix the kind.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewRendererProvider;
import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.renderer.RendererHelper;
import com.callazo.salamander.renderer.services.logic.LogicService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

public class PreviewRetriever{

    public static PreviewData getSymbolPreviewFromSourceControl(SourceControlDef sourceControlDef, String sessionFolder, RendererHelper rendererHelper)  {
        String tempFolder = ResourceLord.getTemporaryFolder();
        PreviewData previewData = null;
        File directory = new File(tempFolder + File.separator + sessionFolder);
        // Returns null when there is no definition or its type is neither graphic nor logic,
        // matched ignoring case.
        if (sourceControlDef != null) {
            InputStream symbol = new ByteArrayInputStream(sourceControlDef.getData());
            if ("graphic".equalsIgnoreCase(sourceControlDef.getType())) {
                previewData = getPreviewImage(false, sourceControlDef.getFileName(), symbol, directory, rendererHelper);
            }
            else if ("logic".equalsIgnoreCase(sourceControlDef.getType())) {
                previewData = getPreviewImage(true, sourceControlDef.getFileName(), symbol, directory, rendererHelper);
            }
        }
        return previewData;
    }

    public static PreviewData getGraphicPreview(String symbolName, InputStream symbol, File tempFolder, RendererHelper rendererHelper) {
        return getPreviewImage(false, symbolName, symbol, tempFolder, rendererHelper);
    }

    public static PreviewData getLogicPreview(String symbolName, InputStream symbol, File tempFolder, RendererHelper rendererHelper) {
       return  getPreviewImage(true, symbolName, symbol, tempFolder, rendererHelper);
    }
   
    /**
     * Errors are printed and swallowed, so the returned PreviewData may lack its image or
     * microblocks; callers can test isLogicPreview or the image fields.
     */
    public static PreviewData getPreviewImage(boolean isLogic, String symbolName, InputStream symbol, File tempFolder, RendererHelper rendererHelper) {
        PreviewData previewData = new PreviewData();
        try {
            // Creates the folder and any missing parents, since both branches write files into it.
            tempFolder.mkdirs();

            if (!isLogic) {
                // The graphic is saved under its own symbol name in the folder before the view
                // renderer reads it back from disk.
                File symbolFile = new File(tempFolder, symbolName);
                String symbolFileAsString = symbolFile.getAbsolutePath();
                StringUtility.saveToFolder(symbol, symbolFileAsString, true);
                File previewImage = ViewRendererProvider.instance().provideViewRenderer().extractPreviewImage(symbolFile, tempFolder);
                previewData.setViewImage(previewImage);

            } else {
                LogicRendererAPI logicAPI = rendererHelper.getRenderer().getRendererPreferences().getLogicRenderer();

                ControlProgramDescriptor controlProgram = logicAPI.createNewControlProgram();
                controlProgram.appendSymbol(symbol, 0);
                ControlProgramDescriptor.PreviewInfo previewInfo = controlProgram.generatePreviewInfo();

                File previewImage = LogicService.savePreviewImage(previewInfo.image, tempFolder);
                previewData.setLogicImage(previewImage);

                List<MicroblockDescriptor> microblocks = controlProgram.getMicroblocks();

                // setMicroblocks copies the descriptors into PreviewData's own list, and this
                // happens before the control program is closed.
                previewData.setMicroblocks(microblocks);
                previewData.setSymbolOffset(previewInfo.offset);

                controlProgram.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return previewData;
    }
}
