/*
 * Encoding of the password the login page posts: the characters in reverse order, each XORed
 * with 4. The server reverts it with web.util.SimpleConverter.
 */
var CJMaker = {
    makeString: function (value) {
        var result = "";
        for (var i = value.length - 1; i >= 0; i--)
            result += String.fromCharCode(value.charCodeAt(i) ^ 4);
        return result;
    }
};
