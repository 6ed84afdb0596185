/*
 * Defines a serializable remote message that carries a type tag, a payload and an invocation UUID.
 * New requests get a fresh random UUID. Replies are built by calling createHttpResponse or
 * createPortResponse on the received request, so the reply copies its UUID and the two can be
 * matched.
 */
package org.zenbeto.aos.servlet.api;

import java.io.Serializable;
import java.util.UUID;

import org.zenbeto.aos.service.AuthInfo;

public class ServletServiceMessage implements Serializable{

	/**
	 * This is a meta class for remote communication. It includes several
	 * different types of messages that can be distinguished using the
	 * ServletServiceMessage.Type.
	 */
	private static final long serialVersionUID = 1L;
	private final UUID invocationId;
	private final Object contents;
	private final Type type;
	
	/**
	 * Each constant fixes which payload class the constructor accepts; subclasses also pass, since
	 * the check uses isAssignableFrom.
	 */
	public enum Type{	
		Connect(AuthInfo.class),
		Suspend(AuthInfo.class),
		Disconnect(AuthInfo.class),
		PortRequest(null),
		PortResponse(Integer.class),
		SetName(String.class),
		HttpRequest(String.class), 
		HttpResponse(String.class);
		
		public final Class<?> contentType; //null if any type is allowed;
		
		Type(Class<?> contentType){
			this.contentType = contentType;
		}
		
	}
	
	public ServletServiceMessage(Type type, Object contents){
		this(type, contents, UUID.randomUUID());
	}

	private ServletServiceMessage(Type type, Object contents, UUID invocationId){
		// Contents may be null only when the type has no content class, as with PortRequest,
		// because otherwise getClass is called on it. A mismatch, such as SetName with an Integer,
		// throws.
		if(type.contentType != null && !type.contentType.isAssignableFrom(contents.getClass())){
			throw new RuntimeException(""); //TODO: new exception type?
		}
		this.type=type;
		this.contents = contents;
		this.invocationId = invocationId;
	}
	
	public static ServletServiceMessage createHttpRequest(String reqString){
		return new ServletServiceMessage(Type.HttpRequest, reqString);
	}
	
	public ServletServiceMessage createHttpResponse(String response){
		return new ServletServiceMessage(Type.HttpResponse, response,this.invocationId);
	}
	
	public static ServletServiceMessage createPortRequest(){
		return new ServletServiceMessage(Type.PortRequest, null);
	}
	
	public ServletServiceMessage createPortResponse(Integer port){
		return new ServletServiceMessage(Type.PortResponse, port, invocationId);
	}
	
	public Type getType(){
		return type;
	}
	
	public Object getObject(){
		return contents;
	}
	
	public UUID getUUID(){
		return invocationId;
	}
	
	@Override
	public String toString() {
		String contentString;
		if(contents == null){
			contentString="null";
		}else if (contents instanceof String){
			contentString = (String)contents;
		}else{
			contentString = contents.getClass().getSimpleName();
		}
		// Strings print in full, while other payloads print only their simple class name, so a
		// PortResponse of 8080 shows contents=Integer; the UUID is omitted.
		return new StringBuilder("ServletServiceMessage{")
		.append("type=").append(type).append(",")
		.append("contents=").append(contentString).append('}')
		.toString();
	}
}
