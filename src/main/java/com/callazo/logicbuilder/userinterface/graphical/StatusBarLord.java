/*
 * Builds a horizontal Swing status bar and keeps it in step with whichever control program is
 * active. initialize stores its collaborators and builds the panel and its labels through setupUI.
 * It then registers this object for validation, language, active-program, lock-state and
 * compile-type events, and for canvas mouse motion. Most program-specific callbacks compare the
 * program they are given with the view lord's current program and ignore the event when they
 * differ. Label sizes are fixed from font and icon metrics, and they are recomputed on every
 * language change. Status text either stays until replaced or is blanked by a Swing timer ten
 * seconds after displayStatusTemporarily.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.ui.permissions.PermissionsStatusBarComponent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.DisplayErrorsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPermissionsAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * A <code>StatusBarLord</code> maintains a simple status bar.
 *
 */
public class StatusBarLord implements InternationalizationObserver, ValidationResultsObserver, ActiveControlProgramObserver, StatusDisplay, CompileTypeService.CompileTypeObserver, LockedControlProgramService.LockedStateObserver
{
   /**
    * Kept for the callbacks and the lock-label mouse handler. internationalizationLord must be set
    * before setupUI runs, because the label builders read images and fonts through it.
    */
   private InternationalizationLord internationalizationLord;
   private ControlProgramViewInfoLord controlProgramViewInfoLord;
   private LockedControlProgramService lockedControlProgramService;
   private FileSerializationService fileSerializationService;

   /**
    * Null until initialize has run setupUI, so getStatusBarPanel returns null before then.
    */
   private JPanel statusBarPanel;

   private JLabel cursorLocationLabel;
   private JLabel errorLabel;
   private JLabel statusTextLabel;
   private JLabel lockedLabel;
   /**
    * Stays null when the license allows at most one equipment classification.
    * setEquipmentClassificationText, calculateMaximumLabelSize and setSize all check for null.
    */
   private JLabel equipmentClassificationLabel;
   private PermissionsStatusBarComponent permissionsComponent;

   /**
    * Set only by controlProgramActivated and read by the permissions interaction. Other callbacks
    * ask controlProgramViewInfoLord for the current program instead of using this field.
    */
   private ControlProgram currentControlProgram;


   private ImageIcon errorImage;
   private ImageIcon warningImage;
   private ImageIcon lockedImage;
   private Timer statusMessageTimer;

   /**
    * Shared height of every fixed-size label. Starts at 20 and resetSize only raises it, so
    * switching to a language with a smaller font never shrinks the bar.
    */
   private int height = 20;
   private static final int STATUS_MESSAGE_DELAY = 10 * 1000;   // milliseconds

   /**
    * Returns the <code>JPanel</code> on which the status bar is drawn.
    *
    * @return the <code>JPanel</code> for the status bar.
    */
   public JPanel getStatusBarPanel()
   {
      return statusBarPanel;
   }

   /**
    * Initializes the <code>StatusBarLord</code>.
    *
    * @param internationalizationLord   the <code>InternationalizationLord</code>
    *           used to load internationalized GUI elements.
    * @param controlProgramUI   the <code>ControlProgramUI</code> on which to
    * display a status bar.
    * @param controlProgramViewInfoLord the
    *           <code>ControlProgramViewInfoLord</code> used to stay abreast of
    *           the current <code>ControlProgram</code>.
    * @param backgroundValidationEditor the
    *           <code>LogicBuilderBackgroundValidationEditor</code> used to
    *           handle validation of <code>ControlProgram</code>'s.
    */
   public void initialize(InternationalizationLord internationalizationLord,
                          ControlProgramUI controlProgramUI,
                          ControlProgramViewInfoLord controlProgramViewInfoLord,
                          LogicBuilderBackgroundValidationEditor backgroundValidationEditor,
                          ActionLord actionLord,
                          ServiceDirector serviceDirector)
   {
      // Must be assigned before setupUI, since getErrorComponent, getLockedComponent and resetSize
      // read through it.
      this.internationalizationLord = internationalizationLord;
      this.controlProgramViewInfoLord = controlProgramViewInfoLord;
      lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
      fileSerializationService = serviceDirector.getService(FileSerializationService.class);

      // The labels are built before any observer is added, because every callback writes straight
      // into these labels.
      setupUI(actionLord);


      backgroundValidationEditor.addValidationObserver(this, true);
      internationalizationLord.addInternationalizationObserver(this, true);
      controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
      lockedControlProgramService.addLockedStateObserver(this, true);

      setupListeners(controlProgramUI, serviceDirector);

      // A javax.swing.Timer repeats by default, so once started it blanks the text every ten
      // seconds until displayStatus or displayStatusTemporarily stops it.
      statusMessageTimer = new Timer(STATUS_MESSAGE_DELAY, new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            StatusBarLord.this.fireStatusMessageTimer();
         }
      });
   }

   private void setupUI(ActionLord actionLord)
   {
      statusBarPanel = new JPanel();
      // X_AXIS lays the components out left to right, and the matte border draws only a one-pixel
      // dark line along the top edge.
      statusBarPanel.setLayout(new BoxLayout(statusBarPanel, BoxLayout.X_AXIS));
      statusBarPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));

      statusBarPanel.add(getStatusTextComponent());
      // The glue takes up all spare width, so the status text sits at the left and everything
      // added after it is pushed against the right edge.
      statusBarPanel.add(Box.createHorizontalGlue());
      if (CJProduct.isDeveloper())
      {
         statusBarPanel.add(new JLabel("Developer Mode"));
         statusBarPanel.add(Box.createHorizontalStrut(10));
      }
      statusBarPanel.add(createPermissionsComponent(actionLord));
      statusBarPanel.add(Box.createHorizontalStrut(5));
      statusBarPanel.add(getLockedComponent());
      statusBarPanel.add(Box.createHorizontalStrut(5));

      // The equipment classification label is added only when the secured license property yields
      // more than one classification. With zero or one, the field stays null.
      int equipmentClassificationCount =
          EquipmentClassification.getAll(CJProduct.getSecuredProperty(CJProduct.Product.LOGICBUILDER,
                                                            EquipmentClassification.LICENSE_KEY)).size();
      if (equipmentClassificationCount > 1)
      {
         statusBarPanel.add(getEquipmentClassificationLabel());
         statusBarPanel.add(Box.createHorizontalStrut(5));
      }

      statusBarPanel.add(getErrorComponent(actionLord));
      statusBarPanel.add(Box.createHorizontalStrut(5));
      statusBarPanel.add(getCursorLocationComponent());
      statusBarPanel.add(Box.createHorizontalStrut(20));

      // Must run after getErrorComponent and getLockedComponent, because resetSize reads
      // errorImage and lockedImage, which those methods load.
      resetSize(internationalizationLord.getCurrentApplicationLanguageInfo());
   }

   private Component createPermissionsComponent(ActionLord actionLord)
   {
      permissionsComponent = new PermissionsStatusBarComponent();

      EditPermissionsAction action = actionLord.getAction(EditPermissionsAction.class);
      permissionsComponent.initialize(internationalizationLord, action, new PermissionsStatusBarComponent.GeneralPermissionsInteraction() {
         // Returns false while no program is active. Otherwise the answer comes from the active
         // program's format version, so permissions follow the program chosen in
         // controlProgramActivated.
         public boolean arePermissionsEnabled()
         {
            if (currentControlProgram == null)
               return false;

            return currentControlProgram.getFormatVersion().arePermissionsEnabled();
         }
      });
      return permissionsComponent.getComponent();
   }

   private void setupListeners(ControlProgramUI controlProgramUI, ServiceDirector serviceDirector)
   {
      CompileTypeService compileTypeService = serviceDirector.getService(CompileTypeService.class);
      // Registers for equipmentClassificationChanged callbacks.
      compileTypeService.addCompileTypeObserver(this, true);
      // track cursor location in logic pane...
      LogicBlockCanvas logicBlockCanvas = controlProgramUI.getLogicBlockCanvas();

      // Only enter, move and drag update the coordinates, and exit shows a placeholder. Key,
      // click, press and release events are ignored.
      logicBlockCanvas.addCanvasListener(new CanvasListener()
      {
         public void keyPressed(int keyCode, int modifiers)
         {
         }

         public void keyReleased(int keyCode, int modifiers)
         {
         }

         public void keyTyped(int keyCode, int modifiers)
         {
         }

         public void mouseClicked(Point p,
                                  boolean popUpTrigger, int modifiers, int clickCount)
         {
         }

         public void mouseDragged(Point p, boolean onObject)
         {
            setCursorLocation(p);
         }

         public void mouseEntered(Point p)
         {
            setCursorLocation(p);
         }

         public void mouseExited(Point p)
         {
            cursorLocationLabel.setText("(--,--)");
         }

         public void mouseMoved(Point p, boolean onObject)
         {
            setCursorLocation(p);
         }

         public void mousePressed(Point p, boolean onObject)
         {
         }

         public void mouseReleased(Point p, boolean onObject)
         {
         }
      });
   }

   private Component getStatusTextComponent()
   {
      statusTextLabel = new JLabel();
      statusTextLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

      return statusTextLabel;
   }

   private Component getCursorLocationComponent()
   {
      // Shown until the mouse first enters the canvas.
      cursorLocationLabel = new JLabel("--,--");
      cursorLocationLabel.setHorizontalAlignment(JLabel.CENTER);
      cursorLocationLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      return cursorLocationLabel;
   }

   private Component getErrorComponent(ActionLord actionLord)
   {
      errorLabel = new JLabel();
      errorLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      // Both icons are loaded once here. resetSize later uses errorImage to size the label, and
      // validationResultsChanged switches between the two icons.
      errorImage = internationalizationLord.
                        getCurrentApplicationLanguageInfo().readImageIconAsResource("/resources/general/error.png");

      warningImage = internationalizationLord.
                           getCurrentApplicationLanguageInfo().readImageIconAsResource("/resources/general/warning.gif");

      final DisplayErrorsAction action = actionLord.getAction(DisplayErrorsAction.class);

      errorLabel.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The action is invoked with a null event, so a click anywhere on the label opens the
            // error display.
            action.actionPerformed(null);
         }
      });
      return errorLabel;
   }

   private Component getEquipmentClassificationLabel()
   {
      equipmentClassificationLabel = new JLabel();

      equipmentClassificationLabel.setHorizontalAlignment(JLabel.CENTER);
      equipmentClassificationLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      // Until a program is activated or a compile-type event arrives, the label shows the normal
      // classification.
      setEquipmentClassificationText(EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL); // initially set to normal
      return equipmentClassificationLabel;
   }

   private Component getLockedComponent()
   {
      lockedLabel = new JLabel();
      lockedLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      lockedImage = internationalizationLord.
                        getCurrentApplicationLanguageInfo().readImageIconAsResource("resources/general/locked.png");

      lockedLabel.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            final ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

            // A click does something only when the current program is locked. renameToUnlock is
            // tried first, and the unlock popup appears at the click point only if that returns
            // false.
            if (currentControlProgram != null && currentControlProgram.isLockedFromUser())
            {
               if (!FileSerializationService.renameToUnlock(currentControlProgram))
               {
                  showUnlockMenu(currentControlProgram, e.getPoint());
               }
            }
         }
      });

      return lockedLabel;
   }

   private void showUnlockMenu(final ControlProgram currentControlProgram, Point point)
   {
      JPopupMenu popup = new JPopupMenu();

      final AbstractAction action = new AbstractAction("Unlock Control Program")
      {
         public void actionPerformed(ActionEvent e)
         {
            // The popup is shown only for a locked program, so negating isLockedFromUser here asks
            // the service to unlock it. Marking the program modified with Modifiable.OTHER records
            // the change so that it is treated as an edit.
            lockedControlProgramService.changeLockState(currentControlProgram, !currentControlProgram.isLockedFromUser());
            currentControlProgram.clearZNRulesOverriden();
            currentControlProgram.setModified(true, Modifiable.OTHER);
         }
      };
      popup.add(action);
      popup.show(lockedLabel, point.x, point.y);
   }

   /**
    * Measures every candidate text in the language's font and returns the union of their bounds
    * plus the label's border insets. As a side effect, it sets that font on the label. A null
    * label gives 0x0, and null texts count as empty. Example: with texts 50 and 70 pixels wide and
    * insets of 2 on each side, the width is 70 + 2 + 2 = 74.
    */
   private Dimension calculateMaximumLabelSize(JLabel label,
                                               LanguageInfo languageInfo,
                                               String ... labelText)
   {
      if (label == null)
      {
         return new Dimension(0,0);
      }
      final Font font = languageInfo.getFont();
      label.setFont(font);

      Rectangle2D maxRect = new Rectangle2D.Float();
      for (int i = 0; i < labelText.length; i++)
      {
         String s = labelText[i];
         if (s == null)
         {
            s = "";
         }
         // A render context with an identity transform and no antialiasing or fractional metrics,
         // so widths are measured in whole-pixel terms.
         final Rectangle2D rect = font.getStringBounds(s,new FontRenderContext(null, false, false));
         maxRect = maxRect.createUnion(rect);
      }

      final Insets insets = label.getBorder().getBorderInsets(label);
      // Casting to int truncates the fractional part of the union's size.
      int horizontal = (int) maxRect.getWidth();
      horizontal += insets.left + insets.right;

      int vertical = (int) maxRect.getHeight();
      vertical += insets.top + insets.bottom;

      return new Dimension(horizontal, vertical);
   }

   private void resetSize(LanguageInfo languageInfo)
   {
      // Both the error and lock labels use a lowered bevel border, so the error label's insets are
      // reused for sizing the lock label.
      final Insets insets = errorLabel.getBorder().getBorderInsets(errorLabel);

      int errorLabelWidth = errorImage.getIconWidth();
      errorLabelWidth += insets.left + insets.right;
      int errorLabelHeight = errorImage.getIconHeight();
      errorLabelHeight += insets.top + insets.bottom;

      int lockedLabelWidth = lockedImage.getIconWidth();
      lockedLabelWidth += insets.left + insets.right;
      int lockedLabelHeight = lockedImage.getIconHeight();
      lockedLabelHeight += insets.top + insets.bottom;

      // The widest coordinate expected is used as a sample, so the label stays the same width as
      // the coordinates change.
      final Dimension cursorDim = calculateMaximumLabelSize(cursorLocationLabel, languageInfo, "(-10000,-10000)");
      final Dimension equipDim = calculateMaximumLabelSize(equipmentClassificationLabel, languageInfo, getAllPossibleEquipmentClassificationText(languageInfo));


      // Height grows to the tallest of the previous height, the two measured texts and the two
      // icon labels.
      height = Math.max(height, 20);
      height = Math.max(height, cursorDim.height);
      height = Math.max(height, equipDim.height);
      height = Math.max(height, errorLabelHeight);
      height = Math.max(height, lockedLabelHeight);

      // Example: a measured cursor width of 60 becomes 80, while 95 is kept as 95.
      cursorDim.width = Math.max(80, cursorDim.width);
      setSize(cursorLocationLabel, new Dimension(cursorDim.width, height));
      setSize(errorLabel, new Dimension(errorLabelWidth, height));
      setSize(lockedLabel, new Dimension(lockedLabelWidth, height));

      // Ten extra pixels beyond the widest classification name.
      setSize(equipmentClassificationLabel, new Dimension(equipDim.width + 10, height));
   }

   /**
    * Returns one more entry than there are classifications, with the unknown-classification text
    * in the last slot. Example: with three classifications, indexes 0 to 2 hold their display
    * names and index 3 holds the unknown text.
    */
   private String[] getAllPossibleEquipmentClassificationText(LanguageInfo languageInfo)
   {
      final List<EquipmentClassification> all = CompileTypeMenuFacility.getAllEquipmentClassifications();
      final String[] allText = new String[ all.size()+1 ];
      // i is declared outside the loop, so after the loop it equals all.size() and indexes the
      // extra last slot.
      int i = 0;
      for (; i < all.size(); i++)
      {
         final EquipmentClassification equipmentClassification = all.get(i);
         allText[i] = languageInfo.getText(equipmentClassification.getDisplayNameKey());
      }
      allText[i] = languageInfo.getText(EquipmentClassification.UNKNOWN_CLASSIFICATION_RESOURCE_KEY);
      return allText;
   }

   /**
    * Setting size, preferred, minimum and maximum to the same value stops BoxLayout from
    * stretching or shrinking the label. A null component, such as the absent equipment label, is
    * skipped.
    */
   private void setSize(JComponent jcomponent, Dimension dimension)
   {
      if (jcomponent == null) return;

      jcomponent.setSize(dimension);
      jcomponent.setPreferredSize(dimension);
      jcomponent.setMinimumSize(dimension);
      jcomponent.setMaximumSize(dimension);
   }

   private void setCursorLocation(Point p)
   {
      cursorLocationLabel.setText("("+p.x+","+p.y+")");
   }

   /**
    * Only sizes and fonts are refreshed. Label texts that were already set keep the language they
    * were written in until the next update.
    */
   public void languageInfoChanged(LanguageInfo languageInfo)
   {
      resetSize(languageInfo);
   }

   public void validationResultsChanged(
                     ErrorList errorList, ControlProgram validatedControlProgram)
   {
      // Results for any program other than the one on screen are ignored, so a background
      // validation cannot change the icon.
      if (validatedControlProgram !=
                 controlProgramViewInfoLord.getCurrentControlProgram()) {
         return;
      }

      // No errors clears the icon. A FATAL highest level shows the error image, and any other
      // level shows the warning image.
      if (errorList.isEmpty()) {
         errorLabel.setIcon(null);
      }
      else if (errorList.getHighestErrorLevel() == ErrorLevel.FATAL) {
         errorLabel.setIcon(errorImage);
      }
      else {
         errorLabel.setIcon(warningImage);
      }
   }

   public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
   {
      // Events for a program that is not on screen leave the label unchanged.
      if (controlProgram != controlProgramViewInfoLord.getCurrentControlProgram())
         return;

      setEquipmentClassificationText(equipmentClassification);
   }

   public void validationCanceled()
   {
      // A cancelled validation leaves no result, so the icon is cleared rather than left from an
      // earlier run.
      errorLabel.setIcon(null);
   }

   public void availableControlProgramsChanged()
   {
   }

   public void controlProgramActivated(ControlProgramViewInfo activeControlProgramViewInfo)
   {
      // The old program and its error icon are cleared first, so the previous program's state
      // never carries over while the new one waits for validation.
      currentControlProgram = null;
      errorLabel.setIcon(null);

      // A null view info or program clears the lock icon and tooltip.
      showLockedStatus(activeControlProgramViewInfo == null ? null : activeControlProgramViewInfo.getControlProgram());

      if (activeControlProgramViewInfo != null)
      {
         ControlProgram cp = activeControlProgramViewInfo.getControlProgram();
         if (cp != null)
         {
            currentControlProgram = cp;
            setEquipmentClassificationText(cp.getEquipmentClassification());

            // The program's marker supplies the permissions shown. With no program, null is passed
            // to clear them.
            setBarPermissions(cp.getMarker());
         }
         else
         {
            setBarPermissions(null);
         }
      }
      else
      {
         setBarPermissions(null);
      }
   }

   private void setEquipmentClassificationText(EquipmentClassification equipmentClassification)
   {
      // Does nothing when the label was never built. A null classification shows empty text.
      if (equipmentClassificationLabel != null)
      {
         final String display;
         if (equipmentClassification != null)
            display = equipmentClassification.toString(internationalizationLord.getCurrentApplicationLanguageInfo());
         else
            display = "";
         equipmentClassificationLabel.setText(display);
      }
   }

   private void setBarPermissions(Permissions permissions)
   {
      permissionsComponent.setCurrentPermissions(permissions);
   }

   private void showLockedStatus(ControlProgram controlProgram)
   {
      if (controlProgram == null || !controlProgram.isLockedFromUser())
      {
         lockedLabel.setIcon(null);
         lockedLabel.setToolTipText(null);
      }
      else
      {
         lockedLabel.setIcon(lockedImage);
         String format = internationalizationLord.getCurrentApplicationLanguageInfo().getText("file_0_is_locked_from_user_edit");
         // The program title fills placeholder {0} of the localized message.
         String tooltip = MessageFormat.format(format, controlProgram.getTitle());
         lockedLabel.setToolTipText(tooltip);
      }
   }

   public void displayStatus(String text)
   {
      // Stopping the timer keeps an earlier temporary message's timer from blanking this permanent
      // text.
      statusMessageTimer.stop();
      statusTextLabel.setText(text);
   }

   public void displayStatusTemporarily(String text)
   {
      // Stopping before starting makes each temporary message get a full ten seconds, even when it
      // replaces another one.
      statusMessageTimer.stop();
      statusTextLabel.setText(text);
      statusMessageTimer.start();
   }

   private void fireStatusMessageTimer()
   {
      // A single space is used instead of an empty string, so the label keeps the height of one
      // text line while it shows nothing.
      statusTextLabel.setText(" ");
   }

   public void lockedStateChanged(ControlProgram controlProgram)
   {
      // reflect if the currently visible cp is un/locked
      if (controlProgramViewInfoLord.getCurrentControlProgram() == controlProgram)
      {
         // Only the visible program's lock state is shown. Changes to other programs are picked up
         // when they are next activated.
         showLockedStatus(controlProgram);
      }
   }
}
