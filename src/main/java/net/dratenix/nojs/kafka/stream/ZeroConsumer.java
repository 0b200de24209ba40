package net.dratenix.nojs.kafka.stream;

import java.util.function.Consumer;

import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;

/**
 * The first topology: every record of topic "zero" is printed with its key.
 */
public class ZeroConsumer implements Consumer<StreamsBuilder> {

    public static final String INPUT_TOPIC = "zero";

    @Override
    public void accept(StreamsBuilder builder) {
        // No serdes are given, so key and value use the defaults of the streams configuration.
        KStream<String, String> stream = builder.stream(INPUT_TOPIC);
        // foreach is terminal: nothing is written back to a topic.
        stream.foreach((key, value) -> System.out.println("zero: " + key + " -> " + value));
    }
}
