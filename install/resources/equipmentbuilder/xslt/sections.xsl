<?xml version="1.0" encoding="UTF-8"?>
<!-- Selected related sections of a project (section with @section_number, @name, @is_selected) as an XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="related_sections">
      <xsl:if test="//section[@is_selected='true']">
        <p>The following sections constitute related work:</p>
        <ul>
          <xsl:for-each select="//section[@is_selected='true']">
            <li>Section <xsl:value-of select="@section_number"/> - <xsl:value-of select="@name"/></li>
          </xsl:for-each>
        </ul>
      </xsl:if>
    </div>
  </xsl:template>
</xsl:stylesheet>
