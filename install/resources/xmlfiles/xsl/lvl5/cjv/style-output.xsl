<?xml version="1.0" encoding="UTF-8"?>
<!--
  The style sheet of a view's page (CjvDisplayGenerator.writeCSSFile): one class a text style of
  the view (static-traits/style), named by its id, as the page's regions refer to it.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:cjv="http://www.callazo.com/cjv2.0">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:for-each select="//cjv:static-traits/cjv:style">
      <xsl:text>.</xsl:text><xsl:value-of select="@id"/><xsl:text> {</xsl:text>
      <xsl:if test="@font-family"> font-family: "<xsl:value-of select="@font-family"/>", sans-serif;</xsl:if>
      <xsl:if test="@physical-font-size"> font-size: <xsl:value-of select="@physical-font-size"/>px;</xsl:if>
      <xsl:if test="@bold = 'true'"> font-weight: bold;</xsl:if>
      <xsl:if test="@italic = 'true'"> font-style: italic;</xsl:if>
      <xsl:if test="@color"> color: <xsl:value-of select="@color"/>;</xsl:if>
      <xsl:if test="@text-decoration"> text-decoration: <xsl:value-of select="@text-decoration"/>;</xsl:if>
      <xsl:text> }&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
