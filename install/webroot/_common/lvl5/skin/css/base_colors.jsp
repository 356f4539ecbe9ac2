<%-- Colours of the plain pages: the browser defaults. --%>
