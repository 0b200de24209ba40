/*
 * Sends one text message to RandomQueue through the broker the started program uses, then polls
 * the program's log until the message has been printed. The connection takes its URL and
 * credentials from the same setup the test broker listens on.
 */
package net.dratenix.nojs.activemq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.jms.Connection;
import javax.jms.Session;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;
import net.dratenix.nojs.config.Setup;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class QueueRegistryTest {

    @Test
    void theStartedProgramPrintsWhatRandomQueueReceives() throws Exception {
        RunningProgram.started();
        Setup setup = AppContext.getSetup();
        Connection connection = new ActiveMQConnectionFactory(setup.activeMqUsername, setup.activeMqPassword, setup.activeMqUrl).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createProducer(session.createQueue("RandomQueue")).send(session.createTextMessage("hello queue"));
        connection.close();
        // the readers start after the program's pause
        Path log = Paths.get("target/server.log");
        // Polls once a second for up to 120 tries; the read and assertion after the loop turn a
        // timeout into a failure.
        for (int i = 0; i < 120 && !new String(Files.readAllBytes(log)).contains("Message: hello queue"); i++) {
            Thread.sleep(1000);
        }
        assertTrue(new String(Files.readAllBytes(log)).contains("Message: hello queue"));
    }
}
