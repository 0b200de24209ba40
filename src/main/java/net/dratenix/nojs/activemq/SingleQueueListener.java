/*
 * Connects to ActiveMQ with the credentials and URL from the application Setup, then opens a
 * non-transacted, auto-acknowledging session on one named queue and blocks on receive in a loop. A
 * text message is passed to the function as its String body, and any other message as the Message
 * object itself. The loop ends when the running thread is interrupted or receive returns null, and
 * the connection is then closed. A JMSException is logged with the queue name and ends the run.
 */
package net.dratenix.nojs.activemq;

import java.util.function.Consumer;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.config.Setup;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * Reads one ActiveMQ queue and hands each message's content to the function, for the life of the
 * thread that runs it.
 */
public class SingleQueueListener implements Runnable {

    private static Logger log = Logger.getLogger("SingleQueueListener");

    private final String queue;
    private final Consumer<Object> function;

    public SingleQueueListener(String queue, Consumer<Object> function) {
        this.queue = queue;
        this.function = function;
    }

    @Override
    public void run() {
        Setup setup = AppContext.getSetup();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(setup.activeMqUsername, setup.activeMqPassword, setup.activeMqUrl);
        try {
            Connection connection = factory.createConnection();
            try {
                // JMS delivers no messages to a consumer until its connection is started.
                connection.start();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
                while (!Thread.currentThread().isInterrupted()) {
                    // receive() without a timeout blocks until a message arrives; it returns null
                    // once the consumer or connection is closed, which ends the loop.
                    Message message = consumer.receive();
                    if (null == message)
                        break;
                    // An exception thrown by the function is not caught here: it ends run, and the
                    // finally block still closes the connection.
                    function.accept(content(message));
                }
            } finally {
                connection.close();
            }
        } catch (JMSException e) {
            log.error("Queue " + queue + ": " + e.getMessage());
        }
    }

    private static Object content(Message message) throws JMSException {
        if (message instanceof TextMessage)
            return ((TextMessage) message).getText();
        return message;
    }
}
