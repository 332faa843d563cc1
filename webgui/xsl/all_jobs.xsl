<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/*">
<html><body>
<h3>AssemblyLines and EventHandlers</h3>
<table border="1">
<tr><th>Type</th><th>Name</th><th>Description</th><th>Status</th><th>Last started</th><th>Last stopped</th><th>Last status</th><th></th></tr>
<xsl:for-each select="Job">
<tr><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="name"/></td><td><xsl:value-of select="description"/></td><td><xsl:value-of select="runtimestatus"/></td><td><xsl:value-of select="laststarted"/></td><td><xsl:value-of select="laststopped"/></td><td><xsl:value-of select="laststatus"/></td>
<td><xsl:choose>
<xsl:when test="@type='AssemblyLine'"><a href="/startal/{name}">start</a><xsl:text> </xsl:text><a href="/xsl/assemblyline.xml?al={name}">config</a></xsl:when>
<xsl:otherwise><a href="/starteh/{name}">start</a><xsl:text> </xsl:text><a href="/stopeh/{name}">stop</a></xsl:otherwise>
</xsl:choose></td></tr>
</xsl:for-each>
</table>
<p><a href="/">Home</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
