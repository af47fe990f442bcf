<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:kpi="urn:kpi">
	<xsl:output method="text"/>
	<xsl:template match="/*">
		<xsl:value-of select="concat(local-name(), ' ', kpi:id, ': ', kpi:amount)"/>
	</xsl:template>
</xsl:stylesheet>
