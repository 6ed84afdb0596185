/*
 * Wraps either an AgentHandle or a ServiceID as the key of a directory record, and converts it to
 * and from a typed string. toStringValue writes the simple class name, a colon and the value's
 * text, and fromStringValue reads that form back. equals and hashCode compare by the wrapped
 * value.
 */
package org.zenbeto.aos.directoryservice;

import java.io.Serializable;

import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

/**
 * Class to generalize record identifiers in the directory service.
 */
public class DSRecordIdentifier implements Serializable {

	protected final Log log = Logging.getLog( Logging.Type.service, this.getClass() );

	private Object baseValue;

	public DSRecordIdentifier( AgentHandle handle ) {
		this.baseValue = handle;
	}

	public DSRecordIdentifier( ServiceID id ) {
		this.baseValue = id;
	}

	public Object getBaseValue() {
		return baseValue;
	}

	public String toStringValue() {
		if( baseValue == null ) {
			return "null";
		} else {
			return baseValue.getClass().getSimpleName() + ":" + baseValue;
		}
	}

	/**
	 * The input needs exactly two colon-separated parts. "ServiceID:abc" gives a ServiceID built
	 * from abc. Input such as "a:b:c", an unknown type name, or "ServiceID:" (split drops the
	 * empty trailing part) falls through to an identifier with a null base value.
	 */
	public static DSRecordIdentifier fromStringValue( String s ) {
		String[] tokens = s.split(":");

		if( tokens.length == 2 ) {
			String typeId = tokens[0];
			String content = tokens[1];

			if( ServiceID.class.getSimpleName().equals( typeId ) ) {
				return new DSRecordIdentifier( new ServiceID( content ) );
			} else if( AgentHandle.class.getSimpleName().equals( typeId ) ) {
				return new DSRecordIdentifier( new AgentHandle( content ) );
			}
		}

		return new DSRecordIdentifier( (AgentHandle) null );
	}

	public boolean equals( Object other ) {
		// The exact class check means an instance of a subclass never equals a DSRecordIdentifier.
		if ( other == null || other.getClass() != DSRecordIdentifier.class ) {
			return false;
		}

		Object otherValue = ( ( DSRecordIdentifier ) other ).getBaseValue();
		// identifiers without a base value only match each other
		if ( this.baseValue == null || otherValue == null ) {
			return this.baseValue == otherValue;
		}

		// A ServiceID and an AgentHandle never match, even if their text is equal.
		if ( this.baseValue.getClass() != otherValue.getClass() ) {
			return false;
		}

		return this.baseValue.equals( otherValue );
	}

	public int hashCode() {
		return ( ( baseValue != null ) ? baseValue.hashCode() : 0 );
	}

	public String toString() {
		return String.valueOf( baseValue );
	}
}
