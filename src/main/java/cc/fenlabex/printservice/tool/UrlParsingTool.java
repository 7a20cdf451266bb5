package cc.fenlabex.printservice.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the query of a link: the key=value pairs after '?', joined by '&', URL-decoded as UTF-8.
 */
public class UrlParsingTool {

    private final Map<String, String> extras = new HashMap<>();

    public UrlParsingTool(String url) {
        int start = url.indexOf('?');
        if (start < 0) {
            return;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                extras.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public String getStringExtra(String key, String defaultValue) {
        String value = extras.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The default is given when the key is absent or its value is not a number.
     */
    public int getIntExtra(String key, int defaultValue) {
        try {
            return Integer.parseInt(extras.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
