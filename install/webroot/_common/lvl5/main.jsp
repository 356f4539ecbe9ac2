<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.web.LocationRequest, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%@ taglib uri="/WEB-INF/cj.tld" prefix="cj" %><%--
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
  <span id="timemachine"><button id="tm_start" onclick="TimeMachine.start(); return false;">Time machine</button><span id="tm_time"></span>
    <button id="tm_live" style="display:none" onclick="TimeMachine.stop(); return false;">Live</button></span>
  <cj:messagerealm realmid="tmRealm" strong="true"><cj:messageregistrant registrantid="TimeMachineRegistrant"/></cj:messagerealm>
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
<div id="dialog" style="display:none; position:absolute; top:60px; left:20%; width:60%; background:#fff; border:2px solid #666;">
  <div id="dialog_title"></div>
  <iframe id="dialog_left" name="dialog_left" style="display:none; width:30%; height:400px; border:0; border-right:1px solid #999"></iframe><iframe id="dialog_frame" name="dialog_frame" style="width:100%; height:400px; border:0"></iframe>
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
  var currentUri = null;
  function navigate(uri)
  {
      currentUri = uri;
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
  /* a jump (the manual command "go", links): the location in the frame, and the node selected in
     its tree (TreeSelectAction opens the tree down to it), where later commands run */
  function jumpToTreeLocation(path)
  {
      navigate("/~abspath" + path);
      var tree = Tree.trees[path.indexOf("/trees/network") == 0 ? "netTree" : "geoTree"];
      if (tree)
          tree.request("<TREENODE action=\"select\" treeid=\"" + tree.id + "\" path=\"" + cjXml(path) + "\"/>");
  }
  /* the answer of a command (action servlet) in the command frame calls this page as parent.main:
     e.g. "create" shows the report it made */
  var main = window;
  function navigateActionPane(uri) { navigate(uri); }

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
  /* errors of the server (a refused value: its title and the texts of its error numbers) and of
     the pages' scripts (window.onerror of the servlets' pages), shown in the popup line */
  var DisplayError = {
      coreError: function (title, message) { popup(title + "\n" + message); },
      defaultUIError: function (message) { popup(String(message)); return false; }
  };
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
      /* a location (or page) in the dialog; params.nextpage: the page shown once the location is bound */
      openFrame: function (name, url, params, features, dialogArguments, callback) {
          var frame = document.getElementById("dialog_frame");
          var next = params && params.nextpage;
          Dialogs.show(name, dialogArguments, false);
          if (next)
              cjGet(withSession(url), function () { frame.src = next + "?wbs=" + wBrowserSession; });
          else
              frame.src = url.indexOf("/~") == 0 ? withSession(url) : url + (url.indexOf("?") < 0 ? "?" : "&") + "wbs=" + wBrowserSession;
      },
      /* two frames: params.leftPage (a page of its own) beside params.rightPage (a location) */
      openDualFrame: function (name, params, features, dialogArguments, callback) {
          var left = document.getElementById("dialog_left");
          Dialogs.show(name, dialogArguments, true);
          left.src = params.leftPage + "?wbs=" + wBrowserSession + "&showTree=" + encodeURIComponent(params.showTree || "");
          document.getElementById("dialog_frame").src = withSession(params.rightPage);
      },
      show: function (name, dialogArguments, dual) {
          document.getElementById("dialog_title").textContent = dialogArguments && dialogArguments.title ? dialogArguments.title : "";
          document.getElementById("dialog_left").style.display = dual ? "" : "none";
          document.getElementById("dialog_frame").style.width = dual ? "69%" : "100%";
          document.getElementById("dialog").style.display = "";
      },
      close: function () {
          document.getElementById("dialog").style.display = "none";
          document.getElementById("dialog_left").src = document.getElementById("dialog_frame").src = "about:blank";
      }
  };
  frameManager.Dialogs = Dialogs;
  /* the number of location pages opened so far (a dialog's location page counts on from it) */
  function getPageCount() { return locationCount; }
  var globalLangInfo = { systemOptions: "System Options" };
  /* the window that follows the location as a bookmark (ActionSetServlet points it at bookmark.jsp) */
  var bookmarkWindow = null;
  function printHandler() { document.getElementById("actContent").contentWindow.print(); }
  function revealActionPane() { document.getElementById("work").style.display = ""; }
  /* a link of an add-on's page leaves the location frame: nothing to keep */
  function prepareAddOnNav() { return true; }
  /* the time machine (TimeMachineRegistrant): the location's pages show the hour before now, or live again */
  var TimeMachine = {
      query: function (command, params) {
          var body = "<QUERY><PARAM name=\"command\">" + command;
          for (var key in params)
              body += "<PARAM name=\"" + key + "\">" + params[key] + "</PARAM>";
          tmRealm.send("TimeMachineRegistrant", body + "</PARAM></QUERY>", TimeMachine.answer, "xvaluequery");
      },
      answer: function (bodies) {
          for (var i = 0; i < bodies.length; i++) {
              var time = bodies[i].getElementsByTagName("CURRTIME");
              if (time.length)
                  document.getElementById("tm_time").textContent = " " + new Date(Number(time[0].textContent)).toLocaleString();
              if (bodies[i].getElementsByTagName("PAGE_REFRESH").length)
                  navigate(currentUri.split("?")[0]);   /* the location anew: its pages differ in the time machine */
          }
      },
      start: function () {
          TimeMachine.query("initStatus", { RANGE: 1, CURRTIME: new Date().getTime() - 3600000 });
          document.getElementById("tm_live").style.display = "";
      },
      stop: function () {
          TimeMachine.query("deactivate", {});
          document.getElementById("tm_live").style.display = "none";
          document.getElementById("tm_time").textContent = "";
      }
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

  navigate("<%= CJIO.js(wbs.getLocationObject() == null ? "/~abspath/trees/geographic" : LocationRequest.encodeLocationUri(wbs.getLocationObject())) %>");
</script>
</body>
</html>
