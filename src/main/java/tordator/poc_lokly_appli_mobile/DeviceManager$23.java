package tordator.poc_lokly_appli_mobile;

import com.issc.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import tordator.lokly_appli_mobile.R;

final class DeviceManager$23 implements Runnable {
    final DeviceManager this$0;
    final String val$url;

    DeviceManager$23(DeviceManager manager, String url) {
        this.this$0 = manager;
        this.val$url = url;
    }

    @Override
    public final void run() {
        int fallback = R.string.an_error_occur_authenticity_process_retry;
        int result;
        try {
            LogUtil.d("provideResponseTokenD " + this.val$url);
            URL url = new URL(this.val$url);
            URLConnection connection = url.openConnection();
            String charset = "ISO-8859-1";
            String contentType = connection.getContentType();
            if (contentType != null) {
                int index = contentType.indexOf("charset=");
                if (index != -1) {
                    charset = contentType.substring(index + 8);
                }
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            String content = "";

            String str;
            while((str = reader.readLine()) != null) {
                content = content + str;
            }

            LogUtil.d("Content : \"" + content.length() + "\"");
            LogUtil.d("DeviceUID : \"" + this.this$0.deviceUid.length() + "\"");
            if(content.length() <= 128 && content.length() > 0) {
                if (this.this$0.deviceUid.toUpperCase().equals(content.toUpperCase())) {
                    result = R.string.authentic_device_processor;
                } else {
                    result = R.string.caution_not_authentic_device_processor;
                }
            } else {
                result = fallback;
            }

        } catch (Exception e) {
            result = fallback;
        }

        if(this.this$0.listener != null) {
            this.this$0.listener.onAuthenticityChecked(result);
        }

    }
}
