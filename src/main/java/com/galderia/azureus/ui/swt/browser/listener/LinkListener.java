/*
 * Handles "link" messages from the embedded browser: opening web links, copying links, building
 * share links, and storing an e-mail as the campaign id. Share links get a referral parameter from
 * the platform manager's campaign id. For a social network they are wrapped in that network's
 * share URL and opened externally. For the "copy" system they go to the clipboard instead, and
 * clipboard work is posted to the SWT thread. handleMessage is synchronized, so one listener
 * handles one message at a time.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lanlelin.azureus2.ui.swt.Utils;
import org.lanlelin.azureus2.ui.swt.mainwindow.ClipboardCopy;

import ru.normevel.core.utils.StringHelper;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

public class LinkListener extends AbstractBrowserMessageListener {
    private static final String LISTENER_ID = "link";

    public LinkListener() {
        super(LISTENER_ID);
    }

    private static boolean isWebUrl(String url) {
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public synchronized void handleMessage(BrowserMessage message) {
        Map m = message.getDecodedMap();
        String operationId = message.getOperationId();

        if ("openLink".equals(operationId)) {
            final String url = (String) m.get("url");
            // Links with any other scheme are dropped without a notice.
            if(url!=null && isWebUrl(url)) {
                Utils.launch(url);
            }
        }

        if ("copy".equals(operationId)) {
            final String url = (String) m.get("url");
            String id = (String)m.get("id");
            // The copy is posted to the SWT thread. The notice below is shown whether or not
            // anything was copied.
            if(!StringHelper.isEmpty(url)){
                Utils.execSWTThread(new Runnable(){
                    public void run(){
                        ClipboardCopy.copyToClipBoard(url);
                    }
                });
            }
            BrowserFunctionInvoker.showWarning(MessageText.getString("Notice.LinkListener.copy",new String[]{url}));
        }

        if ("share".equals(operationId)) {
            Map<String,Object> cid = new HashMap<String, Object>();
            // A null or empty campaign id means no referral parameter is appended below.
            final String vkid = PlatformManagerFactory.getPlatformManager().getCampaignId(cid);
            boolean hasVkid = !StringHelper.isEmpty(vkid);
            String id = (String)m.get("id");
            String system = (String)m.get("system");
            boolean isCopy = "copy".equals(system);

            String url = "";
            String text = "";
            // Without an id, the link points at the service root, for example ZONA_URL + "/?pid="
            // + the numeric form of the campaign id.
            if(StringHelper.isEmpty(id)) {
                url = Variable.ZONA_URL.getValue() + "/";
                if (hasVkid) {
                    url += "?pid=" + ru.normevel.core.utils.Utils.stridToLong(vkid);
                }
                text = MessageText.getString("link.share.zona");
            } else {
                url = "http://" + Variable.GETZ_TV.getValue() + "/e/";
                if (!isCopy) {
                    url += MessageText.getCurrentLocale().getLanguage() + "/";
                }
                url += id;
                if (hasVkid) {
                    if(isCopy || "ok".equals(system)) {
                        url += "?p=" + vkid;
                    } else {
                        url += "#" + vkid;
                    }
                }

                String type = (String)m.get("type");
                String title = (String)m.get("title");
                String year = (String)m.get("year");
                // The type selects the localized key link.share.type.<type>. Title and year fill
                // the movie template, and only the vk and twi share URLs use this text.
                text = MessageText.getString("link.share.movie", new String[]{MessageText.getString("link.share.type." + type), title, year});
            }

            if (isCopy) {
                final String txt = url;
                // The notice is shown inside the same runnable, so it appears only after the copy.
                Utils.execSWTThread(new Runnable(){
                    public void run(){
                        ClipboardCopy.copyToClipBoard(txt);
                        BrowserFunctionInvoker.showWarning(MessageText.getString("Notice.LinkListener.copy", new String[] { txt }));
                    }
                });
            } else {
                try {
                    String href = null;

                    // The link and the text are URL-encoded as UTF-8. An unrecognized system
                    // leaves href null, and nothing is opened. Exceptions are printed, not
                    // rethrown.
                    if ("vk".equals(system)) {
                        href = "http://vk.com/share.php?url=" + URLEncoder.encode(url, "UTF8") + "&noparse=false&title=" + URLEncoder.encode(text, "UTF8");
                    } else if ("fb".equals(system)) {
                        href = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(url, "UTF8");
                    } else if ("twi".equals(system)) {
                        href = "https://twitter.com/intent/tweet?url=" + URLEncoder.encode(url, "UTF8") + "&via=sharedemo&text=" + URLEncoder.encode(text, "UTF8");
                    } else if ("ok".equals(system)) {
                        href = "http://www.odnoklassniki.ru/dk?st._surl=" + URLEncoder.encode(url, "UTF8") + "&st.cmd=addShare";
                    }

                    if (href != null) {
                        Utils.launch(href);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("setEmail".equals(operationId)) {
            String email = (String)m.get("email");
            if(!StringHelper.isEmpty(email)){
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("vkid","mailto:" + email);
                PlatformManagerFactory.getPlatformManager().updateCampaignId(map);

            }
        }
    }
}
