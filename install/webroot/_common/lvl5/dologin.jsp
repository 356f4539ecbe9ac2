<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.web.auth.WebLoginValidator" %><%--
  The login in a child window (the login page with ?childwindow=yes opens it): it posts the name
  and the password (already converted) of the login page that opened it, and the main page opens
  here.
--%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<form id="login" method="post" action="/">
  <input type="hidden" name="login-auth-tok" value="<%= WebLoginValidator.getLoginAuthToken(session) %>">
  <input type="hidden" name="login-tracker" value="<%= session.getId() %>">
  <input type="hidden" name="name" value="">
  <input type="hidden" name="pass" value="">
</form>
<script>
  var form = document.getElementById("login");
  form.elements["name"].value = window.opener.getUsername();
  form.elements["pass"].value = window.opener.getPassword();
  form.submit();
</script>
</body>
</html>
