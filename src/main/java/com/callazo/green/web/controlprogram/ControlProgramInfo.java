/*
 * Builds a sorted model of an equipment's control program for display: its microblocks from the
 * core data tree and, when a logic file can be parsed, its text figures and labels.
 * createControlProgramInfo finds the logic file, parses it and passes the result to the private
 * constructor. The constructor loads microblocks first, then figures and labels only if parsing
 * succeeded. addControlProgramInfoToSession runs that build on a background thread with its own
 * data session and stores the result in the web session under a load token;
 * getControlProgramInfoFromSession polls for it. Horizontal lines taken from the logic file let
 * each text figure record whether it sits on one.
 */
package com.callazo.green.web.controlprogram;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.foundation.LogicBuilderInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class ControlProgramInfo
{
    private static final CJTrace trace = new CJTrace(ControlProgramInfo.class);
    /**
     * Session key holding the finished ControlProgramInfo; it is removed at the start of each load
     * and written by the background thread.
     */
    private static final String CPI_WBS_KEY = "PAGE_CPI";
    public static final String CPI_START_FLAG = "CPI_STARTED";
    /**
     * Session key holding the token of the most recently started load, so that an older, slower
     * load cannot overwrite a newer result.
     */
    private static final String CPI_LOAD_KEY = "PAGE_CPI_LOAD";
    /**
     * Shared by every session in the process, so each started load gets a distinct, increasing
     * token.
     */
    private static final AtomicLong cpiLoadCounter = new AtomicLong();

    private CoreEquipmentNode equipmentNode;

    private List<Microblock> microblocks;
    private List<TextFigure> textFigures;
    private List<Label> labels;
    /**
     * Filled only by loadFigures and read by each TextFigure as it is built; no getter exposes it.
     */
    private List<HorizontalLine> lines;
    private Locale locale;
    private String fileName;
    /**
     * True only when a logic file was parsed into non-null properties.
     */
    private boolean isLogicFile = false;

    public List<Microblock> getMicroblocks() { return microblocks; }
    public List<TextFigure> getTextFigures() { return textFigures; }
    public List<Label> getLabels() { return labels; }
    /**
     * Never throws on an empty model, because the constructor always creates all four lists before
     * any loading.
     */
    public boolean hasMicroblocks() { return !microblocks.isEmpty(); }
    public boolean hasTextFigures() { return !textFigures.isEmpty(); }
    public boolean hasLabels() { return !labels.isEmpty(); }
    public String getFileName() { return fileName; }
    public boolean isLogicFile() { return isLogicFile; }

    private ControlProgramInfo(LogicBuilderInfo props, CoreNode equipmentNode, String fileName)
    {
        this.fileName = fileName;
        microblocks = new ArrayList<Microblock>();
        lines = new ArrayList<HorizontalLine>();
        textFigures = new ArrayList<TextFigure>();
        labels = new ArrayList<Label>();

        // Must be set before loadMicroblocks, because the comparators used for sorting are built
        // from this locale.
        locale = equipmentNode.getSession().getOperator().getUserLocale();

        // The only caller shown, createControlProgramInfo, passes a CoreEquipmentNode, so this
        // cast holds for it.
        this.equipmentNode = (CoreEquipmentNode) equipmentNode;
        loadMicroblocks();

        if (props != null)
        {
            loadFigures(props);
            loadLabels(props);
            isLogicFile = true;
        }
    }

    /**
     * Resolves the node holding the "blocks" child. For definition node types 303, 302 and 307 it
     * is the definition's LOGIC_INFO child; otherwise it is the node named by the definition's own
     * DEFINITION attribute. A missing node here surfaces as CoreNotFoundException, which
     * loadMicroblocks absorbs.
     */
    private List<CoreNode> getBlocks() throws CoreNotFoundException
    {
        CoreNode eqDefEntry = equipmentNode.getCoreNodeAttribute(CoreNode.DEFINITION);

        CoreNode eqGCPNode;
        if ((eqDefEntry.getNodeType() == 303) ||
            (eqDefEntry.getNodeType() == 302) ||
            (eqDefEntry.getNodeType() == 307))
            eqGCPNode = eqDefEntry.getChild(RefName.LOGIC_INFO);
        else
            eqGCPNode = eqDefEntry.getCoreNodeAttribute(CoreNode.DEFINITION);
        
        return eqGCPNode.getChild("blocks").getChildren();
    }

    private void loadMicroblocks()
    {
        try
        {
            // One builder is shared by every Microblock built in this pass.
            EquipmentDefinitionBuilder eqBuilder = new EquipmentDefinitionBuilder(equipmentNode.getSession());

            List<CoreNode> blocks = getBlocks();
            for (CoreNode block : blocks)
            {
                // Keeps only blocks that actually exist in this equipment instance; see
                // Microblock.isInInstance for how that is judged per node type.
                if (Microblock.isInInstance(equipmentNode, block))
                    microblocks.add(new Microblock(equipmentNode, block, eqBuilder));
            }
        }
        catch (CoreNotFoundException e)
        {
            // nothing found, so do nothing
        }
        // Runs even when getBlocks failed and the list is empty. Blocks are ordered by display
        // name using the locale-based StringWithNumbersComparator.
        Collections.sort(microblocks, new MicroblockComparator(locale));
    }

    /**
     * Each rectangle contributes its top and bottom edges as two lines, shifted by 8 on both axes,
     * the same shift TextFigure applies. Example: a rectangle at x=10, y=20, width 30, height 40
     * gives lines from x 18 to 48 at y 28 and at y 68.
     */
    private void loadFigures(LogicBuilderInfo props)
    {
        List<LogicBuilderInfo.RectangleFigure> rectangleFigures = props.getRectangleFigures();
        for (LogicBuilderInfo.RectangleFigure nextRect : rectangleFigures)
        {
            lines.add(new HorizontalLine(nextRect.getX() + 8, nextRect.getX() + nextRect.getWidth() + 8, nextRect.getY() + 8));
            lines.add(new HorizontalLine(nextRect.getX() + 8, nextRect.getX() + nextRect.getWidth() + 8, nextRect.getY() + nextRect.getHeight() + 8));
        }

        List<LogicBuilderInfo.LineFigure> lineFigures = props.getLineFigures();
        for (LogicBuilderInfo.LineFigure nextLine : lineFigures)
        {
            // Line figures that are not horizontal are dropped, because only horizontal lines are
            // tested against text.
            if (nextLine.isHorizontal()) lines.add(new HorizontalLine(nextLine.getX1() + 8, nextLine.getX2() + 8, nextLine.getY1() + 8));
        }

        List<LogicBuilderInfo.TextFigure> propFigures = props.getTextFigures();
        // Must run after the lines above are collected, since each TextFigure checks every line
        // once in its constructor and never again.
        for (LogicBuilderInfo.TextFigure propFigure : propFigures) textFigures.add(new TextFigure(propFigure, lines));

        Collections.sort(textFigures, new FigureComparator(locale));
    }

    private void loadLabels(LogicBuilderInfo props)
    {
        List<LogicBuilderInfo.Label> propLabels = props.getLabels();
        for (LogicBuilderInfo.Label propLabel : propLabels) labels.add(new Label(propLabel));
        // Labels with equal text are ordered inputs first; see LabelComparator.
        Collections.sort(labels, new LabelComparator(locale));
    }

    /**
     * Entry point for building the model. A missing GCP definition is an integrity error. An
     * unreadable or absent logic file still yields a model holding microblocks only, with
     * isLogicFile false.
     */
    public static ControlProgramInfo createControlProgramInfo(CoreEquipmentNode equipmentNode)
    {
        LogicBuilderInfo props = null;
        Locale locale = equipmentNode.getSession().getOperator().getUserLocale();

        // We need to load the path string for the logic file. This is part of the GCPDefinition
        // attribute of the specified equipment.
        CoreNode gcpNode = null;

        try {
            gcpNode = equipmentNode.getGCPDefinition();
        } catch (CoreNotFoundException e) {
            // Rethrown unchecked, since this method declares no checked exceptions.
            throw new CoreIntegrityException("Can't find GCPDefinition for " + equipmentNode.getPath(), e);
        }

        String relativeFilePath = gcpNode.getAttribute(CoreNodeConstants.FILE_PATH);
        String fileName = null;
        // With no FILE_PATH attribute, both props and fileName stay null.
        if (relativeFilePath != null)
        {
            try
            {
                // The file path is the canonical system directory joined to the relative path with
                // the platform separator.
                fileName = Core.getSystemDirectory().getCanonicalPath() + File.separator + relativeFilePath;
                try
                {
                    props = LogicBuilderInfo.getPropertiesFromFile(new File(fileName), locale, true);
                }
                catch (LogicBuilderInfo.InvalidLogicFileException e)
                {
                    // A parse failure is only logged: fileName keeps its value, but props stays
                    // null, so no figures or labels are loaded.
                    trace.error("Error parsing logic file:'" + fileName + "'", e);
                 }
            }
            catch (IOException e)
            {
                // system directory could not be resolved, so simply fall through
            }
        }

        return new ControlProgramInfo(props, equipmentNode, fileName);
    }

    /**
     * Returns 0 when the GCP or its "logicimage" child cannot be found; getLogicHeight follows the
     * same rule.
     */
    public static int getLogicWidth(CoreNode equipmentNode)
    {
        try {
            return equipmentNode.findMyGcp().getChild("logicimage").getIntAttribute(CoreNode.WIDTH);
        } catch (CoreNotFoundException e) {
            return 0;
        }
    }

    public static int getLogicHeight(CoreNode equipmentNode)
    {
        try {
            return equipmentNode.findMyGcp().getChild("logicimage").getIntAttribute(CoreNode.HEIGHT);
        } catch (CoreNotFoundException e) {
            return 0;
        }
    }

    /**
     * Uses the last path segment of the logicimage URL when one is set, otherwise the GCP
     * reference name plus ".png". Either is passed through CJIO.urlPath, and an empty string is
     * returned when the GCP cannot be found.
     */
    public static String getLogicImageName(CoreNode equipment)
    {
        try {
            CoreNode gcpNode = equipment.findMyGcp();
            if (gcpNode.hasChild("logicimage") &&
                    gcpNode.getExpectedChild("logicimage").hasAttribute(CoreNode.URL)) {
                String url = gcpNode.getExpectedChild("logicimage").getAttribute(CoreNode.URL);

                // Example: "images/logic/ahu.png" becomes "ahu.png"; a URL with no slash is kept
                // whole.
                if (url.indexOf('/') > -1) url = url.substring(url.lastIndexOf('/') + 1);

                return CJIO.urlPath(url);
            } else {
                return CJIO.urlPath(equipment.findMyGcp().getReferenceName() + ".png");
            }
        } catch (CoreNotFoundException e) {
            return "";
        }
    }

    /**
     * Starts an asynchronous build and returns at once. CoreDatabaseException can come from
     * opening or reading the new data session in the StartCPI constructor, which runs on the
     * caller's thread.
     */
    public static void addControlProgramInfoToSession(final WebBrowserSession sess,  final CoreEquipmentNode equipmentNode) throws CoreDatabaseException
    {
        // First delete any existing CPI objects that may be hanging around.
        final Long loadToken = Long.valueOf(cpiLoadCounter.incrementAndGet());
        // Removing the old result and recording the new token under the session lock keeps a
        // finishing thread, which takes the same lock, from seeing one change without the other.
        synchronized (sess)
        {
            sess.remove(CPI_WBS_KEY);
            sess.put(CPI_LOAD_KEY, loadToken, true);
        }

        // Set new start tag into session, so that the load is seen as started.
        sess.put(CPI_START_FLAG, Boolean.TRUE, true);  // use true flag to indicate session scope

        // Loads the control program info on its own data session in the background
        class StartCPI extends Thread {
            WebBrowserSession sess;
            CoreEquipmentNode equipmentNode;

            /**
             * Opens a separate data session and fetches the equipment again by dbid, so the
             * background thread reads through a session it owns and closes itself.
             */
            StartCPI(WebBrowserSession sess, CoreEquipmentNode equipmentNode ) throws CoreDatabaseException {
                this.sess = sess;

                CoreDataSession cds = CoreDataSession.open(equipmentNode.getSession());
                this.equipmentNode = (CoreEquipmentNode) cds.getExpectedNode(equipmentNode.getDbid());
            }


            @Override
            public void run() {
                try {
                    ControlProgramInfo controlProgramInfo = createControlProgramInfo(equipmentNode);
                    // The token check and the put happen under the same lock used when the token
                    // was set, so a newer load started in between wins.
                    synchronized (sess)
                    {
                        // Only the most recently started load may store its result.
                        if (loadToken.equals(sess.get(CPI_LOAD_KEY)))
                            sess.put(CPI_WBS_KEY, controlProgramInfo, true);  // true means session scope.
                    }
                } finally {
                    // Closes the thread's own data session even when the build throws; in that
                    // case nothing is stored and readers time out with null.
                    equipmentNode.getSession().close();
                }
            }
        };

        StartCPI scpi = new StartCPI(sess, equipmentNode);
        scpi.start();
    }

    /**
     * Returns the model for this session, or for its parent when this child session never started
     * a load. Otherwise it polls until a result appears or the wait runs out, returning null in
     * that case.
     */
    public static ControlProgramInfo getControlProgramInfoFromSession(WebBrowserSession sess)
    {
        ControlProgramInfo result = null;
        Boolean flag = (Boolean) sess.get(CPI_START_FLAG);
        // A child session without a start flag defers to its parent. That recursive call may
        // itself wait up to the full limit.
        if ((flag == null) && sess.isAChildSession())
        {
            try
            {
                result = getControlProgramInfoFromSession((WebBrowserSession) UserSession.findSession(sess.getParentId()));
            }
            catch (CJInvalidSessionException e)
            {
                // parent session is gone, fall through
            }
        }

        // We only wait as long as 5 seconds to load this information.
        int limit = 50;

        if (result == null)
        {
            try
            {
                // 50 polls spaced 100 ms apart give the roughly 5 second wait.
                for (int count = 0; count < limit; count++)
                {
                    result = (ControlProgramInfo) sess.get(CPI_WBS_KEY);
                    if (result != null) break;
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e)
            {
                // nothing, just fall through
            }
        }

        return result;
    }

    /**
     * Orders microblocks by display name through the shared string comparator.
     */
    private class MicroblockComparator implements Comparator
    {
        private Comparator comparator;

        MicroblockComparator(Locale locale)
        {
            this.comparator = new StringWithNumbersComparator(locale);
        }

        public int compare(Object o1, Object o2)
        {
            return comparator.compare(((Microblock)o1).getDisplayName(), ((Microblock)o2).getDisplayName());
        }
    }

    private class FigureComparator implements Comparator
    {
        private Comparator comparator;

        FigureComparator(Locale locale)
        {
            this.comparator = new StringWithNumbersComparator(locale);
        }

        public int compare(Object o1, Object o2)
        {
            return comparator.compare(((TextFigure)o1).getText(), ((TextFigure)o2).getText());
        }
    }

    private class LabelComparator implements Comparator
    {
        private Comparator comparator;

        LabelComparator(Locale locale)
        {
            this.comparator = new StringWithNumbersComparator(locale);
        }

        public int compare(Object o1, Object o2)
        {
            return compare((Label) o1, (Label) o2);
        }

        public int compare(Label label1, Label label2)
        {
            int val = comparator.compare(label1.getText(), label2.getText());
            // On a text tie, an input label sorts before an output one. Example: input "AI1" and
            // output "AI1" compare as -1 in that order.
            if ((val == 0) && (label1.isInput() != label2.isInput())) val = label1.isInput() ? -1 : 1;
            return val;
        }
    }

    /**
     * Holds a horizontal segment in logic-file coordinates already shifted by 8, used only to test
     * whether text overlaps it.
     */
    class HorizontalLine
    {
        private int y;
        private int startX;
        private int endX;

        HorizontalLine(int startX, int endX, int y)
        {
            this.startX = startX;
            this.endX = endX;
            this.y = y;
        }

        /**
         * Both tests include their edges. Example: a line at y=20 from x 10 to 50 meets a
         * rectangle at (40,15) of size 10×10, because 15 ≤ 20 ≤ 25 and the x ranges 10..50 and
         * 40..50 overlap.
         */
        public boolean intersects(Rectangle rect)
        {
            if ((y < rect.getY()) || (y > (rect.getY() + rect.getHeight()))) return false;

            if ((endX < rect.getX()) || (startX > (rect.getX() + rect.getWidth()))) return false;

            return true;
        }

        public int getStartX()
        {
            return startX;
        }

        public int getEndX()
        {
            return endX;
        }

        public int getY()
        {
            return y;
        }
    }


}
