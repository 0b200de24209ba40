package net.dratenix.nojs.kafka;

import java.util.Properties;
import java.util.function.Consumer;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;

public class KafkaStreamFactory {

    private KafkaStreamFactory(){

    }

    /**
     * The consumer adds its topology to a builder of its own before the builder is built.
     */
    public static KafkaStreams create(Properties streamsConfiguration, Consumer<StreamsBuilder> consumer){
        StreamsBuilder builder = new StreamsBuilder();
        consumer.accept(builder);
        return new KafkaStreams(builder.build(), streamsConfiguration);
    }

}
