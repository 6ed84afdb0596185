package org.zenbeto.aos.services.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.activemq.transport.TransportLoggerFactory;
import org.apache.activemq.transport.TransportThreadSupport;
import org.apache.activemq.util.IOExceptionSupport;
import org.apache.activemq.util.ServiceStopper;
import org.apache.activemq.wireformat.WireFormat;
import org.zenbeto.aos.io.AosSocket;

/**
 * An activemq transport that carries the commands of a wire format over an {@link AosSocket}.
 * <p>
 * Commands are written by {@link #oneway(Object)}; a thread of its own reads incoming commands
 * and hands them to the transport listener. Stopping the transport closes the socket.
 */
public class AosTransport extends TransportThreadSupport {

    private final WireFormat wireFormat;

    private final AosSocket socket;

    private DataInputStream dataIn;

    private DataOutputStream dataOut;

    private boolean trace;

    private String logWriterName = TransportLoggerFactory.defaultLogWriterName;

    private boolean dynamicManagement;

    private boolean startLogging = true;

    private int jmxPort = 1099;

    private int minmumWireFormatVersion;

    private volatile int receiveCounter;

    /**
     * Creates a transport on the given socket; it reads and writes once started.
     */
    public AosTransport(WireFormat wireFormat, AosSocket socket) {
        this.wireFormat = wireFormat;
        this.socket = socket;
        setDaemon(true);
    }

    @Override
    protected void doStart() throws Exception {
        dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        dataOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        super.doStart();
    }

    /**
     * Writes one command to the socket.
     */
    public void oneway(Object command) throws IOException {
        checkStarted();
        synchronized (dataOut) {
            wireFormat.marshal(command, dataOut);
            dataOut.flush();
        }
    }

    /**
     * Reads commands until the transport stops or the socket ends; a failure while running is
     * reported to the listener.
     */
    public void run() {
        try {
            while (!isStopped()) {
                Object command = wireFormat.unmarshal(dataIn);
                receiveCounter++;
                doConsume(command);
            }
        } catch (Throwable e) {
            if (!isStopping() && !isStopped()) {
                onException(e instanceof IOException ? (IOException) e : IOExceptionSupport.create(e));
            }
        }
    }

    @Override
    protected void doStop(ServiceStopper stopper) throws Exception {
        socket.close();
    }

    public String getRemoteAddress() {
        return "aos://" + socket.getRemoteIdentity() + ":" + socket.getLocalPort();
    }

    /**
     * The number of commands read so far; the inactivity monitor watches it.
     */
    public int getReceiveCounter() {
        return receiveCounter;
    }

    @Override
    public String toString() {
        return "aos://socket:" + socket.getLocalPort();
    }

    public boolean isTrace() {
        return trace;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public String getLogWriterName() {
        return logWriterName;
    }

    public void setLogWriterName(String logWriterName) {
        this.logWriterName = logWriterName;
    }

    public boolean isDynamicManagement() {
        return dynamicManagement;
    }

    public void setDynamicManagement(boolean dynamicManagement) {
        this.dynamicManagement = dynamicManagement;
    }

    public boolean isStartLogging() {
        return startLogging;
    }

    public void setStartLogging(boolean startLogging) {
        this.startLogging = startLogging;
    }

    public int getJmxPort() {
        return jmxPort;
    }

    public void setJmxPort(int jmxPort) {
        this.jmxPort = jmxPort;
    }

    public int getMinmumWireFormatVersion() {
        return minmumWireFormatVersion;
    }

    public void setMinmumWireFormatVersion(int minmumWireFormatVersion) {
        this.minmumWireFormatVersion = minmumWireFormatVersion;
    }
}
