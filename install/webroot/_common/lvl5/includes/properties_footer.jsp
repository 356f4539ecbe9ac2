<%-- Ends an equipment's property page (see properties_header.jsp): its values are kept current from here on. --%>
<script>cjStartUpdates(pageRealm);</script>
</body>
</html>
