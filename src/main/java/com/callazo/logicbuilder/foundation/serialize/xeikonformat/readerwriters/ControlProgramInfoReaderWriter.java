package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.VersionInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;

/**
 * Reads in the file info (description and creation date) from an Eikon file into the Logic Builder
 * control program. Writing is not supported.
 */
public class ControlProgramInfoReaderWriter implements XeikonDOMReaderWriter {

    /**
     * Reset by readBeginning but never used by read.
     */
    private int referenceNameCounter;

    public ControlProgramInfoReaderWriter() {
    }

    @Override
    public void readBeginning() {
        referenceNameCounter = 0;
    }

    /**
     * Does nothing; the file information is not written out.
     *
     * @param parentElement     required interface pointer; not used
     * @param fileInfoObj       required interface pointer; not used
     * @param logicBlock        required interface pointer; not used
     * @param serializeErrorInteraction required interface pointer; not used
     * @param multiblockHeritageStack   required interface pointer; not used
     */
    @Override
    public void write(Element parentElement, Object fileInfoObj, LogicBlock logicBlock,
                      SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
    }

    /**
     * @param element                               The DOM element that reads in the fileInfo properties
     * @param serviceDirector                       required interface pointer; not used
     * @param addService                            required interface pointer; not used
     * @param librarian                             required interface pointer; not used
     * @param multiblockHeritageStack               required interface pointer; not used
     * @param bacnetoidHandler                      required interface pointer; not used
     * @param controlProgram                        the ControlProgram
     * @param displayedFieldEditorInfo              required interface pointer; not used
     * @param editorInteraction                     required interface pointer; not used
     * @param interfaceModification                 required interface pointer; not used
     * @param serializeErrorInteraction             required interface pointer; not used
     * @param resourceInputter          required interface pointer; not used
     * @param valueSetIdentifier                    required interface pointer; not used
     */
    @Override
    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     ControlProgram controlProgram, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                     EditorInteraction editorInteraction, Modifiable interfaceModification,
                     SerializeErrorInteraction serializeErrorInteraction, ResourceInputter resourceInputter,
                     MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler,
                     ValueSetIdentifier valueSetIdentifier) {
        Element fileDescriptionElem = element.getChild("FileDescription");
        // Throws NullPointerException if the element has no FileDescription child, and likewise
        // for FileCreationTime below.
        String description = fileDescriptionElem.getText();

        controlProgram.setDescription(description);

        VersionInfo vi = controlProgram.getVersionInfo();

        Element fileCreationTime = element.getChild( "FileCreationTime");        
        Date fileCreationDate = getDateTime( fileCreationTime.getText() );
        vi.setFileCreationDate( fileCreationDate );
    }
    
    private Date getDateTime( String xeikonDateString )
    {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // pattern reads local date and time such as 2000-01-31T13:05:00 with no zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition form returns null rather than throwing on unparsable text, so a null
        // creation date can be stored; trailing text after the seconds is ignored.
        return formatter.parse( xeikonDateString, pos );
    }
}
