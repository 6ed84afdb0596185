/*
 * Wraps an AosSocket in a pair of object streams that send and receive ServletServiceMessages,
 * with deserialization limited by a class filter. Each direction allows one caller at a time: an
 * overlapping send or receive fails with an IOException instead of waiting.
 */
package org.zenbeto.aos.servlet.api;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;

/**
 * Object stream connection over an AosSocket, exchanging
 * ServletServiceMessages with the other side of the ServletService.
 */
public class ServletServiceConnection {
    private final static Log log = Logging.getLog(Logging.Type.service);

    private AosSocket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	/**
	 * Set while a receive or a send is in progress, and only read or changed under the lock on
	 * this.
	 */
	private boolean reading = false;
	private boolean writing = false; 
	
	public ServletServiceConnection(AosSocket socket) throws IOException {
		this.socket = socket;
		// The output stream is created first so its header is sent before the input constructor
		// waits for the peer's header; if both sides created their input stream first, both would
		// block forever.
		log.info("AosMessageSocket init of streams..");
		/* note: the ObjectInputStream blocks until the other side has written its stream header */
		out = new ObjectOutputStream(this.socket.getOutputStream());
		in = new ObjectInputStream(this.socket.getInputStream());
		/* only the classes of the protocol's messages are read */
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("org.zenbeto.aos.servlet.api.ServletServiceMessage;"
				+ "org.zenbeto.aos.servlet.api.ServletServiceMessage$Type;org.zenbeto.aos.service.AuthInfo;"
				+ "org.zenbeto.aos.service.AuthInfo$Type;java.util.UUID;java.lang.Enum;java.lang.String;!*"));
		log.info("AosMessageSocket initialized streams..");
	}
	
	public void sendMessage(ServletServiceMessage msg) throws IOException {
		synchronized (this) {
			// Overlapping writes would interleave serialized bytes, so a second caller fails at
			// once; the flag is cleared in finally even when the write throws.
			if (writing) {
				throw new IOException("Multiple concurrent writes");
			}
			writing = true;
		}
		try {
			out.writeObject(msg);
			// Without flush the message can stay in the stream buffer, and the peer's readObject
			// would keep waiting.
			out.flush(); // important!
		} finally {
			synchronized (this) {
				writing = false;
			}
		}
	}
	
	public ServletServiceMessage receiveMessage() throws IOException, ClassNotFoundException {
		synchronized (this) {
			if (reading) {
				throw new IOException("Multiple concurrent reads");
			}
			reading = true;
		}
		try {
    		if (log.isDebugEnabled()) {
    			log.debug("blocking on readObject");
    		}
    		
			// Blocks until a whole object arrives; a class outside the filter makes readObject
			// throw, and any allowed object that is not a message fails the cast.
			ServletServiceMessage result = (ServletServiceMessage) in.readObject();
			if (log.isDebugEnabled()) {
				log.debug("AosMessageSocket("+socket.getLocalPort()+").receiveMessage("+result.getType()+")");
			}
			return result;

		} finally {
			synchronized (this) {
				reading = false;
			}
		}
	}

}
