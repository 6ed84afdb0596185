package org.zenbeto.aos.services.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;

import org.zenbeto.aos.service.Service;

/**
 * The JMS service that offers a topic connection and a connection to 
 * a JMS broker.
 *
 */
public interface ActiveMQJmsService extends Service {

    /**
     * Returns the jms connection for this client. If the connection 
     * has not yet been created, this is done now.
     * @exception JMSException on failures to create the connection
     */
    TopicConnection getTopicConnection()  throws JMSException;

	/**
	 * Returns the jms connection for this client, using the
	 * given credentials.  If the connection has not yet been created, 
	 * it is done now.
	 * 
	 * Subsequent requests with different credentials will fail.
	 * 
	 * @param user The user name 
	 * @param passwd The password
	 *
	 * @exception JMSException on failures to create the connection.
	 */
    TopicConnection getTopicConnection(String user, String passwd)  throws JMSException;

    /**
     * Returns the jms connection for this client. If the connection 
     * has not yet been created, this is done now.
     * @exception JMSException on failures to create the connection
     */
    Connection getConnection()  throws JMSException;

    /**
	 * Returns the jms connection for this client, using the
	 * given credentials.  If the connection has not yet been created, 
	 * it is done now.
	 * 
	 * Subsequent requests with different credentials will fail.
	 * 
	 * @param user The user name 
	 * @param passwd The password
	 *
	 * @exception JMSException on failures to create the connection.
	 */
    Connection getConnection(String user, String passwd)  throws JMSException;
}
