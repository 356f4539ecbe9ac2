/*
 * Wizard step that decides which event templates from the pasted library are imported. On display
 * it compares each template with the current database root: those with no existing match are
 * always kept, those that differ from an existing template are offered as a checklist, and any
 * other result is dropped. When nothing differs, the step stores the new templates and moves on,
 * or goes back when the wizard is moving backwards, with no user input. Otherwise finish() appends
 * the checked templates to the new ones and stores the combined list on the shared LibraryInfo.
 */
package com.callazo.green.config.utility.library;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.JCheckBoxList;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.EventTemplateListItem;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LibraryUtility;
import com.callazo.green.core.proxy.ProxyEventTemplate;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EventTemplateStep implements StepInterface
{
    /**
     * Templates with no existing match, collected in displayed(). The list is rebuilt each time
     * this step is displayed.
     */
    private List newTemplates = new ArrayList();
    private JCheckBoxList list = new JCheckBoxList();
    private JButton selectAllButton = new JButton("Select All");
    private JButton selectNoneButton = new JButton("Select None");
    private ConfigMainFrame configMainFrame;
    private StepManager stepManager;
    private LibraryInfo libraryContainer;

    public EventTemplateStep(ConfigMainFrame configMainFrame,
                              StepManager stepManager,
                              LibraryInfo libraryContainer)
    {
        this.configMainFrame = configMainFrame;
        this.stepManager = stepManager;
        this.libraryContainer = libraryContainer;
        setupListeners();
    }

    private void setupListeners()
    {
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                list.checkAllItems(true);
            }
        });
        selectNoneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                list.checkAllItems(false);
            }
        });
    }

    public boolean start()
    {
        return true;
    }

    public SwingWorker getWorker()
    {
        return null;
    }

    public boolean isCancelable()
    {
        return false;
    }

    public boolean cancel()
    {
        return true;
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_5.toString();
    }

    public boolean displayed()
    {
        // An error recorded by an earlier step, such as an invalid library, skips this step
        // without touching the templates.
        if(libraryContainer.hasErrorOccurred())
        { stepManager.goNext(); }
        else try
        {
            newTemplates = new ArrayList();
            List diffTemplates = new ArrayList();
            // Templates come from the paste context's proxy handle. Any exception while reading or
            // comparing them goes to the next step and leaves the stored templates as they were.
            List allTemplates = libraryContainer.getPasteContext().
                                getProxyHandle().getEventTemplates();
            Iterator it = allTemplates.iterator();
            while(it.hasNext())
            {
                ProxyEventTemplate template = (ProxyEventTemplate)it.next();
                int compareValue = template.compareToExisting(configMainFrame.getSiteBuilderController().
                                                              getFoundation().getDatabaseLord().getSession().
                                                              getRoot());
                // 1: no existing template matches, 3: an existing template differs
                if(compareValue == 1)
                { newTemplates.add(template); }
                else if(compareValue == 3)
                { diffTemplates.add(template); }
            }
            // With no differing templates there is nothing to ask. Going forward stores the new
            // templates and advances; going backward steps back past this page without storing
            // anything.
            if(diffTemplates.isEmpty())
            {
                if(stepManager.isGoingForward())
                {
                    libraryContainer.setEventTemplates(newTemplates);
                    stepManager.goNext();
                }
                else
                { stepManager.goPrevious(); }
            }
            else
            { populateList(LibraryUtility.convertEventTemplateListToEventTemplateListItemList(diffTemplates, false)); }
        }
        catch(Exception e){ stepManager.goNext(); }
        return true;
    }

    public JPanel getPanel()
    {
        JPanel panel = new JPanel();
        panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        panel.setLayout(new BorderLayout());
        panel.add(getListPanel(), BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel getListPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JScrollPane scrollDeal = new JScrollPane(list);
        MultilineLabel label = new MultilineLabel("The following alarm templates already exist in this " +
                                                  "system, but differ from the ones being imported. " +
                                                  "Check any alarm templates to replace them with the new version.");
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        panel.add(label, BorderLayout.NORTH);
        panel.add(scrollDeal, BorderLayout.CENTER);
        return panel;
    }

    private JPanel getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.add(selectAllButton);
        panel.add(selectNoneButton);
        return panel;
    }

    private void populateList(List eventTemplates)
    {
        list.clear();
        Iterator iterator = eventTemplates.iterator();
        while(iterator.hasNext())
        {
            EventTemplateListItem item = (EventTemplateListItem)iterator.next();
            // Each row starts checked when its item reports isInUse.
            list.addElement(item, item.isInUse());
        }
    }

    private void save()
    {
        // Only checked rows are converted back and replaced. Example: two new templates plus three
        // differing ones of which one is checked store three templates.
        List checkedTemplates = LibraryUtility.
                                convertEventTemplateItemListToEventTemplateList(list.getCheckedItems(true));
        newTemplates.addAll(checkedTemplates);
        libraryContainer.setEventTemplates(newTemplates);
    }

    public boolean finish()
    {
        // Always succeeds, so the wizard can always leave this step forward.
        save();
        return true;
    }
}
