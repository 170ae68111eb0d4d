package com.dropbox.client2.android;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Use this to generate a URL on the fly.
 */
class RESTUtility {

    /**
     * Constructs a URL using a base and parameters.
     *
     * @param host
     *            The server where the API call is sent to.
     * @param versionStr
     *            The API version.
     * @param path
     *            The path for this call.
     * @param params
     *            The parameters, as alternating <code>key,value</code> entries.
     * @return A URL to a REST call.
     */
    public static String buildURL(String host, String versionStr,
            String path, String[] params) {
        // Build the target URL using protocol and host name, and append
        // the 'path'
        if (!path.startsWith("/")) {
            // A leading slash is added so the path stays separate from versionStr. For example,
            // "1" and "account/info" join as "1/account/info".
            path = "/" + path;
        }
        String base = buildUri(host, versionStr + path);

        // Append the URL encoded 'params' and return the result
        return base + "?" + encodeUrlParams(params);
    }

    /**
     * Builds an https URL on port 443 for the given host and path.
     */
    private static String buildUri(String host, String path) {
        try {
            // Scheme and port are fixed here. The checked URI and URL exceptions are rethrown
            // unchecked, so callers never have to handle them.
            return new URI("https", null, host, 443, "/" + path, null, null)
                    .toURL().toExternalForm();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encode an array of <code>key,value</code> pairs into a URL fragment.
     * Pairs with a <code>null</code> value are skipped.
     */
    private static String encodeUrlParams(String[] params) {
        StringBuilder url = new StringBuilder();
        if (params != null) {
            // Keys and values alternate, so an odd length would leave the last key without a
            // value.
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException(
                        "'params.length' is " + params.length
                        + "; expecting a multiple of two");
            }
            for (int i = 0; i < params.length;) {
                String key = params[i++];
                String value = params[i++];
                // A null value drops the whole pair, key included. If every value is null, or
                // params is null, the query part is empty.
                if (value != null) {
                    url.append("&");
                    url.append(encodeUrlParam(key));
                    url.append("=");
                    url.append(encodeUrlParam(value));
                }
            }
        }
        return url.toString();
    }

    /** URL encode a parameter as UTF-8. */
    private static String encodeUrlParam(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
