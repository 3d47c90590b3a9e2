/*
 * Sets up a provider plugin: on initialization it passes the splash logo from the plugin's class
 * loader to Splash, registers itself with the core singleton, then copies the subclass's listed
 * resources into the HTML directory or deletes that directory, depending on ZonaBrowser.NO_COVER.
 * The class loader saved in initialize is used by copyResources and getSkinsInternal, so
 * initialize must run before either. Skin names and titles come from a resource bundle named after
 * the provider.
 */
package com.galderia.azureus.core;

import com.galderia.azureus.ui.html.zona.Splash;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginException;
import org.lanlelin.azureus2.plugins.PluginInterface;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.StringHelper;

public abstract class IProviderPlugin
        implements Plugin
{

  /**
   * Null until initialize runs, so calling copyResources or getSkinsInternal earlier throws a
   * NullPointerException.
   */
  private ClassLoader pluginClassLoader;

  public void initialize(PluginInterface pi) throws PluginException
  {
    pluginClassLoader = pi.getPluginClassLoader();
    InputStream logo = pluginClassLoader.getResourceAsStream("images/logoSplash.png");
    if (logo != null)
    {
      Splash.setLogo(logo);
      try
      {
        logo.close();
      } catch (IOException ignored) {}
    }

    AzureusCoreFactory.getSingleton().registerProviderPlugin(this);

    if (ZonaBrowser.NO_COVER.isNotNull())
    {
      copyResources();
    } else
    {
      FileHelper.delete(ZonaBrowser.getHtmlDir());
    }
  }

  /**
   * Plugin`s provider name
   */
  public abstract String getProviderName();


  /**
   * Get a skin list
   *
   * @return a skin name - a skin title map
   */
  public abstract Map<String, String> getSkins(Locale locale);

  public void copyResources()
  {
    File htmlDir = ZonaBrowser.getHtmlDir();

    FileUtil.mkdirs(htmlDir);

    // One base URL is passed to every copy below; it is null if the class loader has no
    // "base.resource".
    URL url = pluginClassLoader.getResource("base.resource");

    String[] resourcesToCopy = getResourcesToCopy();
    for (String externaRootPath : resourcesToCopy)
    {
      try
      {
        // A failing path is only printed, and the loop goes on to the remaining paths.
        ZonaBrowser.copyResource(externaRootPath, url, htmlDir, new HashSet(), "UTF8");
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Get resources of plugin
   *
   * @return resource external paths
   */
  protected abstract String[] getResourcesToCopy();

  protected Map<String, String> getSkinsInternal(Locale locale, String providerName)
  {
    final String SKIN_NAME_PREFIX = "skin.name.";
    int prefixLen = SKIN_NAME_PREFIX.length();

    Map<String, String> skins = new HashMap<String, String>();

    ResourceBundle messages = ResourceBundle.getBundle(providerName, locale, pluginClassLoader);

    Set<String> keys = messages.keySet();
    for (String key : keys)
    {
      if (key.startsWith(SKIN_NAME_PREFIX))
      {
        // For example, key "skin.name.dark" adds skin "dark" with that key's text as its title.
        skins.put(key.substring(prefixLen), messages.getString(key));
      }
    }
    // ResourceBundle.getString throws MissingResourceException if the bundle has no "skin.order"
    // key.
    String skinOrderStr = messages.getString("skin.order");
    if (!StringHelper.isEmpty(skinOrderStr))
    {
      // For example, "dark;light" yields dark then light; unlisted skins are dropped, and a listed
      // name with no title maps to null.
      String[] skinOrder = skinOrderStr.split(";");
      Map<String, String> orderedSkins = new LinkedHashMap<String, String>();
      for (String s : skinOrder)
      {
        String value = skins.get(s);
        orderedSkins.put(s, value);
      }
      skins = orderedSkins;
    }
    return skins;
  }

  public abstract Map<String, String> getMessages();
}
