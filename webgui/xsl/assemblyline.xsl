<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/*">
<html><body>
<h3>AssemblyLine <xsl:value-of select="section/map/@name"/></h3>
<xsl:apply-templates select="section/map"/>
<p><a href="/">Home</a></p>
</body></html>
</xsl:template>
<xsl:template match="map|list">
<ul><xsl:for-each select="*">
<li><xsl:value-of select="@name"/><xsl:if test="@name">: </xsl:if><xsl:choose>
<xsl:when test="self::value"><xsl:value-of select="."/></xsl:when>
<xsl:otherwise><xsl:apply-templates select="."/></xsl:otherwise>
</xsl:choose></li>
</xsl:for-each></ul>
</xsl:template>
</xsl:stylesheet>
