/*
 * Tracks which plugin versions an update set must contain. addRequiredPlugins parses an
 * "id_version" list, drops entries already covered by installed updates, and appends the rest to
 * the shared plugins list, so repeated calls add to it. isRequiredPlugin then checks an update
 * against that list by exact id and version, and isExistAllNeededUpdates compares how many offered
 * updates match with how many entries are required.
 */
package ru.quasatec.update;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.lanlelin.azureus2.core3.util.Constants;
import org.lanlelin.azureus2.plugins.update.Update;
import org.lanlelin.azureus2.pluginsimpl.local.update.UpdateImpl;

public class RequiredPluginsSet {
    public static class UpdatableModuleInfo {
        private String id;
        private String version;

        public UpdatableModuleInfo(final String id, final String version) {
            this.id = id;
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            // Gives the same "id_version" form that makeRequiredPluginsList parses.
            return id + "_" + version;
        }
    }

    /**
     * Grows with each addRequiredPlugins call and is never cleared here.
     */
    private List<UpdatableModuleInfo> plugins = new LinkedList<UpdatableModuleInfo>();

    public void addRequiredPlugins(final String requiredPlugins, final List<UpdatableModuleInfo> installedUpdates) {
        List<UpdatableModuleInfo> list = makeRequiredPluginsList(requiredPlugins);
        // Filters before adding, so only requirements not yet met by installed updates are kept.
        removeUpdatedPlugins(list, installedUpdates);
        plugins.addAll(list);
    }

    public static void removeUpdatedPlugins(List<RequiredPluginsSet.UpdatableModuleInfo> required, List<UpdatableModuleInfo> updates) {
        Iterator<UpdatableModuleInfo> iterator = required.iterator();
        while (iterator.hasNext()) {
            final UpdatableModuleInfo moduleInfo = iterator.next();
            for (UpdatableModuleInfo updated : updates) {
                // An installed update with the same id and an equal or higher version satisfies
                // the requirement. For example, installed 1.2 removes a required 1.1, while
                // installed 1.0 leaves it.
                if (updated.getId().equals(moduleInfo.getId()) && Constants.compareVersions(updated.getVersion(), moduleInfo.getVersion()) >= 0) {
                    iterator.remove();
                    break;
                }
            }
            // Stops scanning once every requirement has been removed.
            if (required.isEmpty())
                break;
        }
    }

    /**
     * Parses "id_version" entries separated by ';', splitting at the last '_'. So "my_plugin_1.0"
     * gives id "my_plugin" and version "1.0". Entries without '_', or with nothing after it, are
     * skipped, and null input gives an empty list.
     */
    private static List<UpdatableModuleInfo> makeRequiredPluginsList(final String plugins) {
        List<UpdatableModuleInfo> res = new LinkedList<UpdatableModuleInfo>();
        if (plugins == null) {
            return res;
        }
        for (String p : plugins.split(";")) {
            final int index = p.lastIndexOf("_");
            if (index != -1 && index < p.length() - 1) {
                String id = p.substring(0, index);
                String version = p.substring(index + 1);
                res.add(new UpdatableModuleInfo(id, version));
            }
        }
        return res;
    }

    public boolean isExistAllNeededUpdates(List<UpdateImpl> updates) {
        int count = 0;
        if (updates != null)
            for (UpdateImpl u : updates)
                if (isRequiredPlugin(u))
                    count++;
        // Every matching update counts, so three required entries need three matching updates; a
        // null list counts as zero and succeeds only when nothing is required.
        return count == plugins.size();
    }

    public boolean isRequiredPlugin(Update u) {
        if (u != null)
            return isRequiredPlugin(u.getUpdateId(), u.getNewVersion());
        else
            return false;
    }

    public boolean isRequiredPlugin(final String updId, final String updNewVersion) {
        if (updId == null || updNewVersion == null)
            return false;
        for (UpdatableModuleInfo info : plugins) {
            // Matching here is exact string equality, unlike the version comparison used when
            // filtering, so "1.0" and "1.0.0" do not match.
            if (info != null && updId.equals(info.getId()) && updNewVersion.equals(info.getVersion())) {
                return true;
            }
        }
        return false;
    }

    public String getPluginListString() {
        // Gives the list's bracketed, comma-separated form, for example "[a_1.0, b_2.1]".
        return String.valueOf(plugins);
    }

    @Override
    public String toString() {
        return super.toString() + getPluginListString();
    }
}
