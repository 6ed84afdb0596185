/*
 * Runs the JMS broker service with its client in a host and drives it through JmsClient agents, a
 * plain TCP client and bound service proxies. Standard error is captured before the host starts
 * and restored after it stops, so assertions can search the logged text. Connection tests bind the
 * service through the Binder agent, which passes the bound proxy back through a static queue.
 */
package org.zenbeto.aos.services.jms.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jmx.JmxException;
import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.kernel.Host;
import org.zenbeto.aos.services.jms.ActiveMQJmsClient;
import org.zenbeto.aos.services.jms.ActiveMQJmsService;
import org.zenbeto.aos.services.jms.client.JmsClient;

/** The JMS jobs, run through the host with the broker service and its ActiveMQJmsClient. */
public class ActiveMQJmsServiceImplTest {

    /** An agent that binds the service and hands the bound client to the test. */
    public static class Binder extends Agent {
        /**
         * The queue is static because the host builds the agent from its class name, and the test
         * thread takes each bound client from here.
         */
        static final BlockingQueue<ActiveMQJmsService> BOUND = new LinkedBlockingQueue<ActiveMQJmsService>();

        public void run() {
            try {
                // A failed bind is only logged, so the queue stays empty and the test's bind then
                // fails with the log as its message.
                BOUND.add((ActiveMQJmsService) getServiceBroker().bind(ActiveMQJmsService.class));
            } catch (Exception e) {
                getLog().error("bind failed", e);
            }
        }
    }

    private Host host;
    private PrintStream err;
    private ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void startBroker() throws Exception {
        err = System.err;
        // Redirected before the host starts, so the output of the broker and the agents lands in
        // log.
        System.setErr(new PrintStream(log, true));
        host = new Host();
        host.startService(ActiveMQJmsServiceImpl.class.getName(), ActiveMQJmsClient.class.getName(),
                new HashMap<String, String>());
    }

    @After
    public void stopBroker() {
        host.stop();
        System.setErr(err);
    }

    private String logged() {
        return log.toString();
    }

    private void startAgent(String... args) throws Exception {
        host.startAgent(JmsClient.class.getName(), args);
    }

    private ActiveMQJmsService bind() throws Exception {
        host.startAgent(Binder.class.getName());
        // Waits up to ten seconds for the agent to run; a null result fails and shows everything
        // logged so far.
        ActiveMQJmsService jms = Binder.BOUND.poll(10, TimeUnit.SECONDS);
        assertNotNull(logged(), jms);
        return jms;
    }

    /** The consumer agent receives what the producer agent sent on the queue. */
    @Test(timeout = 30000)
    public void queueConsumerReceivesTheProducersText() throws Exception {
        startAgent("consumer");
        startAgent("producer");
        // joinAgents waits for the agents, so the consumer's log line is present before the check.
        host.joinAgents();
        assertTrue(logged(), logged().contains("Received text [Hello Consumer!]"));
        assertFalse(logged(), logged().contains("Cannot bind to JmsService"));
    }

    /** A subscribed topic consumer agent gets what the producer agent publishes. */
    @Test(timeout = 30000)
    public void topicSubscriberReceivesThePublishedMessage() throws Exception {
        startAgent("topic", "consumer");
        // The subscriber must listen before the message is published, so the pause gives the
        // consumer agent time to subscribe.
        Thread.sleep(2000);
        startAgent("topic", "producer");
        host.joinAgents();
        assertTrue(logged(), logged().contains(": onMessage Published message"));
    }

    /** A plain client on tcp://localhost:9889 reaches the broker that the agents use. */
    @Test(timeout = 30000)
    public void plainTcpClientReachesTheSameBroker() throws Exception {
        startAgent("consumer");
        // A message sent to the broker's TCP port reaches the queue consumer running inside the
        // host.
        Connection c = new ActiveMQConnectionFactory("tcp://localhost:" + ActiveMQJmsServiceImpl.TCP_SERVER_PORT)
                .createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(s.createQueue("my first active mq queue"));
            p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            p.send(s.createTextMessage("Hello over tcp"));
        } finally {
            c.close();
        }
        host.joinAgents();
        assertTrue(logged(), logged().contains("Received text [Hello over tcp]"));
    }

    /** One working connection per client, shared by callers with the same credentials (a null password too). */
    @Test(timeout = 30000)
    public void callersWithTheSameCredentialsShareTheClientsConnection() throws Exception {
        ActiveMQJmsService plain = bind();
        Connection first = plain.getConnection();
        // With no credentials, getConnection, getTopicConnection and a call with a null user all
        // return the same connection object.
        assertSame(first, plain.getTopicConnection());
        assertSame(first, plain.getConnection(null, "ignored"));
        first.createSession(false, Session.AUTO_ACKNOWLEDGE).close();

        // Each bind starts a new Binder agent and gets a new client, which fixes its credentials
        // at its first connection.
        ActiveMQJmsService withUser = bind();
        Connection second = withUser.getTopicConnection("user", "secret");
        assertSame(second, withUser.getConnection("user", "secret"));
        assertNotSame(first, second);
        second.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
        first.close();
        second.close();

        ActiveMQJmsService noPassword = bind();
        // A null password counts as a credential of its own, so the same user with a password is
        // refused afterward.
        Connection third = noPassword.getConnection("user", null);
        assertSame(third, noPassword.getTopicConnection("user", null));
        assertRefused(noPassword, "user", "secret");
        third.close();
    }

    /** Other credentials, or none after credentials, or credentials after none, are refused. */
    @Test(timeout = 30000)
    public void otherCredentialsAreRefused() throws Exception {
        ActiveMQJmsService withUser = bind();
        Connection c = withUser.getConnection("user", "secret");
        assertRefused(withUser, "other", "secret");
        assertRefused(withUser, "user", "other");
        assertRefused(withUser, null, null);
        try {
            // The no-argument call is refused too; it is checked only for the exception type, not
            // for its message.
            withUser.getTopicConnection();
            fail("no credentials after credentials");
        } catch (JmxException expected) {
        }
        c.close();

        ActiveMQJmsService plain = bind();
        plain.getConnection().close();
        assertRefused(plain, "user", "secret");
    }

    private static void assertRefused(ActiveMQJmsService jms, String user, String passwd) throws Exception {
        try {
            jms.getConnection(user, passwd);
            fail("credentials " + user + "/" + passwd + " accepted");
        } catch (JmxException expected) {
            // Each refusal's message mentions different credentials.
            assertTrue(expected.getMessage().contains("different credentials"));
        }
    }
}
