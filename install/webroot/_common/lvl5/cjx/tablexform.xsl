<?xml version="1.0" encoding="UTF-8"?>
<!--
  The rows of a page's table (<cj:table>, TagTable: handed to the table's control as text) as HTML:
  from the table's dataset (XVALUE: DATA rows, NODE, with VALUE cells; see changelist.xsl) one
  table row a data row, its id the row's, one cell a value, its class the value's id. Rows the
  dataset marks deleted are left out; a row that cannot be selected carries the class
  "unselectable".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="XVALUE" mode="table"/>
  </xsl:template>

  <xsl:template match="XVALUE" mode="table">
    <table id="{@id}">
      <tbody>
        <xsl:apply-templates select="DATA/NODE[not(@action = 'deleted')]"/>
      </tbody>
    </table>
  </xsl:template>

  <xsl:template match="NODE">
    <tr id="{@id}">
      <xsl:if test="@selectable = 'false'"><xsl:attribute name="class">unselectable</xsl:attribute></xsl:if>
      <xsl:apply-templates select="VALUE | XVALUE"/>
    </tr>
  </xsl:template>

  <xsl:template match="VALUE">
    <td class="{@id}"><xsl:value-of select="."/></td>
  </xsl:template>

  <xsl:template match="NODE/XVALUE">
    <td class="{@id}"><xsl:apply-templates select="." mode="table"/></td>
  </xsl:template>
</xsl:stylesheet>
