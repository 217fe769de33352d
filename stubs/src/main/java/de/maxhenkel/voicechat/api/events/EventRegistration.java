// Stand-in for the voice-chat API's EventRegistration: only what the mod calls, with plain behaviour.
package de.maxhenkel.voicechat.api.events;

public interface EventRegistration {
}
