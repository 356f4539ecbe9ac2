<?xml version="1.0" encoding="UTF-8"?>
<!-- Selected building codes of a project (code/section_reference with @description, @is_selected) as an XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="building_codes">
      <ul>
        <xsl:for-each select="//code[@is_selected='true']">
          <li>
            <xsl:value-of select="@description"/>
            <xsl:if test="section_reference[@is_selected='true']">
              <ul>
                <xsl:for-each select="section_reference[@is_selected='true']">
                  <li><xsl:value-of select="@description"/></li>
                </xsl:for-each>
              </ul>
            </xsl:if>
          </li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
