/*
 * A chat-output iterator that only passes its timeout to the base class.
 */
package kd.ai.gai.core.sse.iterator;

/**
 * 用于实时对话输出SSE流
 */
public class ChatIterator extends AbstractSSEIterator {
    public ChatIterator(int timeout) {
        super(timeout);
    }
}
