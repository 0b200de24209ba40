package net.dratenix.nojs.kafka.config;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsConfig;

public class StreamConfigs {

    /**
     * Uses fixed application and client ids, so every instance built this way joins the same
     * application group.
     */
    @SuppressWarnings("WeakerAccess")
    public static Properties with(String bootstrapServers) {

        Properties streamsConfiguration = new Properties();
        // Give the Streams application a unique name.  The name must be unique across all Kafka Streams
        // instances that may run a local copy of the Streams application on the same Kafka cluster.
        streamsConfiguration.put(StreamsConfig.APPLICATION_ID_CONFIG, "wordcount-lambda-example");
        // Provide an ID for this instance of the application
        streamsConfiguration.put(StreamsConfig.CLIENT_ID_CONFIG, "wordcount-lambda-example-client");
        // bootstrap-servers: e.g. "localhost:9092" or "kafka01:9092,kafka02:9092,kafka03:9092"
        streamsConfiguration.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

        // By default all types will be serialized/deserialized to string.
        streamsConfiguration.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());
        streamsConfiguration.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());

        // Commit records often to minimize latency
        streamsConfiguration.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 10 * 1000);

        return streamsConfiguration;
    }

    /**
     * Same settings as the one-argument version, but the caller chooses the application and client
     * ids.
     */
    public static Properties with(String bootstrapServers, String applicationId, String clientId) {

        Properties streamsConfiguration = new Properties();
        // Give the Streams application a unique name.  The name must be unique across all Kafka Streams
        // instances that may run a local copy of the Streams application on the same Kafka cluster.
        streamsConfiguration.put(StreamsConfig.APPLICATION_ID_CONFIG, applicationId);
        // Provide an ID for this instance of the application
        streamsConfiguration.put(StreamsConfig.CLIENT_ID_CONFIG, clientId);
        // bootstrap-servers: e.g. "localhost:9092" or "kafka01:9092,kafka02:9092,kafka03:9092"
        streamsConfiguration.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

        // By default all types will be serialized/deserialized to string.
        streamsConfiguration.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());
        streamsConfiguration.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());

        // Commit records often to minimize latency
        streamsConfiguration.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 10 * 1000);

        return streamsConfiguration;
    }
}
