<?xml version="1.0" encoding="UTF-8"?>
<!-- A table of contents: the titled entries of the template (elements with @title) and the
     equipment of the project, as an XHTML list of links to the numbered equipment. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="toc">
      <ul>
        <xsl:for-each select="//*[@title][not(ancestor::userdata)]">
          <li><xsl:value-of select="@title"/></li>
        </xsl:for-each>
        <xsl:for-each select="//userdata/equipmentsection/equipment">
          <li><a href="#equipment{@index}"><xsl:value-of select="@index"/>. <xsl:value-of select="@name"/></a></li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
