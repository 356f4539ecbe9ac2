<?xml version="1.0" encoding="UTF-8"?>
<!-- One equipment (equipment with @index, @name, @qty, a pointlist of point elements and its
     sequence of operation in XHTML) as an XHTML list item: heading link, then the sequence and the
     point table, each in a div. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/equipment">
    <li class="equipment" id="equipment{@index}">
      <a name="equipment{@index}"><xsl:value-of select="@index"/>. <xsl:value-of select="@name"/> (typical of <xsl:value-of select="@qty"/>)</a>
      <div class="sequence">
        <xsl:copy-of select="*[not(self::pointlist)]/node()"/>
      </div>
      <xsl:if test="pointlist/point">
        <div class="pointlist"><table>
          <tr><th>Point</th><th>Type</th><th>Trend</th><th>Alarm</th><th>Graphic</th></tr>
          <xsl:for-each select="pointlist/point">
            <tr>
              <td><xsl:value-of select="@name"/></td>
              <td><xsl:value-of select="@type"/></td>
              <td><xsl:if test="@is_trend='true'">x</xsl:if></td>
              <td><xsl:if test="@is_alarm='true'">x</xsl:if></td>
              <td><xsl:if test="@show_on_graphic='true'">x</xsl:if></td>
            </tr>
          </xsl:for-each>
        </table></div>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
