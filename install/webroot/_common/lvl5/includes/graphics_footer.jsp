<%-- Ends a graphic's page (see graphics_include.jsp): its values are kept current from here on. --%>
<script>cjStartUpdates(pageRealm);</script>
</body>
</html>
