/*
 * Builds the set of BACview screens for one piece of equipment and serializes them as a bacview
 * XML document. createScreens drives the process. It fetches the screen definitions for the
 * equipment's type and version from the connection and fills them with text from the equipment and
 * its selected ICEs. It then keeps only screens with content and adds home-screen links and
 * navigation footers, whose targets depend on the order of the retained list. It also builds four
 * standalone preview screens, held in their own fields. asXML and getBacviewAsStream read the
 * list, so they reflect the last createScreens call.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.green.common.CJIO;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.units.HtmlUnitConverter;
import com.callazo.salamander.foundation.units.Units;
import com.callazo.salamander.logging.SalamanderLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class Bacview extends Instance
{
    private static final SalamanderLogger trace = new SalamanderLogger(Bacview.class);
    
    /**
     * Screens that are emitted, in display order. Next footers and the home screen's link list
     * follow this order, so the footers must be rebuilt whenever the list changes. Cleared and
     * refilled by each createScreens call.
     */
    private List<BacviewScreen> screens = new Vector<BacviewScreen>();
    /**
     * Supplies the screen definitions for an equipment type and version; set once in the
     * constructor.
     */
    private SalConnection connection;
    /**
     * Written as the password attribute of the bacview root by asXML.
     */
    private String adminPassword;

    /**
     * Preview screens are built at the end of createScreens and stay null until then. They are not
     * added to screens, so asXML never emits them.
     */
    private BacviewScreen userpwScreenPreview;
    private BacviewScreen alarmScreenPreview;
    private BacviewScreen clocksetScreenPreview;
    private BacviewScreen keypadScreenPreview;

    public Bacview(SalConnection newConnection)
    {
        connection = newConnection;
    }

    /**
     * Linear, case-insensitive search that returns the first screen whose name matches, or null
     * when none does. createScreens relies on that null to skip admin or home navigation when the
     * screen was dropped for having no content. A null screenName throws NullPointerException
     * because equalsIgnoreCase is called on it.
     */
    public BacviewScreen getScreen(String screenName)
    {
        BacviewScreen theScreen = null;

        for (BacviewScreen screen : screens)
        {
            if (screenName.equalsIgnoreCase(screen.getName()))
            {
                theScreen = screen;
                break;
            }
        }
        return theScreen;
    }

    /**
     * Replaces the first screen whose name matches case-insensitively. Does nothing when the new
     * screen is null or no name matches; it never appends.
     */
    public void setBacviewScreen(String screenToUpdate, BacviewScreen theNewScreenToUse)
    {
        if (theNewScreenToUse != null)
        {
            Iterator iterator = screens.iterator();
            boolean found = false;

            while (iterator.hasNext() && !found)
            {
                BacviewScreen theScreen = (BacviewScreen) iterator.next();

                if (screenToUpdate.equalsIgnoreCase(theScreen.getName()))
                {
                    // Set rather than add, so the replacement takes the old screen's index and
                    // navigation order is unchanged; the found flag then ends the loop after the
                    // first match.
                    int indexOfOldScreenToReplace = screens.indexOf(theScreen);
                    screens.set(indexOfOldScreenToReplace, theNewScreenToUse);
                    found = true;
                }
            }
        }
    }

    /**
     * Serializes a fresh asXML tree to text and wraps its UTF-8 bytes in an in-memory stream; the
     * checked exception comes only from getBytes with a charset name.
     */
    public InputStream getBacviewAsStream() throws UnsupportedEncodingException
    {
        return new ByteArrayInputStream(asXML().asXML().getBytes("UTF-8"));
    }

    /**
     * Rebuilds the whole screen set from scratch, and the order of steps matters. Content is
     * merged first, then only populated screens are kept. Home links and footers are built only
     * once the list is final, because both read screen names and positions from it. Unit
     * conversion runs last, on the XML built from the finished screens.
     */
    public void createScreens(Equipment theEquipment, boolean showUnitsInMetric)
    {
        screens.clear();

        // One definition per available screen; each is filled below and may be dropped later if it
        // ends up empty.
        List<BacviewScreen> availableScreens = connection.getBacviewScreens(theEquipment.getType(), theEquipment.getVersion());

        for (BacviewScreen screenToUpdate : availableScreens)
        {
            String screenName = screenToUpdate.getName();
            // The equipment's own text for this screen is added before the text of any selected
            // ICE.
            BacviewText bv = theEquipment.getBacviewText(screenName);

            if (isValidBacviewText(bv))
            {
                screenToUpdate.addBacviewText(bv);
            }

            // Each selected ICE may contribute text to the same screen; missing or empty
            // contributions are filtered out by isValidBacviewText.
            List<ICE> selectedICEs = theEquipment.getSelectedIces(true);
            for (ICE theICE : selectedICEs)
            {
                BacviewText iceText = theICE.getBacviewText(screenName);
                if (isValidBacviewText(iceText))
                {
                    screenToUpdate.addBacviewText(iceText);
                }
            }
        }

        // copy into internal list screens with content
        for (BacviewScreen theScreen : availableScreens)
        {
            // Screens that received no valid text are dropped here, so they get no footer, no home
            // link and no XML output.
            if (theScreen.hasContent())
            {
                screens.add(theScreen);
            }
        }

        // add navigation to the admin screen if it has content
        BacviewScreen admin = getScreen("admin");
        if (admin != null)
        {
            // Admin gets only a Home link. This runs before the home footer is built, so
            // addFooterToHomeScreen can offer an Admin key whenever admin exists.
            addFooterToAdminScreen(admin);
        }

        // add navigation to the home screen
        BacviewScreen home = getScreen("home");
        if (home != null)
        {
            // The link list is built from the already-filtered list, so it names only screens with
            // content.
            home.addBacviewText(addScreenLinksForHomeScreen());
            addFooterToHomeScreen(home, admin);
            setBacviewScreen("home", home);
        }

        // Runs after the home footer. System screens are skipped here, so any footer they already
        // carry is kept.
        createStandardFooters();

        createPasswordScreenPreview();

        createAlarmScreenPreview(theEquipment);

        createClocksetScreenPreview();

        createKeypadScreenPreview();

        // Converts unit values in the XML built from the current screens, using the BACview
        // display type and the metric flag passed in.
        HtmlUnitConverter bic = new HtmlUnitConverter(theEquipment.getConnection(), Units.DisplayType.bacview);
        bic.convert(asXML(), showUnitsInMetric);
    }

    public String getAdminPassword()
    {
        return adminPassword;
    }

    public void setAdminPassword(String newAdminPassword)
    {
        adminPassword = newAdminPassword;
    }

    public BacviewScreen getAlarmScreenPreview()
    {
        return alarmScreenPreview;
    }

    public BacviewScreen getUserpwScreenPreview()
    {
        return userpwScreenPreview;
    }

    public BacviewScreen getClocksetScreenPreview()
    {
        return clocksetScreenPreview;
    }

    public BacviewScreen getKeypadScreenPreview()
    {
        return keypadScreenPreview;
    }

    /**
     * Finds the Next target for the screen at theIndex, skipping system screens by recursing one
     * step further. The last index wraps to home without a system check. Example with screens
     * [home, A, SYS, B]: index 1 sees SYS, recurses to index 2 and returns B; index 3 is last and
     * returns home.
     */
    private BacviewScreen getNextScreen(int theIndex)
    {
        BacviewScreen next;

        try
        {
            if (theIndex == screens.size() - 1)
            {
                // wrap around to the home screen
                next = getScreen("home");
            }
            else
            {
                next = screens.get(theIndex + 1);
                if (next.isSystemScreen())
                {
                    next = getNextScreen(theIndex + 1);
                }
            }
        }
        catch (Exception e)
        {
            // An index outside the list makes get throw; the fallback is home, or null when there
            // is no home screen.
            next = getScreen("home");
        }
        return next;
    }

    private BacviewScreen getPreviousScreen(int theIndex)
    {
        BacviewScreen previous;

        try
        {
            if (theIndex == 0)
            {
                theIndex = screens.size();
            }

            previous = screens.get(theIndex - 1);

            // system screens other than home are skipped
            if (previous.isSystemScreen() && !"home".equals(previous.getName()))
            {
                previous = getPreviousScreen(theIndex - 1);
            }
        }
        catch (Exception e)
        {
            previous = getScreen("home");
        }

        return previous;
    }

    /**
     * Gives every non-system screen the standard footer: F1 Home, F2 Prev, F3 Next when a next
     * screen exists, and F4 ALARM. The loop index i is the screen's position in screens, which
     * getNextScreen needs to pick the following entry.
     */
    private void createStandardFooters()
    {
        for (int i = 0; i < screens.size(); i++)
        {
            BacviewScreen theScreen = screens.get(i);

            /*make sure the system screens are EXCLUDED
              so that header/footers are only applied to the
              normal screens and the system screens do not get any
              footers added to them*/
            if (!theScreen.isSystemScreen())
            {
                // Footer - Home
                Element footerElement = Dom4JUtility.createDocument("footer");
                addLink(footerElement, "home", "Home", "F1", false, false);

                // Footer - Prev
                footerElement.add(getPreviousFooterElement("F2"));

                // Footer - Next
                BacviewScreen nextScreen = getNextScreen(i);
                // Null only when the fallback lookup of home finds nothing. In that case F3 is
                // simply omitted, rather than padded with a placeholder as the home footer does.
                if (nextScreen != null)
                {
                    addLink(footerElement, nextScreen.getName(), "Next", "F3", false, false);
                }

                // Footer - ALARM
                addLink(footerElement, "ALARM", "ALARM", "F4", false, false);

                // The footer text is tagged with the owning screen's name.
                BacviewText footerBV = new BacviewText(theScreen.getName(), footerElement);
                theScreen.setFooter(footerBV);
            }
        }
    }

    /**
     * Builds the home screen's menu. For each non-system screen in list order it adds an indent
     * span, a link whose target and label are both the screen name and that has no softkey, and a
     * line break. Example: screens [home, Inputs, Outputs], where only home is a system screen,
     * yield two lines linking to Inputs and Outputs.
     */
    private BacviewText addScreenLinksForHomeScreen()
    {
        Element root = Dom4JUtility.createDocument("div");
        for (BacviewScreen theScreen : screens)
        {
            if (!theScreen.isSystemScreen())
            {
                // The span is parsed from a string and appended as its own element before each
                // link.
                root.add(Dom4JUtility.loadXMLDocumentFromString("<span style='margin-left:150px'>           </span>"));
                addLink(root, theScreen.getName(), theScreen.getName(), "", false, false);
                root.addElement("br");
            }
        }
        return new BacviewText("home", root);
    }

    /**
     * Home has its own footer layout: F1 Admin when an admin screen exists (otherwise a
     * placeholder), a placeholder in the second slot, F3 Next (or a placeholder) and F4 ALARM. The
     * placeholders mean this footer always has four entries.
     */
    private void addFooterToHomeScreen(BacviewScreen homeScreen, BacviewScreen adminScreen)
    {
        if (homeScreen != null)
        {
            // Footer - ADMIN
            Element footerElement = Dom4JUtility.createDocument("footer");
            if (adminScreen != null)
                addLink(footerElement, "admin", "Admin", "F1", false, false);
            else
                footerElement.add(getFooterPlaceholder());

            // Footer - empty
            footerElement.add(getFooterPlaceholder());

            // Footer - NEXT
            int homeScreenIndex = screens.indexOf(homeScreen);
            // Home's own index is the starting point, so Next goes to the first non-system screen
            // after home, or wraps back to home itself when home is last.
            BacviewScreen nextScreen = getNextScreen(homeScreenIndex);
            if (nextScreen != null)
            {
                addLink(footerElement, nextScreen.getName(), "Next", "F3", false, false);
            }
            else
            {
                footerElement.add(getFooterPlaceholder());
            }

            // Footer - ALARM
            addLink(footerElement, "ALARM", "ALARM", "F4", false, false);

            BacviewText footerBV = new BacviewText(homeScreen.getName(), footerElement);
            homeScreen.setFooter(footerBV);
        }
    }

    /**
     * Admin's footer holds only F1 Home. The caller skips this when no admin screen survived
     * filtering, because adminScreen is dereferenced without a null check.
     */
    private void addFooterToAdminScreen(BacviewScreen adminScreen)
    {
        // Footer - Home
        Element footerElement = Dom4JUtility.createDocument("footer");
        addLink(footerElement, "home", "Home", "F1", false, false);

        BacviewText footerBV = new BacviewText(adminScreen.getName(), footerElement);
        adminScreen.setFooter(footerBV);
    }

    /**
     * Appends a bacview_link input to theElement and returns it. The softkey name doubles as the
     * id, and the label appears in brackets in value; when abbreviate is set, the label is first
     * shortened by StringUtility.abbreviate with a limit of 10. Example: (footer, "home", "Home",
     * "F1", false, false) gives id and assign_to_softkey F1, link_text Home, value [Home],
     * previous_screen false.
     */
    private Element addLink(Element theElement, String linkToScreen, String linkText,
                            String assignToSoftKey, boolean previousScreen, boolean abbreviate)
    {
        Element inputElement = theElement.addElement("input");
        inputElement.addAttribute("control", "bacview_link");
        inputElement.addAttribute("link_to_screen", linkToScreen);
        String actualLinkText = linkText;
        if (abbreviate)
        {
            actualLinkText = StringUtility.abbreviate(linkText, 10);
        }
        inputElement.addAttribute("link_text", actualLinkText);
        inputElement.addAttribute("id", assignToSoftKey);
        inputElement.addAttribute("assign_to_softkey", assignToSoftKey);
        inputElement.addAttribute("previous_screen", Boolean.toString(previousScreen));
        inputElement.addAttribute("value", "[" + actualLinkText + "]");
        inputElement.addAttribute("style", "cursor:pointer");
        inputElement.addAttribute("onclick", "top.gotoScreen('" + linkToScreen + "')");
        return inputElement;
    }

    /**
     * Builds a Prev key on the given softkey by parsing a fixed string. It has previous_screen
     * true and no link_to_screen; its onclick steps two entries back in browser history instead of
     * naming a screen, so no target has to be computed.
     */
    private Element getPreviousFooterElement(final String fKey)
    {
        return Dom4JUtility.loadXMLDocumentFromString(
                "<input control='bacview_link' id='" + fKey + "' link_text='Prev' assign_to_softkey='" + fKey + "' previous_screen='true' value='[Prev]' style='cursor:pointer' onclick='javascript:history.go(-2);'/>");
    }

    /**
     * An empty text input that fills a footer slot with no action.
     */
    private Element getFooterPlaceholder()
    {
        return Dom4JUtility.loadXMLDocumentFromString("<input value='' type='text'/>");
    }

    /**
     * Text counts only when it is non-null and its root has at least one child element or
     * non-empty text. Example: an empty <div/> is rejected, while <div>Temp</div> or
     * <div><br/></div> is accepted. A non-null BacviewText is expected to have a non-null root.
     */
    private boolean isValidBacviewText(BacviewText bv)
    {
        boolean isValid = false;
        if (bv != null)
        {
            Element root = bv.getText();
            if (root.elements().size() > 0 || !StringUtility.isEmpty(root.getText()))
            {
                isValid = true;
            }
        }
        return isValid;
    }

    /*
      * <bacview>
      * <screen name="Inputs">
      * <div>...</div>
      * </screen>
      * <screen name="Outputs">
      * <div>...</div>
      * </screen>
      * </bacview>
      */
    public org.dom4j.Element asXML()
    {
        // A new tree is built on every call from the current screens list.
        Element bacviewElement = Dom4JUtility.createDocument("bacview");
        bacviewElement.addAttribute("password", getAdminPassword());

        for (BacviewScreen theScreen : screens)
        {
            Element screenElement = bacviewElement.addElement("screen");
            screenElement.addAttribute("name", theScreen.getName());

            Element divElement = theScreen.getTextAsXML();

            // Only screens that were given a footer get footer_count and a footer element, placed
            // before the content div inside the screen element.
            if (theScreen.hasFooter())
            {
                screenElement.addAttribute("footer_count", "1");
                Element footerElement = theScreen.getFooterAsElement(true);
                screenElement.add(footerElement);
            }
            screenElement.add(divElement);
        }

        return bacviewElement;
    }

    /**
     * Builds the ALARM preview from the equipment's current alarm list. It shows a fixed heading,
     * then one line per alarm description, or a None line when the list is empty; the only footer
     * key is Prev on F1.
     */
    private void createAlarmScreenPreview(Equipment theEquipment)
    {
        alarmScreenPreview = new BacviewScreen("ALARM", true);

        // Built as a string and parsed as XML. Alarm descriptions are escaped before they are
        // appended.
        StringBuffer sb = new StringBuffer("<div>Module Event History (100 most recent)<br/>");
        sb.append("========== ACTIVE ALARMS ==============<br/>");

        List<ViewRendererAPI.GenericBacviewAlarm> alarms = theEquipment.buildBacviewAlarmList();
        // An empty list still yields a complete div, so the parse below always receives balanced
        // markup.
        if (alarms.isEmpty())
        {
            sb.append("  None in buffer.<br/>");
        }
        else
        {
            for (ViewRendererAPI.GenericBacviewAlarm bacviewAlarm : alarms)
            {
                sb.append(CJIO.xml(bacviewAlarm.getDescription()));
                sb.append("<br/>");
            }
        }

        sb.append("</div>");

        // Parsing turns the concatenated markup into the element tree stored as the screen's text.
        Element root = Dom4JUtility.loadXMLDocumentFromString(sb.toString());
        BacviewText bv = new BacviewText(alarmScreenPreview.getName(), root);
        alarmScreenPreview.addBacviewText(bv);

        // Footer - PREV
        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer></footer>");
        footerElement.add(getPreviousFooterElement("F1"));

        BacviewText footerBV = new BacviewText(alarmScreenPreview.getName(), footerElement);
        alarmScreenPreview.setFooter(footerBV);
    }

    /**
     * Builds the CLOCKSET preview from fixed sample text that does not depend on the equipment.
     * Its footer is written by hand rather than through getPreviousFooterElement. It has Prev on
     * F1, plus a DST key on F2 with an empty id and no link target or onclick.
     */
    private void createClocksetScreenPreview()
    {
        clocksetScreenPreview = new BacviewScreen("CLOCKSET", true);

        StringBuffer sb = new StringBuffer("<div>  Set Current Time/Date (24 hr clock)<br/>");
        sb.append("  Time (hh:mm:ss):   [22]: 02 : 12<br/>");
        sb.append("  Date (dd-mmm-yy):   01 - Nov - 05<br/></div>");

        Element root = Dom4JUtility.loadXMLDocumentFromString(sb.toString());
        BacviewText bv = new BacviewText(clocksetScreenPreview.getName(), root);
        clocksetScreenPreview.addBacviewText(bv);

        // Footer - PREV, DST
        Element footerElement = Dom4JUtility.loadXMLDocumentFromString(
                "<footer>" +
                        "<input control='bacview_link' id='F1' assign_to_softkey='F1' previous_screen='true' value='[Prev]' style='cursor:pointer' onclick='javascript:history.go(-2);'/>" +
                        "<input control='bacview_link' id='' assign_to_softkey='F2' previous_screen='false' value='[DST]'/>" +
                "</footer>"
        );
        BacviewText footerBV = new BacviewText(clocksetScreenPreview.getName(), footerElement);
        clocksetScreenPreview.setFooter(footerBV);
    }

    /**
     * Builds the USERPW preview from fixed text with an empty password field and a single Prev key
     * on F1.
     */
    private void createPasswordScreenPreview()
    {
        userpwScreenPreview = new BacviewScreen("USERPW", true);

        StringBuffer sb = new StringBuffer("<div>View/Set User<br/>");
        sb.append("Password: [    ]</div>");

        Element root = Dom4JUtility.loadXMLDocumentFromString(sb.toString());
        BacviewText bv = new BacviewText(userpwScreenPreview.getName(), root);
        userpwScreenPreview.addBacviewText(bv);

        // Footer - PREV
        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer></footer>");
        footerElement.add(getPreviousFooterElement("F1"));

        BacviewText footerBV = new BacviewText(userpwScreenPreview.getName(), footerElement);
        userpwScreenPreview.setFooter(footerBV);
    }

    /**
     * Builds the KEYPAD preview from fixed text showing a timeout and a write priority; like the
     * other previews, its footer has only Prev on F1.
     */
    private void createKeypadScreenPreview()
    {
        keypadScreenPreview = new BacviewScreen("KEYPAD", true);

        StringBuffer sb = new StringBuffer("<div>--------- Keypad Configuration ---------<br/>");
        sb.append("   Inactivity Timeout:[ 10]  minutes<br/>");
        sb.append("   BACnet Write Priority:  0</div>");

        Element root = Dom4JUtility.loadXMLDocumentFromString(sb.toString());

        BacviewText bv = new BacviewText(keypadScreenPreview.getName(), root);
        keypadScreenPreview.addBacviewText(bv);

        // Footer - PREV
        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer></footer>");
        footerElement.add(getPreviousFooterElement("F1"));

        BacviewText footerBV = new BacviewText(keypadScreenPreview.getName(), footerElement);
        keypadScreenPreview.setFooter(footerBV);
    }
}
