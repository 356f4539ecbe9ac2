<?xml version="1.0" encoding="UTF-8"?>
<!--
  The change set of a hierarchical dataset (HierarchicalDataset.getChanges; read back by
  web.cjx.transaction.XmlChangeSet and by the pages' tables): from the dataset (XVALUE tables of
  DATA rows, NODE, with VALUE cells; changed="true" marks a changed row or cell) a CHANGES element
  with the table's id and one NODE for each row that changed itself or below it, in table order.
  A row keeps its id, action (added, deleted), clone id, sibling (the row it follows), readonly and
  selectable; an added row brings all its cells, another row its changed cells; a deleted row
  none. A table inside a changed row gives an XVALUE with its id around its own CHANGES.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="XVALUE" mode="changes"/>
  </xsl:template>

  <xsl:template match="XVALUE" mode="changes">
    <CHANGES id="{@id}">
      <xsl:apply-templates select="DATA/NODE[descendant-or-self::*[@changed = 'true']]"/>
    </CHANGES>
  </xsl:template>

  <xsl:template match="NODE">
    <NODE>
      <xsl:copy-of select="@id | @action | @cloneid | @sibling | @readonly | @selectable"/>
      <xsl:choose>
        <xsl:when test="@action = 'deleted'"/>
        <xsl:when test="@action = 'added'">
          <xsl:apply-templates select="VALUE"/>
          <xsl:apply-templates select="XVALUE"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="VALUE[@changed = 'true']"/>
          <xsl:apply-templates select="XVALUE[descendant::*[@changed = 'true']]"/>
        </xsl:otherwise>
      </xsl:choose>
    </NODE>
  </xsl:template>

  <xsl:template match="VALUE">
    <VALUE>
      <xsl:copy-of select="@*[name() != 'changed' and name() != 'delayed']"/>
      <xsl:value-of select="."/>
    </VALUE>
  </xsl:template>

  <xsl:template match="NODE/XVALUE">
    <XVALUE id="{@id}">
      <xsl:apply-templates select="." mode="changes"/>
    </XVALUE>
  </xsl:template>
</xsl:stylesheet>
