<?xml version="1.0" encoding="UTF-8"?>
<!-- The project's equipment (project XML) as the equipment section of the table of contents. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <equipmentsection>
      <xsl:for-each select="//equipmentsection/equipment">
        <equipment index="{position()}" name="{@name}"/>
      </xsl:for-each>
    </equipmentsection>
  </xsl:template>
</xsl:stylesheet>
