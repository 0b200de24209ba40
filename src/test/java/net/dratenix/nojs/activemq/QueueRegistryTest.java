package net.dratenix.nojs.activemq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jms.Connection;
import javax.jms.Session;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.config.Setup;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class QueueRegistryTest {

    @Test
    void theQueueReaderHandsEachMessageOn() throws Exception {
        Setup setup = AppContext.getSetup();
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(setup.activeMqUrl);
        broker.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            QueueRegistry.registerAllReaders();
            Connection connection = new ActiveMQConnectionFactory(setup.activeMqUsername, setup.activeMqPassword, setup.activeMqUrl).createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue("RandomQueue")).send(session.createTextMessage("hello queue"));
            connection.close();
            for (int i = 0; i < 100 && !printed.toString().contains("Message: hello queue"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
            broker.stop();
        }
        assertTrue(printed.toString().contains("Message: hello queue"), printed.toString());
    }
}
