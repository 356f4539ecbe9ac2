/*
 * Keeps the children of /trees/config in step with the installed config-location page providers.
 * updateConfigLocations lets each provider fill a builder keyed by its extension name and sorts
 * the builders by that name. It then deletes config nodes whose owner is no longer active and
 * builds the nodes with ascending sort values starting at 1000. Changes are committed only if
 * something was modified. disableAddonConfigLocation deletes one add-on's node directly.
 */
package com.callazo.green.addonsupport.web.impl;

import com.callazo.green.addonsupport.web.ConfigLocationManager;
import com.callazo.green.addonsupport.web.ConfigLocationManagerFactory;
import com.callazo.green.addonsupport.web.pages.ConfigLocationPageProvider;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.webserver.AddOn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigLocationManagerImpl implements ConfigLocationManager {

    /**
     * Static list shared by all instances and returned by getList.
     */
    private static final ExtensionProviderList<ConfigLocationPageProvider> configProviders = ExtensionManager.getProviderList("config-location-page-provider", ConfigLocationPageProvider.class);

    @Override
    public void updateConfigLocations() {
        // Providers are read through a manager created by the factory, not straight from
        // configProviders.
        ExtensionProviderList<ConfigLocationPageProvider> providers = ConfigLocationManagerFactory.create().getList();
        List<ConfigLocationBuilderImpl> builders = new ArrayList<>();
        // Names of all current providers; any owned config node whose owner is missing from this
        // set gets deleted.
        Set<String> activeNames = new HashSet<String>();
        for (ConfigLocationPageProvider provider : providers) {
            Extension extension = providers.getProviderExtension(provider);
            String name = extension.getName();
            // ownerName is extension name
            activeNames.add(name);
            ConfigLocationBuilderImpl builder = new ConfigLocationBuilderImpl(name);
            provider.defineConfigLocation(builder);
            builders.add(builder);
        }
        // Sorting by extension name gives stable sort values across runs; with extensions "a" and
        // "b", "a" gets 1000 and "b" gets 1001.
        builders.sort(Comparator.comparing(ConfigLocationBuilderImpl::getKey));
        buildNodes(builders, activeNames);
    }

    private void buildNodes(List<ConfigLocationBuilderImpl> builders, Set<String> activeNames) {
        // Try-with-resources closes the session on every path; if anything throws before the
        // commit, neither deletions nor builds are committed.
        try (CoreDataSession session = CoreDataSession.open(5)) {
            removeInactives(session, activeNames);
            int sort = 1000;
            for (ConfigLocationBuilderImpl builder : builders) {
                builder.build(session, sort++);
            }
            if (session.hasModifiedNode()) {
                session.commit();
            }
        } catch (CoreDatabaseException e) {
            // database errors are not reported
        } catch (CJDataValueException e) {
            // A data value error stops the loop at that builder, and because commit is skipped,
            // earlier changes in this run are not committed either.
            CJProduct.logFault("ConfigLocationBuilderImpl failed", e);
        }
    }

    private void removeInactives(CoreDataSession session, Set<String> activeNames) throws CoreDatabaseException {
        CoreNode configTree = session.getExpectedNode("/trees/config");
        for (CoreNode node : configTree.getChildren()) {
            String owner = node.getAttribute(CoreNode.OWNER);
            // Nodes without an owner attribute are never removed, only nodes owned by extensions
            // that are gone.
            if (owner != null && !activeNames.contains(owner)) {
                node.delete();
            }
        }
    }

    @Override
    public ExtensionProviderList<ConfigLocationPageProvider> getList() {
        return configProviders;
    }

    @Override
    public void disableAddonConfigLocation(AddOn addOn) {
        String addOnName = addOn.getExtension().getName();
        try (CoreDataSession session = CoreDataSession.open(5)) {
            CoreNode configTree = session.getExpectedNode("/trees/config");
            // Deletes and commits only this add-on's node; a database error is swallowed without a
            // report.
            CoreNode addOnNode = configTree.getChildByAttribute(CoreNodeConstants.OWNER, addOnName);
            addOnNode.delete();
            session.commit();
        } catch (CoreDatabaseException ignored) {
            // Nothing to report
        }
    }
}
