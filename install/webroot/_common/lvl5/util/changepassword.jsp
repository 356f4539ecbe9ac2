<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.web.auth.WebLoginValidator" %><%--
  Change of a password that must be changed (temporary, or refused by the password policy), as the
  login or ChangePasswordServlet forwards here: error_code is the reason, username the operator.
  Posts to ChangePasswordServlet with the login token of the session; the passwords go converted
  as on the login page.
--%><% Object user = session.getAttribute("username"); %>
<html>
<head><title>Change password</title><script src="/_common/cjmaker.js"></script></head>
<body>
<div id="error_code"><%= session.getAttribute("error_code") %></div>
<form method="post" action="/_common/servlet/lvl5/changepassword"
      onsubmit="this.cur_pass.value=CJMaker.makeString(this.cur_pass.value); this.pass.value=CJMaker.makeString(this.pass.value);">
  <input type="hidden" name="login-auth-tok" value="<%= WebLoginValidator.getLoginAuthToken(session) %>">
  <input type="hidden" name="login-tracker" value="<%= session.getId() %>">
  <input type="hidden" name="user" value="<%= user == null ? "" : CJIO.html(user.toString()) %>">
  <input type="password" name="cur_pass">
  <input type="password" name="pass">
  <input type="submit" value="OK">
</form>
</body>
</html>
