<%-- Ends an equipment's logic page (see logic_header.jsp): its values are kept current from here on. --%>
</div>
<script>cjStartUpdates(pageRealm);</script>
</body>
</html>
