<?xml version="1.0" encoding="UTF-8"?>
<!-- An equipment summary (equipment elements with @name, @qty) as an XHTML table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="equipment_summary">
      <table>
        <tr><th>Equipment</th><th>Quantity</th></tr>
        <xsl:for-each select="//equipment">
          <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@qty"/></td></tr>
        </xsl:for-each>
      </table>
    </div>
  </xsl:template>
</xsl:stylesheet>
