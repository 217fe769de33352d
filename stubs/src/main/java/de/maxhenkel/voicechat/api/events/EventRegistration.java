// Stand-in for the voice-chat API's EventRegistration: where a plugin registers listeners by event type.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
