/*
 * Delivers config events to registered listeners and publishes events onto the JMS topic
 * topic/configTopic. Incoming events arrive through onMessage from the topic or through
 * handleObject from ClientSideProcessor. Both feed notifyConfigEvent, which queues a task on the
 * RQueue. That task calls global listeners first, then the listeners registered under the event's
 * exact path, routing each event type to its callback in handleConfigEvent. The topic is
 * subscribed lazily by initTopic on the first add, remove or publish, and close tears down the
 * queue, the object listener and the topic in that order.
 */
package com.aldavio.configuration.event;

import com.indigo.basketserver.ClientSideProcessor;
import com.indigo.utils.Log;
import com.indigo.utils.ObjectListener;
import com.indigo.utils.RQueue;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.library.util.JMSTopic;
import com.aldavio.library.util.NetworkUtils;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ConfigNotifier implements IConfigNotifier,ObjectListener,MessageListener {

    private static final long serialVersionUID = 1L;

    /**
     * Global listeners that are called for every event. All access synchronizes on this list.
     */
    private List<ConfigListener> listeners;
    
    /**
     * Maps a path string to the listeners for that path. All access synchronizes on this map, and
     * the LinkedHashMap keeps the keys in insertion order.
     */
    private OneToManyMap<String,ConfigListener> configPathListenersMap;
    
    /**
     * Stays null until subscribeToTopic succeeds, and is set back to null when a subscription
     * attempt fails, so the next initTopic call retries.
     */
    private JMSTopic topic;
    
    /** 
     * Any ConfigEvent events will be processed by this queue, to be sent out
     * to listening clients.  This prevents the caller from being held up while
     * all of the clients react to the event.
     */
    private RQueue queue;
    
    public ConfigNotifier() {
        listeners = new ArrayList();
        configPathListenersMap = new OneToManyMap(new LinkedHashMap(),LinkedHashSet.class);
        queue = new RQueue();
        // The queue is started before this object is registered with ClientSideProcessor, so
        // events passed to handleObject are enqueued onto a running queue.
        queue.start();
        
        //every client need to add a an object listener to listen for events from server
        ClientSideProcessor.getInstance().addObjectListener(this);
    }
    
    public void addConfigListener(ConfigListener configListener) throws Exception {
        // Each registration call goes through initTopic, so the first listener triggers the JMS
        // subscription. Later calls return at once because topic is non-null.
        initTopic();
        synchronized(listeners) {
            listeners.add(configListener);
        }
    }
    
    public void removeConfigListener(ConfigListener configListener) throws Exception {
        initTopic();
        synchronized(listeners) {
            listeners.remove(configListener);
        }
    }
    
    /**
     * A listener added here only receives events whose getPath() equals configPath exactly, with
     * no prefix or hierarchy matching.
     */
    public void addConfigListener(String configPath,ConfigListener configListener) throws Exception {
        initTopic();
        synchronized(configPathListenersMap) {
            configPathListenersMap.put(configPath, configListener);
        }
    }
    
    public void removeConfigListener(String configPath,ConfigListener configListener) throws Exception {
        initTopic();
        synchronized(configPathListenersMap) {
            configPathListenersMap.remove(configPath, configListener);
        }
    }
    
    /**
     * Handles object messages received on the config topic.
     */
    public void onMessage(Message message) {
        
        // Text and other non-object messages are ignored.
        if (!(message instanceof ObjectMessage)) return;
         
        Object obj;
        try {
            ObjectMessage objMsg = (ObjectMessage) message;
            obj = objMsg.getObject();
               
        } catch (JMSException e) {
            // A message whose payload cannot be read is logged and dropped.
            obj = null;
            Log.error("ConfigNotifier","onMessage",e);
            return;
        }

        // Payloads that are not ConfigEvents are ignored.
        if (obj instanceof ConfigEvent) {
            
            notifyConfigEvent((ConfigEvent)obj);
            
        }
        
    }
    
    public void close() {
        // Each teardown step catches its own failure and logs it, so a failing queue shutdown
        // still lets the listener removal and topic stop run.
        Log.notice(ConfigNotifier.class.getName(), "close", "Attempting to close notifier");
        try {
            if(queue != null)
            {
                queue.shutdown();
                Log.notice(ConfigNotifier.class.getName(), "close", "Closed Rqueue successfuly");
            }
                
        } catch (Exception e) {
            Log.error(this.getClass().getName(),"close","Failed closing Rqueue, Reason : "+e.getMessage(),e);
        }
        
        ClientSideProcessor.getInstance().removeObjectListener(this);
        
        if (topic != null) {
            
            try {
                topic.stop();
                Log.notice(ConfigNotifier.class.getName(), "close", "Closed Config Topic successfuly");
            } catch (Exception e) {
                Log.logException(5, e);
            }
            
        }
    }
    
    /**
     * This method shares this object's monitor with initTopic, so publishing and subscribing never
     * interleave.
     */
    public synchronized void publishEvent(ConfigEvent configEvent) throws Exception {
        
        initTopic();
        
        try {
            // If subscription failed, the event is logged and dropped without throwing.
            if (topic == null) {
                Log.error(this.getClass().getName(),"publishConfigEvent","Topic is not initialized");
                return;
            }
                
            topic.publish(topic.getTopicSession().createObjectMessage(configEvent));
        } catch (Exception e) {
            Log.logException(5, e);
            
            // On a failed publish the topic is stopped, resubscribed and the publish retried once.
            // Because that retry sits outside any try block, a second failure propagates to the
            // caller.
            Log.notice(this.getClass().getName(), "publishEvent", "Failed publishing on Topic, topic/configTopic, Attempting to subcribe to the topic again");
            
            try {
                topic.stop();
            } catch (Exception ex) {
                Log.logException(5, ex);
            }
            
            subscribeToTopic();
            topic.publish(topic.getTopicSession().createObjectMessage(configEvent));
        }
    }
    
    /** 
     * Serializes the ConfigEvent by adding it to the queue, where it
     * will be processed sequentially.  This method
     * returns quickly since it does not immediately pass the ConfigEvent
     * notifications to the clients.  This avoids the caller being held up
     * until all client processing is finished.
     */
    private void notifyConfigEvent(final ConfigEvent event) {
        // The queue decouples the caller from listener callbacks. Both the JMS and the
        // object-listener paths enqueue here, so events from either source are handled in one
        // queue.
        queue.enqueue(new Runnable() {
            
            public void run() {
                
                Log.debug(this.getClass().getName(),"handleObject","Notifying ConfigEvent "+event.getClass().getName() +": "+ToStringBuilder.reflectionToString(event, ToStringStyle.SIMPLE_STYLE));
                
                List<ConfigListener> listenerListCopy = new ArrayList<ConfigListener>();
                
                // The lock is held only while copying, never during callbacks.
                synchronized(listeners) {
                    
                    //Create a copy of listeners so that listener can modify themselves in 
                    //callback
                    listenerListCopy = new ArrayList<ConfigListener>(listeners);
                }
                // A listener registered both globally and under the event's path is called twice
                // for the same event.
                for(ConfigListener cl : listenerListCopy) {
                    
                    if (cl==null) continue;
                    
                    // Each listener's failure, including the RuntimeException for unknown event
                    // types, is logged so the remaining listeners are still notified.
                    try {
                        
                        handleConfigEvent(event,cl);
                    } catch (Throwable e) {
                        Log.logException(5,e);
                    }
                }
                
                
                listenerListCopy = new ArrayList<ConfigListener>();
                
                // This local set shadows the listeners field for the rest of run.
                Set<ConfigListener> listeners;
                
                synchronized(configPathListenersMap) {
                    Set<String> paths = configPathListenersMap.keySet();
                    // Map keys are unique, so at most one key equals the event path. For example,
                    // an event with path "/Roles" reaches listeners registered under "/Roles" but
                    // not those under "" or "/Roles/X".
                    for(String path:paths) {
                        
                        if (!path.equals(event.getPath())) continue;
                        
                        listeners = configPathListenersMap.get(path);
                        
                        if (listeners==null) continue;
                        
                        //Create a copy of listeners so that listener can modify themselves in 
                        //callback
                        listenerListCopy = new ArrayList<ConfigListener>(listeners);
                        
                    }
                    
                }
                
                for(ConfigListener cl : listenerListCopy) {
                    
                    if (cl==null) continue;
                    
                    try {
                        
                        handleConfigEvent(event,cl);
                    } catch (Throwable e) {
                        Log.logException(5,e);
                    }
                }
            }
        });
    }

    /**
     * ClientSideProcessor calls this for objects sent by the server. It follows the same route as
     * onMessage.
     */
    public void handleObject(Object object) {
        
        if (object instanceof ConfigEvent) {
            
            notifyConfigEvent((ConfigEvent)object);
            
        }
    }
    
    /**
     * Dispatches by concrete type to the matching callback. Types without a branch, such as
     * AddConfigEvent, DuplicateConfigEvent and ErrorConfigEvent, are logged and raise a
     * RuntimeException, which the loops in notifyConfigEvent catch.
     */
    private void handleConfigEvent(ConfigEvent event,ConfigListener cl) {
        
        if (event instanceof SaveConfigEvent) {
            
            cl.configSaved((SaveConfigEvent)event);
            
        } else if (event instanceof RenameConfigEvent) {
            
            cl.configRenamed((RenameConfigEvent)event);
            
        } else if (event instanceof DeleteConfigEvent) {
            
            cl.configDeleted((DeleteConfigEvent)event);
            
        } else if (event instanceof AssignConfigEvent) {
            
            cl.configAssigned((AssignConfigEvent)event);
            
        } else if (event instanceof UnassignConfigEvent) {
            
            cl.configUnassigned((UnassignConfigEvent)event);
            
        } else {
            
            
            String message = "Unknown event received: " + event.getClass().getName(); 
            Log.error(this.getClass().getName(),"notifyConfigEvent",message);
            throw new RuntimeException(message);    
        }
    }
    
    /**
     * Synchronized so concurrent first callers cannot both create a subscription.
     */
    private synchronized void initTopic() {
        
        if (topic != null) return;
        
        subscribeToTopic();
    }
    
    private void subscribeToTopic() {

        // The context class loader is switched to this class's loader for the naming and JMS
        // setup, then restored in finally, but only when the original was non-null.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ClassLoader curr = this.getClass().getClassLoader();
        
        String namingProvider;
        try {
            
            Thread.currentThread().setContextClassLoader(curr);
            
            namingProvider = getNamingProviderUrl();
            
            Log.notice(this.getClass().getName(),"subscribeToTopic","Attempting to jms topic: topic/configTopic with url: "+namingProvider);
            
            topic = new JMSTopic("topic/configTopic",namingProvider,null);
            topic.start();
            
            topic.subscribe(this);
            Log.notice(this.getClass().getName(),"subscribeToTopic","Subscription to topic/configTopic successful");
            
        } catch (Exception e) {
               
            Log.error(this.getClass().getName(),"subscribeToTopic", e.getMessage());
            
            // A partly started topic is stopped and cleared, so topic is either fully subscribed
            // or null.
            if (topic != null) {
                try {
                    topic.stop();
                } catch (Exception ex) {
                    Log.logException(5, ex);
                }
                topic = null;
            }
            
        } finally {
            
            if(cl!=null) Thread.currentThread().setContextClassLoader(cl);
        }        
    }
    
    /**
     * Uses the configured naming provider if one is set. With none set, a client or server process
     * gets null after an error is logged. Any other process gets the local host address, which is
     * also written back into the properties so later lookups find it configured.
     */
    private String getNamingProviderUrl() {
        
        String configuredNamingProvider = PropertyFile.getInstance().getNamingProvider();

        if (StringUtils.nullOrEmpty(configuredNamingProvider)) {
            
            
            String hostName = getHostAddress();
            if(PropertyFile.getInstance().isClient() || PropertyFile.getInstance().isServer()){
            	Log.error(this.getClass().getName(), "getNamingProviderUrl", "system error : java.naming.provider.url not configured");
            	return null;
            }
            Log.notice(this.getClass().getName(), "getNamingProviderUrl", "Setting java.naming.provider.url in properties, "+hostName);
            
            PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.JAVA_NAMING_PROVIDER_URL.getValue(),hostName);
            
            return hostName;
            
        } else {
            return configuredNamingProvider;
        }
    }
    
    private String getHostAddress() {
        
        try {
            InetAddress thisIp = NetworkUtils.getLocalHost();
            return thisIp.getHostAddress();
        } catch (Exception e) {
            Log.logException(5,e);
            // A failed host lookup yields null, which getNamingProviderUrl then stores and
            // returns.
            return null;
        }
    }
}
