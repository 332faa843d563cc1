<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/*">
<html><body>
<h3><xsl:value-of select="file/@path"/> (<xsl:value-of select="file/@size"/> bytes, <xsl:value-of select="file/@modified"/>)</h3>
<pre><xsl:value-of select="file"/></pre>
<p><a href="/xsl/logfiles.xml">Log files</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
