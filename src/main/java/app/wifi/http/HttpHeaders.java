/*
 * Wraps a HashMap of header names to values: lookups are exact-case, and a name put twice keeps
 * only its last value.
 */
package app.wifi.http;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpHeaders {
	public Map<String, String> headers;
	
	public HttpHeaders() {
		this.headers = new HashMap<>();
	}
	
	public void put(String name, String value) {
		this.headers.put(name, value);
	}
	
	/**
	 * These return live views of the map, so later put calls show up in them.
	 */
	public Collection<String> getNames() {
		return this.headers.keySet();
	}
	
	public Collection<String> getValues() {
		return this.headers.values();
	}
	
	public Collection<Map.Entry<String, String>> getEntries() {
		return this.headers.entrySet();
	}
	
	public boolean contains(String header) {
		return this.headers.containsKey(header);
	}
	
	public String get(String header) {
		return this.headers.get(header);
	}
	
	@Override
	public String toString() {
		String fmt = "HttpHeadersCollection...\n";
		Iterator<Map.Entry<String, String>> iter = this.headers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			fmt += entry.getKey() + ": " + entry.getValue() + "\n";
		}

		return fmt;
	}
}
