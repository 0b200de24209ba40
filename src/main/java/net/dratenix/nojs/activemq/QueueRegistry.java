/*
 * Starts one listener thread per registered queue and returns the new thread's id;
 * registerAllReaders wires only "RandomQueue" to Messages.printOut.
 */
package net.dratenix.nojs.activemq;

import java.util.function.Consumer;

public class QueueRegistry {

    private QueueRegistry() {}
    
    private static Long register(String queue, Consumer<Object> function) {
        Thread t = new Thread(new SingleQueueListener(queue, function));
        t.start();
        return t.getId();
    }

    public static void registerAllReaders() {
        register("RandomQueue", Messages::printOut);
    }
}
