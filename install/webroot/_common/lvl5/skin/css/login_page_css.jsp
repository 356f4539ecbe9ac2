<%@ page contentType="text/css; charset=UTF-8" %><%--
  Style sheet of the login page (Lvl5LoginPageCreator): its table fills the window; the colours
  come with the page itself.
--%>
.table1 { width: 100%; height: 100%; }
.row2 { vertical-align: middle; }
