<?xml version="1.0" encoding="UTF-8"?>
<!-- Selected products of a products group (section/product with @name, @is_selected, @has_text and text) as an XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="products">
      <ul>
        <xsl:for-each select="//section[product[@is_selected='true']]">
          <li>Section <xsl:value-of select="@section_number"/> - <xsl:value-of select="@name"/>
            <ul>
              <xsl:for-each select="product[@is_selected='true']">
                <li><xsl:value-of select="@name"/><xsl:if test="@has_text='true'">: <xsl:value-of select="."/></xsl:if></li>
              </xsl:for-each>
            </ul>
          </li>
        </xsl:for-each>
        <xsl:if test="not(//product[@is_selected='true'])"><li>None</li></xsl:if>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
