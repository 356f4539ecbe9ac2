package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.EventListenerList;

/** A text area based editor that provides wrapped text. */
class TextAreaCellEditor extends DefaultCellEditor implements KeyListener {

    /** Text area used for a cell editor. */
    protected final JTextArea textArea;
    /** Cell editor event sent upon key strokes. */
    private TextAreaCellEditorEvent event;

    /**
     * @param listener An instance of a {@link javax.swing.event.CellEditorListener}
     * @param cellModifiedListener An instance of a {@link TextAreaCellListener}
     */
    public TextAreaCellEditor(CellEditorListener listener, TextAreaCellListener cellModifiedListener, EditorFocusLostListener focusListener, Font font) {
        // The JTextField only satisfies the DefaultCellEditor constructor; the editor component
        // and delegate are replaced below with the text area.
        super(new JTextField());
        // Two clicks are needed to start editing, so a single click just selects the row.
        setClickCountToStart(2);
        this.addTextAreaEventListener(cellModifiedListener);
        this.addCellEditorListener(listener);
        this.textArea = new JTextArea();
        this.event = new TextAreaCellEditorEvent(this);
        this.textArea.setFont(font);
        this.textArea.setWrapStyleWord(true);
        this.textArea.setLineWrap(true);
        this.textArea.addKeyListener(this);
        // Replacing editorComponent and delegate makes DefaultCellEditor show and read the
        // wrapping text area instead of the field.
        editorComponent = textArea;
        editorComponent.addFocusListener(focusListener);


        delegate = new EditorDelegate() {
            public void setValue(Object value) {
                // A null cell value is shown as an empty string.
                textArea.setText((value != null) ? value.toString() : "");
            }

            public Object getCellEditorValue() {
                return textArea.getText();
            }
        };

        // Fixes the editor height at 200 pixels so wrapped text has room; the width follows the
        // text area's preferred width.
        getComponent().setSize(this.textArea.getPreferredSize().width, 200);
    }

    /** List of event listeners. */
    protected EventListenerList listenerList = new EventListenerList();

    public void addTextAreaEventListener(TextAreaCellListener l) {
        listenerList.add(TextAreaCellListener.class, l);
    }

    public void removeTextAreaEventListener(TextAreaCellListener l) {
        listenerList.remove(TextAreaCellListener.class, l);
    }

    /** Fires a notification to all listeners. */
    protected void textAreaChangedEvent(TextAreaCellEditorEvent evt) {
        // EventListenerList stores class and listener in pairs, so the loop steps by two and only
        // notifies TextAreaCellListener entries.
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == TextAreaCellListener.class)
                ((TextAreaCellListener) listeners[i + 1]).textAreaCellEventOccurred(evt);
    }

    /**
     * Swallows the enter key so new lines aren't allowed.
     *
     * @param e The event to swallow.
     */
    private void ignoreEnterKey(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) e.consume();
    }

    /** {@inheritDoc} */
    public void keyTyped(KeyEvent e) {
        // Listeners hear about every typed key, before the edit is committed.
        textAreaChangedEvent(event);
    }

    /** {@inheritDoc} */
    public void keyPressed(KeyEvent e) {
        // Enter is consumed on both press and release so the text area never gets a newline.
        ignoreEnterKey(e);
    }

    /** {@inheritDoc} */
    public void keyReleased(KeyEvent e) {
        ignoreEnterKey(e);
    }
}
