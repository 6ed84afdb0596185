/*
 * Builds and parses the /<type>/<info> prefix that gives each AuthInfo's servlets their own path
 * space.
 */
package org.zenbeto.aos.servlet.api;

import java.util.ArrayList;
import java.util.List;

import org.zenbeto.aos.service.AuthInfo;

public class ServletServiceUtil {
	
	/**
	 * Add auth info, e.g. /&lt;type&gt;/&lt;info&gt;/hello_world/
	 */
   public static String addAuthInfo(AuthInfo source, String path) {
		// Example: type T, info abc and path hello give /T/abc/hello; path /x gives /T/abc/x,
		// because a path that already starts with / gets no extra separator; an empty path gives
		// /T/abc.
		char SEP = '/';
		StringBuilder result = new StringBuilder();
		result.append(SEP);
		result.append(source.getType());
		result.append(SEP);
		result.append(source.getInfo());
		if (path != null && path.length() > 0 && path.charAt(0) != SEP) {
			result.append(SEP);
		}
		result.append(path);
		return result.toString();
   }
   
   public static AuthInfo getAuthInfo(String fullPath) {
	   // Empty tokens from leading, trailing or doubled slashes are skipped, so /T/abc/hello and
	   // T//abc both yield type T and id abc.
	   String tokens[] = fullPath.split("/");
	   String typeString = null;
	   String idString = null;
	   List<String> path = new ArrayList<String>(tokens.length);
	   for (String token : tokens) {
		   if (!token.isEmpty()) {
			   if (typeString == null) {
				   typeString = token;
			   } else if (idString == null) {
				   idString = token;
			   } else {
				   path.add(token);
			   }
		   }
	   }
	   // Returns null when there are fewer than two segments or when the first segment is not an
	   // AuthInfo.Type name.
	   if (typeString == null || idString == null) return null;
	   try {
		   AuthInfo.Type type = AuthInfo.Type.valueOf(typeString);
		   return new AuthInfo(type, idString);
	   } catch (IllegalArgumentException e) {
		   return null; // the first segment is not an auth type
	   }
   }
   
   public static String stripAuthInfo(String fullPath) {
	   	   // Walks the segments the same way as getAuthInfo; input with fewer than two segments
	   	   // comes back unchanged.
	   	   String tokens[] = fullPath.split("/");
		   String typeString = null;
		   String idString = null;
		   List<String> path = new ArrayList<String>(tokens.length);
		   for (String token : tokens) {
			   if (!token.isEmpty()) {
				   if (typeString == null) {
					   typeString = token;
				   } else if (idString == null) {
					   idString = token;
				   } else {
					   path.add(token);
				   }
			   }
		   }
		   if (typeString == null || idString == null) return fullPath;
	   StringBuilder sb = new StringBuilder();
	   for (String s : path) {
		   sb.append("/").append(s);
	   }
	   // Example: /T/abc/hello gives /hello, /T/abc/hello/ keeps its trailing slash as /hello/,
	   // and /T/abc gives /.
	   return path.isEmpty() || fullPath.endsWith("/") ? sb.append("/").toString() : sb.toString();
   }
}
