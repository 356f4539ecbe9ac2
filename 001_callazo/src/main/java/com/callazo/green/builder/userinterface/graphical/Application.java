package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * The graphics builder's desktop host: the main frame and the builder core (Foundation) it runs.
 * Observers are told when the user interface has started and when it is shutting down.
 */
public class Application implements BuilderUI, FoundationObserver
{
    /**
     * Told about the start and end of the user interface.
     */
    public interface ApplicationObserver
    {
        void uiStartupComplete();

        void uiShuttingDown();
    }

    private final JFrame mainFrame;
    private final Foundation foundation;
    private final List<ApplicationObserver> observers = new ArrayList<>();

    public Application(String title, InternationalizationLord internationalizationLord)
    {
        mainFrame = new JFrame(title);
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        foundation = new Foundation(this, this, internationalizationLord, null);
    }

    public JFrame getMainFrame()
    {
        return mainFrame;
    }

    public Foundation getFoundation()
    {
        return foundation;
    }

    public void addApplicationObserver(ApplicationObserver observer)
    {
        observers.add(observer);
    }

    public void removeApplicationObserver(ApplicationObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * Starts the builder core; the frame is shown once the core reports that it has started.
     */
    public void start()
    {
        foundation.initialize();
    }

    /**
     * Ends the user interface: observers are told first, then the frame is closed.
     */
    public void hide()
    {
        for (ApplicationObserver observer : new ArrayList<>(observers))
            observer.uiShuttingDown();
        mainFrame.setVisible(false);
        mainFrame.dispose();
    }

    @Override
    public Component getParent()
    {
        return mainFrame;
    }

    @Override
    public boolean shutdownInterface()
    {
        hide();
        return true;
    }

    @Override
    public void updateUI(Object obj)
    {
        mainFrame.repaint();
    }

    @Override
    public Locale getDefaultLocale()
    {
        return Locale.getDefault();
    }

    @Override
    public void startUpComplete()
    {
        mainFrame.setVisible(true);
        for (ApplicationObserver observer : new ArrayList<>(observers))
            observer.uiStartupComplete();
    }

    @Override
    public void shutdownComplete()
    {
    }

    @Override
    public void aboutToShutDown()
    {
    }

    @Override
    public void reportStartupError(String message, ErrorType type)
    {
        JOptionPane.showMessageDialog(mainFrame, message != null ? message : type.getErrorMessage(), mainFrame.getTitle(),
                JOptionPane.ERROR_MESSAGE);
    }
}
