<?xml version="1.0" encoding="UTF-8"?>
<!--
  The status and the parameter page of an equipment (StatusPageBuilder_lvl5: <equipment>_status.xml,
  ParameterPageBuilder_lvl5: <equipment>_parameters.xml of the equipment's file) as a JSP of the
  equipment's properties tab. The layout of those two entries is chosen here, the plainest that
  carries what the page shows: a root (status or parameters) with a title and one value element a
  row, its label, its expression (the value's path from the equipment), its type (number, the
  default, or text) and, for a value the operator may change, editable="true":
    <status title="AHU status">
      <value label="Zone temperature" expression="zone_temp/present_value" digits="1"/>
      <value label="Mode" expression="mode/present_value" type="text"/>
    </status>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/*">
    <xsl:text>&lt;%@ include file="/_common/lvl5/includes/properties_include.jsp" %&gt;&#10;</xsl:text>
    <xsl:text>&lt;h2 class="title"&gt;</xsl:text>
    <xsl:call-template name="html"><xsl:with-param name="s" select="@title"/></xsl:call-template>
    <xsl:text>&lt;/h2&gt;&#10;&lt;table class="</xsl:text><xsl:value-of select="local-name()"/><xsl:text>"&gt;&#10;</xsl:text>
    <xsl:apply-templates select="value"/>
    <xsl:text>&lt;/table&gt;&#10;</xsl:text>
    <xsl:text>&lt;%@ include file="/_common/lvl5/includes/interop_footer.jsp" %&gt;&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="value">
    <xsl:text>&lt;tr&gt;&lt;td class="label"&gt;</xsl:text>
    <xsl:call-template name="html"><xsl:with-param name="s" select="@label"/></xsl:call-template>
    <xsl:text>&lt;/td&gt;&lt;td class="value"&gt;</xsl:text>
    <xsl:choose>
      <xsl:when test="@type = 'text'"><xsl:text>&lt;cj:charstr</xsl:text></xsl:when>
      <xsl:otherwise><xsl:text>&lt;cj:number</xsl:text></xsl:otherwise>
    </xsl:choose>
    <xsl:text> primname="</xsl:text>
    <xsl:call-template name="quote"><xsl:with-param name="s" select="@expression"/></xsl:call-template>
    <xsl:text>" editable="</xsl:text>
    <xsl:value-of select="@editable = 'true'"/>
    <xsl:text>"</xsl:text>
    <xsl:if test="@digits">
      <xsl:text> maxrightdigits="</xsl:text><xsl:value-of select="number(@digits)"/><xsl:text>"</xsl:text>
    </xsl:if>
    <xsl:text>/&gt;&lt;/td&gt;&lt;/tr&gt;&#10;</xsl:text>
  </xsl:template>

  <!-- a tag attribute's value: a quote escaped for the JSP -->
  <xsl:template name="quote">
    <xsl:param name="s"/>
    <xsl:call-template name="replace">
      <xsl:with-param name="s" select="string($s)"/>
      <xsl:with-param name="from" select="'&quot;'"/>
      <xsl:with-param name="to" select="'\&quot;'"/>
    </xsl:call-template>
  </xsl:template>

  <!-- text as HTML: & and < escaped -->
  <xsl:template name="html">
    <xsl:param name="s"/>
    <xsl:call-template name="replace">
      <xsl:with-param name="s">
        <xsl:call-template name="replace">
          <xsl:with-param name="s" select="string($s)"/>
          <xsl:with-param name="from" select="'&amp;'"/>
          <xsl:with-param name="to" select="'&amp;amp;'"/>
        </xsl:call-template>
      </xsl:with-param>
      <xsl:with-param name="from" select="'&lt;'"/>
      <xsl:with-param name="to" select="'&amp;lt;'"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="replace">
    <xsl:param name="s"/>
    <xsl:param name="from"/>
    <xsl:param name="to"/>
    <xsl:choose>
      <xsl:when test="contains($s, $from)">
        <xsl:value-of select="substring-before($s, $from)"/>
        <xsl:value-of select="$to"/>
        <xsl:call-template name="replace">
          <xsl:with-param name="s" select="substring-after($s, $from)"/>
          <xsl:with-param name="from" select="$from"/>
          <xsl:with-param name="to" select="$to"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
