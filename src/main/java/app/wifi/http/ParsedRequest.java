/*
 * Holds a request's parameters as a name-to-value map, read and replaced through its getter and
 * setter.
 */
package app.wifi.http;

import java.util.Map;

public class ParsedRequest {
	public Map<String, String> params;
	
	public Map<String, String> getParams() {
		return params;
	}
	
	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	
	public static ParsedRequest parse(String uri) {
		return null;
	}
	
	public void copyFrom(ParsedRequest that) {
		
	}
}
