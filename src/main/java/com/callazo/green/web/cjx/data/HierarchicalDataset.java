/*
 * Keeps a dom4j document made of table, row and cell wrappers, and maps XPath hits back to those
 * wrappers by reading each element's data. Callers build it with the create methods and append,
 * then serialize it whole or with matching subtrees temporarily pruned. applyChanges walks a
 * change set in order and sends each add, delete or update through the DataSetListener callbacks,
 * then recurses into the nested tables of each affected row. Change tracking rests on
 * changed='true' attributes, which hasChanges, getChanges and clearChanges read under the current
 * table, the pointer that also directs append and the one-argument applyChanges.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 *
 * HierarchicalDataset is a generic implementation of a hierarchical dataset I.e. and XML document composed
 * of a structured heirarchy of rows and tables represented as dom4j Document. The classes that do the work are:
 *
 * HierarchicalDataset
 * HierarchicalDatasetTable
 * HierarchicalDatasetRow
 * HierarchicalDatasetCell
 *
 * It provides an api to add and mutate a hierarchical dataset and keep track of changes that occur
 * to it.
 *
 */  
public class HierarchicalDataset {
  private static final CJTrace trace = new CJTrace( HierarchicalDataset.class );
  /**
   * Absolute path to VALUE elements flagged delayed under the NODE rows of the root DATA element.
   */
  public static String DELAYED_NODES = "/XVALUE/DATA/NODE/VALUE[@delayed='true']";
  
  /**
   * Compiled once and shared; ".//" matches descendants of the context node but not the node
   * itself.
   */
  public static final XPath CHANGED_NODES_SELECTOR = DocumentHelper.createXPath(".//NODE[@changed='true']");
  public static final XPath CHANGED_VALUES_SELECTOR = DocumentHelper.createXPath(".//VALUE[@changed='true']");

  private Document doc = null;
  /**
   * Left unset when the stylesheet cannot be loaded, in which case getChanges returns an empty
   * change list.
   */
  Transformer transformer;
  private HierarchicalDatasetTable rootElement = null;
  /**
   * Only initialize assigns this, to the root table, so setCurrentTableToDefault always returns to
   * the root.
   */
  private HierarchicalDatasetTable defaultTableElement = null;
  private HierarchicalDatasetTable currentTable = null;
  //The datasource which this hierarchical dataset is providing the value of.
  private DataSetListener dataSource = null;

    /**
     * Creates a hierarchical dataset and associates it with a DataSetListener.
     * @param abstractDataSource  the datasource to associate with this HierarchicalDataset, this HierarchicalDataset
     * will notify this DataSetListener as changes occur to it.
     */
    public HierarchicalDataset(DataSetListener abstractDataSource) {
        // applyChanges calls this listener for every add, delete, update and completion, so only
        // instances built here can receive change sets.
        dataSource = abstractDataSource;
        initialize();
    }

    /**
     * Creates a hierarchical dataset unassociated with a DataSetListener.
     */
  public HierarchicalDataset() {
    initialize();
  }

  /**
   * Initializes this hierarchical dataset to it's bare root
   */
  private void initialize() {
    // The root table is created first because its element becomes the document root.
    rootElement = createTable();
    doc = DocumentHelper.createDocument(rootElement.getElement());
    doc.setDocType(HierarchicalDatasetDescriptor.HDS_DTD);
    defaultTableElement = rootElement;
    setCurrentTableToDefault();
    try {
      // The stylesheet is read from the web root directory; a failure is only logged, so
      // construction never fails on it.
      TransformerFactory factory = TransformerFactory.newInstance();
      transformer = factory.newTransformer(new StreamSource( new File( CJProductDirectories.getWebrootDir(),
          "_common/lvl5/cjx/changelist.xsl")));
    } catch (Exception e) {
      trace.error("Could not initalize the transformer for getting a changeset from the xml", e);
    }
  }

  public HierarchicalDatasetTable createTable() {
    return new HierarchicalDatasetTable(this);
  }

  /**
   * The row is not attached anywhere; callers append it to a table themselves.
   */
  public HierarchicalDatasetRow createRow(String rowId) {
    HierarchicalDatasetRow row = new HierarchicalDatasetRow(this);
    row.setId(rowId);
    return row;
  }

  /**
   * The read-only flag is only ever added here, never cleared.
   */
  public HierarchicalDatasetRow createRow(String rowId, boolean readOnly) {
    HierarchicalDatasetRow row = createRow(rowId);
    row.setDelayed(false);
    if (readOnly) {
      row.setReadOnly(true);
    }
    return row;
  }

  /**
   * A clone row gets a clone id instead of an id.
   */
  public HierarchicalDatasetRow createCloneRow(String cloneRowId) {
    HierarchicalDatasetRow row = new HierarchicalDatasetRow(this);
    row.setClone(true);
    row.setCloneId(cloneRowId);
    return row;
  }

  public HierarchicalDatasetCell createCell(String cellId) {
    HierarchicalDatasetCell cell = new HierarchicalDatasetCell(this);
    cell.setId(cellId);
    return cell;
  }

  /**
   * Passing a null value marks the new cell as null through setValue.
   */
  public HierarchicalDatasetCell createCell(String cellId, boolean readOnly, String value) {
    HierarchicalDatasetCell cell = createCell(cellId);
    cell.setDelayed(false);
    if (readOnly) {
      cell.setReadOnly(true);
    }
    cell.setValue(value);
    return cell;
  }


  public void setRecurse(boolean allowRecurse) {
    rootElement.getElement().addAttribute(HierarchicalDatasetDescriptor.RECURSE_ATTR.toString(),
        Boolean.toString(allowRecurse ));
  }

  public void setId(String id) {
    rootElement.getElement().addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
  }

  @Override
  public String toString() {
    return doc.asXML();
  }

  /**
   * Pruning detaches nodes from the live document, so the prune, print and regraft steps run under
   * the instance lock to keep other locked callers from seeing the pruned tree.
   */
  public synchronized String asPrettyPrunedXml(String xpathOfNodesToPrune) {
    HierarchicalDatasetPruner pruner = new HierarchicalDatasetPruner(doc);
    String strXml;
    synchronized (this) {
      pruner.prune(xpathOfNodesToPrune);
      strXml = asPrettyXml();
      pruner.reGraft();
    }
    return strXml;
  }

  protected String asPrettyXml(Node printFromThisNode) {
    OutputFormat outformat = OutputFormat.createPrettyPrint();
    outformat.setTrimText(false);

    StringWriter xmlSw = new StringWriter();
    XMLWriter writer = new XMLWriter(xmlSw, outformat);
    try {
      writer.write(printFromThisNode);
      writer.flush();
    } catch (IOException e) {
      // An IOException is reported as an error-marker string in place of the XML rather than
      // thrown.
      return "</ERROR reason=\"IOEXCEPTION\">";
    }
    return xmlSw.toString();
  }

  public String asPrettyXml() {
    return asPrettyXml(doc);
  }

  /**
   * Looks only at rows that are direct DATA/NODE children of the current table, prunes that row's
   * non-delayed VALUE children, prints the rest and regrafts them. For a row with cells a
   * (delayed) and b, the output holds only a. The clearChanges call is not undone by the regraft,
   * and because ".//" excludes the context node it clears the rows and values below the row, not
   * the row's own flag.
   */
  public String getDelayedCellsByRowId(String rowId) {
    String rowXpathExpr = "DATA/NODE[@id=" + xpathLiteral(rowId) + "]";
    String nonDelayedCellsXpathExpr = "VALUE[not(@delayed='true')]";

    XPath xpathSelector = DocumentHelper.createXPath(rowXpathExpr);

    Node rowElement = xpathSelector.selectSingleNode(getCurrentTable().getElement());
    HierarchicalDatasetPruner pruner = new HierarchicalDatasetPruner(rowElement);
    pruner.prune(nonDelayedCellsXpathExpr);
    clearChanges( (HierarchicalDatasetNode) ((Element) rowElement).getData());
    String xmlOfDelayedCellsForThisRow = asPrettyXml(rowElement);
    pruner.reGraft();
    return xmlOfDelayedCellsForThisRow;
  }

  public XmlChangeSet getChanges() {
    // hasChanges looks only under the current table, but the stylesheet transforms the whole
    // document.
    if (hasChanges() && transformer != null) {
      try {
        DocumentSource source = new DocumentSource(doc);
        DocumentResult result = new DocumentResult();
        transformer.transform(source, result);

        Document transformedDoc = result.getDocument();
        return new XmlChangeSet( asPrettyXml(transformedDoc));
      } catch (Exception e) {
        trace.error("Could not generate a change set", e);
      }
    }

    // Reached when there are no changes, no transformer, or the transform failed; the empty list
    // carries the current table's id.
    return new XmlChangeSet("<CHANGES id=\"" + getCurrentTable().getId() + "\"></CHANGES>");
  }

  public boolean hasChanges() {
    return (CHANGED_NODES_SELECTOR.selectSingleNode(getCurrentTable().getElement()) != null ||
        CHANGED_VALUES_SELECTOR.selectSingleNode(getCurrentTable().getElement()) != null);
  }


  public void clearChanges() {
    clearChanges(getCurrentTable());
  }

  /**
   * Every changed NODE must carry a row wrapper as its data, or the cast fails. Rows whose action
   * is DELETE are detached; other rows get their flag cleared and their action reset to NONE.
   * Values are selected only after those rows are detached, so cells inside deleted rows are not
   * visited.
   */
  public void clearChanges(HierarchicalDatasetNode node) {
    List rowElement = CHANGED_NODES_SELECTOR.selectNodes(node.getElement());
    Iterator iterator = rowElement.iterator();
    while (iterator.hasNext()) {
      Element element = (Element) iterator.next();
      HierarchicalDatasetRow dsNode = (HierarchicalDatasetRow) element.getData();
      if( dsNode.getAction() == HierarchicalDatasetDescriptor.DELETE) {
        dsNode.remove();
      } else {
        dsNode.setChanged(false);
        dsNode.setAction(HierarchicalDatasetDescriptor.NONE);
      }
    }

    List valueElement = CHANGED_VALUES_SELECTOR.selectNodes(node.getElement());
    iterator = valueElement.iterator();
    while( iterator.hasNext()) {
      Element element = (Element) iterator.next();
      HierarchicalDatasetCell dsNode = (HierarchicalDatasetCell) element.getData();
      dsNode.setChanged( false);
    }
  }

  /**
   * reGraft sits in finally so the document is restored even when writing fails.
   */
  public void prettyPrunedPrint(OutputStream out, String xpathOfNodesToPrune) throws IOException {
    HierarchicalDatasetPruner pruner = new HierarchicalDatasetPruner(doc);
    synchronized(this) {
      pruner.prune(xpathOfNodesToPrune);
      try {
        prettyPrint(out);
      } finally {
        pruner.reGraft();
      }
    }
  }

  /**
   * The stream is flushed but not closed; the caller owns it.
   */
  public void prettyPrint(OutputStream out) throws IOException {
    OutputFormat outformat = OutputFormat.createPrettyPrint();
    outformat.setTrimText(false);

    XMLWriter writer = new XMLWriter(out, outformat);
    writer.write(doc);
    writer.flush();
  }

  /**
   * Makes the table with the given id the one that changes are applied to.
   * Unknown ids leave the current table unchanged.
   * @param tableId the id of the table to start mutations with
   */
  public void setCurrentTable(String tableId) {
    // The search covers the whole document, and the first match in document order wins.
    String xpathStrExpression =
        "//" + HierarchicalDatasetDescriptor.TABLE_ELEMENT +
            "[@" + HierarchicalDatasetDescriptor.ID_ATTR + "=" + xpathLiteral(tableId) + "]";
    Element tableElement = getSingleNodeByXpath(xpathStrExpression);
    if (tableElement != null) {
      currentTable = (HierarchicalDatasetTable) tableElement.getData();
    }
  }

  public void setCurrentTableToDefault() {
    currentTable = defaultTableElement;
  }

  public HierarchicalDatasetTable getCurrentTable() {
    return currentTable;
  }

  /**
   * Searches the whole document, not just the current table; returns null when no row has the id.
   */
  public HierarchicalDatasetRow findHdsRowElementBy(String id) {
    Element rowElement = findBy(id);
    return rowElement != null ? (HierarchicalDatasetRow) rowElement.getData() : null;
  }


    /**
     * Find a row in this doc that is an xml node in a dataset
     *
     * @param rowId Lookup row by this
     * @return the row element or null if none was found
     */
  private Element findBy(String rowId) {
    String xpathStrExpression =
        "//" + HierarchicalDatasetDescriptor.ROW_ELEMENT +
            "[@" + HierarchicalDatasetDescriptor.ID_ATTR + "=" + xpathLiteral(rowId) + "]";

    return getSingleNodeByXpath(xpathStrExpression);
  }

  private Element getSingleNodeByXpath(String xpathExpr) {
    XPath xpathSelector = DocumentHelper.createXPath(xpathExpr);

    // The expression must select elements, since the first match is cast to Element.
    Element someElement = (Element) xpathSelector.selectSingleNode(doc);
    return someElement;
  }

  /**
   * Quotes a value as an XPath string literal, so quotes in the value cannot alter the expression.
   */
  private static String xpathLiteral(String value) {
    // String.valueOf turns a null value into the text "null". Values without single quotes go in
    // single quotes, e.g. ab becomes 'ab'; values with single but no double quotes go in double
    // quotes. With both kinds, each single quote becomes its own piece of a concat call: it's "x"
    // becomes concat('it', "'", 's "x"').
    String text = String.valueOf(value);
    if (text.indexOf('\'') < 0) {
      return "'" + text + "'";
    }
    if (text.indexOf('"') < 0) {
      return "\"" + text + "\"";
    }
    return "concat('" + text.replace("'", "', \"'\", '") + "')";
  }

  /**
   * Only the root id survives: rows, the recurse attribute and the current table are reset, and
   * the stylesheet is loaded again.
   */
  public void reset() {
    String id = rootElement.getId();
    initialize();
    setId(id);
  }

  /**
   * The row is looked up in the given table and passed to the callback even when not found. It is
   * detached and returned only when the callback agrees; otherwise null is returned and
   * applyChanges skips its nested changes.
   */
  private HierarchicalDatasetRow delete(OperationDelete atomicDeleteTransaction,
                      HierarchicalDatasetTable table) throws AbstractDataSourceCallbackException {
    HierarchicalDatasetRow currentRow = table.findHdsRow(atomicDeleteTransaction.getId());
    if (dataSource.deleteRowCallback(atomicDeleteTransaction, currentRow)) {
      currentRow.remove();
    } else {
      currentRow = null;
    }
    return currentRow;
  }

  /**
   * An add never creates a duplicate. A row with the same id is reused; if there is none and the
   * table is indexed, a row holding the same index-column value is reused. Only when neither
   * exists does addRowCallback build a row, which is appended if non-null. Any resulting row,
   * reused or new, then gets the add's values through updateRowCallback, whose result is ignored
   * here.
   */
  private HierarchicalDatasetRow add(OperationAdd atomicAddTransaction,
                    HierarchicalDatasetTable table) throws AbstractDataSourceCallbackException {
      HierarchicalDatasetRow currentRow = table.findHdsRow(atomicAddTransaction.getId());

      if (currentRow == null && table.hasIndexedColumn()) {
          String indexValue = atomicAddTransaction.getValue(table.getIndexedColumn());
          currentRow = table.findHdsRowByValue(table.getIndexedColumn(), indexValue);
          if( currentRow != null ) {
            trace.error("Row with index " + indexValue + " already existes in indexed table, updating existing row instead of adding new one");
          }
      } else {
        if( currentRow != null) {
          trace.error("Row with id " + atomicAddTransaction.getId() + " already existed in table, updating existing row instead of adding new one");
        }
      }

      if( currentRow == null ) {
        currentRow = dataSource.addRowCallback(atomicAddTransaction, table);
        if (currentRow != null) {
          table.append(currentRow);
        }
      }

      if( currentRow != null ) {
        dataSource.updateRowCallback(new OperationUpdate(atomicAddTransaction.getChangeRootElement()), currentRow);
      }

    return currentRow;
  }

  private HierarchicalDatasetRow update(OperationUpdate atomicUpdateTransaction,
                          HierarchicalDatasetTable table) throws AbstractDataSourceCallbackException {

    // In an indexed table, if another row with a different id already holds the incoming index
    // value, no update happens and that other row is returned, so applyChanges applies any nested
    // changes to it.
    if (table.hasIndexedColumn()) {
      //update the correct node by its index
      String indexValue = atomicUpdateTransaction.getValue(table.getIndexedColumn());
      HierarchicalDatasetRow row =
            table.findHdsRowByValue(table.getIndexedColumn(), indexValue);
        if( row != null && !row.getId().equals(atomicUpdateTransaction.getId())) {
          //do not update. we found a row with the same index but different ids
            trace.error("Row with index " + indexValue + " already existes in indexed table, not updating row");
            return row;
        }
      }

    HierarchicalDatasetRow currentRow = table.findHdsRow(atomicUpdateTransaction.getId());

    // A false callback result turns into null, which stops applyChanges from applying nested
    // changes for this row.
    if (!dataSource.updateRowCallback(atomicUpdateTransaction, currentRow)) {
      currentRow = null;
    }
    return currentRow;
  }

  public void applyChanges(XmlChangeSet changesToApplyToHds)
                              throws AbstractDataSourceCallbackException {
    applyChanges(changesToApplyToHds, getCurrentTable());
  }

  /**
   * Changes run in list order; types other than add, delete and update affect no row. Nested
   * change sets go to the affected row's nested table with the matching id, through a recursive
   * call. Each call, nested ones included, fires changesCompleteCallback once after its own
   * changes, so inner tables complete before outer ones. A callback exception ends the pass, and
   * changes already applied stay in place.
   */
  public void applyChanges(XmlChangeSet changesToApplyToHds,
                          HierarchicalDatasetTable table) throws AbstractDataSourceCallbackException {

    Iterator changesToApplyIterator = changesToApplyToHds.getLinearChangeListIterator();
    while (changesToApplyIterator.hasNext()) {
      XmlChange change = (XmlChange) changesToApplyIterator.next();

      HierarchicalDatasetRow affectedRow = null;
      if ( change instanceof OperationAdd ) {
        affectedRow = add((OperationAdd) change, table);
      } else if ( change instanceof OperationDelete) {
        affectedRow = delete((OperationDelete) change, table);
      } else if ( change instanceof OperationUpdate) {
        affectedRow = update((OperationUpdate) change, table);
      }

      if (change.hasNestedChanges() && affectedRow != null) {
        XmlChangeSet[] nestedChangeSet = change.getLinearTableList();
        for (int i = 0; i < nestedChangeSet.length; i++) {
          XmlChangeSet xmlChangeSet = nestedChangeSet[i];
          applyChanges(xmlChangeSet,
              affectedRow.findNestedTable(xmlChangeSet.getTableId()) );
        }

      }
    }

    dataSource.changesCompleteCallback(changesToApplyToHds, table);
  }

  public void append(HierarchicalDatasetRow aRow) {
    // Appends to whichever table setCurrentTable last chose.
    currentTable.append(aRow);
  }

  public void appendClone(HierarchicalDatasetRow aRow) {
    currentTable.appendClone(aRow);
  }

  public Document getDoc() {
    return doc;
  }
}
