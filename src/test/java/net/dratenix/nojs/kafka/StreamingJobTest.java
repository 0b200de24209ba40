/*
 * Adds ZeroConsumer's topology to a StreamsBuilder and runs it in TopologyTestDriver without a
 * broker. One string record is piped into the input topic, and standard output is checked for its
 * printed form.
 */
package net.dratenix.nojs.kafka;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.dratenix.nojs.kafka.config.StreamConfigs;
import net.dratenix.nojs.kafka.stream.ZeroConsumer;

import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.TopologyTestDriver;
import org.junit.jupiter.api.Test;

class StreamingJobTest {

    @Test
    void eachRecordOfTopicZeroIsPrinted() {
        StreamsBuilder builder = new StreamsBuilder();
        new ZeroConsumer().accept(builder);
        // System.out is swapped for a buffer while the driver runs and restored in finally, so a
        // failing run does not leave output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try (TopologyTestDriver driver = new TopologyTestDriver(builder.build(),
                StreamConfigs.with("localhost:9092", "app-StreamingJob", "client-StreamingJob"))) {
            driver.createInputTopic(ZeroConsumer.INPUT_TOPIC, new StringSerializer(), new StringSerializer()).pipeInput("k1", "v1");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("zero: k1 -> v1"), printed.toString());
    }
}
