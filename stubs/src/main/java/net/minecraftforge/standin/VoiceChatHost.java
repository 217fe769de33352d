// Stand-in for the Simple Voice Chat mod's server side: its plugins, and one player's microphone read from a sound file.
package net.minecraftforge.standin;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.plugins.impl.VoicechatApiImpl;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The voice-chat mod's part in a game whose player speaks through a sound file: it constructs the
 * {@code @ForgeVoicechatPlugin} classes, initializes them and lets them register their events, and each game
 * tick sends the next 50 ms of the file as 20 ms Opus frames (48 kHz mono) in {@link MicrophonePacketEvent}s
 * from the player, until the file ends.
 */
final class VoiceChatHost {
    private static final long FRAME_MS = 20;
    private static final long TICK_MS = 50;

    private final VoicechatApiImpl api = new VoicechatApiImpl();
    private final VoicechatConnection connection;
    private final List<byte[]> frames;
    private int sent;
    private long ticks;

    VoiceChatHost(List<Class<?>> plugins, UUID player, Path microphone) {
        for (Class<?> cls : plugins) {
            VoicechatPlugin plugin;
            try {
                plugin = (VoicechatPlugin) cls.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Constructing voice-chat plugin " + cls.getName(), e);
            }
            plugin.initialize(api);
            plugin.registerEvents(api);
        }
        de.maxhenkel.voicechat.api.ServerPlayer voicePlayer = () -> player;
        connection = () -> voicePlayer;
        frames = encode(microphone);
    }

    /** One game tick: the frames the microphone recorded in its 50 ms. */
    void tick() {
        ticks++;
        // Frames are released per game tick, 20 ms each against 50 ms ticks: three on the first
        // tick (0, 20, 40 ms), two on the next (60, 80), and so on; the real mod dispatches each
        // packet as it arrives from the client.
        while (sent < frames.size() && sent * FRAME_MS < ticks * TICK_MS) {
            byte[] opus = frames.get(sent++);
            MicrophonePacket packet = () -> opus;
            api.dispatch(new MicrophonePacketEvent() {
                @Override
                public VoicechatConnection getSenderConnection() {
                    return connection;
                }

                @Override
                public MicrophonePacket getPacket() {
                    return packet;
                }
            });
        }
    }

    /** The sound file as 48 kHz mono 16-bit PCM, cut into 20 ms frames (the last one padded with silence), Opus-encoded. */
    private static List<byte[]> encode(Path file) {
        AudioFormat pcm = new AudioFormat(VoicechatApiImpl.SAMPLE_RATE, 16, 1, true, false);
        byte[] bytes;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile());
                InputStream converted = AudioSystem.getAudioInputStream(pcm, in)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            converted.transferTo(out);
            bytes = out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Reading microphone file " + file, e);
        }
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int size = VoicechatApiImpl.FRAME_SIZE;
        List<byte[]> frames = new ArrayList<>();
        try {
            OpusEncoder encoder = new OpusEncoder(VoicechatApiImpl.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            byte[] out = new byte[1275];
            for (int at = 0; at < samples.length; at += size) {
                short[] frame = Arrays.copyOfRange(samples, at, at + size);
                frames.add(Arrays.copyOf(out, encoder.encode(frame, 0, size, out, 0, out.length)));
            }
        } catch (OpusException e) {
            throw new IllegalStateException("Encoding microphone file " + file, e);
        }
        return frames;
    }
}
