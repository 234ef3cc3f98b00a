/*
 * Static HTTP helpers that send requests to a server and hand the response body back as a String.
 * Each request method gets a configured connection from getHttpConnection, adds headers such as a
 * clientId cookie, and writes a body where needed: JSON from the shared mapper or a JSONObject, or
 * a form string from getPostParamString. It then reads the reply through getStringFromStream.
 * Every method disconnects in a finally block and swallows failures, returning "error" (null for
 * printCancellation, nothing for void methods), except downloadFile, which rethrows.
 */
package at.talbeno.util;

import android.os.Environment;
import android.util.Log;

import at.talbeno.dto.Cancelation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class NetworkManager {
    /**
     * Log tag taken from the class's simple name; only dearchive and Delete use it, other methods
     * log with literal or empty tags.
     */
    public static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * Connect timeout in milliseconds (5 seconds) applied to every connection made by
     * getHttpConnection; executeHttpGet replaces it with 10 seconds, and the read timeout is set
     * separately to 60 seconds.
     */
    public static final int HTTP_TIMEOUT = 5000;

    /**
     * Tolerates a null connection so that finally blocks can call it even when opening the
     * connection failed, and logs any disconnect error instead of letting it escape from a
     * finally.
     */
    private static void closeConnection(HttpURLConnection httpUrlConn) {
        try {
            if (httpUrlConn != null) httpUrlConn.disconnect();
        } catch (Exception e) {
            Log.e("NetworkManager", "closeConnection() - " + e.toString());
        }
    }

    /**
     * Returns true as soon as connect() completes within the 2-second timeout, without sending a
     * request body or reading a status code. Any failure, including a malformed URL, yields false.
     */
    public static boolean isServerReachable(String serverUrl) {
        HttpURLConnection httpUrlConn = null;
        try {
            URL url = new URL(serverUrl);
            httpUrlConn = (HttpURLConnection) url.openConnection();
            httpUrlConn.setConnectTimeout(2 * 1000);
            httpUrlConn.connect();
        } catch (Exception e) {
            Log.e("", "isServerReachable() - " + e.toString());
            return false;
        } finally {
            closeConnection(httpUrlConn);
        }
        return true;
    }

    /**
     * Builds the connection without connecting, so callers can still add headers afterwards.
     * Output is enabled for every method except GET and DELETE. If setup throws, the method logs
     * and returns whatever it has, possibly null; a caller then fails inside its own try and
     * returns its failure value.
     */
    private static HttpURLConnection getHttpConnection(String url, String type) {
        HttpURLConnection con = null;
        try {
            URL uri = new URL(url);
            con = (HttpURLConnection) uri.openConnection();
            con.setRequestMethod(type);
            if (!type.equalsIgnoreCase("GET") && !type.equalsIgnoreCase("DELETE"))
                con.setDoOutput(true);
            con.setDoInput(true);
            con.setConnectTimeout(HTTP_TIMEOUT);
            con.setReadTimeout(60000);
            con.setRequestProperty("Accept", "application/json");
        } catch (Exception e) {
            Log.i("", "connection i/o failed");
        }
        return con;
    }

    /**
     * readLine strips line terminators and the lines are appended with nothing between them, so a
     * body "a\nb" comes back as "ab". On an IOException this returns the literal "error", the same
     * sentinel the request methods return.
     */
    public static String getStringFromStream(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            final StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            return out.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Plain GET without the clientId cookie that GET and executeHttpGet send; an HTTP error status
     * makes getInputStream throw, so the result is "error".
     */
    public static String getJsonFromUrl(final String url) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "GET");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.connect();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Serialises the object with the shared mapper, writes it as a UTF-8 body, and returns the
     * response text. The ipAddress argument is sent as the clientId cookie, and every header must
     * be set before getOutputStream, which starts the request.
     */
    public static String POST(String uri, final Object object, String ipAddress) {
        String orderString;
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(uri, "POST");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            orderString = MapperFactory.mapper.writeValueAsString(object);
            OutputStreamWriter out;
            out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(orderString);
            out.flush();
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }
    /**
     * Same flow as POST above but with the PUT method; a failure in serialisation, writing or
     * reading returns "error".
     */
    public static String Put(String uri, final Object object, String ipAddress) {
        String orderString;
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(uri, "PUT");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            orderString = MapperFactory.mapper.writeValueAsString(object);
            OutputStreamWriter out;
            out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(orderString);
            out.flush();
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * List overload of Put for cancellations; Java picks it over the Object overload when the
     * argument's static type is List<Cancelation>, and the request it sends is otherwise the same.
     */
    public static String Put(String uri, final List<Cancelation> cancelationList, String ipAddress) {
        String orderString;
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(uri, "PUT");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            orderString = MapperFactory.mapper.writeValueAsString(cancelationList);
            OutputStreamWriter out;
            out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(orderString);
            out.flush();
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /** A form body, k=v&k2=v2, with each name and value URL-encoded in UTF-8. */
    private static String getPostParamString(Hashtable<String, String> params) throws UnsupportedEncodingException {
        // An empty table gives an empty body rather than a lone "=".
        if (params.size() == 0)
            return "";
        StringBuffer buf = new StringBuffer();
        // Hashtable enumeration order is unspecified, so with several parameters the pairs can
        // come out in any order, e.g. "value=x%26y&name=a+b" for name "a b" and value "x&y".
        Enumeration<String> keys = params.keys();
        while (keys.hasMoreElements()) {
            // The separator is only added once the buffer holds a first pair, so no leading "&"
            // appears.
            buf.append(buf.length() == 0 ? "" : "&");
            String key = keys.nextElement();
            buf.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
        }
        return buf.toString();
    }

    /**
     * Sends a single form field "str" carrying name. A null name makes Hashtable.put throw, which
     * ends in "error".
     */
    public static String executeHttpPost(String url, String name) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "POST");
            Hashtable<String, String> params = new Hashtable<>(1);
            params.put("str", name);
            // The request starts when the output stream is opened, and closing the writer flushes
            // the encoded form body before the response is read.
            OutputStreamWriter out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(getPostParamString(params));
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Form post whose field name and value both come from the caller; a null for either makes
     * Hashtable.put throw, so the method returns "error".
     */
    public static String executePost1parameter(String url, String name, String value) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "POST");
            Hashtable<String, String> params = new Hashtable<>(1);
            params.put(name, value);
            OutputStreamWriter out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(getPostParamString(params));
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Sends the fixed field names "name" and "value", so the order of the two pairs in the body
     * depends on Hashtable enumeration.
     */
    public static String executePost2parameter(String url, String name, String value) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "POST");
            Hashtable<String, String> params = new Hashtable<>(1);
            params.put("name", name);
            params.put("value", value);
            OutputStreamWriter out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(getPostParamString(params));
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Posts only the fixed form field slDepartment=1 and returns the reply text.
     */
    public static String sendPost(String url) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "POST");
            Hashtable<String, String> params = new Hashtable<>(1);
            params.put("slDepartment", "1");
            OutputStreamWriter out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(getPostParamString(params));
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Combines the clientId cookie with a form body holding slDepartment=1 and printuser set to
     * userName; a null userName makes the put throw and yields "error".
     */
    public static String executePost3parameter(String url, String userName, String ipAddress) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "POST");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            Hashtable<String, String> params = new Hashtable<>(1);
            params.put("slDepartment", "1");
            params.put("printuser", userName);
            OutputStreamWriter out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(getPostParamString(params));
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * GET with the clientId cookie and the default 5-second connect timeout; executeHttpGet does
     * the same with 10 seconds.
     */
    public static String GET(String url, String ipAddress) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "GET");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            httpUrlConn.connect();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Posts the form field id and only logs the reply. Errors are printed and never reach the
     * caller, who cannot tell whether the call succeeded.
     */
    public static void dearchive(String url, String id) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "POST");
            Hashtable<String, String> params = new Hashtable<>(1);
            params.put("id", id);
            OutputStreamWriter out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(getPostParamString(params));
            out.close();
            Log.i(TAG, "dearchive() - Response : " + getStringFromStream(httpUrlConn.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
    }

    /**
     * Same request as the List overload of Put, sent with POST. It returns null rather than
     * "error" on failure, so callers must check for null.
     */
    public static String printCancellation(String uri, List<Cancelation> cancellationList, String ipAddress) {
        String orderString;
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(uri, "POST");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            orderString = MapperFactory.mapper.writeValueAsString(cancellationList);
            OutputStreamWriter out;
            out = new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8");
            out.write(orderString);
            out.flush();
            out.close();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return null;
    }

    public static String executeHttpGet(String url, String ipAddress) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "GET");
            // Replaces the 5-second connect timeout set by getHttpConnection; the 60-second read
            // timeout stays.
            httpUrlConn.setConnectTimeout(10 * 1000);
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.setRequestProperty("Cookie", "clientId=" + ipAddress);
            httpUrlConn.connect();
            return getStringFromStream(httpUrlConn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
        return "error";
    }

    /**
     * Sends a DELETE with no body and logs only the status code. getResponseCode returns the
     * status even for error codes, and the response body is never read.
     */
    public static void Delete(String url) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = getHttpConnection(url, "DELETE");
            httpUrlConn.setRequestProperty("Content-Type", "application/json");
            httpUrlConn.connect();
            Log.i(TAG, "response code : " + httpUrlConn.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(httpUrlConn);
        }
    }

    /** Throws when the download fails, so the caller does not take a partial file for the new APK. */
    public static void downloadFile(final String uri, String fileName) throws IOException {
        // Streams are declared outside the try so that the finally block can close whichever of
        // them were opened.
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(uri);
            // Opened directly rather than through getHttpConnection, so no timeouts or Accept
            // header apply here.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // The target is fileName directly under external storage; FileOutputStream truncates
            // any existing file with that name before the copy starts.
            File SDCardRoot = Environment.getExternalStorageDirectory();
            File file = new File(SDCardRoot, fileName);
            fileOutput = new FileOutputStream(file);
            inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength;
            // Copies in 1 KB chunks until read returns -1 at end of stream; a 3000-byte body takes
            // three writes of 1024, 1024 and 952 bytes.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing from catch (Exception) still fits "throws IOException", because Java's
            // precise rethrow sees only IOException and unchecked exceptions coming from the try.
            throw e;
        } finally {
            try {
                closeConnection(urlConnection);
                // streams stay null when the connection or file could not be opened
                if (fileOutput != null) fileOutput.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the JSONObject's own toString() text as UTF-8 without the clientId cookie or the
     * shared mapper, and returns the reply or "error".
     */
    public static String POST(String uri, final JSONObject json) {
        HttpURLConnection urlConnection = null;
        String jsonString;
        try {
            urlConnection = getHttpConnection(uri, "POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            jsonString = json.toString();
            OutputStreamWriter out;
            out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            out.write(jsonString);
            out.flush();
            out.close();
            return getStringFromStream(urlConnection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection(urlConnection);
        }
        return "error";
    }
}
