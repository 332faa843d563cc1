<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/*">
<html><body>
<h3>Running threads</h3>
<table border="1">
<tr><th>Name</th><th>Class</th><th>Type</th><th>Status</th></tr>
<xsl:for-each select="mistatus/task">
<tr><td><xsl:value-of select="name"/></td><td><xsl:value-of select="class"/></td><td><xsl:value-of select="type"/></td><td><xsl:value-of select="status"/></td></tr>
</xsl:for-each>
</table>
<p><a href="/">Home</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
