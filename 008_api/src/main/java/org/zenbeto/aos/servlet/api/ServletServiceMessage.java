package org.zenbeto.aos.servlet.api;

import java.io.Serializable;
import java.util.UUID;

import org.zenbeto.aos.service.AuthInfo;

/**
 * Message exchanged between the client and server side of the ServletService protocol.
 */

public class ServletServiceMessage implements Serializable {
    
    public static enum Type {
        Connect(AuthInfo.class), 
        Suspend(AuthInfo.class), 
        Disconnect(AuthInfo.class),
        HttpRequest(String.class),
        HttpResponse(String.class); 
        
        public final Class<?> contentType;
        
        Type(Class<?> contentType) {
            this.contentType = contentType;
        }
    }
    
	/**
	 * used to correlate messages containing e.g. an HttpRequest to 
	 * an HttpResponse. 
	 */
	private final UUID invocationId;
	private final Object contents;
    private final Type type;
    
    public ServletServiceMessage(Type type, Object contents) {
       this(type, contents, UUID.randomUUID());
    }
    
    /**
     * Constructor taking an explicit invocation id, so a response can reuse the id of its request.
     * 
     * For usage, see createHttpResponse.
     */
    private ServletServiceMessage(Type type, Object contents, UUID uuid) {
    	if (!type.contentType.isAssignableFrom(contents.getClass())) {
    		throw new RuntimeException("");
    	}
		this.type = type;
		this.contents = contents;
		this.invocationId = uuid;
	}
    
    public static ServletServiceMessage createHttpRequest(String reqString) {
    	return new ServletServiceMessage(Type.HttpRequest, reqString);
    }
    
    public ServletServiceMessage createHttpResponse(String response) {
    	return new ServletServiceMessage(Type.HttpResponse, response, this.invocationId);
	}
    
    public Type getType() {
        return type;
    }
    
    public Object getObject() {
        return contents;
    }
    
    public UUID getUUID() {
    	return invocationId;
    }

}
