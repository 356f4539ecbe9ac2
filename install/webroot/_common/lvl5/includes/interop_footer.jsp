<%-- Ends an equipment's status or parameter page (InteropStatParamPage.xsl): its values are kept current from here on. --%>
<script>cjStartUpdates(pageRealm);</script>
</body>
</html>
