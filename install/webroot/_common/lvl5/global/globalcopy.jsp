<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.callazo.green.common.CJIO, com.callazo.green.core.data.CopyCategory, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.core.data.CoreNotFoundException, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession, com.callazo.green.web.global.GlobalCopyProcessor, com.callazo.green.web.global.GlobalCopyRequest, com.callazo.green.web.global.GlobalCopyResultList, com.callazo.green.web.global.GlobalDisplayPathCreator" %><%--
  Global copy (the manual command "copy" opens it in a dialog, ?wbs=N): copies values of the
  session's equipment location to other equipment of the same definition.
  1. no applyloc: the form (the copy categories, the definition name eqdef, the scope applyloc);
  2. applyloc: the destinations found (GlobalCopyResultList), to tick;
  3. destnodestring (the ticked indexes, "0:2"): the copy (GlobalCopyProcessor) and its result.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Global Copy</title></head>
<body>
<h3>Global Copy</h3>
<%  try (CoreDataSession cs = CoreDataSession.open(wbs)) {
        CoreNode source = wbs.getLocationObject().getTreeLocationNode(cs);
        CoreNode equipment;
        try {
            equipment = source.findMyEquipment();
        } catch (CoreNotFoundException e) {
            equipment = null;
        }
        if (equipment == null) { %>
<p id="result">Global copy works at an equipment or below it.</p>
<%      } else if (request.getParameter("applyloc") == null) {
            CoreNode definition = equipment.getCoreNodeAttribute(CoreNode.DEFINITION); %>
<p>From: <b id="source"><%= CJIO.html(equipment.getDisplayPath()) %></b></p>
<form id="options" method="post" action="globalcopy.jsp">
  <input type="hidden" name="wbs" value="<%= wbs.getId() %>">
  <input type="hidden" name="hasDefaultTrend" value="false">
  <fieldset><legend>Copy</legend>
<%          for (CopyCategory category : CopyCategory.getCopyCategorys()) { %>
    <label><input type="checkbox" name="<%= category %>" value="true"> <%= CJIO.html(category.toString()) %></label><br>
<%          } %>
  </fieldset>
  <p>Equipment definition: <input name="eqdef" value="<%= definition == null ? "" : CJIO.html(definition.getReferenceName()) %>"></p>
  <p>Within: <input name="applyloc" value="/trees/geographic" size="40"></p>
  <input type="submit" value="Find equipment">
</form>
<%      } else {
            GlobalCopyRequest copy = new GlobalCopyRequest(request, source);
            GlobalCopyResultList results = new GlobalCopyResultList(copy);
            List<CoreNode> destinations = results.asList();
            if (results.hasError()) { %>
<%= results.getErrorMessage() %>
<%          } else if (destinations == null || destinations.isEmpty() || !results.isValid()) { %>
<p id="result">No equipment to copy to was found.</p>
<%          } else if (request.getParameter("destnodestring") == null) {
                GlobalDisplayPathCreator paths = new GlobalDisplayPathCreator(); %>
<form id="destinations" method="post" action="globalcopy.jsp"
      onsubmit="var d = []; for (var i = 0; i &lt; this.dest.length; i++) if (this.dest[i].checked) d.push(this.dest[i].value); this.destnodestring.value = d.join(':');">
<%              for (java.util.Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
                    String name = names.nextElement(); %>
  <input type="hidden" name="<%= CJIO.html(name) %>" value="<%= CJIO.html(request.getParameter(name)) %>">
<%              } %>
  <input type="hidden" name="destnodestring" value="">
<%              for (int i = 0; i < destinations.size(); i++) { %>
  <label><input type="checkbox" name="dest" value="<%= i %>" checked> <%= paths.getDisplayPath(destinations.get(i)) %></label><br>
<%              } %>
  <input type="checkbox" name="dest" value="" style="display:none">
  <input type="submit" value="Copy">
</form>
<%          } else {
                GlobalCopyProcessor processor = new GlobalCopyProcessor(copy);
                processor.process(destinations);
                if (processor.isRequiresReason()) { %>
<p id="result">A reason for the change is required.</p>
<%              } else if (processor.getErrorMessage().length() > 0) { %>
<p id="result"><%= CJIO.html(processor.getErrorMessage()) %></p>
<pre><%= CJIO.html(processor.getCopyErrorsString()) %></pre>
<%              } else { %>
<p id="result">Global copy done.</p>
<%              }
            }
        }
    } %>
</body>
</html>
