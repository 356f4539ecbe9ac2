<?xml version="1.0" encoding="UTF-8"?>
<!-- Bidders of a project (<bidders><bidder supplier manufacturer product/></bidders>) as an XHTML table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="bidders">
      <xsl:if test="//bidder">
        <table>
          <tr><th>Supplier</th><th>Manufacturer</th><th>Product</th></tr>
          <xsl:for-each select="//bidder">
            <tr><td><xsl:value-of select="@supplier"/></td><td><xsl:value-of select="@manufacturer"/></td><td><xsl:value-of select="@product"/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:if>
    </div>
  </xsl:template>
</xsl:stylesheet>
