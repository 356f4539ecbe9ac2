<?xml version="1.0" encoding="UTF-8"?>
<!--
  A legacy CMnet graphic (a <name>.graphic: a zip of <name>.xml and its images) as the JSP of its
  page (CMnetGraphicsPageBuilder_lvl5 writes <system>/graphics/lvl5/<name>.jsp and extracts the
  images beside it). The layout of <name>.xml is chosen here, the plainest that carries what the
  page shows: a root with a title and absolutely placed items (x, y in pixels): an image (src: an
  entry of the graphic), a text, and a value (its expression: the value's path from the location
  the page is shown at; type number, the default, or text; editable="true" for a value the
  operator may change; digits):
    <graphic title="AHU">
      <image x="0" y="0" src="ahu.png"/>
      <text x="10" y="20">Supply air</text>
      <value x="90" y="20" expression="sat/present_value" digits="1"/>
    </graphic>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/*">
    <xsl:text>&lt;%@ include file="/_common/lvl5/includes/graphics_include.jsp" %&gt;&#10;</xsl:text>
    <xsl:text>&lt;div class="graphic" title="</xsl:text>
    <xsl:call-template name="attr"><xsl:with-param name="s" select="@title"/></xsl:call-template>
    <xsl:text>" style="position:relative"&gt;&#10;</xsl:text>
    <xsl:apply-templates select="image|text|value"/>
    <xsl:text>&lt;/div&gt;&#10;</xsl:text>
    <xsl:text>&lt;%@ include file="/_common/lvl5/includes/graphics_footer.jsp" %&gt;&#10;</xsl:text>
  </xsl:template>

  <xsl:template name="place">
    <xsl:text> style="position:absolute; left:</xsl:text><xsl:value-of select="number(@x)"/>
    <xsl:text>px; top:</xsl:text><xsl:value-of select="number(@y)"/><xsl:text>px"</xsl:text>
  </xsl:template>

  <xsl:template match="image">
    <xsl:text>&lt;img src="</xsl:text>
    <xsl:call-template name="attr"><xsl:with-param name="s" select="@src"/></xsl:call-template>
    <xsl:text>"</xsl:text><xsl:call-template name="place"/><xsl:text>&gt;&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="text">
    <xsl:text>&lt;span class="text"</xsl:text><xsl:call-template name="place"/><xsl:text>&gt;</xsl:text>
    <xsl:call-template name="html"><xsl:with-param name="s" select="."/></xsl:call-template>
    <xsl:text>&lt;/span&gt;&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="value">
    <xsl:text>&lt;span class="value"</xsl:text><xsl:call-template name="place"/><xsl:text>&gt;</xsl:text>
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
    <xsl:text>/&gt;&lt;/span&gt;&#10;</xsl:text>
  </xsl:template>

  <!-- an HTML attribute's value: text as HTML with its quotes escaped -->
  <xsl:template name="attr">
    <xsl:param name="s"/>
    <xsl:call-template name="replace">
      <xsl:with-param name="s">
        <xsl:call-template name="html"><xsl:with-param name="s" select="$s"/></xsl:call-template>
      </xsl:with-param>
      <xsl:with-param name="from" select="'&quot;'"/>
      <xsl:with-param name="to" select="'&amp;quot;'"/>
    </xsl:call-template>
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
