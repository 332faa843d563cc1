<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/*">
<html><body>
<h3>Log files</h3>
<table border="1">
<tr><th>File</th><th>Size</th><th>Modified</th></tr>
<xsl:for-each select="logfile">
<tr><td><a href="/logs/{path}"><xsl:value-of select="path"/></a></td><td><xsl:value-of select="size"/></td><td><xsl:value-of select="modified"/></td></tr>
</xsl:for-each>
</table>
<p><a href="/">Home</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
