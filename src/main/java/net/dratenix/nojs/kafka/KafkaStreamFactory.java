package net.dratenix.nojs.kafka;

import java.util.Properties;
import java.util.function.Consumer;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;

public class KafkaStreamFactory {

    /**
     * One builder is shared by every call, so topologies added by earlier consumers stay in later
     * streams.
     */
    private final static StreamsBuilder builder = new StreamsBuilder();

    private KafkaStreamFactory(){

    }

    /**
     * The consumer adds its topology to the builder before the builder is built.
     */
    public static KafkaStreams create(Properties streamsConfiguration, Consumer<StreamsBuilder> consumer){
        consumer.accept(builder);
        return new KafkaStreams(builder.build(), streamsConfiguration);
    }

}
