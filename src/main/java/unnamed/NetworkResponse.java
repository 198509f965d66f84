package unnamed;

import com.android.volley.Header;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data and headers of a network response.
 */
public class NetworkResponse {



    @Deprecated
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                    boolean notModified, long networkTimeMs) {
        // Builds the header list from the map. Duplicate header names cannot appear here, because
        // a map holds one value per key.
        this(statusCode, data, headers, convertToHeaderList(headers), notModified, networkTimeMs);
    }

    /**
     * A null map gives null and an empty map gives an immutable empty list. Otherwise there is one
     * header per entry, in the map's iteration order.
     */
    public static List<Header> convertToHeaderList(Map<String, String> headers) {
        if( headers == null ) {
            return null;
        }

        if( headers.isEmpty() ) {
            return Collections.emptyList();
        }

        List<Header> headerList = new ArrayList<Header>(headers.size());
        for( Map.Entry<String, String> entry : headers.entrySet() ) {
            headerList.add(new Header(entry.getKey(), entry.getValue()));
        }

        return headerList;
    }

    /**
     * A null list gives null and an empty list gives an immutable empty map. Names are matched
     * case-insensitively, so "Content-Type" and "content-type" become one entry, and the later
     * value wins.
     */
    public static Map<String, String> convertToHeaderMap(List<Header> allHeaders) {
        if( allHeaders == null ) {
            return null;
        }
        if( allHeaders.isEmpty() ) {
            return Collections.emptyMap();
        }

        Map<String, String> headerMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for( Header header : allHeaders ) {
            headerMap.put(header.getName(), header.getValue());
        }

        return headerMap;
    }

    /**
     * Creates a Network Response with a list of headers.
     *
     * @param statusCode        the HTTP status code
     * @param data              Response body
     * @param notModified       if the server returned HTTP Not Modified
     * @param networkTimeMs     Round-trip network time to receive network response
     * @param headers           A list of headers
     */
    public NetworkResponse(int statusCode, byte[] data, boolean notModified, long networkTimeMs, List<Header> headers) {
        // The map is derived from the list, so repeated headers keep only their last value in the
        // map.
        this(statusCode, data, convertToHeaderMap(headers), headers, notModified, networkTimeMs);
    }

    /**
     * Creates a network response.
     *
     * @param data The raw data returned by the server
     * @param headers Response headers
     */
    @Deprecated
    public NetworkResponse(byte[] data, Map<String, String> headers) {
        // The status is assumed to be 200 and the network time 0.
        this(HttpURLConnection.HTTP_OK, data, headers, /*notModified=*/ false, 0);
    }

    /**
     * Creates a Network Response
     * @param statusCode        the HTTP status code
     * @param data  Response body
     * @param headers Headers returned with this response, or null for none
     * @param allHeaders All the headers returned with this response
     * @param notModified True if the server returned Not Modified
     * @param networkTimeMs Round-trip network time to receive network response
     */
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, List<Header> allHeaders, boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        if( allHeaders == null ) {
            this.allHeaders = null;
        }
        else {
            // A read-only view: callers cannot modify allHeaders, but later changes to the passed
            // list still show through.
            this.allHeaders = Collections.unmodifiableList(allHeaders);
        }
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }

    /** The HTTP status code. */
    public final int statusCode;

    /** The HTTP data. */
    public final byte[] data;

    /** Response headers. */
    public final Map<String, String> headers;

    /** Individual Headers */
    public final List<Header> allHeaders;

    /** True if the server returned Not Modified. */
    public final boolean notModified;

    /** Network roundtrip time in milliseconds. */
    public final long networkTimeMs;
}
