// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The response headers of a download.
package com.b.a;

import java.util.List;
import java.util.Map;

public class e_2 {
    private final Map<String, List<String>> headers;

    public e_2(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /** The headers as text, one "name: value" line each. */
    public String a() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null) {
                sb.append(header.getKey()).append(": ").append(String.join(",", header.getValue())).append('\n');
            }
        }
        return sb.toString();
    }
}
