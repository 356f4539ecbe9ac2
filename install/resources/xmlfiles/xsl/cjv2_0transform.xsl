<?xml version="1.0" encoding="UTF-8"?>
<!--
  A view of the graphics builder (source.cjv, cjv2.0) as its web page (CjvDisplayGenerator): a JSP
  with the graphics includes around it, the view's area at its size and background, and each
  region at its place with its control as a tag of the tag library:
    number            -> cj:number  (the point's value: expression = point, property = its member)
    character-string  -> cj:charstr
    inline-text       -> its text in the view's language
  Other controls leave their region empty. The region's text style is a class of the page's style
  sheet (style-output.xsl), named by the css-stylesheet parameter.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:cjv="http://www.callazo.com/cjv2.0">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:param name="ui-type" select="'lvl5'"/>
  <xsl:param name="system-locale" select="'en'"/>
  <xsl:param name="version-mismatch-error" select="'false'"/>
  <xsl:param name="system-name"/>
  <xsl:param name="css-stylesheet"/>
  <xsl:param name="multilingual" select="'false'"/>
  <xsl:param name="view-filepath"/>
  <xsl:param name="view-filename"/>

  <xsl:template match="/cjv:view">
    <xsl:text>&lt;%@ include file="/_common/lvl5/includes/graphics_include.jsp" %&gt;&#10;</xsl:text>
    <xsl:if test="$css-stylesheet != ''">
      <xsl:text>&lt;link rel="stylesheet" type="text/css" href="</xsl:text>
      <xsl:value-of select="$css-stylesheet"/>
      <xsl:text>"&gt;&#10;</xsl:text>
    </xsl:if>
    <xsl:variable name="size" select="cjv:attachment-info/cjv:target-resolution"/>
    <xsl:text>&lt;div id="view" title="</xsl:text>
    <xsl:call-template name="html"><xsl:with-param name="s" select="$view-filename"/></xsl:call-template>
    <xsl:text>" style="position:relative; width:</xsl:text>
    <xsl:value-of select="$size/@width"/>
    <xsl:text>px; height:</xsl:text>
    <xsl:value-of select="$size/@height"/>
    <xsl:text>px; background-color:</xsl:text>
    <xsl:value-of select="cjv:attachment-info/cjv:background-color/@value"/>
    <xsl:text>"&gt;&#10;</xsl:text>
    <xsl:apply-templates select="cjv:screen/cjv:body//cjv:region"/>
    <xsl:text>&lt;/div&gt;&#10;</xsl:text>
    <xsl:text>&lt;%@ include file="/_common/lvl5/includes/graphics_footer.jsp" %&gt;&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="cjv:region">
    <xsl:text>&lt;div id="</xsl:text><xsl:value-of select="@id"/>
    <xsl:text>" class="</xsl:text><xsl:value-of select="*/@style-idref"/>
    <xsl:text>" style="position:absolute; left:</xsl:text><xsl:value-of select="@x-position"/>
    <xsl:text>px; top:</xsl:text><xsl:value-of select="@y-position"/>
    <xsl:text>px; min-width:</xsl:text><xsl:value-of select="@width"/>
    <xsl:text>px; height:</xsl:text><xsl:value-of select="@height"/>
    <xsl:text>px; z-index:</xsl:text><xsl:value-of select="@z-position"/>
    <xsl:text>"&gt;</xsl:text>
    <xsl:apply-templates select="cjv:number | cjv:character-string | cjv:inline-text"/>
    <xsl:text>&lt;/div&gt;&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="cjv:number">
    <xsl:text>&lt;cj:number</xsl:text>
    <xsl:call-template name="point"/>
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'maxrightdigits'"/><xsl:with-param name="value" select="@maximum-right-digits"/></xsl:call-template>
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'minleftdigits'"/><xsl:with-param name="value" select="@minimum-left-digits"/></xsl:call-template>
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'scalingfactor'"/><xsl:with-param name="value" select="@scaling-factor"/></xsl:call-template>
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'showplus'"/><xsl:with-param name="value" select="@show-plus"/></xsl:call-template>
    <xsl:text>/&gt;</xsl:text>
  </xsl:template>

  <xsl:template match="cjv:character-string">
    <xsl:text>&lt;cj:charstr</xsl:text>
    <xsl:call-template name="point"/>
    <xsl:text>/&gt;</xsl:text>
  </xsl:template>

  <xsl:template match="cjv:inline-text">
    <xsl:variable name="own" select="cjv:variant[@xml:lang = $system-locale]"/>
    <xsl:choose>
      <xsl:when test="$own">
        <xsl:call-template name="html"><xsl:with-param name="s" select="$own"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="html"><xsl:with-param name="s" select="cjv:variant[1]"/></xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the point a control shows: its expression (the point, from the view's location) and property -->
  <xsl:template name="point">
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'blockname'"/><xsl:with-param name="value" select="@expression"/></xsl:call-template>
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'primname'"/><xsl:with-param name="value" select="@property"/></xsl:call-template>
    <xsl:call-template name="attribute"><xsl:with-param name="name" select="'editable'"/><xsl:with-param name="value" select="@editable"/></xsl:call-template>
  </xsl:template>

  <!-- a tag attribute, left out when the view gives no value; a quote in it is escaped for the JSP -->
  <xsl:template name="attribute">
    <xsl:param name="name"/>
    <xsl:param name="value"/>
    <xsl:if test="string($value) != ''">
      <xsl:text> </xsl:text><xsl:value-of select="$name"/><xsl:text>="</xsl:text>
      <xsl:call-template name="replace">
        <xsl:with-param name="s" select="string($value)"/>
        <xsl:with-param name="from" select="'&quot;'"/>
        <xsl:with-param name="to" select="'\&quot;'"/>
      </xsl:call-template>
      <xsl:text>"</xsl:text>
    </xsl:if>
  </xsl:template>

  <!-- text as HTML: &, < and " escaped -->
  <xsl:template name="html">
    <xsl:param name="s"/>
    <xsl:call-template name="replace">
      <xsl:with-param name="s">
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
      </xsl:with-param>
      <xsl:with-param name="from" select="'&quot;'"/>
      <xsl:with-param name="to" select="'&amp;quot;'"/>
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
