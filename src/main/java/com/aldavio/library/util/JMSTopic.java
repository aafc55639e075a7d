package com.aldavio.library.util;

import com.indigo.utils.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Publish/subscribe on a JMS topic that is found through JNDI.
 * <p>
 * The JNDI environment is: the naming provider given to the constructor as
 * {@code java.naming.provider.url} (a bare host name or "host:port" becomes
 * "tcp://host[:port]", the port of a bare host being the system property {@code BrokerPort}, else 61616); the initial context factory from the system property
 * {@code java.naming.factory.initial}, else ActiveMQ's; the entry
 * {@code topic.<topic JNDI name>=<last part of the name>} by which ActiveMQ's JNDI defines the
 * topic; and then any extra environment given to the constructor. The connection factory is
 * looked up as "ConnectionFactory".
 * <p>
 * Published messages come from {@link #getTopicSession()}; subscribers get messages on a
 * session of their own, including the messages this connection publishes.
 */
public class JMSTopic {

    private static final String CLASS_NAME = JMSTopic.class.getName();

    static final String DEFAULT_INITIAL_CONTEXT_FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

    static final String CONNECTION_FACTORY_NAME = "ConnectionFactory";

    static final int DEFAULT_PORT = 61616;

    /**
     * Packages whose classes may be received in ObjectMessages besides ActiveMQ's defaults: the
     * maker's event and config classes, the collections they hold, and java.awt for Color values.
     */
    private static final String[] TRUSTED_PACKAGES = {"com.aldavio", "java.util", "java.awt"};

    private final String topicName;

    private final String namingProviderUrl;

    private final Properties jndiProperties;

    private Context context;

    private TopicConnection connection;

    private TopicSession publishSession;

    private TopicPublisher publisher;

    private Topic topic;

    private final List<TopicSession> subscriberSessions = new ArrayList<TopicSession>();

    /**
     * @param topicName the JNDI name of the topic, e.g. "topic/configTopic"
     * @param namingProviderUrl the naming provider: a URL, or the host name of the broker
     * @param jndiProperties further JNDI environment entries, or null
     */
    public JMSTopic(String topicName, String namingProviderUrl, Properties jndiProperties) {
        this.topicName = topicName;
        this.namingProviderUrl = namingProviderUrl;
        this.jndiProperties = jndiProperties;
    }

    /** Looks up the topic, connects and starts the connection. */
    public synchronized void start() throws NamingException, JMSException {
        if (connection != null) {
            return;
        }
        if (StringUtils.nullOrEmpty(namingProviderUrl)) {
            throw new NamingException("No naming provider given for topic " + topicName);
        }
        try {
            context = new InitialContext(createEnvironment());
            TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup(CONNECTION_FACTORY_NAME);
            trustEventPackages(factory);
            topic = (Topic) context.lookup(topicName);
            connection = factory.createTopicConnection();
            publishSession = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            publisher = publishSession.createPublisher(topic);
            connection.start();
            Log.info(CLASS_NAME, "start", "Connected to topic " + topicName + " at " + namingProviderUrl);
        } catch (NamingException e) {
            stop();
            throw e;
        } catch (JMSException e) {
            stop();
            throw e;
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Closes the connection with its sessions, and the JNDI context. */
    public synchronized void stop() {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                Log.warning(CLASS_NAME, "stop", "Failed closing connection of topic " + topicName, e);
            }
        }
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                Log.warning(CLASS_NAME, "stop", "Failed closing JNDI context of topic " + topicName, e);
            }
        }
        connection = null;
        context = null;
        publishSession = null;
        publisher = null;
        subscriberSessions.clear();
    }

    /** Delivers the topic's messages to the listener, on a session of its own. */
    public synchronized void subscribe(MessageListener listener) throws JMSException {
        checkStarted();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(topic);
        subscriber.setMessageListener(listener);
        subscriberSessions.add(session);
    }

    /** The session to create messages for {@link #publish(Message)} with. */
    public synchronized TopicSession getTopicSession() throws JMSException {
        checkStarted();
        return publishSession;
    }

    public synchronized void publish(Message message) throws JMSException {
        checkStarted();
        publisher.publish(message);
    }

    private void checkStarted() throws JMSException {
        if (connection == null) {
            throw new JMSException("Topic " + topicName + " is not started");
        }
    }

    private Hashtable<String, Object> createEnvironment() {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            System.getProperty(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_INITIAL_CONTEXT_FACTORY));
        env.put(Context.PROVIDER_URL, toProviderUrl(namingProviderUrl));
        int slash = topicName.lastIndexOf('/');
        env.put("topic." + topicName, topicName.substring(slash + 1));
        if (jndiProperties != null) {
            for (String key : jndiProperties.stringPropertyNames()) {
                env.put(key, jndiProperties.getProperty(key));
            }
        }
        return env;
    }

    /** "host" becomes "tcp://host:BrokerPort" (61616 by default) and "host:port" becomes "tcp://host:port". */
    static String toProviderUrl(String namingProvider) {
        if (namingProvider.contains("://")) {
            return namingProvider;
        }
        if (namingProvider.indexOf(':') > 0 && namingProvider.indexOf(':') == namingProvider.lastIndexOf(':')) {
            return "tcp://" + namingProvider;
        }
        return "tcp://" + namingProvider + ":" + System.getProperty("BrokerPort", String.valueOf(DEFAULT_PORT));
    }

    /**
     * An ActiveMQ client refuses ObjectMessage payloads of classes outside its trusted packages,
     * so the packages of the events sent on these topics are added to them.
     */
    private static void trustEventPackages(TopicConnectionFactory factory) {
        if (factory instanceof ActiveMQConnectionFactory) {
            ActiveMQConnectionFactory amq = (ActiveMQConnectionFactory) factory;
            if (amq.isTrustAllPackages()) {
                return;
            }
            List<String> trusted = new ArrayList<String>();
            if (amq.getTrustedPackages() != null) {
                trusted.addAll(amq.getTrustedPackages());
            }
            for (String pkg : TRUSTED_PACKAGES) {
                if (!trusted.contains(pkg)) {
                    trusted.add(pkg);
                }
            }
            amq.setTrustedPackages(trusted);
        }
    }
}
