/*
 * Starts a Kafka Streams application on a broker at localhost:9092, with the topology that
 * ZeroConsumer adds to the builder, and closes the streams when the JVM shuts down.
 */
package net.dratenix.nojs.kafka;

import java.util.Properties;

import net.dratenix.nojs.kafka.config.StreamConfigs;
import net.dratenix.nojs.kafka.stream.ZeroConsumer;

import org.apache.kafka.streams.KafkaStreams;

public class StreamingJob {

    private static String applicationId = "app-StreamingJob";
    private static String clientId = "client-StreamingJob";

    public static void main(String [] args) {

        ZeroConsumer streamConsumer =  new ZeroConsumer();
        Properties config = StreamConfigs.with("localhost:9092", applicationId, clientId);
        KafkaStreams streams = KafkaStreamFactory.create(config, streamConsumer);
        // start returns once the stream threads are launched, so main ends while processing goes
        // on until the hook runs.
        streams.start();
        Runtime.getRuntime().addShutdownHook(new Thread(streams::close));

    }

}
