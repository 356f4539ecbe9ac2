<?xml version="1.0" encoding="UTF-8"?>
<!-- The equipment header of a spec, from the project XML: the list of the project's equipment. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="equipment_header">
      <ul>
        <xsl:for-each select="//equipmentsection/equipment">
          <li><xsl:value-of select="@name"/></li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
