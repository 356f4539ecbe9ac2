<%-- Included first in every page (login page, error page): nothing to add in the plain pages. --%>
