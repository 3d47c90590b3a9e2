/*
 * Stand-in for the "zsolr" plugin, the local search index (a Solr server on this machine): once it is
 * installed the program searches Variable.LOCAL_SEARCH_HOST, which runs point at the stand-in server's
 * search service (for example -Dvariable.LOCAL_SEARCH_HOST=http://127.0.0.1:8089/search.site.example).
 */
package standin.plugins;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

public class SolrPlugin implements Plugin {

	@Override
	public void initialize(PluginInterface pluginInterface) {
	}
}
