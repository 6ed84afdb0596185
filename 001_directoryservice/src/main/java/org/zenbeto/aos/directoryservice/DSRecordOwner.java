/*
 * Identifies the owner of a record by wrapping an AuthInfo, with equality and hashing delegated to
 * it. toStringValue and fromStringValue map an owner to and from a type name, a colon and the info
 * text.
 */
package org.zenbeto.aos.directoryservice;

import java.io.Serializable;

import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.AgentID;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class DSRecordOwner implements Serializable{

	private AuthInfo auth;

	public DSRecordOwner( AuthInfo auth )
	{
		this.auth = auth;
	}

	public String toString() {
		return auth.toString();
	}

	public boolean equals( Object o )
	{
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		DSRecordOwner that = ( DSRecordOwner ) o;

		// Two owners whose auth is null compare as equal.
		if ( auth != null ? !auth.equals( that.auth ) : that.auth != null ) return false;

		return true;
	}

	public int hashCode()
	{
		return ( auth != null ? auth.hashCode() : 0 );
	}

	public String toStringValue() {
		return auth.getType().name() + ":" + auth.getInfo();
	}

	/**
	 * Accepts only the ServiceID, AgentHandle and AgentID type names, with exactly one colon. For
	 * example, "AgentID:x" builds an AgentID owner. Any other input yields an owner wrapping
	 * AuthInfo.NULL rather than null.
	 */
	public static DSRecordOwner fromStringValue( String s ) {
		String[] tokens = s.split(":");

		if( tokens.length == 2 ) {
			String typeId = tokens[0];
			String content = tokens[1];

			if( AuthInfo.Type.ServiceID.name().equals( typeId ) ) {
				return new DSRecordOwner( new AuthInfo( new ServiceID( content ) ) );
			} else if( AuthInfo.Type.AgentHandle.name().equals( typeId ) ) {
				return new DSRecordOwner( new AuthInfo( new AgentHandle( content ) ) );
			} else if( AuthInfo.Type.AgentID.name().equals( typeId ) ) {
				return new DSRecordOwner( new AuthInfo( new AgentID ( content ) ) );
			}
		}

		return new DSRecordOwner( AuthInfo.NULL );
	}
}
