/*
 * Rewrites legacy HTML and JSP markup toward standards mode by moving presentational attributes
 * such as align, bgcolor, width and nowrap into inline style declarations and adding px to bare
 * numeric lengths. The directory and single-file entry points read each file, pass its text
 * through updateInvalidHtml, and write it back only when the FileUpdate reports a change.
 * updateInvalidHtml walks the text tag by tag with TagFinder, copies script contents and opening
 * gql tags unchanged, and sends every other tag through fixInvalidTag, which records each change
 * on the FileUpdate. With the drivers flag set, regex cleanup runs first and bordered tables get a
 * DataTable class.
 */
package com.callazo.green.core.ui.css.standards;

import com.callazo.green.core.ui.css.validations.CSS3Validator;
import com.callazo.green.core.ui.css.validations.CSSValidator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandardsModeConverter
{
    /**
     * Checks a CSS property value and supplies a best match when a converted attribute value is
     * not accepted.
     */
    private CSSValidator validator;

    /**
     * Maps each attribute name treated as invalid to the CSS property it becomes, or to null when
     * the attribute is just dropped; insertion order sets the order of the unquoted-attribute
     * pass.
     */
    private Map<String, String> invalidAttributes = new LinkedHashMap<String, String>();
    /**
     * CSS properties whose bare numeric values get the mapped unit appended in fixInvalidStyles.
     */
    private Map<String, String> needsUnits        = new LinkedHashMap<String, String>();

    /**
     * Chooses which files in a directory walk are converted; subdirectories are tested separately
     * and never passed through it.
     */
    private FileFilter       fileFilter;
    private UpdateReporter   reporter;
    /**
     * Enables the webbot, default-attribute, gql and font cleanup in updateInvalidHtml and the
     * DataTable class on tables with border="1".
     */
    private boolean          drivers;

    public StandardsModeConverter()
    {
        this(new CSS3Validator());
    }

    public StandardsModeConverter(CSSValidator validator)
    {
        if (validator == null) {
            throw new IllegalArgumentException("StandardsModeConverter requires a CSSValidator in order to function!");
        }
	this.validator = validator;
	// Only files with these extensions are picked up by the directory walk; upgradeSingleFile does
	// not consult the filter.
	fileFilter = new FileExtensionFilter(new String[]{"jsp" ,"inc" ,"htm" ,"html"});

	// fill lists for validation of attributes and styles
        initInvalidAttributes();
        initUnits();
    }

    public boolean isDrivers()
    {
        return drivers;
    }

    public void setDrivers(boolean drivers)
    {
        this.drivers = drivers;
    }
    
    /**
     * Collects one FileUpdate per converted file in the tree; per-file failures land on those
     * FileUpdates and leave the result valid, which is cleared only when the argument is not a
     * directory.
     */
    public UpdateResult upgradeFilesInDirectory(File directory) 
    {
        UpdateResult result = new UpdateResult();
        if (directory.isDirectory()) {
            List<FileUpdate> updates = doRecursiveUpdate(directory);
            for(FileUpdate update : updates) result.addCssUpdate(update);
        }
        else {
            result.setValid(false);
            result.addError(new UpdateException(directory, "Unable to perform upgrade - Directory is not valid!"));
        }
        return result;
    }

    /**
     * Depth-first walk: the accepted files of this directory are processed in the sorted order
     * from getFilesInDirectory, then each subdirectory is recursed into, so a parent's files come
     * before its children's. A directory that cannot be listed yields an empty list.
     */
    private List<FileUpdate> doRecursiveUpdate (File directory)
    {
        List<FileUpdate> updates = new ArrayList<FileUpdate>();

        // update the matching files in this directory first, then descend into subdirectories
        File[] files = getFilesInDirectory(directory);
        if (files != null) {
            for (File file : files)
                if (!file.isDirectory() && fileFilter.accept(file)) {
                    FileUpdate update = new FileUpdate(file, getUpdateReporter());
                    try {
                        updateSingleFile(update, file);
                    } catch (UpdateException ue) {
                        update.addError(ue);
                    } catch (IOException e) {
                        // An IOException becomes a critical UpdateException on this file's update,
                        // so one bad file does not stop the walk.
                        update.addError(new UpdateException(file, "IOException while updating file!", true));
                    }
                    updates.add(update);

                }

            for (File subDir : files) {
                if (subDir.isDirectory()) {
                    List<FileUpdate> childUpdates = doRecursiveUpdate(subDir);
                    updates.addAll(childUpdates);
                }
            }
        }
        return updates;
    }

    /**
     * Converts one file and always returns a result holding its FileUpdate; an I/O failure marks
     * the result invalid and records the exception message on the update instead of propagating.
     */
    public UpdateResult upgradeSingleFile(File file) throws UpdateException
    {
        UpdateResult result = new UpdateResult();
        FileUpdate update = new FileUpdate(file, getUpdateReporter());
        if (file.isFile()) {
            try {
                updateSingleFile(update, file);
            } catch (IOException e) {
                result.setValid(false);
                update.addError(new UpdateException(file, e.getMessage(), e));
            }
        }
        else {
            result.setValid(false);
            result.addError(new UpdateException(file, "File is not valid!"));
        }
        result.addCssUpdate(update);
        return result;
    }

    public void setUpdateReporter(UpdateReporter reporter){
        this.reporter = reporter;
    }

    public UpdateReporter getUpdateReporter(){
        return reporter;
    }

    /**
     * Reads the file before checking writability, so an unreadable file fails with IOException
     * even when it is also read only. The file is rewritten only when the update reports a change,
     * and an empty converted text is recorded as an error without touching the file.
     */
    private FileUpdate updateSingleFile(FileUpdate update, File file ) throws IOException
    {
        String content = readFileContent(file);
        if (file.canWrite()) {
            String updatedHtml = updateInvalidHtml(update, content);
            if (updatedHtml == null || updatedHtml.isEmpty()) {
                update.addError(new UpdateException(file, "JSP file content was empty!"));
            } else {
                if (update.isUpdated()) writeFileContent(updatedHtml, file);
            }

        } else {
            update.addError(new UpdateException(file, "File was marked as read only!"));
        }
        return update;
    }

    /**
     * Returns the converted text; the FileUpdate receives counts and per-attribute changes as a
     * side effect.
     */
    public String updateInvalidHtml(FileUpdate update, String content) throws IOException
    {
        if (isDrivers()) {
            // Each cleanup pattern runs with DOTALL, so a webbot comment spanning lines is removed
            // whole, and the reluctant .*? stops at the first closing -->.
            AtomicInteger webbotCount = new AtomicInteger();
            content = replaceAll(content, "<!--webbot.*?-->", "", webbotCount); // get rid of webbots
            update.addRemovedWebbotCount(webbotCount.get());
            AtomicInteger cleanupCount = new AtomicInteger();
            content = replaceAll(content, "( disabled=\"false\")|( editable=\"true\")|( showplus=\"false\")", "", cleanupCount); // get rid of default settings
            // Example: <gql:button a="b"></gql:button> becomes <gql:button a="b"/> because the
            // '></gql:button>' seam is replaced by '/>'.
            content = replaceAll(content, "></gql:(droplist|number|charstr|button|minsec|octetstr|time|date|bacnetoid)>", "/>", cleanupCount); // close gql tags
            content = replaceAll(content, "<font[^>]*?size=\"3\"[^>]*?>", "<span class=\"normHeader\">", cleanupCount); // change big bold to normHeader
            // The size="3" rule must run before this one, since this pattern matches every
            // remaining font opening tag.
            content = replaceAll(content, "<font[^>]*?>", "<span class=\"normText\">", cleanupCount); // replace old fonts with normText spans
            content = replaceAll(content, "</font>", "</span>", cleanupCount); // replace old fonts with normText spans
            update.addCleanupGqlTagsCount(cleanupCount.get());
        }

        StringBuilder html = new StringBuilder();
        TagFinder matchedTag = new TagFinder(content);
        matchedTag.setContent(content);
        int end = 0;
        boolean inScript = false;
        while (matchedTag.find()) {
            // Text between tags is copied unchanged; only the matched tag text can be rewritten.
            html.append(content.substring(end, matchedTag.start()));

            String tag        = matchedTag.group();
            String compare    = tag.toLowerCase();
            // Inside a script every tag passes through until one starting with </script or ending
            // in </script> closes it; TagFinder returns only the '<script' prefix of an opening
            // script, so its attributes are copied as plain text.
            if (inScript) {
                html.append(tag);
                if (compare.startsWith("</script") || compare.endsWith("</script>")) {
                    inScript = false;
                }
            }
            else {
                if (compare.startsWith("<script")) {
                    inScript = true;
                    html.append(tag);
                }
                else if (tag.startsWith("<gql:")) {
                    html.append(tag);
                }
                else {
                    String fixedTag = fixInvalidTag(update, tag);
                    html.append(fixedTag);
                }
            }
            end = matchedTag.end();
        }
        // The tail after the last tag, or the whole text when no tag was found, is appended.
        html.append(content.substring(end));
        return html.toString();
    }

    /**
     * Replaces every DOTALL match with the fixed text, adding one to count per match, and returns
     * the input string when nothing matches. Example: 'a<!--webbot x-->b' with the webbot pattern
     * gives 'ab' and raises count by 1.
     */
    private String replaceAll(String content, String replaceThis, String withThis, AtomicInteger count)
    {
        Matcher match = Pattern.compile(replaceThis, Pattern.DOTALL).matcher(content);
        boolean result = match.find();
        if (result) {
            StringBuilder sb = new StringBuilder();
            int end = 0;
            do {
                count.incrementAndGet();
                sb.append(content.substring(end, match.start()));
                sb.append(withThis);
                end = match.end();
                result = match.find();
            } while (result);
            sb.append(content.substring(end));
            return sb.toString();
        }
        return content;
    }

    /**
     * Rebuilds one tag as the text before the style attribute, one merged style attribute, and the
     * rest. Invalid attributes are removed and their CSS equivalents gathered in addToStyle; other
     * quoted attributes keep their place. Example, if the validator accepts both values: <td
     * align="left" bgcolor="#fff" class="x"> becomes <td class="x" style="text-align:left;
     * background-color:#fff;">.
     */
    private String fixInvalidTag(FileUpdate update, String tag)
    {

        final String doubleQuoted = "[\"]([^\"]+)[\"]";
        final String singleQuoted = "[']([^']+)[']";
        // Matches a space, a letter-only name and a non-empty double- or single-quoted value,
        // found in group 3 or group 4; empty quoted values and unquoted ones stay in the
        // surrounding text.
        final Pattern ATTRIBUTE_PATTERN =
                Pattern.compile(" ([a-zA-Z]+)=(" + doubleQuoted + "|" + singleQuoted + ")");


        StringBuilder beforeStyle = new StringBuilder();
        StringBuilder afterStyle  = new StringBuilder();
        StringBuilder addToStyle  = new StringBuilder();


        // first replace any unsupported unquoted attributes

        for(String attr : invalidAttributes.keySet()) {
            // Unquoted values must be converted before the quoted pass, which would otherwise
            // leave them in the tag text untouched.
            tag = replaceUnquotedAttribute(update, attr, tag, addToStyle);
        }
        tag = replaceNowrapAttribute(update, tag, addToStyle);

        Matcher attrMatcher = ATTRIBUTE_PATTERN.matcher(tag);
        String style = "";
        int end = 0;

        boolean needsDataTableClass = false;
        boolean hasDataTableClass   = false;
        // Until the first style attribute is seen, gaps and kept attributes go to beforeStyle,
        // afterwards to afterStyle, so the merged style is emitted where the original stood.
        while (attrMatcher.find()) {
            if (style.length() == 0) {
                beforeStyle.append(tag.substring(end, attrMatcher.start()));
            }
            else {
                afterStyle.append(tag.substring(end, attrMatcher.start()));
            }

            String attrName = attrMatcher.group(1).toLowerCase();
            String attrValue = attrMatcher.group(3);
            if (attrValue == null)
                attrValue = attrMatcher.group(4);

            // A drivers-mode table needs the DataTable class when it has border="1", unless a
            // class value already contains DataTable.
            if (isDrivers() && tag.startsWith("<table")) {
                if (attrName.equals("class") && attrValue.contains("DataTable")) {
                    hasDataTableClass = true;
                }
                if (attrName.equals("border") && attrValue.equals("1")) {
                    needsDataTableClass = true;
                }
            }

            // Handle known attributes explicitly
            if (attrName.equals("style")) {
                // Only the first style attribute is kept; later ones are dropped from the tag.
                if (style.length() == 0)
                    style = attrValue;
            }
            else if (invalidAttributes.containsKey(attrName)){
                // An align on a table or img becomes margins or float instead of text-align.
                if (isAlignException(tag, attrName))
                    handleAlignmentException(tag, attrName, attrValue, addToStyle, update);
                else {
                    String replacement = invalidAttributes.get(attrName);
                    // Attributes mapped to null are dropped without adding any style.
                    if (replacement != null) {
                        AttributeChange change  = new AttributeChange(attrName, replacement, attrValue, null, AttributeChange.ChangeType.MODIFY);
                        // A value the validator rejects is replaced by its best match before it
                        // enters the style.
                        if (!validator.validate(replacement, attrValue)) {
                            attrValue = validator.getBestMatchForValue(replacement, attrValue);
                        }
                        addToStyle.append(replacement+":"+attrValue+"; ");
                        change.setNewValue(attrValue);
                        update.addStyleChange(change);
                    }
                }
            }
            else {
                // otherwise put in beforeStyle or afterStyle
                if (style.length() == 0)
                    beforeStyle.append(attrMatcher.group());
                else
                    afterStyle.append(attrMatcher.group());
            }

            end = attrMatcher.end();
        }
        // afterStyle always ends with the remainder of the tag, including its closing '>'.
        afterStyle.append(tag.substring(end));

        // if we have an existing style, add a semicolon to it and add these styles
        if (style.trim().length() > 0 && addToStyle.length() > 0 && !style.trim().endsWith(";")) {
            style = style + ";";
        }
        if ((style.length() > 0) && (addToStyle.length() > 0)) {
            style = style + " ";
        }
        style = style + addToStyle.toString().trim();
        // The merged style is then checked for unitless lengths.
        if (style.length() > 0)
            style = " style=\"" + fixInvalidStyles(update, style) + "\"";



        // there are no other attributes move everything to beforeStyle
        if (beforeStyle.length() == 0 && style.length() > 0) {
            beforeStyle.append(afterStyle.substring(0, afterStyle.lastIndexOf(">")));
            afterStyle = new StringBuilder(">");
        }

        if (needsDataTableClass && !hasDataTableClass) {
            addDataTableClass(tag, beforeStyle, afterStyle);
            update.addFixedDataTableCount(1);
        }

        return beforeStyle.toString() + style + afterStyle.toString();
    }

    /**
     * Puts DataTable first in an existing double-quoted class value, looking in beforeStyle and
     * then afterStyle; otherwise inserts a class attribute at the tag's first space, an offset
     * that fits beforeStyle because it begins with the same text as the tag.
     */
    private void addDataTableClass(String tag, StringBuilder beforeStyle, StringBuilder afterStyle)
    {
        int index = beforeStyle.indexOf("class=\"");
        if (index > 0) {
            beforeStyle.insert(index+"class=\"".length(), "DataTable ");
        }
        else {
            index = afterStyle.indexOf("class=\"");
            if (index > 0)
                afterStyle.insert(index+"class=\"".length(), "DataTable ");
            else
                beforeStyle.insert(tag.indexOf(" "), " class=\"DataTable\"");
        }
    }

    private boolean isAlignException(String tag, String attrName)
    {
        // only applies to the align attribute in tables and images
        return attrName.equals("align") && (tag.startsWith("<table") || tag.startsWith("<img"));
    }

    /**
     * Centering a table becomes auto left and right margins, recorded as one change named
     * margin-left/right; center on an img adds no style, so the attribute is just dropped; any
     * other value becomes float, e.g. align="right" gives float:right.
     */
    private void handleAlignmentException(String tag, String attrName, String attrValue, StringBuilder addToStyle, FileUpdate update)
    {
        // Fix the invalid align attributes
        if (attrValue.equals("center")) {
            //handle the invalid center alignment within table tags
            if (tag.startsWith("<table")) {
                addToStyle.append("margin-left:auto; ");
                addToStyle.append("margin-right:auto; ");
                String replacement = "margin-left/right";
                attrValue = "auto";
                AttributeChange change  = new AttributeChange(attrName, replacement, attrValue, null, AttributeChange.ChangeType.MODIFY);
                change.setNewValue(attrValue);
                update.addStyleChange(change);
            }
        }
        else {
            String replacement = "float";
            addToStyle.append(replacement+":"+attrValue+"; ");
            AttributeChange change  = new AttributeChange(attrName, replacement, attrValue, null, AttributeChange.ChangeType.MODIFY);
            change.setNewValue(attrValue);
            update.addStyleChange(change);
        }
    }

    /**
     * Handles the first unquoted occurrence of the attribute, matched without regard to case, and
     * String.replace then removes every identical copy of that text. A null mapping only removes
     * it. Example: '<td bgcolor=red>' adds 'background-color:' with the value chosen through the
     * validator and leaves '<td>'.
     */
    private String replaceUnquotedAttribute(FileUpdate update, String attributeName, String tag,StringBuilder addToStyle)
    {
        Pattern UNQUOTED =
                Pattern.compile(" ("+attributeName+")=([0-9a-zA-Z%]+)", Pattern.CASE_INSENSITIVE);
        Matcher unquotedMatcher = UNQUOTED.matcher(tag);
        if (unquotedMatcher.find()) {
            String cssAttribute      = invalidAttributes.get(attributeName);
            if (cssAttribute == null) return tag.replace(unquotedMatcher.group(), "");
            String origValue         = unquotedMatcher.group(2);
            String newValue          = null;
            if (validator.validate(cssAttribute, origValue)) {
                newValue = validator.getBestMatchForValue(cssAttribute, origValue);
            }
            String value = newValue == null ? origValue : newValue;

            addToStyle.append(cssAttribute +  ":" + value + "; ");
            tag = tag.replace(unquotedMatcher.group(), "");

            update.addStyleChange(
                new AttributeChange(attributeName,cssAttribute,origValue, value, AttributeChange.ChangeType.MODIFY)
            );
        }
        return tag;
    }

    /**
     * Converts a bare nowrap, or nowrap="", into white-space:nowrap. The pattern needs a following
     * character other than '=' or ';', such as a space or '>', so nowrap="nowrap" is left for the
     * quoted pass, which maps it through invalidAttributes to white-space.
     */
    private String replaceNowrapAttribute(FileUpdate update, String tag, StringBuilder addToStyle)
    {
        if (tag.indexOf("nowrap=\"\"") != -1) tag = tag.replace("nowrap=\"\"", "nowrap"); // treat an empty nowrap value as a bare attribute
        Pattern UNQUOTED = Pattern.compile(" (nowrap)[^=;]", Pattern.CASE_INSENSITIVE);
        Matcher unquotedMatcher = UNQUOTED.matcher(tag);
        if (unquotedMatcher.find()) {
            addToStyle.append("white-space:nowrap; ");
            // Removes the space plus the name as written, taking out every copy.
            tag = tag.replace(" "+unquotedMatcher.group(1), "");
            update.addStyleChange(
                new AttributeChange("nowrap", "white-space", "true","nowrap",
                    AttributeChange.ChangeType.MODIFY)
            );
        }
        return tag;
    }

    /**
     * Appends units to bare numbers in length properties. The text is parsed as name:value; pairs,
     * with a ';' added at the end if missing. When anything is fixed, every pair is rebuilt
     * trimmed and lowercased; otherwise the input comes back unchanged. Example: 'WIDTH: 100;
     * Color:Red' becomes 'width:100px; color:red;'.
     */
    protected String fixInvalidStyles(FileUpdate update, String styles)
    {
        StringBuilder fixedStyles = new StringBuilder();
        Pattern STYLE_MATCH = Pattern.compile("([^:]+)[:]([^;]+)[;]");
        String parseMe = styles;
        if (!parseMe.trim().endsWith(";"))
            parseMe = parseMe + ";";
        Matcher matchedStyle = STYLE_MATCH.matcher(parseMe);
        int end = 0;
        boolean fixed = false;
        while(matchedStyle.find()) {
            String name = matchedStyle.group(1).trim().toLowerCase();
            String value = matchedStyle.group(2).trim().toLowerCase();
            if (needsUnits.containsKey(name)) {
                AttributeChange change  = new AttributeChange(name, name, value, null, AttributeChange.ChangeType.MODIFY);
                // Only values made entirely of digits and minus signs count as unitless, so '10px'
                // or '50%' are kept.
                if (value.matches("[-0-9]+$")) {
                    value = value + needsUnits.get(name);
                    fixed = true;
                    change.setNewValue(value);
                    update.addStyleChange(change);
                }
            }
            fixedStyles.append(name).append(":").append(value).append("; ");
            end = matchedStyle.end();
        }
        // Any text after the last complete pair is kept as is.
        fixedStyles.append(parseMe.substring(end));
        if (fixed) return fixedStyles.toString().trim();
        else return styles;
    }

    /**
     * Scans markup for tags, resuming from the end of the previous match. An opening or closing
     * script tag is returned as just its '<script' or '</script>' text; any other tag runs from
     * '<' or '</' and a name to the next '>' not preceded by '%', so JSP expressions inside
     * attributes stay within the tag.
     */
    private class TagFinder
    {
        Pattern TAG_MATCH    = Pattern.compile("[<][/]?[a-zA-z]+");
        String SCRIPT_START = "<script";
        String SCRIPT_END   = "</script>";
        String TAG_END      = ">";


        String content;

        int start;
        int end;

        public TagFinder() {
        }

        public TagFinder(String content) {
            this.content = content;
        }

        public void setContent(String content) {
            this.content = content;
            start = 0;
            end = 0;
        }

        public boolean find()
        {
            // A new matcher is built on each call and started at end, so setContent or the
            // previous call decides where scanning resumes.
            Matcher matcher = TAG_MATCH.matcher(content);

            if (!matcher.find(end)) return false;
            int tagStart = matcher.start();
            if (tagStart == -1) return false;

            // matchAfter compares without regard to case, so <SCRIPT is caught too.
            if (matchAfter(SCRIPT_START, tagStart)) {
                start = tagStart;
                end = tagStart + SCRIPT_START.length();
                return true;
            }
            if (matchAfter(SCRIPT_END, tagStart)) {
                start = tagStart;
                end = tagStart + SCRIPT_END.length();
                return true;
            }

            start = tagStart;
            int tagEnd = content.indexOf(TAG_END, tagStart);
            // skip any '>' that closes an embedded JSP expression
            while (matchBefore("%>", tagEnd + 1)) {
                tagEnd = content.indexOf(TAG_END, tagEnd + 1);
            }
            end = tagEnd + TAG_END.length();
            return true;
        }

        /**
         * True when the text at start equals match ignoring case; at least one character of
         * content must follow the compared span.
         */
        private boolean matchAfter(String match, int start)
        {
            int end = start+match.length();
            if (end < content.length()) {
                String test = content.substring(start, end);
                return test.equalsIgnoreCase(match);
            }
            return false;
        }

        /**
         * True when the text ending just before end equals match ignoring case; false when it
         * would begin before offset 0.
         */
        private boolean matchBefore(String match, int end)
        {
            int start  = end - match.length();
            if (start >= 0) {
                String test = content.substring(start, end);
                return test.equalsIgnoreCase(match);
            }
            return false;
        }

        public int start()
        {
            return start;
        }

        public String group()
        {
            return content.substring(start, end);
        }

        public int end()
        {
            return end;
        }
    }


    /**
     * Returns null when the directory cannot be listed, otherwise its entries sorted with
     * FileNameComparator.
     */
    protected File[] getFilesInDirectory(File directory)
    {
        File[] files = directory.listFiles();
        if (files != null) Arrays.sort(files, new FileNameComparator());
        return files;
    }

    /**
     * Overwrites the file, encoding with the platform default charset, the same one
     * readFileContent decodes with.
     */
    protected void writeFileContent(String content, File file) throws IOException
    {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, false);
            writer.write(content);
        } finally {
            if (writer != null) writer.close();
        }
    }

    /**
     * Reads the whole file into memory in 10 KB chunks and decodes it with the platform default
     * charset.
     */
    protected String readFileContent(File file) throws IOException
    {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream(10*1024);

        try {
            byte[] buffer = new byte[10*1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            in.close();
            out.close();
        }
        return out.toString();
    }

    private void initInvalidAttributes() {
        /* The keys define invalid attributes. The following values are either:
         * 1- a null value indicating we do not keep the attribute and/or it's executed differently,
         * 2- a valid css attribute directly matching the before attribute or
         * 3- a best match for the invalid attribute.  */
        invalidAttributes.put("align", "text-align");
        invalidAttributes.put("alink", null);
        invalidAttributes.put("link", null);
        invalidAttributes.put("vlink", null);
        invalidAttributes.put("bgcolor", "background-color");
        invalidAttributes.put("nowrap", "white-space");
        invalidAttributes.put("text", "color");
        // width and height keep their names as CSS properties; their bare numbers later get px
        // from needsUnits.
        invalidAttributes.put("width", "width");
        invalidAttributes.put("height", "height");
        invalidAttributes.put("valign", "vertical-align");
    }

    /**
     * Lists the size and position properties whose unitless numbers are treated as pixels.
     */
    private void initUnits() {
        needsUnits.put("width", "px");
        needsUnits.put("height", "px");
        needsUnits.put("top", "px");
        needsUnits.put("right", "px");
        needsUnits.put("bottom", "px");
        needsUnits.put("left", "px");
    }
}
