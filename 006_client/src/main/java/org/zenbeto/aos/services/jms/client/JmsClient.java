package org.zenbeto.aos.services.jms.client;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.services.jms.ActiveMQJmsService;

/**
 * Example on how to use JMS. An agent needs to bind to the Service which can be retrieved through the ServiceBroker.
 */
public class JmsClient extends Agent {
    
    /** Indicates what type of connection this client is to use */
    public enum ConnectionType {
        TOPIC,
        REGULAR
    }
    
    /** Indicates whether this instance is a producer or a consumer */
    public enum ClientType {
        PRODUCER,
        CONSUMER
    } 
    
    private ConnectionType connectionType = ConnectionType.REGULAR;
    private ClientType clientType = ClientType.CONSUMER;

    public static final String QUEUE_NAME = "JmsClientQueue";
    public static final String TOPIC_NAME = "JmsClientTopic";
    /**
     * Used by both session types; while false, the AUTO_ACKNOWLEDGE mode passed alongside applies.
     */
    public static final boolean USE_TRANSACTIONS = false;
   
    public void run() {
        initFromArgs();
        ActiveMQJmsService jms = null;
        try {
            jms = (ActiveMQJmsService) getServiceBroker().bind(ActiveMQJmsService.class);

            switch (connectionType) {
            case TOPIC:
                TopicConnection tc = jms.getTopicConnection();
                try {
                    handleTopicConnection(tc);
                } finally {
                    // Closed and, below, released also when the handler throws.
                    tc.close();
                }
                break;
            case REGULAR:
                Connection conn = jms.getConnection();
                try {
                    handleRegularConnection(conn);
                } finally {
                    conn.close();
                }
                break;
            default:
                // Do nothing
            }
        } catch (Exception ex) {
            // This also logs failures from handling the connection, not only from binding.
            getLog().error("Cannot bind to JmsService", ex);
        } finally {
            if (jms != null) {
                getServiceBroker().release(jms);
            }
        }
    }
    
    private void initFromArgs() {
        getLog().info("Startup args " + Arrays.toString(getArgs()));
        // Arguments are matched by enum name, ignoring case, and unknown ones are ignored. A later
        // match overrides an earlier one, so "topic regular" ends as REGULAR. With no matching
        // argument the defaults REGULAR and CONSUMER stay.
        for (String arg: getArgs()) {
            for (ConnectionType ct: ConnectionType.values()) {
                if (ct.name().equalsIgnoreCase(arg)) {
                    connectionType = ct;
                }
            }
            
            for (ClientType ct: ClientType.values()) {
                if (ct.name().equalsIgnoreCase(arg)) {
                    clientType = ct;
                }
            }
        }
        
        getLog().info("Starting " + connectionType + " " + clientType);
    }

    private void handleTopicConnection(TopicConnection tc) throws JMSException {
        TopicSession tps = tc.createTopicSession(USE_TRANSACTIONS, Session.AUTO_ACKNOWLEDGE);
        Topic topic = tps.createTopic(TOPIC_NAME);

        if (clientType == ClientType.PRODUCER) {
            getLog().info("Create publisher and publish text message");
            TopicPublisher pub = tps.createPublisher(topic);
            // Topic subscribers only receive messages published while they are subscribed, so the
            // consumer must be started before the producer publishes.
            pub.publish(topic, tps.createTextMessage("Published message"));

            getLog().info("published text message..");
        } else { // Subscriber
            getLog().info("Create a topic subscriber");
            TopicSubscriber sub = tps.createSubscriber(topic);
            // A count of one makes the subscriber return after exactly one message.
            final CountDownLatch receiveLatch = new CountDownLatch(1);

            sub.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message message) {
                    try {
                        getLog().info(getPrimaryHandle() + ": onMessage "+((TextMessage)message).getText());
                    } catch (JMSException ex) {
                        getLog().error("Problem on message delivery", ex);
                    } finally {
                        // Counting down in finally releases the wait even when reading the text
                        // fails, including a failed cast on a non-text message.
                        receiveLatch.countDown();
                    }
                }
            });

            while (receiveLatch.getCount() > 0) {
                try {
                    receiveLatch.await();
                } catch (InterruptedException e) {
                    // On interrupt the method returns normally, so run still closes the
                    // connection.
                    return;
                }
            }
        }
    }

    private void handleRegularConnection(Connection connection) throws JMSException {
        // Session for sending messages
        Session session = connection.createSession(USE_TRANSACTIONS, Session.AUTO_ACKNOWLEDGE); //(boolean transacted, int acknowledgeMode) 
        // Destination represents here our queue 'my first active mq queue'
        // on the JMS server. You don't have to
        // do anything special on the server to
        // create it, it will be created automatically.
        Queue destination = session.createQueue("my first active mq queue");
        // A queue holds the message until a consumer takes it, so producer and consumer may start
        // in either order here.
        if (clientType == ClientType.CONSUMER) {
            // We need a consumer and register our interest
            // for messages from the previously created
            // destination.
            Consumer consumer = new Consumer();

            // Register ourselves as an exception listener
            // which will be notified in the case of JMS
            // exceptions.
            connection.setExceptionListener(consumer);

            // Create messages consumer on the given destination.
            session.createConsumer(destination).setMessageListener(consumer);

            // We are done here when:
            // a) One of the messages was received.
            // b) An JMS exception was thrown.
            consumer.awaitEvent();
        } else {
            // Messages producer. We send a single
            // text message.
            MessageProducer producer = session.createProducer(destination);

            // We don't want any persistence at this point.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            // Create the message.
            TextMessage message = session.createTextMessage("Hello Consumer!");

            getLog().info("Sending message: " + message.getText());

            // Send the message.
            producer.send(message);
        }   
    }

    /**
     * This inner class will be used as an ExceptionListener for all JMS
     * exceptions thrown by the Connection and as a MessageListener for all
     * messages delivered by MessageConsumers.
     */
    private class Consumer implements MessageListener, ExceptionListener {
        /**
         * We use a latch to just to signal if a message has been received on
         * the consumer destination or an exception has been received.
         */
        private CountDownLatch latch = new CountDownLatch(1);

        /**
         * This is the interesting part, the implementation of the PUSH based
         * message delivery.
         */
        @Override
        public void onMessage(Message message) {
            getLog().info("consumer: received message, type " + message.getClass().getName());
            if (message instanceof TextMessage) {
                TextMessage text = (TextMessage) message;
                try {
                    getLog().info("Received text [" + text.getText() + "]");
                } catch (JMSException e) {
                    getLog().error("Problem inspecting text message", e);
                }
            } else {
                getLog().warn("Unhandled message type " + message.getClass().getName());
            }

            // The first message of any type ends the wait; later messages are still logged but
            // leave the latch at zero.
            latch.countDown();
        }

        @Override
        public void onException(JMSException exception) {
            getLog().info("consumer: onException", exception);
            // A connection failure also ends the wait, so awaitEvent can return without any
            // message having arrived.
            latch.countDown();
        }

        /**
         * Returns on the first message or connection exception. An interrupt also returns, and the
         * interrupt status is not restored.
         */
        public void awaitEvent() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Intentionally left empty
            }
        }
    }
}
