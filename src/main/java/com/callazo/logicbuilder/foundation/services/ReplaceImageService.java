/*
 * Replaces, across a batch of program files, every embedded image resource whose decoded pixels
 * match one image file with the bytes and name of another image file. replace decodes both image
 * files first and stops with an error if either cannot be read, then hands the file list to a
 * BatchFileProcessor subclass. For each file that some in-serializer accepts, that subclass opens
 * the program through an interaction that supplies the file, collects the resources whose pixels
 * equal the old image, and swaps them through a ResourceEditor. If anything changed, it writes the
 * program back in symbol or native compiled form. Each path through processSingleFile either
 * returns early after openFile has marked the file, or marks it successful, failed or not
 * processed.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.resources.ResourceDirectorInstance;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class ReplaceImageService 
{
    private static final String[]           imageExtensions = {"png", "gif", "jpg", "jpeg", "bmp"};
    private FileSerializationService        fileSerializationService;
    private Foundation.ApplicationContext   applicationContext;

    /**
     * Both collaborators are kept for the life of the service: fileSerializationService is used to
     * pick serializers for reading and writing, and applicationContext only supplies the name used
     * in the "Not a valid ... file." message.
     */
    public ReplaceImageService(FileSerializationService fileSerializationService, Foundation.ApplicationContext applicationContext)
    {
        this.fileSerializationService = fileSerializationService;
        this.applicationContext = applicationContext;
    }

    /**
     * Adds reportError, which replace uses for problems that stop the whole run, as opposed to the
     * per-file outcomes handled by the batch processor.
     */
    public interface ReplaceImageInteraction extends BatchFileProcessor.UIInteraction
    {
        public void reportError(String errorMessage);
    }
    
    /**
     * Both images are decoded before any program file is opened, so an unreadable old or new image
     * ends the call after one reportError and leaves every file untouched. The list is copied into
     * an array because that is what start takes.
     */
    public void replace(File imageToReplace, File imageToReplaceWith, List<File> files, 
                        ReplaceImageInteraction replaceImageInteraction, LanguageInfo languageInfo, LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        ImageInfo replaceImageInfo = readInImageInfo(imageToReplace);
        if (replaceImageInfo == null)
        {
            replaceImageInteraction.reportError("Could not read old (replaced) image: " + imageToReplace.getAbsolutePath());
            return;
        }
        
        ImageInfo replaceWithImageInfo = readInImageInfo(imageToReplaceWith);
        if (replaceWithImageInfo == null)
        {
            replaceImageInteraction.reportError("Could not read new (replace with) image: " + imageToReplaceWith.getAbsolutePath());
            return;
        }
        
        ReplaceImageBatchFileProcessor replaceImageBatchFileProcessor = new ReplaceImageBatchFileProcessor(replaceImageInteraction, replaceImageInfo, 
                                                                                    replaceWithImageInfo, languageInfo, languageLocaleCorrelator);
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        
        replaceImageBatchFileProcessor.start(fileArray);
    }
    
    /**
     * Carries the two decoded images and the language settings so that each per-file callback can
     * reach them without further arguments.
     */
    private class ReplaceImageBatchFileProcessor extends BatchFileProcessor
    {
        private ReplaceImageInteraction         replaceImageInteraction;
        private ImageInfo                       replaceImageInfo;
        private ImageInfo                       replaceWithImageInfo;
        private LanguageInfo                    languageInfo;
        private LanguageLocaleCorrelator        languageLocaleCorrelator;
        
        public ReplaceImageBatchFileProcessor(ReplaceImageInteraction replaceImageInteraction, ImageInfo replaceImageInfo, 
                                              ImageInfo replaceWithImageInfo, LanguageInfo languageInfo, LanguageLocaleCorrelator languageLocaleCorrelator)
        {
            super(replaceImageInteraction);
            this.replaceImageInteraction = replaceImageInteraction;
            this.replaceImageInfo = replaceImageInfo;
            this.replaceWithImageInfo = replaceWithImageInfo;
            this.languageInfo = languageInfo;
            this.languageLocaleCorrelator = languageLocaleCorrelator;
        }
        
        /**
         * Only files for which the service finds an in-serializer reach processSingleFile; the
         * rest are left to BatchFileProcessor's own handling.
         */
        protected boolean isPotentiallyProcessedFile(File file) 
        {
            return fileSerializationService.getInSerializer(file) != null;
        }

        /**
         * Every resource whose pixels match is replaced, so a program holding the old image twice
         * gets both copies swapped. The resource editor is saved before the program is serialized
         * out, so the file is written with the replaced resources. When nothing matched, the file
         * is left as it was and reported as not processed.
         */
        protected void processSingleFile(File file) 
        {
            OpenFileInteraction             fileInteraction = new OpenFileInteraction(file, languageInfo, replaceImageInteraction);
            ControlProgram                  controlProgram;
            ResourceEditor.WorkingResource  workingResource;

            controlProgram = openFile(fileInteraction, file);
            // openFile has already marked the file as failed or not processed
            if (controlProgram == null) return;
            
            ResourceEditor resourceEditor = new ResourceEditor(controlProgram.getResourceDirector(), controlProgram, new MyResourceInteraction());
            List<ResourceEditor.WorkingResource> resources = getMatchingResources(resourceEditor, replaceImageInfo);
            for (Iterator<ResourceEditor.WorkingResource> iterator = resources.iterator(); iterator.hasNext(); )
            {
                workingResource = iterator.next();
                resourceEditor.replace(workingResource, replaceWithImageInfo.getFileBuffer(), replaceWithImageInfo.getImageName());
            }
            
            if (resourceEditor.haveChangesBeenMade())
            {
                resourceEditor.save();
                save(file, controlProgram, languageLocaleCorrelator);
            }
            else markAsNotProcessed(file, "No matching images");
        }

        /**
         * No File argument is passed here; the file arrives only through fileInteraction, whose
         * promptForInFile answers with it. The checks run in a fixed order: a pre-serialization
         * error wins, then the first recorded error, then a null program. A program that did load
         * but raised errors is still discarded. Only the null-program case is reported as not
         * processed rather than failed.
         */
        private ControlProgram openFile(OpenFileInteraction fileInteraction, File file)
        {
            ControlProgram                  controlProgram;
            
            controlProgram = fileSerializationService.serializeInUnknownFileType(new Class[] {}, languageInfo, 
                                                                                false, fileInteraction, languageLocaleCorrelator, SerializationContext.EndUser);
            if (fileInteraction.preSerializationError != null) 
            {
                markAsFailure(file, fileInteraction.preSerializationError);
                controlProgram = null;          
            }
            else if (fileInteraction.hasAnyErrors()) 
            {
                // Only the first error is shown, localised to the current language; any later
                // errors are dropped from the report.
                markAsFailure(file, fileInteraction.getErrors().get(0).getMessage(languageInfo.getLocale()));
                controlProgram = null;          
            }
            else if (controlProgram == null) 
            {
                markAsNotProcessed(file, "Not a valid " + applicationContext.getApplicationName() + " file."); 
            }
            
            return controlProgram;
        }

        /**
         * This batch reads programs through the serialization service, so data inputters handed
         * over by the base class are ignored.
         */
        protected void processFileAsDataInputter(File file, DataInputter dataInputter) {}

        /**
         * The output format is chosen from the file itself, so a symbol file stays a symbol file
         * and anything else is written by the native compiled serializer over the same path.
         * Errors recorded by the interaction take priority over the boolean result. A false result
         * with no recorded error is marked as a failure with a null message.
         */
        private void save(File file, ControlProgram controlProgram, LanguageLocaleCorrelator languageLocaleCorrelator)
        {
            NativeOutFileSerializerInteraction          interaction = new NativeOutFileSerializerInteraction(controlProgram, languageInfo);
            boolean                                     result = false;

            if (isSymbol(file))
            {
                SymbolSerializer                    symbolSerializer = fileSerializationService.getSerializerForClass(SymbolSerializer.class);

                result = symbolSerializer.serializeOutToSpecificFile(file, controlProgram, interaction, 
                                                                                languageLocaleCorrelator, controlProgram.getLastEditedBy());
            }
            else
            {
                NativeCompiledSerializer    nativeCompiledSerializer = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
            
                result = nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram, interaction, 
                                                                                languageLocaleCorrelator, controlProgram.getLastEditedBy());
            }

            if (interaction.hasAnyErrors())
            {
                markAsFailure(file, interaction.getErrors().get(0).getMessage(languageInfo.getLocale()));
            }
            else if (!result)
            {
                markAsFailure(file, null);
            }
            else
            {
                markAsSuccessful(file);
            }
        }
        
        /**
         * The ".sym" test is case-insensitive, so "LOGO.SYM" counts. Other names fall back to
         * asking the symbol serializer whether it can read the file, so a symbol file with another
         * extension is still saved as a symbol.
         */
        private boolean isSymbol(File file)
        {
            String                          fileName;

            fileName = file.getName().toLowerCase();
            if (fileName.endsWith(".sym"))
            {
                return true;
            }
            else
            {
                SymbolSerializer            symbolSerializer;
                
                symbolSerializer = fileSerializationService.getSerializerForClass(SymbolSerializer.class);
                return symbolSerializer.canSerializeIn(file);
            }
        }
    }
    
    /**
     * Each resource is decoded and compared pixel by pixel with the old image. Resources that do
     * not decode to an image give null and never match, because areEqual rejects null. Matches
     * keep the editor's order.
     */
    private List<ResourceEditor.WorkingResource> getMatchingResources(ResourceEditor resourceEditor, ImageInfo replaceImageInfo)
    {
        List<ResourceEditor.WorkingResource>        resources = new ArrayList<ResourceEditor.WorkingResource>();
        ResourceEditor.WorkingResource              workingResource;
        
        for (int i = 0; i < resourceEditor.getSize(); ++i)
        {
            workingResource = resourceEditor.get(i);
            if (areEqual(getBufferedImage(workingResource), replaceImageInfo.getBufferedImage()))
            {
                resources.add(workingResource);
            }
        }

        return resources;
    }

    /**
     * ImageIO.read returns null for bytes it has no reader for, so non-image resources come back
     * as null here rather than throwing. An IOException is printed and also turns into null.
     */
    private BufferedImage getBufferedImage(ResourceEditor.WorkingResource workingResource)
    {
        BufferedImage                   image;
        ByteArrayInputStream            bais;

        try
        {
            bais = new ByteArrayInputStream(workingResource.getBuffer());
            image = ImageIO.read(bais);
            bais.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            image = null;
        }

        return image;
    }

    private boolean areEquals(byte[] resourceBuffer, byte[] imageBuffer)
    {
        boolean                         match = true;
        int                             i;
        
        if (resourceBuffer.length != imageBuffer.length) return false;
        
        for (i = 0; i < resourceBuffer.length && match; ++i)
        {
            match = resourceBuffer[i] == imageBuffer[i];
        }
        
        return match;
    }
    
    /**
     * Images are compared by their ARGB values from getRGB, not by file bytes. A PNG and a BMP
     * with identical pixels therefore match, but a difference in alpha alone does not. Dimensions
     * must agree exactly: a 2x3 image never matches a 3x2 one, even though both hold 6 pixels. The
     * scan stops at the first differing pixel.
     */
    private boolean areEqual(BufferedImage resourceImage, BufferedImage replaceImage)
    {
        int                             width;
        int                             height;
        int                             x;
        int                             y;
        int                             rgb1;
        int                             rgb2;
        
        if (resourceImage == null || replaceImage == null) return false;
        
        if (resourceImage.getWidth() == replaceImage.getWidth() &&
            resourceImage.getHeight() == replaceImage.getHeight())
        {
            width = resourceImage.getWidth();
            height = resourceImage.getHeight();
            for (x = 0; x < width; ++x)
            {
                for (y = 0; y < height; ++y)
                {
                    rgb1 = resourceImage.getRGB(x, y);
                    rgb2 = replaceImage.getRGB(x, y);

                    if (rgb1 != rgb2) return false;
                }
            }

            return true;
        }
        else return false;
    }
    
    /**
     * Answers the loader's questions without involving the user, and records a pre-serialization
     * error as a localised string so that openFile can check it after the load returns.
     */
    private class OpenFileInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction,
                                                                        FileSerializationService.SerializeInUnknownInteraction
    {
        private File                    file;
        private LanguageInfo            languageInfo;
        private ReplaceImageInteraction replaceImageInteraction;
        private String                  preSerializationError;
        
        public OpenFileInteraction(File file, LanguageInfo languageInfo, ReplaceImageInteraction replaceImageInteraction)
        {
            super(languageInfo);
            this.file = file;
            this.languageInfo = languageInfo;
            this.replaceImageInteraction = replaceImageInteraction;
        }
        
        public LanguageInfo getLanguageInfo() 
        {
            return languageInfo;
        }

        public void showEiwImportWarning() {
        }
        
        /**
         * The suggested directory and filters are ignored; the batch's own file is returned with a
         * null format.
         */
        public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters) 
        {
            return new FileAndFormat(file, null);
        }

        /**
         * Each call overwrites the last, so only the most recent pre-serialization error is kept.
         */
        public void reportPreSerializationError(ErrorHolder errorHolder) 
        {
            preSerializationError = errorHolder.getMessage(languageInfo.getLocale());
        }

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction()
        {
            return this;
        }

        /**
         * The same object serves as the native and the Xeikon interaction, so both formats report
         * into one error list and one preSerializationError.
         */
        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction()
        {
            return this;
        }

    }

    /**
     * Supplies the writer with the program's own logic block, logic list and value sets. It
     * declines to update the current control program and forbids pound signs in file names.
     */
    private class NativeOutFileSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeOutFileSerializerInteraction
    {
        private ControlProgram              controlProgram;
        
        public NativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo)
        {
            super(languageInfo);
            this.controlProgram = controlProgram;
        }
        
        /**
         * An illegal file name is turned into a FATAL error instead of a prompt, so the batch
         * keeps running unattended.
         */
        public void warnUserFileNameIsIllegal(String fileName, String reason) 
        {
            reportSerializationError(new ErrorHolder("File name '" + fileName + "' is illegal: " + reason, ErrorLevel.FATAL));
        }

        public boolean shouldUpdateCurrentControlProgram() 
        {
            return false;
        }

        public boolean allowPoundSignsInFileName() 
        {
            return false;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut() 
        {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut() 
        {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public List<ValueSetIdentifier> getValueSets() 
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        /**
         * A preview image is included in every save, so it can reflect the replaced artwork.
         */
        public boolean shouldIncludePreviewImage() 
        {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() 
        {
            return false;
        }
    }

    /**
     * Accepts every resource and ignores change notices, because this service reads changes back
     * through haveChangesBeenMade rather than by listening.
     */
    private class MyResourceInteraction implements ResourceEditor.ResourceInteraction
    {
        public boolean accept(ResourceEditor.WorkingResource workingResource) 
        {
            return true;
        }

        public void resourcesChanged() {}
    }

    /**
     * The raw bytes are read separately from the decoding step: the bytes are what get written
     * into programs, while the decoded image is used only for matching. The stored name is the
     * bare file name without its directory.
     */
    private ImageInfo readInImageInfo(File imageFile)
    {
        BufferedImage               image;
        byte[]                      imageBuffer;

        imageBuffer = ResourceDirectorInstance.readResource(imageFile.getAbsolutePath());
        try
        {
            // ImageIO.read returns null rather than throwing when no registered reader accepts the
            // file, so an unreadable format is treated like a read failure and gives null.
            image = ImageIO.read(imageFile);
            if (image == null) return null;

            return new ImageInfo(imageFile.getName(), image, imageBuffer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isImage(String name)
    {
        for (String imageExtension : imageExtensions)
        {
            if (name.toLowerCase().endsWith(imageExtension))
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Holds one image in both forms, with a name used as the resource name when this image is the
     * replacement.
     */
    private class ImageInfo
    {
        private String              imageName;
        private BufferedImage       bufferedImage;
        private byte[]              fileBuffer;

        public ImageInfo(String name, BufferedImage image, byte[] fileBuffer)
        {
            bufferedImage = image;
            this.fileBuffer = fileBuffer;
            imageName = name;
        }

        public BufferedImage getBufferedImage() 
        { 
            return bufferedImage; 
        }
        
        public String getImageName()
        {
            return imageName;
        }
        
        public byte[] getFileBuffer()
        {
            return fileBuffer;
        }
    }
}
