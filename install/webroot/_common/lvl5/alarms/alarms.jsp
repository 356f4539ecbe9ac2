<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The alarms of a location and below it (its "Alarms" tab): EventRequestServlet sends the alarms
  (dataCache.addEvent(new EventRow(...))) and the counts (the page shows the location's own, location*), EventUpdateServlet what changed since,
  EventActionServlet acknowledges one (type ACK). A row's first argument names its category's
  icon: <category>Normal, one for each alarm category.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
    long location;
%><!DOCTYPE html>
<html>
<head>
<style>
  body { font-family: sans-serif; font-size: 13px; }
  table { border-collapse: collapse; }
  td, th { border-bottom: 1px solid #ccc; padding: 2px 6px; text-align: left; vertical-align: top; }
  .detail { white-space: pre-wrap; color: #444; }
</style>
<script src="/_common/lvl5/util/client.js"></script>
<script>
<% try (CoreDataSession cs = CoreDataSession.open(wbs)) {
       location = wbs.getLocationObject().getTreeLocationNode(cs).getDbid();
       for (CoreNode category : cs.getExpectedNode("/trees/config/#eventcategories").getChildren()) {
           String icon = category.hasChild("normaliconurl") ? category.getChild("normaliconurl").getAttribute(CoreNode.URL) : ""; %>
  var <%= category.getReferenceName() %>Normal = "<%= CJIO.js(icon) %>";
<%     }
   } %>
</script>
</head>
<body>
<p id="counts">
  <%= CJIO.html(text.lookup("Waiting_for_Acknowledge")) %>: <span id="locationWaitingForACKPrimitive"></span>
  &nbsp; <%= CJIO.html(text.lookup("Waiting_for_Normal")) %>: <span id="locationWaitingForRTNPrimitive"></span>
  &nbsp; <%= CJIO.html(text.lookup("Closed")) %>: <span id="locationClosedPrimitive"></span>
</p>
<table>
  <thead><tr><th></th><th><%= CJIO.html(text.lookup("Date")) %></th><th><%= CJIO.html(text.lookup("Source")) %></th>
    <th><%= CJIO.html(text.lookup("Alarm")) %></th><th><%= CJIO.html(text.lookup("State")) %></th><th></th></tr></thead>
  <tbody id="alarms"></tbody>
</table>
<script>
  var location_ = "<%= location %>";
  var wbs = cjWbs();
  var ackText = "<%= CJIO.js(text.lookup("Acknowledge")) %>";

  function EventRow(icon, source, date, todo, shortText, toState, time, links, detail, icon2, returnPending, id,
                    incidents, template, critical, rtnRequired, todoSort, incidentStart, toStateCode, millis, comments, reason)
  {
      this.icon = icon; this.source = source; this.date = date; this.time = time; this.todo = todo;
      this.shortText = shortText; this.toState = toState; this.detail = detail; this.id = id;
      this.todoSort = todoSort; this.millis = millis;
  }
  function LinkList() { this.links = Array.prototype.slice.call(arguments); }
  function EventLink(display, path) { this.display = display; this.path = path; }

  var dataCache = {
      rows: {},
      purge: function () { this.rows = {}; },
      addEvent: function (row, prev, next) { this.rows[row.id] = row; },
      removeEvent: function (id) { delete this.rows[id]; },
      setFirstEvent: function () {}, setLastEvent: function () {},
      getLastRow: function () { load(); },
      transactionComplete: function () { show(); }
  };
  function finishedRequest() { show(); }
  function finishedUpdate() {}
  ["locationWaitingForACKPrimitive", "locationWaitingForRTNPrimitive", "locationClosedPrimitive"].forEach(function (id) {
      Pb.find(id).listeners.push(function (v) { document.getElementById(id).textContent = v; });
  });

  function cell(tr, content)
  {
      var td = document.createElement("td");
      if (content != null)
          td.appendChild(typeof content == "string" ? document.createTextNode(content) : content);
      tr.appendChild(td);
      return td;
  }
  function show()
  {
      var body = document.getElementById("alarms");
      body.textContent = "";
      Object.keys(dataCache.rows).map(function (id) { return dataCache.rows[id]; })
          .sort(function (a, b) { return b.millis - a.millis; })
          .forEach(function (row) {
              var tr = document.createElement("tr");
              tr.id = "alarm" + row.id;
              var img = document.createElement("img");
              img.src = row.icon;
              cell(tr, img);
              cell(tr, row.date + " " + row.time);
              cell(tr, row.source);
              var text = cell(tr, row.shortText);
              var detail = document.createElement("div");
              detail.className = "detail";
              detail.textContent = row.detail;
              text.appendChild(detail);
              cell(tr, row.toState);
              if (row.todo == ackText) {
                  var b = document.createElement("button");
                  b.textContent = row.todo;
                  b.onclick = function () { act("ACK", row.id); };
                  cell(tr, b);
              } else if (row.todo.charAt(0) == "/") {
                  var done = document.createElement("img");
                  done.src = row.todo;
                  cell(tr, done);
              } else
                  cell(tr, row.todo);
              body.appendChild(tr);
          });
  }
  function load()
  {
      cjGet("/_common/servlet/lvl5/eventrequest?wbs=" + wbs + "&location=" + location_ + "&startid=0&count=100&view=0",
            function (x) { cjRunAnswer(x.responseText); });
  }
  function act(type, id)
  {
      cjGet("/_common/servlet/lvl5/eventaction?wbs=" + wbs + "&location=" + location_ + "&type=" + type + "&startid=" + id + "&view=0",
            function (x) { cjRunAnswer(x.responseText); });
  }
  function poll()
  {
      cjGet("/_common/servlet/lvl5/eventupdate?wbs=" + wbs + "&location=" + location_ + "&view=0", function (x) {
          cjRunAnswer(x.responseText);
          show();
          window.setTimeout(poll, 3000);
      });
  }
  load();
  window.setTimeout(poll, 3000);
</script>
</body>
</html>
