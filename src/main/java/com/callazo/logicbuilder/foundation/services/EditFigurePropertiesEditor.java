/*
 * Applies one palette setting at a time (foreground, background, fill pattern, line pattern, glyph
 * set, glyph size, glyph style or transparent background) to a list of figures. Each public method
 * checks the lock on the shared DisplayedFieldEditorInfo and builds one CompoundMemento for the
 * call. It then asks each qualifying figure's definition for a displayed field editor bound to
 * that memento, and a private helper of the same name writes the new value into the matching
 * DisplayedField as a string. The bounds of every figure visited are gathered into one
 * RectangularDirtyRegion, which is handed to EditorInteraction once the loop ends.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigure;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Palette;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.List;

/**
 *
 * EditFigurePropertiesEditor applies the current palette settings to a list of figures.
 * Each change is recorded in a compound memento so it can be undone.
 *
 */
public class EditFigurePropertiesEditor
{
    /**
     * The logic list, service director and value set identifier are kept only to be passed
     * unchanged into every createDisplayedFieldEditor call below.
     */
    private LogicList logicList;
    private ServiceDirector serviceDirector;
    private ValueSetIdentifier valueSetIdentifier;
    /**
     * Used only to construct the CompoundMemento that each public method creates at the start of
     * its work.
     */
    private UndoList undoList;
    /**
     * Consulted for the lock before any other step, and also passed to every
     * createDisplayedFieldEditor call, so every editor built here shares the same info object.
     */
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;

    /**
     * Stores each collaborator exactly as given; nothing is checked or copied here, so one
     * instance can serve any number of later calls with the same collaborators.
     */
    public EditFigurePropertiesEditor(LogicList logicList, DisplayedFieldEditorInfo displayedFieldEditorInfo, ServiceDirector serviceDirector, ValueSetIdentifier valueSetIdentifier, UndoList undoList)
    {
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.undoList = undoList;
        this.logicList = logicList;
        this.serviceDirector = serviceDirector;
        this.valueSetIdentifier = valueSetIdentifier;
    }

    /**
     * Applies the palette foreground color to every figure whose exact class is not
     * ConditionalFigure, then asks for one repaint covering all of the figures that were visited.
     */
    public void setForeground(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        // Returning here happens before the memento and dirty region exist, so a locked call
        // creates no memento and requests no repaint.
        if (displayedFieldEditorInfo.getLockedFromUser().isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        // The description is resolved through LanguageInfo only when getDescription is called, so
        // it follows whatever language is passed at that time; every public method uses the same
        // "set-figure-properties" key.
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        // A single memento per call is shared by all the editors created in the loop, so the edits
        // to every figure in this call go to the same memento.
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            // getClass() compares the exact runtime class, so a subclass of ConditionalFigure is
            // not excluded by this test.
            if (figure.getClass() != ConditionalFigure.class)
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                setForeground(displayedFieldEditor, figure, palette.getForegroundColor());
                // Bounds are added even when the helper finds the color unchanged and writes
                // nothing, so an unchanged figure is still repainted.
                dirtyRegion.add(figure.getBounds());
            }
        }
        // Called even when no figure qualified; with an empty list the region receives no bounds
        // at all.
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * The cast assumes every qualifying figure's definition returns a FigureDisplayedFieldEditor;
     * any other editor type throws ClassCastException here.
     */
    private void setForeground(DisplayedFieldEditor displayedFieldEditor, Figure figure, Color newColor)
    {
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) displayedFieldEditor;

        // Get the current foreground color
        Color oldColor = figure.getForeground();
        // Check to see if the current foreground color is different then the new one
        if(!oldColor.equals(newColor))
        {
            DisplayedField displayedField = editor.getForegroundColorDisplayedField();
            // The field stores the packed ARGB int as a signed decimal string; opaque red (255, 0,
            // 0) gives getRGB() == 0xFFFF0000, which is written as "-65536".
            displayedField.setValue(Integer.toString(newColor.getRGB()));
        }
    }

    /**
     * Works like setForeground, but LineFigure and PointFigure are also skipped, along with
     * ConditionalFigure, again by exact class.
     */
    public void setBackground(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.getLockedFromUser().isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            if (figure.getClass() != ConditionalFigure.class &&
                figure.getClass() != LineFigure.class &&
                figure.getClass() != PointFigure.class
            )
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                setBackground(displayedFieldEditor, figure, palette.getBackgroundColor());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Mirrors the foreground helper, reading the figure's current background and writing the same
     * decimal ARGB form only when it differs.
     */
    private void setBackground(DisplayedFieldEditor displayedFieldEditor, Figure figure, Color newColor)
    {
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) displayedFieldEditor;

        // Get the current background color
        Color oldColor = figure.getBackground();
        // Check to see if the current background color is different then the new one
        if(!oldColor.equals(newColor))
        {
            DisplayedField displayedField = editor.getBackgroundColorDisplayedField();
            displayedField.setValue(Integer.toString(newColor.getRGB()));
        }
    }

    /**
     * Fill pattern applies only to figures whose exact class is none of TextFigure,
     * ConditionalFigure, LineFigure or PointFigure.
     */
    public void setFillPattern(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            if (figure.getClass() != TextFigure.class &&
                figure.getClass() != ConditionalFigure.class &&
                figure.getClass() != LineFigure.class &&
                figure.getClass() != PointFigure.class
            )
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                setFillPattern(displayedFieldEditor, figure, palette.getFillPattern());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Decides whether the fill pattern changed, then writes the new pattern's key to the fill
     * pattern field.
     */
    private void setFillPattern(DisplayedFieldEditor displayedFieldEditor, Figure figure, Pattern newPattern)
    {
        Pattern oldPattern = figure.getFillPattern();

        // The current fill pattern may be null, so an old null value with a
        // new non-null value also counts as a change
        if (oldPattern == null && newPattern != null ||
            oldPattern != null && !oldPattern.getName().equals(newPattern.getName())
        )
        {
            FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) displayedFieldEditor;

            DisplayedField displayedField = editor.getFillPatternDisplayedField();
            // The field receives the pattern's key rather than its name, even though the change
            // test above compares names.
            displayedField.setValue(newPattern.getKey());
        }
    }

    /**
     * Every figure except an exact ConditionalFigure gets an editor and has its bounds added to
     * the dirty region. An exact TextFigure is then skipped by the inner test, so it is repainted
     * without any line pattern being written.
     */
    public void setLinePattern(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            if (figure.getClass() != ConditionalFigure.class)
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);

                // The ConditionalFigure part of this test is always true here because the outer
                // test has already removed that class; only the TextFigure part can be false.
                if (figure.getClass() != TextFigure.class &&
                    figure.getClass() != ConditionalFigure.class
                )
                    setLinePattern(displayedFieldEditor, figure, palette.getLinePattern());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Same name-based change test as the fill pattern helper, applied to the figure's line
     * pattern, writing the new pattern's key.
     */
    private void setLinePattern(DisplayedFieldEditor displayedFieldEditor, Figure figure, Pattern newPattern)
    {
        Pattern oldPattern = figure.getLinePattern();

        // The current line pattern may be null, so an old null value with a
        // new non-null value also counts as a change
        if (oldPattern == null && newPattern != null ||
            oldPattern != null && !oldPattern.getName().equals(newPattern.getName())
        )
        {
            FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) displayedFieldEditor;

            DisplayedField displayedField = editor.getLinePatternDisplayedField();
            displayedField.setValue(newPattern.getKey());
        }
    }

    /**
     * Only figures whose class is exactly TextFigure are changed; a subclass of TextFigure is
     * skipped.
     */
    public void setGlyphSet(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            if (figure.getClass() == TextFigure.class)
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                setGlyphSet(displayedFieldEditor, palette.getGlyphSet());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Unlike the color and pattern helpers, this one does not compare against the figure's current
     * value, so the name is written on every call, even when it is the same.
     */
    private void setGlyphSet(DisplayedFieldEditor displayedFieldEditor, GlyphSet glyphSet)
    {
        // The cast relies on a TextFigure's definition returning a TextFigureDisplayedFieldEditor;
        // the calling loop passes only exact TextFigure instances.
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor =
            (TextFigureDefinition.TextFigureDisplayedFieldEditor) displayedFieldEditor;

        // Get the glyph set displayed field
        DisplayedField displayedField = editor.getGlyphSetDisplayedField();
        // Set its value to the glyph set
        displayedField.setValue(glyphSet.getName());
    }

    /**
     * Takes the size from the palette's current glyph set, so only the size changes here; the
     * set's name and style are left alone.
     */
    public void setGlyphSize(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            if (figure.getClass() == TextFigure.class)
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                // The palette's glyph set is fetched again for each figure, so every figure in the
                // call gets the size the palette holds at that moment.
                setGlyphSize(displayedFieldEditor, palette.getGlyphSet().getSize());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Writes the size as a plain decimal string, for example a size of 12 becomes "12", and writes
     * it without first comparing it to the current value.
     */
    private void setGlyphSize(DisplayedFieldEditor displayedFieldEditor, int size)
    {
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor =
                (TextFigureDefinition.TextFigureDisplayedFieldEditor) displayedFieldEditor;

        // Set up the glyph size displayed field
        DisplayedField displayedField = editor.getGlyphSizeDisplayedField();
        // Set the glyph size to what was found in the glyph set
        displayedField.setValue(Integer.toString(size));
    }

    /**
     * Same selection and flow as setGlyphSize, but it copies the glyph set's int style instead of
     * its size.
     */
    public void setGlyphStyle(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.isLockedFromUser())
            return;
        
        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        for (Figure figure : figures)
        {
            if (figure.getClass() == TextFigure.class)
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                setGlyphStyle(displayedFieldEditor, palette.getGlyphSet().getStyle());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * The style int is stored unchanged as decimal text, so whatever encoding GlyphSet.getStyle
     * uses passes straight through to the field.
     */
    private void setGlyphStyle(DisplayedFieldEditor displayedFieldEditor, int style)
    {
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor =
            (TextFigureDefinition.TextFigureDisplayedFieldEditor) displayedFieldEditor;

        // Set up the glyph style displayed field
        DisplayedField displayedField = editor.getGlyphStyleDisplayedField();
        // Set the glyph style to what was found in the glyph set
        displayedField.setValue(Integer.toString(style));
    }

    /**
     * Only exact TextFigure instances receive the palette's transparent background flag; figures
     * of any other class are neither changed nor repainted.
     */
    public void setTransparentBackground(List<Figure> figures, Palette palette, EditorInteraction editorInteraction)
    {
        if (displayedFieldEditorInfo.isLockedFromUser())
            return;

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("set-figure-properties");
            }
        };
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);

        for (Figure figure : figures)
        {
            if (figure.getClass() == TextFigure.class)
            {
                DisplayedFieldEditor displayedFieldEditor = figure.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, figure, compoundMemento, serviceDirector, valueSetIdentifier);
                setTransparentBackground(displayedFieldEditor, palette.isTransparentBackground());
                dirtyRegion.add(figure.getBounds());
            }
        }
        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Boolean.toString writes exactly "true" or "false", and writes it whether or not the figure
     * already has that setting.
     */
    private void setTransparentBackground(DisplayedFieldEditor displayedFieldEditor, boolean transparentBackground)
    {
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor =
            (TextFigureDefinition.TextFigureDisplayedFieldEditor) displayedFieldEditor;

        // Find the displayed field for the transparent background
        DisplayedField displayedField = editor.getTransparentBackgroundDisplayedField();
        // Set the new transparent background
        displayedField.setValue(Boolean.toString(transparentBackground));
    }

    /**
     * Always returns true; none of the methods in this class call it.
     */
    public boolean isDesignTime()
    {
        return true;
    }
}
