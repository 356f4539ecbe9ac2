/*
 * Holds a custom touch view whose screen size, path type, supported features and alarm screen are
 * derived from its target device attributes, along with translation files, an active theme and
 * custom header buttons. Setting the target device attributes scales the device width and height
 * by the ratio of native to target pixels per inch, and stores the result as the size that the
 * size getters return. Theme lookups key images by file base name and fall back to the supplied
 * default. The header button librarian's controls are appended to the lists the base view
 * collects. getPathType, isSupportedFeatureType and getAlarmScreenId read the target device
 * attributes without a null check, so those attributes must be set first.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.viewbuilder.touchview.foundation.FeatureType;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueDirector;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.ScreenFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreenIdentifiers;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewTheme;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeDirector;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Fixes the serialized property order. The prototype scope gives each bean lookup its own view
 * instance.
 */
@JsonPropertyOrder({"type", "size","version", "name", "nativePixelsPerInch", "pathType", "targetDeviceAttributes", "customHeaderButtonLibrarian"})
@Component
@Scope("prototype")
public class CustomTouchView extends TouchView {
    private TouchViewThemeDirector themeDirector;
    // Keyed by file name, so a later file with the same name replaces the earlier one.
    // LinkedHashMap keeps the order in which names were first added.
    private Map<String, TranslationFile> translationResources = new LinkedHashMap<>();
    // Starts on the director's default theme so getTheme and the image lookups work before any
    // theme is chosen.
    private TouchViewTheme activeTheme = TouchViewThemeDirector.DEFAULT_THEME;
    private CustomHeaderButtonLibrarian customHeaderButtonLibrarian;

    // Size used until setTargetDeviceAttributes computes the real one.
    private Size screenSize = new Size(10, 10);
    private TargetDeviceAttributes targetDeviceAttributes;
    // Numerator of the pixel density ratio. Changing it does not resize the view until
    // setTargetDeviceAttributes runs again.
    private int nativePixelsPerInch = 128;

    @Autowired
    public CustomTouchView(ImageLibrarian imageLibrarian,
                           LanguageValueDirector languageValueDirector,
                           CustomTouchViewInfo touchViewInfo,
                           StyleLibrarian styleLibrarian,
                           ConditionalLibrarian conditionalLibrarian,
                           TouchViewThemeDirector themeDirector) {
        super(TouchViewType.CUSTOM, imageLibrarian, languageValueDirector, null, touchViewInfo, styleLibrarian, conditionalLibrarian);
        // Links the info back to this view so its file filter can follow this view's path type.
        touchViewInfo.setTouchView(this);
        customHeaderButtonLibrarian = new CustomHeaderButtonLibrarian();
        this.themeDirector=themeDirector;
    }

    public CustomHeaderButtonLibrarian getCustomHeaderButtonLibrarian() {
        return customHeaderButtonLibrarian;
    }

    public void setCustomHeaderButtonLibrarian(CustomHeaderButtonLibrarian customHeaderButtonLibrarian) {
        this.customHeaderButtonLibrarian = customHeaderButtonLibrarian;
    }

    public boolean isSupportedCustomHeaderButtonAspect(Aspect.Type type) {
        return customHeaderButtonLibrarian.isSupported(type);
    }

    @Override
    public boolean isSupportedFeatureType(FeatureType featureType) {
        // Throws if target device attributes have not been set yet.
        CustomViewType customViewType =getTargetDeviceAttributes().getCustomViewType();
        return customViewType.isSupportedFeature(featureType);
    }

    @Override
    public Path.Type getPathType() {
        return targetDeviceAttributes.getPathType();
    }


    public int getNativePixelsPerInch() {
        return nativePixelsPerInch; }

    public void setNativePixelsPerInch(int nativePixelsPerInch) {
        this.nativePixelsPerInch = nativePixelsPerInch;
    }

    @Override
    @JsonUnwrapped(prefix = "size.")
    public Size getSize() {
        return screenSize.size();
    }

    // Wraps the argument in a new Size, so later changes to the caller's object do not reach
    // screenSize.
    private void setSize(Size size) {
        screenSize = new Size( size);
    }

    public TargetDeviceAttributes getTargetDeviceAttributes(){
        return targetDeviceAttributes;
    }

    @JsonIgnore
    public boolean isPathTypeFixed(){
        if(targetDeviceAttributes != null){
            return targetDeviceAttributes.isPathTypeFixed();
        }
        return false;
    }


    public void setTargetDeviceAttributes(TargetDeviceAttributes targetDeviceAttributes){
        // The first call keeps the given object. Later calls merge into it through applyUpdates,
        // so the stored instance never changes after that.
        if(this.targetDeviceAttributes == null){
            this.targetDeviceAttributes = targetDeviceAttributes;
        } else {
            this.targetDeviceAttributes.applyUpdates(targetDeviceAttributes);
        }

        // Example: native 128 ppi and target 160 ppi give a ratio of 0.8, so an 800x480 device
        // becomes a 640x384 screen size.
        Double pixelDensityRatio = calculatePixelDensityRatioOfNativeAndTarget();

        // intValue drops any fraction before scaling, and Math.round on the float product gives an
        // int.
        int width = Math.round(this.targetDeviceAttributes.getWidth().intValue() * pixelDensityRatio.floatValue());
        int height = Math.round(this.targetDeviceAttributes.getHeight().intValue() * pixelDensityRatio.floatValue());
        setSize(new Size(width, height));
    }

     private Double calculatePixelDensityRatioOfNativeAndTarget(){
        // Dividing the int by a double makes this floating-point division, so 128/160.0 gives 0.8
        // rather than 0.
        double pixelDensityRatio = nativePixelsPerInch/targetDeviceAttributes.getPixelsPerInch().doubleValue();
        return pixelDensityRatio;
    }

    @JsonIgnore
    @Override
    public Size getViewSize() {
        return screenSize.size();
    }
    @JsonIgnore
    @Override
    public Size getScreenSize() {
        return screenSize.size();
    }
    @JsonIgnore
    @Override
    public Size getAuthoringAreaSize(){
        // A container that is not a screen supplies its own size. A screen, or having no
        // container, gives the screen size minus the header height. Example: 640x384 with a
        // 40-pixel header gives 640x344.
        if(activeControlContainer != null) {
            boolean touchViewAttributesComeFromParentView = activeControlContainer.isType(ControlContainerType.screen);
            if (!touchViewAttributesComeFromParentView) {
                return activeControlContainer.getSize();
            }
        }
        Size headerSize = super.getHeaderSize();
        return new Size(screenSize.getWidth(), screenSize.getHeight() - headerSize.getHeight());

    }
    @JsonIgnore
    @Override
    public Dimension getWorkspaceSize(){
        // Same container rule as getAuthoringAreaSize, but a screen gets the full screen size with
        // the header height left in.
        if(activeControlContainer != null){
            boolean touchViewAttributesComeFromParentView = activeControlContainer.isType(ControlContainerType.screen);
            if(!touchViewAttributesComeFromParentView) {
                return activeControlContainer.getSize().dimension();
            }
        }
        return getScreenSize().dimension();

    }

    @Override
    public void copyViewProperties(TouchView view) {
        // The cast requires the source to be a CustomTouchView. Because setTargetDeviceAttributes
        // merges, this view keeps its own attributes object and updates it with the source's
        // values.
        super.copyViewProperties(view);
        setTargetDeviceAttributes(((CustomTouchView)view).getTargetDeviceAttributes());
    }

    @JsonIgnore
    @Override
    public int getAlarmScreenId() {
        // SystemTouch devices send alarms to the alarm manager screen. Every other custom view
        // type uses the plain alarm screen.
        if(getTargetDeviceAttributes().getCustomViewType() == CustomViewType.SystemTouch){
            return SystemScreenIdentifiers.ALARM_MANAGER_SCREEN_ID;
        }
        return SystemScreenIdentifiers.ALARM_SCREEN_ID;
    }

    @Override
    @JsonIgnore
    public void setScreenFactory(ScreenFactory screenFactory) {
        // Stores the factory in the inherited field. CustomTouchViewConfigurator calls this to
        // pick a screen factory by device.
        this.screenFactory = screenFactory;
    }

    public boolean addTranslationResource(TranslationFile translationFile){
        // Returns true only when a file with this name already existed and had equal content. A
        // new name or changed content returns false, even though the map is updated in both cases.
        TranslationFile old = translationResources.put(translationFile.getName(), translationFile);
        if (old != null) {
            return old.getContent().equals(translationFile.getContent());
        }
        return false;
    }

    @JsonProperty
    public Collection<TranslationFile> getTranslationResources(){
        // Returns a new list in map order, so changes to the list do not touch the stored map.
        return new ArrayList<>(translationResources.values());
    }

    // Replaces the whole map and reports a change if any incoming name is new or has different
    // content, or if the counts differ. Example: old {a, b} and new {a} with the same content
    // gives true from the size check. The size check counts the incoming collection, so repeated
    // names in the input count toward it.
    public boolean setTranslationResources(Collection<TranslationFile> translationResources) {
        boolean changed = false;
        Map<String, TranslationFile> oldResources = this.translationResources;
        this.translationResources = new LinkedHashMap<>();
        for (TranslationFile translation : translationResources) {
            TranslationFile old = oldResources.get(translation.getName());
            // Once a change is found, later entries are only stored and no longer compared.
            if (!changed && (old == null || !old.getContent().equals(translation.getContent()))) {
                changed = true;
            }
            this.translationResources.put(translation.getName(), translation);
        }
        changed |= translationResources.size() != oldResources.size();
        return changed;
    }

    public String getTheme() {
        return activeTheme.getThemeName();
    }

    public void setTheme(@NotNull String theme) {
        // The name is resolved through the theme director, so the active theme is whatever object
        // the director returns for it.
        activeTheme = themeDirector.getTheme(theme);
    }

    @JsonIgnore
    public TouchViewTheme getActiveTheme() {
        return activeTheme;
    }

    @JsonIgnore
    public void setActiveTheme(@NotNull TouchViewTheme theme) {
        // Stores the director's result rather than the argument, so the active theme is the
        // director's registered instance.
        activeTheme = themeDirector.addThemeIfMissing(theme);
    }

    @Override
    @JsonIgnore
    public BufferedImage findThemeImage(String path, BufferedImage defaultImage) {
        // Drops the directory and extension, so "icons/alarm.png" looks up the theme image
        // "alarm".
        String key = FilenameUtils.getBaseName(path);
        BufferedImage themeImage = activeTheme.getImage(key);
        if (themeImage == null) {
            return defaultImage;
        }
        if (defaultImage == null) {
            return themeImage;
        }

        // The theme image is resized to the default image's dimensions so it fills the same space.
        // Without a default image, it is returned at its own size.
        Dimension scaledSize = new Dimension(defaultImage.getWidth(), defaultImage.getHeight());
        return ImageManipulationUtility.resizeImage(themeImage, scaledSize);
    }

    @Override
    public BufferedImage findHeaderThemeImage(String path, BufferedImage defaultImage){
        String key = FilenameUtils.getBaseName(path);
        BufferedImage themeImage = activeTheme.getImage(key);
        if (themeImage != null) {
            return themeImage;
        } else {
            return defaultImage;
        }
    }

    @Override
    @JsonIgnore
    public ImageResource findThemeImageResource(ImageResourceKey imageResourceKey) {
        // The base image is looked up first and is used only when the theme has no resource for
        // this key.
        ImageResource imageResource =  findImage(imageResourceKey);
        Optional<ImageResource> optionalThemeImageResource = activeTheme.getImageResource(imageResourceKey.getKey());
        return optionalThemeImageResource.isPresent() ? optionalThemeImageResource.get(): imageResource;
    }

    @Override
    protected List<TouchViewControl> collectAllTouchViewControls() {
        // Depends on the base method returning a mutable list, since header button controls are
        // appended to it.
        List<TouchViewControl> touchViewControls = super.collectAllTouchViewControls();
        touchViewControls.addAll(collectActiveCustomHeaderButtonTouchViewControls());
        return touchViewControls;
    }

    @Override
    public List<Control> collectAllAdaptedControls() {
        List<Control> adaptedControls = super.collectAllAdaptedControls();
        adaptedControls.addAll(customHeaderButtonLibrarian.getAllControlAdapters());
        return adaptedControls;
    }


    private List<TouchViewControl> collectActiveCustomHeaderButtonTouchViewControls(){
        return customHeaderButtonLibrarian.getActiveControls();
    }

    public List<TouchViewControlAdapter>  collectActiveCustomHeaderButtonControlAdapters(){
        return customHeaderButtonLibrarian.getActiveControlAdapters();
    }

    @JsonIgnore
    public List<Screen> getViewPropertiesEffectedScreens(){
        // A screen is affected when its header uses any active aspect type. The contains check
        // adds each screen at most once, in the order fetchCustomScreens returns them.
        List<Aspect.Type> activeAspectTypes = getCustomHeaderButtonLibrarian().getActiveAspectTypes();
        List<CustomScreen> customScreens = fetchCustomScreens();
        List<Screen> effectedScreens = new ArrayList<>();
        for(CustomScreen customScreen : customScreens){
            for(Aspect.Type type : activeAspectTypes){
               if(customScreen.getHeader().isUsed(type)
                       && !effectedScreens.contains(customScreen)){
                   effectedScreens.add(customScreen);
               }
            }
        }
        return effectedScreens;
    }
}
