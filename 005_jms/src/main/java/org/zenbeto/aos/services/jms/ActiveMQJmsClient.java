package org.zenbeto.aos.services.jms;

import java.util.Objects;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;

import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.service.ServiceClient;
import org.springframework.jmx.JmxException;

/**
 * A JMS service that uses ActiveMQ as the broker.
 * <p>
 * Note that this implementation can handle clients that request a connection
 * with the same credentials. Clients requesting different credentials are
 * not supported, i.e. a runtime exception {@link JmxException} is thrown.
 *
 */
public class ActiveMQJmsClient implements ServiceClient, ActiveMQJmsService {

    /**
     * The jms connection this client has.
     */
    private TopicConnection connection = null;

	/**
	 * The user under which the connection was currently established.
	 */
	private String user = null;
	
	/**
	 * The password given for the current connection.
	 */
	private String passwd = null;

	/**
	 * The factory instance used to create connections.
	 */
	private AosActiveMQConnectionFactory factory = null;

    @Override
    public void init(AosSocket socket) throws StartupException {
        // The factory, and the socket it parks in the pool, is created once per init; the
        // connection itself is only created on the first get call.
        factory = new AosActiveMQConnectionFactory(socket);
    }

    /**
     * Serves callers that pass no credentials. The first call creates and starts a connection
     * without a user. If a call with credentials already opened the connection, user is set and
     * this throws JmxException, because that one connection cannot serve both kinds of caller.
     */
    private TopicConnection getOrCreateConnection() throws JMSException {
        if (connection == null) {
            connection = factory.createTopicConnection();
            // A JMS connection only delivers incoming messages after start(), so callers get a
            // connection that is already running.
            connection.start();
        }
        if (user == null) {
        	return connection;
        } else {
            throw new JmxException("Re-connect with different credentials not supported " +
            		"by ActiveMQJmsClient");
        }
    }

    /**
     * A null user falls back to the credential-less path. The first call with a user opens and
     * starts the connection and records both values. If the credential-less path opened it first,
     * this.user stays null and the check below throws.
     */
    private TopicConnection getOrCreateConnection(String user, String passwd) throws JMSException {
        if (user == null) {
            return getOrCreateConnection();
        }
        if (connection == null) {
            connection = factory.createTopicConnection(user, passwd);
            this.user = user;
            this.passwd = passwd;
            connection.start();
        }
        // Later callers must pass an equal user and password; a null password equals only a null one.
        if (user.equals(this.user) && Objects.equals(passwd, this.passwd)) {
            return connection;
        } else {
            throw new JmxException("Re-connect with different credentials not supported " +
            		"by ActiveMQJmsClient");
        }
    }

    /**
     * {@inheritDoc}
     */
    public TopicConnection getTopicConnection() throws JMSException {
        return getOrCreateConnection();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation can handle clients using the same credentials,
     * but cannot handle clients requesting different ones.
     */
    public TopicConnection getTopicConnection(String user, String passwd) throws JMSException {
        return getOrCreateConnection(user, passwd);
    }

    /**
     * {@inheritDoc}
     */
    public Connection getConnection() throws JMSException {
        return getOrCreateConnection();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation can handle clients using the same credentials,
     * but cannot handle clients requesting different ones.
     */
    public Connection getConnection(String user, String passwd) throws JMSException {
        return getOrCreateConnection(user, passwd);
    }
}
