/*
 * Maps view classes to the MenuFacility that serves them and hands out the facility for a view or
 * view class, repopulating its menus from the shared UI cache on each request. Facilities are
 * built once in the constructor and are registered only for view types ViewLibrarian reports as
 * supported; one facility can serve several classes. Until prime supplies the cache, facilities
 * are returned without populateMenus being run.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.userinterface.TouchViewMenuFacility;

import java.util.HashMap;

/**
 * This central class is used to return the appropriate MenuFacility based on the active View.
 * Either a View instance is supplied and its required class is looked up, or a view class is supplied
 * directly, which is used when there is no active View.
 */
public class MenusDirector {

  /**
   * HashMap lookup matches the exact class, so a subclass of a registered class is found only if
   * it is registered itself.
   */
  private HashMap<Class, MenuFacility> menuMap = new HashMap<Class, MenuFacility>();
  private SharedUICache sharedUICache;
  private Artist artist;

  public MenusDirector(final ActionsDirector actionsDirector, ViewLibrarian viewLibrarian, InternationalizationLord internationalizationLord, Artist artist,
                       final MostRecentlyUsedListManager recentlyUsedListManager) {
    // artist must be set before initMenuFacilities, which passes it to each facility it builds.
    // The language is read once here and handed to each facility.
    this.artist = artist;
    initMenuFacilities(actionsDirector, viewLibrarian, internationalizationLord.getCurrentApplicationLanguageInfo(), recentlyUsedListManager);
  }


  public void prime(SharedUICache sharedUICache) {
    this.sharedUICache = sharedUICache;
  }

  /*
    Registers a MenuFacility for each supported view class.
  */
  private void initMenuFacilities(final ActionsDirector actions, ViewLibrarian viewLibrarian, final LanguageInfo languageInfo, final MostRecentlyUsedListManager recentlyUsedListManager) {

    /*
    * Graphic Editor menu
    */
    if (viewLibrarian.isViewSupported(GraphicView.class)) {
      GraphicMenuFacility graphicMenuFacility = new GraphicMenuFacility(actions, languageInfo, artist, recentlyUsedListManager);
      menuMap.put(GraphicView.class, graphicMenuFacility);
    }

    /*
     * Bacview menu
     */
    BacviewMenuFacility bacviewMenuFacility = new BacviewMenuFacility(actions, languageInfo, artist, recentlyUsedListManager);
    // A single Bacview facility serves both Bacview view classes, so menu state set for one is
    // seen by the other. It is constructed even when neither class is supported.
    if (viewLibrarian.isViewSupported(BacviewView2.class)) {
      menuMap.put(BacviewView2.class, bacviewMenuFacility);
    }
    if (viewLibrarian.isViewSupported(BacviewView1.class)) {
      menuMap.put(BacviewView1.class, bacviewMenuFacility);
    }

    /*
     * IVu Graphic Editor menu
     */
    IVuGraphicMenuFacility iVuGraphicMenuFacility = new IVuGraphicMenuFacility(actions, languageInfo, artist, recentlyUsedListManager);
    if (viewLibrarian.isViewSupported(ExpressAreaView.class)) {
      menuMap.put(ExpressAreaView.class, iVuGraphicMenuFacility);
    }

    /*
     * TouchView menu
     */
    if (viewLibrarian.isTouchViewTypeSupported()) {
      TouchViewMenuFacility touchViewMenuFacility = new TouchViewMenuFacility(actions, languageInfo, artist, recentlyUsedListManager);
      // Both TouchView adapter classes share this facility instance.
      menuMap.put(EquipmentTouchViewAdapter.class, touchViewMenuFacility);
      menuMap.put(SystemTouchViewAdapter.class, touchViewMenuFacility);
    }

  }

  public MenuFacility getMenuFacility(View view) {
    // The lookup key comes from TouchViewAdapter.getRequiredClass rather than from the view's own
    // class, and the view is passed on so context items can be adjusted for it.
    final Class viewClass = TouchViewAdapter.getRequiredClass(view);
    return getMenuFacility(viewClass, view);
  }

  public MenuFacility getMenuFacility(Class viewClass) {
    // With no view, adjustContextVisibleMenuItems receives null, so facility overrides must accept
    // a null view.
    return getMenuFacility(viewClass, null);
  }

  private MenuFacility getMenuFacility(Class viewClass, View view) {
    // A class with no facility, including one skipped because it was unsupported, ends in a
    // RuntimeException naming the class rather than a null return.
    final MenuFacility viewsMenuFacility = menuMap.get(viewClass);

    if (viewsMenuFacility != null) {
      // Once primed, menus are rebuilt on every request, so callers get menus that reflect the
      // cache's current contents.
      if (sharedUICache != null) {
        viewsMenuFacility.populateMenus(sharedUICache);
      }
      viewsMenuFacility.adjustContextVisibleMenuItems(view);
      return viewsMenuFacility;
    } else
      throw new RuntimeException(viewClass.getName() + ",s MenuFacility not found in MenusDirector.getMenuFacility( Class viewClass )!");
  }
}
