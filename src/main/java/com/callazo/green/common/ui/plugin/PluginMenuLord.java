/*
 * Owns a Plugins menu whose contents follow the PluginLord: an Add item, a Remove submenu with one
 * entry per loaded plugin file, and the menu items that Swing-based plugins offer. initialize must
 * run first to set the parent window, lord, language source and plugin extension. startupComplete
 * then loads the listed files, and shuttingDown saves the list and shuts the lord down. Every
 * change to the loaded files, and every language change, ends in rebuildMenu, which discards the
 * menu's items and builds them again from the lord's current state.
 */
package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginException;
import com.callazo.green.common.foundation.plugin.PluginInfo;
import com.callazo.green.common.foundation.plugin.PluginLoader;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The Plugins menu of a Swing tool: at start it loads the plugin files listed in the tool's
 * settings file (or, before the first run, in its default settings file), offers to add plugin
 * files (of the tool's extension) and to remove them, and at shutdown writes the list back. The
 * settings file holds one plugin file path per line. Subclasses say which classes are plugins of
 * the tool.
 */
public abstract class PluginMenuLord implements PluginLoader.PluginLoaderInteraction, InternationalizationObserver
{
    private final InternationalizedMenu menu = new InternationalizedMenu(null, "plugins-menu", "plugins-mnemonic");
    private Window parent;
    private PluginLord pluginLord;
    private InternationalizationLord internationalizationLord;
    private String pluginExtension;
    private InternationalizedText description;

    protected PluginMenuLord()
    {
    }

    protected void initialize(Window parent, PluginLord pluginLord, InternationalizationLord internationalizationLord, String pluginExtension,
                              InternationalizedText description)
    {
        this.parent = parent;
        this.pluginLord = pluginLord;
        this.internationalizationLord = internationalizationLord;
        this.pluginExtension = pluginExtension;
        this.description = description;
        // Registered so a language change rebuilds the whole menu, including the plugins' own
        // items, which are fetched per language.
        if (internationalizationLord != null)
            internationalizationLord.addInternationalizationObserver(this, false);
        rebuildMenu();
    }

    public PluginLord getPluginLord()
    {
        return pluginLord;
    }

    public InternationalizedMenu getMenu()
    {
        return menu;
    }

    private LanguageInfo languageInfo()
    {
        return internationalizationLord == null ? null : internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    private String text(String key, String fallback)
    {
        LanguageInfo languageInfo = languageInfo();
        String text = languageInfo == null ? null : languageInfo.getText(key);
        // A missing, empty or key-echoing lookup counts as untranslated: if getText("plugins-add")
        // returns "plugins-add", the fallback "Add Plugin..." is used.
        return text == null || text.isEmpty() || text.equals(key) ? fallback : text;
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        rebuildMenu();
    }

    /**
     * Loads the plugin files listed in the settings file, or in the default settings file when
     * the settings file does not exist yet. Files that cannot be loaded are reported and left out.
     */
    protected void startupComplete(File settingsFile, File defaultSettingsFile)
    {
        // A null settings file, or one that does not exist yet, means no list has been saved, so
        // the default list is used. A missing default file yields no plugins.
        File listFile = settingsFile != null && settingsFile.isFile() ? settingsFile : defaultSettingsFile;
        for (File pluginFile : readPluginFiles(listFile))
            loadPluginFile(pluginFile, false);
        rebuildMenu();
    }

    /**
     * Writes the list of loaded plugin files and shuts the plugins down.
     */
    protected void shuttingDown(File settingsFile)
    {
        List<String> lines = new ArrayList<String>();
        // Absolute paths are written so the list still names the same files when the tool starts
        // from another working directory.
        for (File file : pluginLord.getPluginFiles())
            lines.add(file.getAbsolutePath());
        try
        {
            File folder = settingsFile.getAbsoluteFile().getParentFile();
            if (folder != null)
                folder.mkdirs();
            // Overwrites the previous list with one path per line in UTF-8. On failure the error
            // is printed and the plugins are still shut down below.
            Files.write(settingsFile.toPath(), lines, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            System.err.println("Cannot write the plugin settings " + settingsFile + ": " + e.getMessage());
        }
        pluginLord.shutdown();
    }

    private static List<File> readPluginFiles(File listFile)
    {
        List<File> files = new ArrayList<File>();
        if (listFile == null || !listFile.isFile())
            return files;
        try
        {
            for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8))
            {
                // Lines are trimmed, and blank lines and lines starting with "#" are skipped. So "
                // /plugins/a.jar " loads /plugins/a.jar and "# /plugins/b.jar" is ignored.
                String path = line.trim();
                if (!path.isEmpty() && !path.startsWith("#"))
                    files.add(new File(path));
            }
        }
        catch (IOException e)
        {
            // readAllLines fails as a whole, so a read failure returns an empty list and startup
            // goes on with no plugins from this file.
            System.err.println("Cannot read the plugin settings " + listFile + ": " + e.getMessage());
        }
        return files;
    }

    private boolean loadPluginFile(File pluginFile, boolean tellUser)
    {
        try
        {
            List<PluginInfo> added = pluginLord.loadPlugins(pluginFile);
            if (added.isEmpty() && tellUser)
                showMessage(text("plugin-none-found", "The file holds no plugin of this tool: ") + pluginFile);
            // True only when the file added at least one plugin; addPluginFromUser uses it to
            // decide whether the menu needs rebuilding.
            return !added.isEmpty();
        }
        catch (PluginException e)
        {
            String message = text("plugin-load-failed", "The plugin could not be loaded: ") + pluginFile + " (" + e.getMessage() + ")";
            if (tellUser)
                showMessage(message);
            else
                System.err.println(message);
            return false;
        }
    }

    private void showMessage(String message)
    {
        JOptionPane.showMessageDialog(parent, message, text("plugins-menu", "Plugins"), JOptionPane.WARNING_MESSAGE);
    }

    private void addPluginFromUser()
    {
        JFileChooser chooser = new JFileChooser();
        // FileNameExtensionFilter takes extensions without the dot, so ".ext" becomes "ext"; an
        // extension without a dot is used as is.
        String extension = pluginExtension.startsWith(".") ? pluginExtension.substring(1) : pluginExtension;
        // The filter's description falls back to the bare extension when there is no description
        // text or no current language.
        String describe = description == null || languageInfo() == null ? extension : description.getText(languageInfo());
        chooser.setFileFilter(new FileNameExtensionFilter(describe, extension));
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && loadPluginFile(chooser.getSelectedFile(), true))
            rebuildMenu();
    }

    private void rebuildMenu()
    {
        menu.removeAll();
        menu.setText(text("plugins-menu", "Plugins"));
        // Before initialize supplies a PluginLord, only the title is set.
        if (pluginLord == null)
            return;
        JMenuItem addItem = new JMenuItem(text("plugins-add", "Add Plugin..."));
        addItem.addActionListener(e -> addPluginFromUser());
        menu.add(addItem);
        List<File> files = pluginLord.getPluginFiles();
        if (!files.isEmpty())
        {
            JMenu removeMenu = new JMenu(text("plugins-remove", "Remove Plugin"));
            for (final File file : files)
            {
                JMenuItem removeItem = new JMenuItem(file.getName());
                removeItem.addActionListener(e -> {
                    // Unloading rebuilds the menu so the removed file drops out of the Remove
                    // submenu.
                    pluginLord.unloadPlugins(file);
                    rebuildMenu();
                });
                removeMenu.add(removeItem);
            }
            menu.add(removeMenu);
        }
        // One separator goes in, before the first plugin item, and only when some plugin provides
        // an item.
        boolean separated = false;
        for (PluginInfo info : pluginLord.getPlugins())
        {
            // Plugins that are not SwingBasedPlugin, or whose getMenuItem returns null, add
            // nothing to the menu.
            if (!(info.getPlugin() instanceof SwingBasedPlugin))
                continue;
            JMenuItem item = ((SwingBasedPlugin) info.getPlugin()).getMenuItem(languageInfo());
            if (item == null)
                continue;
            if (!separated)
            {
                menu.addSeparator();
                separated = true;
            }
            menu.add(item);
        }
    }
}
