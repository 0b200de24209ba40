package net.dratenix.nojs.activemq;

/**
 * Functions that queue readers hand their messages to.
 */
public class Messages {

    private Messages() {}

    /**
     * Has the shape of Consumer<Object>, so it can be the function of a SingleQueueListener.
     */
    public static void printOut(Object message) {
        System.out.println("Message: " + message);
    }
}
