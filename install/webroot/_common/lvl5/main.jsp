<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%@ taglib uri="/WEB-INF/cj.tld" prefix="cj" %><%--
  The page a login sends to (main.jsp?wbs=N): the system's trees (geographic and network), the tabs of the selected
  location's actions (from ActionSetServlet) over the frame that shows the location's page
  (NavigationMapperServlet), the manual command line and the logout. The servlets' scripts call
  the functions below on this window (top.popup, top.setActionButtons, ...). The tree's realm is
  strong: it stays open while the pages the frame shows bind the session anew.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head>
<title><%= CJIO.html(text.lookup("Main_Page")) %></title>
<style>
  body { font-family: sans-serif; font-size: 13px; margin: 0; }
  #header { padding: 4px 8px; background: #dde; }
  #header form { display: inline; margin-left: 2em; }
  #header .logout { float: right; }
  #nav { position: absolute; top: 32px; left: 0; bottom: 0; width: 240px; overflow: auto; border-right: 1px solid #999; }
  #work { position: absolute; top: 32px; left: 241px; right: 0; bottom: 0; display: flex; flex-direction: column; }
  #actions a, #facets a { margin-right: 1em; }
  #actions a.current, #facets a.current { font-weight: bold; }
  #actContent { flex: 1; border: 0; border-top: 1px solid #999; }
  #popup { white-space: pre-wrap; margin: 0; max-height: 30%; overflow: auto; background: #ffd; }
  ul.tree, ul.tree ul { list-style: none; padding-left: 14px; margin: 0; }
  ul.tree a.selected { background: #ccf; }
  ul.tree .toggle { cursor: pointer; }
</style>
<script>var cjMain = true; var wBrowserSession = "<%= wbs.getId() %>";</script>
<script src="/_common/lvl5/util/client.js"></script>
</head>
<body>
<div id="header">
  <span id="operator"><%= CJIO.html(wbs.getOperator().getDisplayName()) %></span>
  <form id="command" onsubmit="return runCommand(this.action_text.value);">
    <label><%= CJIO.html(text.lookup("Manual_Command")) %>: <input name="action_text" size="30"></label>
  </form>
  <a class="logout" target="_top" href="/_common/servlet/lvl5/logout?menuaction=logout&amp;wbs=<%= wbs.getId() %>"><%= CJIO.html(text.lookup("Logout")) %></a>
</div>
<div id="nav">
<cj:messagerealm realmid="navRealm" strong="true"><cj:messageregistrant registrantid="TreeUpdateRegistrant"/></cj:messagerealm>
<cj:treefamily realmid="navRealm">
<cj:tree treeid="geoTree" root="/trees/geographic" realmid="navRealm">
  <cj:treefilter type="geo"/>
  <cj:treecontent name="icon" type="icon" uihandler="IconContent"/>
  <cj:treecontent name="name" type="attribute" expression="display-name" uihandler="TextContent"/>
  <cj:treecontent name="navpath" type="navpath"/>
</cj:tree>
<cj:tree treeid="netTree" root="/trees/network" realmid="navRealm">
  <cj:treefilter type="net"/>
  <cj:treecontent name="icon" type="icon" uihandler="IconContent"/>
  <cj:treecontent name="name" type="attribute" expression="display-name" uihandler="TextContent"/>
  <cj:treecontent name="navpath" type="navpath"/>
</cj:tree>
</cj:treefamily>
</div>
<div id="work">
  <div id="actions"></div>
  <div id="facets"></div>
  <pre id="popup"></pre>
  <iframe id="actContent" name="actContent" onload="if (window.contentLoaded) contentLoaded()"></iframe>
</div>
<div id="dialog" style="display:none; position:absolute; top:60px; left:30%; width:500px; background:#fff; border:2px solid #666;">
  <iframe id="dialog_frame" style="width:100%; height:300px; border:0"></iframe>
  <button onclick="Dialogs.close()">OK</button>
</div>
<iframe id="command_frame" name="command_frame" style="display:none"></iframe>
<script>
  /* the location frame: each navigation counts up; ActionSetServlet answers for that count */
  var locationCount = 0;
  var actionSetId = "";
  var actionSet = null;
  var currentAction = null;
  var actButtons = {};
  var cjFrameManager = frameManager;

  function withSession(uri)
  {
      return uri + (uri.indexOf("?") < 0 ? "?" : "&") + "wbs=" + wBrowserSession + "&lcount=" + (++locationCount);
  }
  function navigate(uri)
  {
      document.getElementById("actContent").src = withSession(uri);
  }
  function contentLoaded()
  {
      if (locationCount > 0)
          cjGet("/_common/servlet/lvl5/actionset?wbs=" + wBrowserSession + "&lcount=" + locationCount
              + "&asid=" + encodeURIComponent(actionSetId), function (x) { cjRunAnswer(x.responseText); });
  }
  function reloadActionPage() { document.getElementById("actContent").contentWindow.location.reload(); }
  frameManager.locationReloaded = reloadActionPage;
  function locationReloaded() { reloadActionPage(); }
  function jumpToTreeLocation(path) { navigate("/~abspath" + path); }

  /* action tabs */
  function link(text, uri, current)
  {
      var a = document.createElement("a");
      a.href = "#";
      a.textContent = text;
      if (current)
          a.className = "current";
      a.onclick = function () { navigate(uri); return false; };
      return a;
  }
  function setActionButtons(show, set)
  {
      actionSet = set;
      actButtons = {};
      var bar = document.getElementById("actions");
      bar.textContent = "";
      if (set == null)
          return;
      actionSetId = set.id;
      set.actions.forEach(function (action) {
          var a = link(action.displayName, action.uri, action.name == currentAction);
          a.setToolTip = function (tip) { a.title = tip; };
          actButtons[action.name] = a;
          bar.appendChild(a);
      });
  }
  function setCurrentAction(name)
  {
      currentAction = name;
      for (var n in actButtons)
          actButtons[n].className = n == name ? "current" : "";
  }
  function setFacetButtons()
  {
      var bar = document.getElementById("facets");
      bar.textContent = "";
      if (actionSet == null)
          return;
      actionSet.actions.filter(function (a) { return a.name == currentAction; }).forEach(function (action) {
          action.categories.forEach(function (category) {
              category.instances.forEach(function (instance) {
                  bar.appendChild(link(instance.displayName, instance.uri, false));
                  if (instance.facets.length > 1)
                      instance.facets.forEach(function (facet) { bar.appendChild(link("[" + facet.displayName + "]", facet.uri, false)); });
              });
          });
      });
  }
  function setFacet() {}
  function showFacetBar() {}

  /* texts of the servlets (manual commands and notices) */
  function popup(text) { document.getElementById("popup").textContent = text; }
  function appendPopupText(text) { document.getElementById("popup").textContent += text; }
  function popupHTML(html) { document.getElementById("popup").innerHTML = html; }
  function setNavBusy() {}
  function setActBusy() {}
  function postComplete() {}
  /* a dialog page over the main page: its parameters and dialog arguments go in its query */
  var Dialogs = {
      open: function (name, url, params, features, dialogArguments, callback) {
          var query = [];
          [params, dialogArguments].forEach(function (map) {
              for (var key in map)
                  query.push(encodeURIComponent(key) + "=" + encodeURIComponent(map[key]));
          });
          document.getElementById("dialog_frame").src = url + "?" + query.join("&");
          document.getElementById("dialog").style.display = "";
      },
      close: function () { document.getElementById("dialog").style.display = "none"; }
  };
  /* a manual command runs at the location last selected in a tree */
  function runCommand(command)
  {
      var selected = Tree.selected;
      var dbid = selected && selected.navpath ? /~dbid\/(\d+)/.exec(selected.navpath) : null;
      document.getElementById("command_frame").src = "/_common/servlet/lvl5/manualcommand?wbs=" + wBrowserSession
          + "&action=" + encodeURIComponent(command) + "&id=" + (dbid ? dbid[1] : "");
      return false;
  }

  navigate("/~abspath/trees/geographic");
</script>
</body>
</html>
