/*
 * Keeps the ordered list of view classes this product may author, built once from product
 * capability flags at construction, and turns a requested class into a ready view instance.
 * Construction needs only the control-librarian director and the Spring context; one of the
 * initialize methods must run before any view is built, because buildView and getViewInstance read
 * the directors, language data, format version and template marker that initialize stores.
 * getViewInstance adds a permissions marker to each built view, and getAuthoredViewInstance adds
 * font, undo and authoring setup on top of it.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.foundation.view.specialized.InitForAuthoring;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.viewbuilder.config.ViewBuilderSpringContext;
import com.callazo.viewbuilder.touchview.foundation.view.CustomEquipmentTouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.CustomSystemTouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.PIC6TouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Knows which view types the product supports and builds instances of them
 * through buildView().
 */
public class ViewLibrarian {
    /**
     * Starts as the first entry of viewTypesForProduct when initialize runs; setDefaultViewType
     * can replace it with any class, including one not in the list.
     */
    private Class           defaultViewType;
    /**
     * Order matters: index 0 becomes the default type, and getViewClass and
     * getDefaultViewTypeIndex work by position in this list.
     */
    private List<Class>     viewTypesForProduct     = new ArrayList<Class>();
    private LanguageInfo    languageInfo;
    private LanguageFontRelations   languageFontRelations;
    private StyleDefaultsDirector   styleDefaultsDirector;
    private ViewDirector        viewDirector;
    private ActuatorsDirector   actuatorsDirector;
    private FormatVersion       formatVersion;
    private TemplateMarker      templateMarker;
    /**
     * Source of the touch view adapters and primers, which buildView fetches by bean name instead
     * of constructing.
     */
    private ViewBuilderSpringContext springContext;

    /**
     * Supplies the control librarian handed to views that need authoring setup in
     * getAuthoredViewInstance.
     */
    private ControlLibrarianDirector controlLibrarianDirector;

    /**
     * Read once from the feature flag at construction, so later flag changes do not affect this
     * instance.
     */
    private final boolean supports3_1GraphicsUpgrade;


    public ViewLibrarian(ControlLibrarianDirector controlLibrarianDirector, ViewBuilderSpringContext springContext){
        // Runs before the other fields are set; it reads only static product checks, so that order
        // is harmless.
        determineSupportedViews();
        this.supports3_1GraphicsUpgrade = Feature.Upgrade31Views.isSupported();
        this.controlLibrarianDirector = controlLibrarianDirector;
        this.springContext = springContext;
    }

    /**
     * Short form of initialize: it passes null for the view list, so the list built at
     * construction is kept, and passes the formatVersion field's current value, which is null
     * unless an earlier initialize call set it.
     */
    public void initialize(StyleDefaultsDirector styleDefaultsDirector,
                           LanguageFontRelations languageFontRelations,
                           ActuatorsDirector actuatorsDirector,
                           ViewDirector viewDirector,
                           Marker templateMarker,
                           LanguageInfo languageInfo)
    {
        defaultViewType             = viewTypesForProduct.get(0);
        initialize(styleDefaultsDirector, languageFontRelations,
                   actuatorsDirector, viewDirector, templateMarker,
                   languageInfo, null, formatVersion);
    }

    /**
     * Returns the position of the default type in the supported list, or 0 when the default is not
     * in the list, for example after setDefaultViewType was given an unlisted class.
     */
    public int getDefaultViewTypeIndex() {
        int defaultIdx = 0;
        for (int i=0; i<viewTypesForProduct.size(); i++) {
            if (viewTypesForProduct.get(i).equals(defaultViewType)) {
                defaultIdx = i;
                break;
            }
        }
        return defaultIdx;
    }

    /**
     * Maps the default type to a display name by identity comparison; any class not matched here,
     * such as a type added through initialize, yields the empty string.
     */
    public String getDefaultViewName() {
        String defViewName = "";
        if (defaultViewType == GraphicView.class) {
            defViewName = "Graphic";
        } else if (defaultViewType == BacviewView2.class) {
            defViewName = "BACview2";
        } else if (defaultViewType == BacviewView1.class) {
            defViewName = "BACview1";
        } else if (defaultViewType == ExpressAreaView.class) {
            defViewName = "Express Area";
        } else if (defaultViewType == EquipmentTouchViewAdapter.class) {
            defViewName = "Equipment Touch";
        } else if (defaultViewType == EquipmentTouchPlusViewAdapter.class) {
            defViewName = "Equipment Touch Pus";
        } else if (defaultViewType == SystemTouchViewAdapter.class) {
            defViewName = "System Touch";
        } else if (defaultViewType == SystemTouchPlusViewAdapter.class) {
            defViewName = "System Touch Plus";
        } else if (defaultViewType == CustomTouchViewAdapter.class) {
            defViewName = "Custom Touch";
        } else if (defaultViewType == CustomEquipmentTouchPrimer.class) {
            defViewName = "Custom Equipment Touch";
        } else if (defaultViewType == CustomSystemTouchPrimer.class) {
            defViewName = "Custom System Touch";
        } else if (defaultViewType == PIC6TouchPrimer.class) {
            defViewName = "PIC6";
        }
        return defViewName;
    }

    public void initialize(StyleDefaultsDirector styleDefaultsDirector,
                           LanguageFontRelations languageFontRelations,
                           ActuatorsDirector actuatorsDirector,
                           ViewDirector viewDirector,
                           TemplateMarker templateMarker,
                           LanguageInfo languageInfo,
                           Class<? extends View>[] viewsForProduct,
                           FormatVersion formatVersion)
    {
        this.languageInfo           = languageInfo;
        this.templateMarker         = templateMarker;
        this.languageFontRelations  = languageFontRelations;
        this.styleDefaultsDirector  = styleDefaultsDirector;
        this.actuatorsDirector      = actuatorsDirector;
        this.viewDirector           = viewDirector;
        this.formatVersion          = formatVersion;
        // A non-null array fully replaces the capability-based list, in the array's order; a null
        // array leaves the current list unchanged.
        if (viewsForProduct != null) {
            viewTypesForProduct.clear();
            viewTypesForProduct.addAll(Arrays.asList(viewsForProduct));
        }
        // the first supported type is offered first when a new view is made
        defaultViewType = viewTypesForProduct.get(0);
    }

    public boolean supports3_1GraphicsUpgrade() { return supports3_1GraphicsUpgrade; }

    /**
     * The four classic view types are constructed directly with this librarian and the stored
     * directors; touch adapters come from the Spring context by bean name, and the three primer
     * types return the custom touch view held by the primer bean. Any other class returns null.
     */
    protected View buildView(Class viewClass)
    {
        if (viewClass == GraphicView.class)                 return new GraphicView(this, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, formatVersion);
        if (viewClass == BacviewView2.class)                return new BacviewView2(this, viewDirector, actuatorsDirector, languageInfo, formatVersion);
        if (viewClass == BacviewView1.class)                return new BacviewView1(this, viewDirector, actuatorsDirector, languageInfo, formatVersion);
        if (viewClass == ExpressAreaView.class)             return new ExpressAreaView(this, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, formatVersion);
        if (viewClass == EquipmentTouchViewAdapter.class)   return springContext.getBean("EquipmentTouchViewAdapter", EquipmentTouchViewAdapter.class);
        if (viewClass == EquipmentTouchPlusViewAdapter.class)return springContext.getBean("EquipmentTouchPlusViewAdapter", EquipmentTouchPlusViewAdapter.class);
        if (viewClass == SystemTouchViewAdapter.class)      return springContext.getBean("SystemTouchViewAdapter", SystemTouchViewAdapter.class);
        if (viewClass == SystemTouchPlusViewAdapter.class)  return springContext.getBean("SystemTouchPlusViewAdapter", SystemTouchPlusViewAdapter.class);
        if (viewClass == CustomTouchViewAdapter.class)      return springContext.getBean("CustomTouchViewAdapter", CustomTouchViewAdapter.class);
        if (viewClass == CustomEquipmentTouchPrimer.class)  return springContext.getBean("CustomEquipmentTouchPrimer", CustomEquipmentTouchPrimer.class).getCustomTouch();
        if (viewClass == CustomSystemTouchPrimer.class)     return springContext.getBean("CustomSystemTouchPrimer", CustomSystemTouchPrimer.class).getCustomTouch();
        if (viewClass == PIC6TouchPrimer.class)             return springContext.getBean("PIC6TouchPrimer", PIC6TouchPrimer.class).getCustomTouch();
        return null;
    }


    /**
     * Appends in a fixed order that decides the default: a product with express and BACview
     * support but no graphic views gets [ExpressAreaView, BacviewView2, BacviewView1,
     * CustomEquipmentTouchPrimer], so ExpressAreaView becomes the default.
     */
    private void determineSupportedViews()
    {
        if (CJProduct.doesSupportViewBuilderGraphicViews()) {
            viewTypesForProduct.add(GraphicView.class);
        }
        if (CJProduct.doesSupportViewBuilderExpressViews()) {
            viewTypesForProduct.add(ExpressAreaView.class);
        }
        if (CJProduct.doesSupportViewBuilderBacviewViews()) {
            viewTypesForProduct.add(BacviewView2.class);
            viewTypesForProduct.add(BacviewView1.class);
        }
        if (CJProduct.doesSupportViewBuilderTouchview())
        {
            viewTypesForProduct.add(EquipmentTouchViewAdapter.class);
            viewTypesForProduct.add(SystemTouchViewAdapter.class);
        }
        // Added for every product, with no capability check.
        viewTypesForProduct.add(CustomEquipmentTouchPrimer.class);
        // PIC6 is offered only to internal application engineers and developers.
        if ((CJProduct.isInternalApplicationEngineer() || CJProduct.isDeveloper()))
        {
            viewTypesForProduct.add(PIC6TouchPrimer.class);
        }
        if (viewTypesForProduct.isEmpty()) {
            // Fall back to graphic views when no view type is enabled.
            viewTypesForProduct.add(GraphicView.class);
        }
    }

    /**
     * Exact membership test against the current list, using equals on the class.
     */
    public boolean isValidViewClass(Class viewClass)
    {
        for (Class viewType : viewTypesForProduct) {
            if (viewType.equals(viewClass))
                return true;
        }
        return  false;
    }

    /**
     * The Plus adapters never appear in the list, so they count as supported whenever their base
     * touch adapter is listed; for example, EquipmentTouchPlusViewAdapter is supported exactly
     * when EquipmentTouchViewAdapter is.
     */
    public boolean isViewSupported(Class viewClass)
    {
        if (viewClass == EquipmentTouchPlusViewAdapter.class) return doesSupportEquipmentTouchView();
        if (viewClass == SystemTouchPlusViewAdapter.class) return doesSupportSystemTouchView();
        return viewTypesForProduct.contains(viewClass);
    }

    public boolean isViewSupported(View view) {
        Class viewClass = view.getClass();
        // A custom touch adapter is checked by the primer class of its target device type instead
        // of its own class, so support follows the primer entries in the list.
        if (view instanceof CustomTouchViewAdapter) {
            CustomTouchView cxView = (CustomTouchView) ((CustomTouchViewAdapter) view).getTouchView();
            viewClass = cxView.getTargetDeviceAttributes().getCustomViewType().getMyPrimerClass();
        }
        return isViewSupported(viewClass);
    }

    /**
     * True as soon as any listed class is TouchViewAdapter or a subclass of it.
     */
    public boolean isTouchViewTypeSupported()
    {
        for (Class viewClass : viewTypesForProduct) {
            if (TouchViewAdapter.class.isAssignableFrom(viewClass)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Depends on initialize having stored templateMarker and the directors; the marker is created
     * for the built instance itself.
     */
    public View getViewInstance(Class<? extends View> viewType)
    {
        View result = buildView(viewType);
        result.setPermissionsMarker( templateMarker.getMarkerInstance(result));
        return result;
    }

    /**
     * Builds on getViewInstance, then gives the view the application's default language-font
     * relation and turns on undo and redo before any authoring setup.
     */
    public View getAuthoredViewInstance(Class<? extends View> viewType)
    {
        View result = getViewInstance(viewType);
        result.setLanguageFontRelation(languageFontRelations.getDefaultLanguageFontRelationForApplication());
        result.setUndoRedoEnabled(true);
        // Only views that implement InitForAuthoring get the control librarian chosen for that
        // view.
        if (result instanceof InitForAuthoring) {
            ((InitForAuthoring) result).initForAuthoring(controlLibrarianDirector.getControlLibrarian(result));
        }
        return result;
    }

    /**
     * Returns the live list, so any change a caller makes also changes the support checks and
     * default lookups in this class.
     */
    public List<Class> getSupportedViewTypes()
    {
        return viewTypesForProduct;
    }

    public Class<? extends View> getDefaultViewType()
    {
        return defaultViewType;
    }

    public View getDefaultView()
    {
        return getViewInstance(defaultViewType);
    }

    /**
     * BACview support requires both BACview classes to be listed; the capability-based list always
     * adds them together.
     */
    public boolean doesSupportBacviewViews()
    {
        return isValidViewClass(BacviewView2.class) &&
                isValidViewClass(BacviewView1.class);

    }

    /**
     * iVu support is decided by whether ExpressAreaView is listed.
     */
    public boolean doesSupportiVuViews()
    {
        return isValidViewClass(ExpressAreaView.class);
    }

    public boolean doesSupportEquipmentTouchView()
    {
        return isValidViewClass(EquipmentTouchViewAdapter.class);
    }

    public boolean doesSupportSystemTouchView()
    {
        return isValidViewClass(SystemTouchViewAdapter.class);
    }

    /**
     * Static check of product capability alone, independent of any instance's list.
     */
    public static boolean isViewBuilderExpressProduct()
    {
        return CJProduct.doesSupportViewBuilderExpressViews();
    }

    /**
     * An index past the end falls back to the default type; for a list of three, index 5 returns
     * defaultViewType, while a negative index reaches List.get and throws.
     */
    public Class getViewClass(int idx)
    {
        if (viewTypesForProduct.size() > idx) return viewTypesForProduct.get(idx);
        return defaultViewType;
    }

    /**
     * No check against the supported list, so later index lookups may fall back to 0.
     */
    public void setDefaultViewType(Class<? extends View> viewType) {
        this.defaultViewType            = viewType;
    }

}
