<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession, com.callazo.green.web.servlets.lvl5.WebTraceServlet" %><%--
  The developer's trace window (the manual command "webtrace" opens it, ?wbs=N): the session's
  trace listener (WebTraceServlet.WebTraceSession) is started here; the page asks WebTraceServlet
  for the new entries (a script array of TraceEntry) every second and lists them, and closes the
  listener when it is left. tracefilter.jsp above the list sets the filter.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    if (WebTraceServlet.getWebTraceSession(wbs) == null)
        WebTraceServlet.makeWebTraceSession(wbs);
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Trace</title>
<style>
  body { font-family: monospace; font-size: 12px; margin: 0; }
  #entries { height: 80vh; overflow: auto; }
  .error { color: #b00; }
</style>
</head>
<body>
<iframe id="filter" src="/_common/lvl5/debug/tracefilter.jsp?wbs=<%= wbs.getId() %>&amp;scroll=0" style="width:100%; height:60px; border:0"></iframe>
<div id="entries"></div>
<script>
  var tracer = "/_common/servlet/lvl5/webtrace?wbs=<%= wbs.getId() %>";
  function TraceEntry(className, date, time, isError, msg, trace)
  {
      var line = document.createElement("div");
      line.className = isError ? "error" : "";
      line.textContent = date + " " + time + " " + className + ": " + msg + (trace ? "\n" + trace : "");
      document.getElementById("entries").appendChild(line);
  }
  function poll()
  {
      var x = new XMLHttpRequest();
      x.open("GET", tracer, true);
      x.onload = function () {
          if (x.status == 200 && x.responseText)
              eval(x.responseText);
          window.setTimeout(poll, 1000);
      };
      x.send();
  }
  poll();
  window.addEventListener("pagehide", function () { fetch(tracer + "&close=true", { keepalive: true }); });
</script>
</body>
</html>
