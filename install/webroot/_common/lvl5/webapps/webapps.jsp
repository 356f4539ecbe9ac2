<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession, com.callazo.green.web.tools.webapp.WebappBean, com.callazo.green.web.tools.webapp.WebserverProxy" %><%--
  The add-on dialog (manual command "addon", file set /defs/ui/filesets/webapps): the add-ons of the
  web server (WebserverProxy) and a form that posts an .addon, .license or .properties file (file1)
  to WarFileHandler (/_common/servlet/lvl5/warfile) into the hidden frame "deploy_frame". The answer
  is a script run in that frame: it alerts a failure and calls this page's listAllCommand(),
  deployButton.setDisabled(false) and clearFileSelection(). An add-on carrying its own licence
  agreement is not deployed at once: the answer calls showEula(text) first, Accept posts the same
  file again with eulastate=accepted and Decline clears the selection.
--%><%
    WebBrowserSession addonWbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    addonWbs.updateBinders();
    PropertyResource addonText = new PropertyResource(addonWbs.getOperator().getUserLocale(), "StaticText");
    List<WebappBean> addons = new WebserverProxy().getAvailableWebapps(false, addonWbs.getOperator().getUserLocale());
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= CJIO.html(addonText.lookup("Add_ons")) %></title></head>
<body>
<h2 class="title"><%= CJIO.html(addonText.lookup("Add_ons")) %></h2>
<table id="addons">
<% for (WebappBean addon : addons) { %>
  <tr><td><%= CJIO.html(addon.getDisplayName()) %></td><td><%= CJIO.html(String.valueOf(addon.getState())) %></td></tr>
<% } %>
</table>
<% if (addons.isEmpty()) { %><p id="none"><%= CJIO.html(addonText.lookup("No_add_ons")) %></p><% } %>
<form id="deploy" method="post" enctype="multipart/form-data" target="deploy_frame" action="/_common/servlet/lvl5/warfile?wbs=<%= addonWbs.getId() %>" onsubmit="deployButton.setDisabled(true)">
  <input type="file" name="file1">
  <input type="hidden" name="eulastate" id="eulastate" value="">
  <input type="submit" id="deploy_button" value="<%= CJIO.html(addonText.lookup("Deploy_add_on")) %>">
</form>
<div id="eula" style="display:none">
  <h3><%= CJIO.html(addonText.lookup("Addon_agreement")) %></h3>
  <iframe id="eula_text" sandbox="" style="width:100%;height:300px"></iframe>
  <button type="button" onclick="acceptEula()"><%= CJIO.html(addonText.lookup("Accept")) %></button>
  <button type="button" onclick="declineEula()"><%= CJIO.html(addonText.lookup("Decline")) %></button>
</div>
<iframe name="deploy_frame" style="display:none"></iframe>
<script>
  var deployButton = { setDisabled: function(disabled) { document.getElementById("deploy_button").disabled = disabled; } };
  var eulaShown = false;
  function listAllCommand() { setTimeout(function() { if (!eulaShown) location.reload(); }, 0); }
  function clearFileSelection() { if (!eulaShown) { document.getElementById("deploy").reset(); document.getElementById("eulastate").value = ""; } }
  function showEula(text) { eulaShown = true; document.getElementById("eula_text").srcdoc = text; document.getElementById("eula").style.display = "block"; }
  function acceptEula() { eulaShown = false; document.getElementById("eula").style.display = "none"; document.getElementById("eulastate").value = "accepted"; deployButton.setDisabled(true); document.getElementById("deploy").submit(); }
  function declineEula() { eulaShown = false; document.getElementById("eula").style.display = "none"; clearFileSelection(); }
</script>
</body>
</html>
