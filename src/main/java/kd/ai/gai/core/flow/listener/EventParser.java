/*
 * Maps an integer label to the event with the largest address not above it.
 */
package kd.ai.gai.core.flow.listener;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.flow.flow.core.Event;

/**
 * 翻译事件
 */
public class EventParser {

    public static Event parse(int eventLabel) {

        // Addresses are sorted descending, and the loop stops at the first one ≤ eventLabel. For
        // addresses 30, 20 and 10 with label 25, it returns 20. Below every address, it returns
        // the lowest.
        List<Event> allEvents = Arrays.stream(Event.values())
                .sorted((o1, o2) -> o2.getAddress() - o1.getAddress())
                .collect(Collectors.toList());

        Event pre = Event.ON_CREATED;
        for (Event event : allEvents) {
            pre = event;
            if (event.getAddress() <= eventLabel) break;
        }
        return pre;
    }
}
