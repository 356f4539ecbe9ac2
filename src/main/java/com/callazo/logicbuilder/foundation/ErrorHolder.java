package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.salamander.api.logic.RenderError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds an error: its level, a short message, optional details and throwable, and the
 * highlightable sources that caused it, grouped by the logic block they are in.
 * <P>
 * The short message can always be obtained with getMessage.
 */
public class ErrorHolder implements RenderError
{
    protected ErrorLevel errorLevel;

    protected String message;

    protected Throwable throwable;

    protected String details;

    protected String ID;

    private ErrorType errorType;

    /**
     * Marker interface; equality of errorType takes part in ErrorHolder.equals and hashCode.
     */
    public interface ErrorType
    {
    }

    /**
     * Groups the sources of this error that lie in one logic block; the enclosing holder keeps at
     * most one per logic block instance.
     */
    public class SourcesInLogicBlock
    {
        public LogicBlock logicBlock;

        //the sources of the error that are in logicBlock
        private List<SourceInfo> sourceInfoList = new ArrayList<SourceInfo>();

        public SourcesInLogicBlock(LogicBlock logicBlock)
        {
            this.logicBlock = logicBlock;
            // Replaces the list made by the field initializer, so each instance starts empty.
            sourceInfoList = new ArrayList<SourceInfo>();
        }

        public void add(Highlightable errorSource, MultiblockHeritageStack multiblockHeritageStack)
        {
            sourceInfoList.add(new SourceInfo(errorSource,multiblockHeritageStack));
        }

        /**
         * Visits every source in insertion order, duplicates included; targetBlock is not
         * consulted.
         */
        public void visit(Visitor visitor, LogicBlock targetBlock)
        {
            Iterator<SourceInfo> sourceIterator = sourceInfoList.iterator();
            while (sourceIterator.hasNext())
            {
                SourceInfo sourceInfo =  sourceIterator.next();
                visitor.visit(sourceInfo.errorSource);
            }
        }

        public LogicBlock getLogicBlock()
        {
            return logicBlock;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SourcesInLogicBlock that = (SourcesInLogicBlock) o;

            if (logicBlock != null ? !logicBlock.equals(that.logicBlock) : that.logicBlock != null) return false;
            if (sourceInfoList != null ? !sourceInfoList.equals(that.sourceInfoList) : that.sourceInfoList != null)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = logicBlock != null ? logicBlock.hashCode() : 0;
            result = 31 * result + (sourceInfoList != null ? sourceInfoList.hashCode() : 0);
            return result;
        }

        @Override
        public String toString()
        {
            // Throws NullPointerException if logicBlock is null.
            return "logicBlock:@" + Integer.toHexString(logicBlock.hashCode()) + " source:" + sourceInfoList;
        }
    }

    //source info for the error: the errorSource and the heritage stack leading to it
    public static class SourceInfo
    {
        private Highlightable errorSource;

        private MultiblockHeritageStack heritage;

        public SourceInfo(Highlightable errorSource, MultiblockHeritageStack multiblockHeritageStack)
        {
            this.errorSource = errorSource;
            //keep a copy of the stack so later changes to the caller's stack don't affect it
            heritage = new MultiblockHeritageStack(multiblockHeritageStack);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SourceInfo that = (SourceInfo) o;

            if (errorSource != null ? !errorSource.equals(that.errorSource) : that.errorSource != null) return false;
            if (heritage != null ? !heritage.equals(that.heritage) : that.heritage != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = errorSource != null ? errorSource.hashCode() : 0;
            result = 31 * result + (heritage != null ? heritage.hashCode() : 0);
            return result;
        }

        @Override
        public String toString()
        {
            // Throws NullPointerException if heritage is null.
            return "source=" + errorSource + " heritage=" + heritage.toString();
        }
    }

    public interface Visitor
    {
        public void visit(Highlightable source);

    }

    protected List<SourcesInLogicBlock> sourcesInLogicBlockList = new ArrayList<SourcesInLogicBlock>();

    //used for language specific setting
    private static final Map<Locale, InternationalizationLord> internationalizationLordMap = new HashMap<Locale, InternationalizationLord>();


    protected ErrorHolder(ErrorLevel errorLevel)
    {
       // Passes the still-null fields, so only errorLevel is set; message, details, throwable, ID
       // and type stay null.
       initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    /**
     * Initialize the error holder from a throwable. The throwable message, if any, is attached after the generic
     * 'Internal Error' short message. No internationalization.
     * @param throwable from the throw
     * @param errorLevel chosen level
     */
    public ErrorHolder(Throwable throwable, ErrorLevel errorLevel)
    {
        String m = "Internal Error";
        // A null message leaves just "Internal Error"; the throwable must not be null here.
        if(throwable.getMessage()!=null)
            m += ": " + throwable.getMessage();
        // The remaining arguments are the unset fields and so are null.
        initialize(m, details, throwable, errorLevel, ID, errorType);
    }

    public ErrorHolder(String message, Throwable throwable, ErrorLevel errorLevel)
    {
        initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    public ErrorHolder(String message, String details, ErrorLevel errorLevel)
    {

        initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    public ErrorHolder(String message, String details, ErrorLevel errorLevel, ErrorType errorType)
    {
        initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    public ErrorHolder(String message, String details, Throwable throwable, ErrorLevel errorLevel)
    {
        initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    public ErrorHolder(String message, ErrorLevel errorLevel)
    {
        initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    public ErrorHolder(String message,  ErrorLevel errorLevel, ErrorType errorType)
    {
        initialize(message, details, throwable, errorLevel, ID, errorType);
    }

    private void initialize(String message, String details, Throwable throwable, ErrorLevel errorLevel, String ID, ErrorType errorType)
    {
        this.details = details;
        this.message = message;
        this.throwable = throwable;
        this.errorLevel = errorLevel;
        this.ID = ID;
        this.errorType = errorType;

        // Any holder built with a throwable prints itself and the stack trace to standard output
        // as it is created.
        if(throwable != null)
        {
            System.out.println("Exception generated caught error:");
            // Runs before sources are added, so only message, details and throwable text appear.
            System.out.println(toString());
            throwable.printStackTrace();
        }

    }

    public  String getDetails()
    {
        return details;
    }

    public ErrorLevel getErrorLevel()
    {
        return errorLevel;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public String getID()
    {
        return ID;
    }

    public void setID(String id)
    {
        ID = id;
    }

    protected LanguageInfo getLanguageInfo(Locale locale)
    {

        return getLordForLocate(locale).getLanguageInfo(locale);
    }

    private InternationalizationLord getLordForLocate(Locale locale)
    {

         // Lazily creates one lord per locale; the lock makes check-and-insert atomic across
         // threads.
         synchronized(internationalizationLordMap)
        {
            InternationalizationLord internationalizationLord = internationalizationLordMap.get(locale);
            if (internationalizationLord == null)
            {
                internationalizationLord = new InternationalizationLord();
                internationalizationLordMap.put(locale, internationalizationLord);
            }
            return internationalizationLord;
        }
    }

    /**
     * The locale is ignored here; the stored message is returned as is.
     */
    public String getMessage(Locale locale)
    {
        return message;
    }

    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();

        if (message != null)
        {
            stringBuffer.append(message).append("\n");
        }
        if(details!= null)
        {
            stringBuffer.append(details);
        }
        if(throwable != null)
        {
            // Appended directly after the details with no separator.
            stringBuffer.append(throwable.getMessage());
        }
        return stringBuffer.toString();
    }

    /**
     * Indicate whether this error is correctable and thus eligible for editing with {@link #correctError}.
     *
     * @return true if this error may be corrected, false otherwise
     */
    public boolean isCorrectable()
    {
        return false;
    }

    /**
     * Take actions necessary to correct the error. The caller has no knowledge of what actions must occur.
     *
     * @param errorCorrectionInteraction editor that will actually have to do work to correct the errors.
     */
    public void correctError(ErrorCorrectionInteraction errorCorrectionInteraction)
    {
    }

    /**
     * Returns the first source recorded in the first logic block, or null when there is none.
     */
    protected Highlightable getFirstSource()
    {
        if(sourcesInLogicBlockList.isEmpty())
            return  null;

        SourcesInLogicBlock sourcesInLogicBlock = sourcesInLogicBlockList.get(0);
        if(sourcesInLogicBlock.sourceInfoList.isEmpty())
            return null;

        SourceInfo sourceInfo = sourcesInLogicBlock.sourceInfoList.get(0);

        return  sourceInfo.errorSource;
    }

    /**
     * Return the classification of this error, for example a special "overridable compile" error.
     *
     * @return the classification, General by default.
     */
    public ErrorClassification getClassification()
    {
        return ErrorClassification.General;
    }

    public String toDebugString(LanguageInfo languageInfo)
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("-- Developer & Test level details enabled --\n");
        // languageInfo must not be null.
        String actualMessage =  getMessage(languageInfo.getLocale());
        if (actualMessage != null)
        {
            stringBuffer.append(actualMessage).append("\n");
        }
        String actualDetails = getDetails();
        if (actualDetails != null)
        {
            stringBuffer.append(actualDetails).append("\n");
        }
        if (throwable != null)
        {
            stringBuffer.append(throwable.getMessage());
            stringBuffer.append('\n');
            for(int i = 0; i < throwable.getStackTrace().length; i++)
            {
                StackTraceElement stackTraceElement = throwable.getStackTrace()[i];
                stringBuffer.append("   ");
                stringBuffer.append(stackTraceElement.getClassName());
                stringBuffer.append(".");
                stringBuffer.append(stackTraceElement.getMethodName());
                stringBuffer.append("(");
                stringBuffer.append(stackTraceElement.getFileName());
                stringBuffer.append(":");
                stringBuffer.append(stackTraceElement.getLineNumber());
                stringBuffer.append('\n');

            }
        }

        // The heading counts logic block groups, not individual sources.
        if (!sourcesInLogicBlockList.isEmpty())
        {
            if (sourcesInLogicBlockList.size() == 1)
                stringBuffer.append("Source:\n");
            else
                stringBuffer.append("Sources:\n");

            Iterator<SourcesInLogicBlock> logicBlockIterator = sourcesInLogicBlockList.iterator();

            List<Highlightable> reportedSources = new ArrayList<Highlightable>();

            while (logicBlockIterator.hasNext())
            {
                SourcesInLogicBlock sourcesInLogicBlock = logicBlockIterator.next();
                Iterator<SourceInfo> soureIterator = sourcesInLogicBlock.sourceInfoList.iterator();
                while (soureIterator.hasNext())
                {
                    SourceInfo sourceInfo = soureIterator.next();
                     // Deduplicates by equals so a source present in several groups is printed
                     // once; cost is quadratic in the number of sources.
                     if (!reportedSources.contains(sourceInfo.errorSource)) //NOTE: linear search
                     {
                         reportedSources.add(sourceInfo.errorSource);
                         stringBuffer.append(sourceInfo.errorSource.toString()).append('\n');
                     }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Add a highlightable source for the error. The source is recorded in the logic block at the top of the heritage
     * stack, and each enclosing multiblock is recorded as a source in the logic block that contains it, up to the
     * outermost logic block.
     * @param source the source of the error
     * @param multiblockHeritageStack the heritage leading to the source; it is copied, not modified
     */
    public void addSource(Highlightable source, MultiblockHeritageStack multiblockHeritageStack)
    {
        //work on a copy so the caller's stack is left untouched
        multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);

        //add the actual source to the logic block it is in
        SourcesInLogicBlock sourcesInLogicBlock = createSourcesInLogicBlock(multiblockHeritageStack.getCurrentLogicBlock());

        // Recorded before stepping out so the stored heritage includes the full path to the
        // source.
        sourcesInLogicBlock.add(source, multiblockHeritageStack);

        //walk up the multiblock hierarchy, adding each multiblock as a source in its enclosing logic block
        Multiblock multiblock = multiblockHeritageStack.getCurrentMultiblock();

        // Example: a source two multiblocks deep adds three entries, the source plus each of its
        // two enclosing multiblocks, each in the logic block containing it.
        while (multiblock != null)
        {
            // Must step out first so getCurrentLogicBlock returns the block that contains this
            // multiblock.
            multiblockHeritageStack.stepOutOfMultiblock();
            sourcesInLogicBlock = createSourcesInLogicBlock(multiblockHeritageStack.getCurrentLogicBlock());
            sourcesInLogicBlock.add(multiblock, multiblockHeritageStack);

            multiblock = multiblockHeritageStack.getCurrentMultiblock();
        }
    }

    /**
     * Find the SourcesInLogicBlock for the logicBlock provided or null if the one provided is not referenced
     * @param logicBlock the logic to search for
     * @return instance found or null
     */
    private SourcesInLogicBlock getSourcesInLogicBlock(LogicBlock logicBlock)
    {
        //simple search for the first matching entry
        SourcesInLogicBlock sourcesInLogicBlock = null;

        Iterator<SourcesInLogicBlock> iterator = sourcesInLogicBlockList.iterator();

        while (iterator.hasNext() && sourcesInLogicBlock == null )
        {
            sourcesInLogicBlock = iterator.next();
            // Matched by identity, unlike SourcesInLogicBlock.equals.
            if (sourcesInLogicBlock.logicBlock != logicBlock)
                sourcesInLogicBlock = null;
        }

        return sourcesInLogicBlock;
    }


    /**
     * Get the SourcesInLogicBlock for the logicBlock provided, creating a new one if necessary.
     * @param logicBlock to create or get
     * @return never null, added to list if needs to be created
     */
    private SourcesInLogicBlock createSourcesInLogicBlock(LogicBlock logicBlock)
    {
        SourcesInLogicBlock sourcesInLogicBlock = getSourcesInLogicBlock(logicBlock);
        if (sourcesInLogicBlock == null)
        {
            sourcesInLogicBlock = new SourcesInLogicBlock(logicBlock);
            sourcesInLogicBlockList.add(sourcesInLogicBlock);
        }

        return sourcesInLogicBlock;
    }

    /**
     * For use by tests. Get the highlightables from a single logic block, in the order in which they were
     * added
     * @param logicBlock the logic to get highlightables for
     * @return the list of sources
     */
    public List<Highlightable> TESTgetSourcesInLogicBlock(LogicBlock logicBlock)
    {
        List<Highlightable> highlightables = new ArrayList<Highlightable>();

        // Throws NullPointerException when the logic block has no recorded sources.
        SourcesInLogicBlock sources = getSourcesInLogicBlock(logicBlock);

         Iterator<SourceInfo> iterator = sources.sourceInfoList.iterator();

        while (iterator.hasNext())
        {
            SourceInfo sourceInfo = iterator.next();

            highlightables.add(sourceInfo.errorSource);
        }

        return highlightables;

    }

    /**
     * Returns whether this error has sources in the given logic block.
     * @param logicBlock the logic block to look for, compared by identity
     * @return true if sources were recorded for that logic block
     */
    public boolean isInLogicBlock(LogicBlock logicBlock)
    {
        Iterator<SourcesInLogicBlock> iterator = sourcesInLogicBlockList.iterator();

        while (iterator.hasNext())
        {
            SourcesInLogicBlock sourcesInLogicBlock = iterator.next();
            if (sourcesInLogicBlock.logicBlock == logicBlock)//identity, we need the actual instance
                return true;
        }

        return false;
    }

    /**
     * Only groups whose logic block is this exact instance are visited.
     */
    public void visit(LogicBlock logicBlock, Visitor visitor)
    {
        Iterator<SourcesInLogicBlock> iterator = sourcesInLogicBlockList.iterator();

        while (iterator.hasNext())
        {
            SourcesInLogicBlock sourcesInLogicBlock = iterator.next();
            //sources are grouped by logic block instance
            if (sourcesInLogicBlock.logicBlock == logicBlock)
                sourcesInLogicBlock.visit(visitor, logicBlock);
        }
    }

    // Builds the heritage stack leading from the control program's logic block to the given microblock
    public static MultiblockHeritageStack getMultiblockHeritageStack(Microblock microblock, ControlProgram controlProgram)
    {
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());

        // A microblock directly in the top logic block needs no multiblock steps.
        if(controlProgram.getLogicBlock().getLogicList().contains(microblock))
        {
            return heritage;
        }
        // If the microblock is not found anywhere, the stack is left at just the top logic block.
        findHeritage(microblock, controlProgram.getLogicBlock(), heritage);

        return heritage;
    }

    /**
     * Depth-first search; returns true when the microblock is in logicBlock or any nested
     * multiblock.
     */
    private static boolean  findHeritage(Microblock microblock, LogicBlock logicBlock, MultiblockHeritageStack multiblockHeritageStack)
    {
        if(logicBlock.getLogicList().contains(microblock))
        {
            return true;
        }
        else
        {
            //step into each multiblock in turn and look for the microblock inside it
            boolean found = false;
            Iterator<Multiblock> multiblockIterator = logicBlock.getLogicList().getMultiblocks().iterator();
            while ((multiblockIterator.hasNext() ) && ( !found))
            {
                Multiblock multiblock = multiblockIterator.next();

                multiblockHeritageStack.stepIntoMultiblock(multiblock);

                found = findHeritage(microblock, multiblock.getLogicBlock(), multiblockHeritageStack);

                // Runs only when not found, so on success the stack stays inside the path to the
                // microblock.
                if (!found)
                    multiblockHeritageStack.stepOutOfMultiblock();
            }
            return found;
        }

    }

    /**
     * Does this error contain the given source?
     *
     * @param source source to check
     * @return if yes, true, else false
     */
    public boolean containsSource(Highlightable source)
    {
        Iterator<SourcesInLogicBlock> sourcesInLogicBlockIterator = sourcesInLogicBlockList.iterator();

        while(sourcesInLogicBlockIterator.hasNext())
        {
            SourcesInLogicBlock sourcesInLogicBlock = sourcesInLogicBlockIterator.next();
            Iterator<SourceInfo> sourceInfoIterator = sourcesInLogicBlock.sourceInfoList.iterator();

                   while(sourceInfoIterator.hasNext())
                       {
                   SourceInfo sourceInfo = sourceInfoIterator.next();
                   // Compared by identity, unlike the equals-based dedup in toDebugString.
                   if(sourceInfo.errorSource == source)
                       return true;
            }
        }
        return false;
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }

    //count of all source entries over all logic blocks, duplicates included
    public int getTotalHighlightableSourceCount()
    {
        Iterator<SourcesInLogicBlock> sourcesInLogicBlockIterator = sourcesInLogicBlockList.iterator();
        int count = 0;

        while(sourcesInLogicBlockIterator.hasNext())
        {
            SourcesInLogicBlock sourcesInLogicBlock = sourcesInLogicBlockIterator.next();
            // Multiblocks added by addSource on the way out count as sources too.
            count += sourcesInLogicBlock.sourceInfoList.size();
        }
        return count;
    }

    /**
     * Access to a list of SourcesInLogicBlocks, used by tests.
     * @return an unmodifiable view of the list
     */
    public List<SourcesInLogicBlock> TESTgetSourcesInLogicBlockList()
    {
        return Collections.unmodifiableList(sourcesInLogicBlockList);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorHolder that = (ErrorHolder) o;

        // Compares every field, including source groups, so two holders with equal text but
        // different sources differ.
        if (ID != null ? !ID.equals(that.ID) : that.ID != null) return false;
        if (details != null ? !details.equals(that.details) : that.details != null) return false;
        if (errorLevel != that.errorLevel) return false;
        if (errorType != null ? !errorType.equals(that.errorType) : that.errorType != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (sourcesInLogicBlockList != null ? !sourcesInLogicBlockList.equals(that.sourcesInLogicBlockList) : that.sourcesInLogicBlockList != null)
            return false;
        if (throwable != null ? !throwable.equals(that.throwable) : that.throwable != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = errorLevel != null ? errorLevel.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (throwable != null ? throwable.hashCode() : 0);
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (ID != null ? ID.hashCode() : 0);
        result = 31 * result + (errorType != null ? errorType.hashCode() : 0);
        result = 31 * result + (sourcesInLogicBlockList != null ? sourcesInLogicBlockList.hashCode() : 0);
        return result;
    }
}
