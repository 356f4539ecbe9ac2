/*
 * Browser side of the pages (main.jsp and the pages it shows): what the tags and the servlets'
 * scripts call on the page and on the main window.
 *  - MessageRealm: message bundles to MsgServlet; a reply's script (CDATAROOT) runs in the page,
 *    its tree nodes (TREE/TREENODE) go to their Tree.
 *  - Tree: the navigation tree of a tree tag (nodes from TreeUpdateRegistrant).
 *  - Pb / PrimitiveBase and the pN, pS, ... constructors: the values a page shows, kept current by
 *    PRIMITIVE_UPDATE; updateWidgetTextInput fills the controls of the tag templates.
 *  - The main window (main.jsp): the location frame, the action tabs (DisplayActionSet ...
 *    DisplayFacet from ActionSetServlet), popup texts, frameManager.
 */

/* ---- the main window and this page's session ---- */

var main = (window.top && window.top.cjMain) ? window.top : window;
var frameManager = main.cjFrameManager || {
    setActionButtonState: function () {}, setActBusy: function () {}, postComplete: function () {},
    postInvalid: function () {}, locationReloaded: function () {}, locationDeleted: function () {},
    performLogout: function () {}, actionFrameResize: function () {}
};

function cjWbs()
{
    var m = /[?&]wbs=(-?\d+)/.exec(window.location.search);
    return m ? m[1] : main.wBrowserSession;
}

function cjPost(url, body, type, done)
{
    var x = new XMLHttpRequest();
    x.open("POST", url, true);
    x.setRequestHeader("Content-Type", type);
    x.onload = function () { done(x); };
    x.send(body);
}

function cjGet(url, done)
{
    var x = new XMLHttpRequest();
    x.open("GET", url, true);
    x.onload = function () { done(x); };
    x.send();
}

/** Runs the scripts of a servlet's HTML answer (or a plain script answer) in this page. */
function cjRunAnswer(text)
{
    var scripts = text.match(/<SCRIPT[^>]*>[\s\S]*?<\/SCRIPT>/gi);
    if (scripts == null)
        scripts = [text];
    for (var i = 0; i < scripts.length; i++)
        window.eval(scripts[i].replace(/^<SCRIPT[^>]*>/i, "").replace(/<\/SCRIPT>$/i, ""));
}

function cjXml(s)
{
    return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/"/g, "&quot;");
}

/* ---- message realms ---- */

function MessageRealm(id, count, wbs, pullInterval, initialSeqNum)
{
    this.id = id;
    this.count = count;
    this.wbs = wbs;
    this.seq = initialSeqNum || 0;
    MessageRealm.realms[id] = this;
}
MessageRealm.realms = {};
MessageRealm.closeByFunctionId = function () {};

/** Sends one message with the given body to a registrant of this realm; done() after its answer ran
 *  (with the answer's message bodies). type: the message type, "request" unless given ("xvaluequery": a CJX query). */
MessageRealm.prototype.send = function (consumerId, body, done, type)
{
    this.seq++;
    var bundle = "<MESSAGES realmId=\"" + this.id + "\" channelId=\"1\"><MESSAGE messageTypeId=\"" + (type || "request") + "\" consumerId=\""
        + consumerId + "\" messageId=\"" + this.seq + "\" form=\"xml\" priority=\"1\" seqnum=\"" + this.seq + "\"><BODY>"
        + body + "</BODY></MESSAGE></MESSAGES>";
    cjPost("/_common/servlet/lvl5/msg?wbs=" + this.wbs, bundle, "text/xml; charset=UTF-8", function (x) {
        var doc = x.responseXML;
        var bodies = [];
        if (doc != null) {
            bodies = doc.getElementsByTagName("BODY");
            for (var i = 0; i < bodies.length; i++)
                for (var c = bodies[i].firstChild; c != null; c = c.nextSibling) {
                    if (c.nodeName == "CDATAROOT")
                        window.eval(c.textContent);
                    else if (c.nodeName == "TREE")
                        Tree.receive(c);
                }
        }
        if (done)
            done(bodies);
    });
};

/* ---- the navigation tree ---- */

function Tree(id, realm, category)
{
    this.id = id;
    this.realm = realm;
    this.contents = [];
    this.nodes = {};
    this.selected = null;
    Tree.trees[id] = this;
}
Tree.trees = {};

/** Places the tree where the tag's script stands. */
Tree.prototype.aet = function (parent)
{
    this.element = document.createElement("ul");
    this.element.className = "tree";
    var here = document.currentScript;
    if (here != null)
        here.parentNode.insertBefore(this.element, here);
    else
        parent.appendChild(this.element);
};
Tree.prototype.appendElementTo = Tree.prototype.aet;
Tree.prototype.addContent = function (content) { this.contents.push(content); };
Tree.prototype.setViewable = function (viewable) { this.viewable = viewable; };
Tree.prototype.setMultiSelect = function () {};
Tree.prototype.setSelectSiblingsOnly = function () {};
/* what a node shows (tree content tags): its icon and its name */
function IconContent(name, description, style) { this.name = name; }
function TextContent(name, description, style) { this.name = name; }
function NotifyContent(name, description, style, notify) { this.name = name; }

Tree.prototype.init = function () { this.request(""); };
Tree.prototype.request = function (nodes) { this.realm.send("TreeUpdateRegistrant", "<TREE>" + nodes + "</TREE>"); };

Tree.receive = function (treeElement)
{
    var nodes = treeElement.getElementsByTagName("TREENODE");
    for (var i = 0; i < nodes.length; i++) {
        var tree = Tree.trees[nodes[i].getAttribute("treeid")];
        if (tree)
            tree.update(nodes[i]);
    }
};

Tree.prototype.update = function (n)
{
    var action = n.getAttribute("action"), id = n.getAttribute("id");
    var item = this.nodes[id];
    if (action == "delete") {
        if (item)
            item.li.parentNode.removeChild(item.li);
        delete this.nodes[id];
        return;
    }
    if (action == "add" && !item) {
        item = this.nodes[id] = { id: id, li: document.createElement("li") };
        item.toggle = document.createElement("span");
        item.toggle.className = "toggle";
        item.icon = document.createElement("img");
        item.label = document.createElement("a");
        item.label.href = "#";
        item.children = document.createElement("ul");
        item.li.appendChild(item.toggle);
        item.li.appendChild(item.icon);
        item.li.appendChild(item.label);
        item.li.appendChild(item.children);
        var tree = this;
        item.label.onclick = function () { tree.select(item, true); return false; };
        item.toggle.onclick = function () { tree.expand(item); };
        var parent = this.nodes[n.getAttribute("parentid")];
        (parent ? parent.children : this.element).appendChild(item.li);
    }
    if (!item)
        return;
    if (n.getAttribute("haschildren") != null)
        item.hasChildren = n.getAttribute("haschildren") == "true";
    item.toggle.textContent = item.hasChildren ? (item.children.childNodes.length ? "\u25BE " : "\u25B8 ") : "\u00A0\u00A0";
    var parentItem = this.nodes[n.getAttribute("parentid")];
    if (parentItem && action == "add")
        parentItem.toggle.textContent = "\u25BE ";
    var contents = n.getElementsByTagName("CONTENT");
    for (var i = 0; i < contents.length; i++) {
        var key = contents[i].getAttribute("key"), value = contents[i].getAttribute("value");
        if (key == "icon") {
            item.icon.style.display = value ? "" : "none";
            if (value)
                item.icon.src = value;
        } else if (key == "name")
            item.label.textContent = value;
        else if (key == "navpath")
            item.navpath = value;
    }
    if (action == "select")
        this.select(item, false);
};

Tree.prototype.expand = function (item)
{
    if (!item.requested) {
        item.requested = true;
        this.request("<TREENODE action=\"reqchildren\" treeid=\"" + this.id + "\" parent=\"" + item.id + "\"/>");
    } else
        item.children.style.display = item.children.style.display == "none" ? "" : "none";
};

/** Marks the node (its tree's selection and the last of all trees); a click on it also shows its location in the main window. */
Tree.prototype.select = function (item, navigate)
{
    if (this.selected)
        this.selected.label.className = "";
    this.selected = Tree.selected = item;
    item.label.className = "selected";
    if (navigate && item.navpath && main.navigate)
        main.navigate(item.navpath);
};

/* ---- primitives and controls ---- */

var Pb = {
    all: {},
    find: function (id) { return Pb.all[id] || Pb.make(id, null); },
    make: function (id, value, writable) {
        var p = Pb.all[id] || (Pb.all[id] = { id: id, listeners: [] });
        p.value = value;
        p.writable = writable;
        p.setMasterValue = function (v) {
            this.value = v;
            for (var i = 0; i < this.listeners.length; i++)
                this.listeners[i](v);
        };
        p.ev = p.evn = function () { return this.value; };
        p.setPageLocal = p.setDependent = p.addExtendedPrim = function () {};
        return p;
    }
};
var PrimitiveBase = {
    findPrimitive: Pb.find,
    clearChangedFlag: function () {},
    markInvalidFlag: function () {},
    setPrimitiveMasterValue: function (id, value) { Pb.find(id).setMasterValue(value); }
};
/* constructors of the primitives the code builder writes: id, writable, value, ... */
function pN(id, writable, value) { return Pb.make(id, value, writable); }
var pS = pN, pBl = pN, pBS = pN, pD = pN, pE = pN, pBOID = pN, pOS = pN, pT = pN, pDT = pN;
var PrimitiveNumber = pN, PrimitiveCharStr = pN, PrimitiveBoolean = pN, PrimitiveEnum = pN;
var ControlBase = { notifyPostUpdates: function () {} };
var PrimitiveRequestManager = { registrationComplete: function () {} };
/* a set definition (the choices of a droplist): its id and its keys and texts (a KeyValueArray: key, text, key, text ...) */
function pSD(id, editable, elements) { pSD.all[id] = elements; }
pSD.all = {};
function KeyValueArray() { this.pairs = Array.prototype.slice.call(arguments); }
function updateFinished() {}

/** The error a tag writes for a value it cannot show (JavaScriptCodeBuilder.invalidValueError). */
var CJException = { InvalidValue: function (message) { this.message = message; } };

/** A control of a value that can be written: an input showing the primitive, writing what is entered. */
function cjControl(controlId, primId, inputType)
{
    var input = document.createElement("input");
    input.id = controlId;
    input.type = inputType || "text";
    var here = document.currentScript;
    here.parentNode.insertBefore(input, here);
    var prim = Pb.find(primId);
    var show = function (value) { input.value = value == null ? "" : value; };
    show(prim.value);
    prim.listeners.push(show);
    input.onchange = function () { cjSubmit(window.pageRealm, primId, input.value); };
}

/** A choice of a value that can be written: a select of its set definition's texts showing the primitive, writing the key chosen. */
function cjChoice(controlId, primId, setDefId)
{
    var select = document.createElement("select");
    select.id = controlId;
    var pairs = pSD.all[setDefId].pairs;
    for (var i = 0; i + 1 < pairs.length; i += 2)
        select.add(new Option(pairs[i + 1], pairs[i]));
    var here = document.currentScript;
    here.parentNode.insertBefore(select, here);
    var prim = Pb.find(primId);
    var show = function (value) { select.value = value == null ? "" : value; };
    show(prim.value);
    prim.listeners.push(show);
    select.onchange = function () { cjSubmit(window.pageRealm, primId, select.value); };
}

/** A control of the tag templates shows the display text of its value. */
function updateWidgetTextInput(primId, controlId, value, display, input)
{
    var control = document.getElementById(controlId);
    if (control == null)
        return;
    if (input)
        control.value = display;
    else
        control.textContent = display;
}

/** A droplist's value changed (DroplistUpdater): a choice shows its primitive's new value, a text its display text. */
function updateDroplist(primId, controlId, value, display, convertible)
{
    if (convertible)
        Pb.find(primId).setMasterValue(value);
    else
        updateWidgetTextInput(primId, controlId, value, display, false);
}

/** The page's realm, its values kept current: a PRIMITIVE_UPDATE now (the first) and every few seconds. */
function cjStartUpdates(realm)
{
    var first = " firstUpdate=\"true\"";
    var update = function () {
        realm.send("PrimitiveRegistrant", "<PRIMITIVE_UPDATE" + first + "/>", function () { window.setTimeout(update, 3000); });
        first = "";
    };
    update();
}

/** Writes a control's new value (PRIMITIVE_SUBMIT) and commits it. */
function cjSubmit(realm, primId, value)
{
    realm.send("PrimitiveRegistrant", "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"" + cjXml(primId) + "\">"
        + cjXml(value) + "</P></PRIMITIVE_SUBMIT>");
}

/* ---- action tabs (ActionSetServlet) ---- */

function DisplayActionSet(id)
{
    this.id = id;
    this.actions = Array.prototype.slice.call(arguments, 1).filter(function (a) { return a != null; });
}
function DisplayAction(name, sort, name2, displayName, defaultCategory, uri, disabled)
{
    this.name = name;
    this.displayName = displayName;
    this.uri = uri;
    this.disabled = disabled;
    this.categories = Array.prototype.slice.call(arguments, 7).filter(function (c) { return c != null; });
}
function DisplayActionCategory(name, displayName, defaultInstance, uri, disabled, aip, aps)
{
    this.name = name;
    this.displayName = displayName;
    this.uri = uri;
    this.disabled = disabled;
    this.instances = Array.prototype.slice.call(arguments, 7).filter(function (i) { return i != null; });
}
function DisplayActionInstance(name, displayName, defaultFacet, uri, disabled)
{
    this.name = name;
    this.displayName = displayName;
    this.uri = uri;
    this.disabled = disabled;
    this.facets = Array.prototype.slice.call(arguments, 5);
}
function DisplayFacet(name, uri, disabled, displayName)
{
    this.name = name;
    this.uri = uri;
    this.disabled = disabled;
    this.displayName = displayName;
}
