<?xml version="1.0" encoding="UTF-8"?>
<!-- The assembled spec tree as an HTML document: the tree is copied as it is into the body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title>Specification</title></head>
      <body><xsl:apply-templates select="node()"/></body>
    </html>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
