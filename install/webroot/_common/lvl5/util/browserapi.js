/*
 * What the pages ask of the browser (the login page: cjBrowser.isMobile, to show its mobile row and
 * flag a touch screen).
 */
var cjBrowser = {
    isMobile: function () {
        return /Mobi|Android|iPhone|iPad/i.test(navigator.userAgent);
    }
};
