// Stand-in for the voice-chat mod's API implementation: Opus decoders backed by concentus, and event dispatch to plugins.
package de.maxhenkel.voicechat.plugins.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public class VoicechatApiImpl implements VoicechatApi, EventRegistration {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_SIZE = 960;

    private record Listener<T>(Class<T> type, Consumer<T> onEvent) {
    }

    private final List<Listener<?>> listeners = new ArrayList<>();

    @Override
    public OpusDecoder createDecoder() {
        return new ConcentusDecoder();
    }

    @Override
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.add(new Listener<>(eventClass, onEvent));
    }

    /** Hands an event to every plugin listener registered for its type. */
    public void dispatch(Object event) {
        for (Listener<?> l : listeners) deliver(l, event);
    }

    private static <T> void deliver(Listener<T> l, Object event) {
        if (l.type().isInstance(event)) l.onEvent().accept(l.type().cast(event));
    }

    private static final class ConcentusDecoder implements OpusDecoder {
        private io.github.jaredmdobson.concentus.OpusDecoder decoder;

        @Override
        public short[] decode(byte[] data) {
            try {
                if (decoder == null) decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
                short[] pcm = new short[FRAME_SIZE * 6]; // room for the longest Opus frame (120 ms)
                int samples = data == null || data.length == 0
                        ? decoder.decode(null, 0, 0, pcm, 0, FRAME_SIZE, false)
                        : decoder.decode(data, 0, data.length, pcm, 0, pcm.length, false);
                return java.util.Arrays.copyOf(pcm, samples);
            } catch (OpusException e) {
                throw new IllegalStateException("Failed to decode Opus data", e);
            }
        }

        @Override
        public void close() {
            decoder = null;
        }
    }
}
