package ru.quasatec.update;

import com.galderia.azureus.ui.swt.browser.listener.ReportListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;

import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.Utils;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.variables.Variable;

public class UpdateReporter extends AEThread2 {
    private static final IValueProvider<String> REPORT_HOST = Variable.ZONA_URL;
    private static final String UPDATE_REPORTER = "UpdateReporter";

    public UpdateReporter() {
        super(UPDATE_REPORTER);
    }

    @Override
    public void run() {
        try {
            File file = getFile();
            String oldVersion = "0.0.0.0";
            if(file.exists()){
                // Reads the stored version through a file URL, using the same helper that sends
                // the report.
                oldVersion = FileDownload.downloadUrl(getFile().toURI().
                        toURL().toExternalForm(), Utils.UTF_8_CHARSET);
            }
            // Если новая версия
            if(!oldVersion.equals("1.0.5.6")){
                StringBuilder builder = new StringBuilder(REPORT_HOST + "/update.html?");
                // A random value keeps each request URL distinct.
                builder.append("rnd=").append(Math.random());
                builder.append("&guid=").append(URLEncoder.encode(PlatformManagerFactory.getPlatformManager().getGUID(), "UTF-8"));
                builder.append("&version_old=").append(URLEncoder.encode(oldVersion, "UTF-8"));
                builder.append("&version_new=").append(URLEncoder.encode("1.0.5.6", "UTF-8"));
                builder.append("&java=").append(URLEncoder.encode(System.getProperty("java.version"), "UTF-8"));
                builder.append("&os=").append(ReportListener.getOS(true));
                Long installDate = PlatformManagerFactory.getPlatformManager().getInstallDate();
                // When no install date is known, the literal "request" is sent instead.
                builder.append("&installDate=").append(installDate != null ? installDate : "request");
                FileDownload.downloadUrl(builder.toString(), Utils.UTF_8_CHARSET);
                // This line is reached only if the request above did not throw, so a failed report
                // leaves the old version in place and is retried on a later run.
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Utils.UTF_8_CHARSET));
                writer.write("1.0.5.6");
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File getFile(){
        return FileUtil.getUserFile("zona.version");
    }
}
