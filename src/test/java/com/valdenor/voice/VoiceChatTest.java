/*
 * Runs the bed-hide event twice with a generated WAV file as the microphone, once loud and once
 * silent, and compares what the game prints and what the mic meter overlay draws. hideWith boots a
 * host on the file and places a bed by the player. It then starts the event, presses the hide key,
 * reads the meter text at the chosen tick and runs on to tick 660 before returning the output. The
 * cached voice-support answer is reset before and after each run, so each host detects voice chat
 * anew.
 */
package com.valdenor.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.client.MicMeterOverlay;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceChatTest {
    @TempDir
    Path dir;

    @Test
    void bedEventHearsALoudMicrophoneAndNotASilentOne() throws Exception {
        // At tick 210, a tone at amplitude 0.6 already reads as TOO LOUD on the meter, and the run
        // ends with the thing hearing the player and a bed_peek entity being added.
        List<String> loud = hideWith(wav("loud.wav", 0.6), 210, "TOO LOUD");
        assertTrue(loud.contains("[action bar] ...it heard you."), loud::toString);
        assertTrue(loud.stream().anyMatch(l -> l.startsWith("[entity added] valdenor:bed_peek")), loud::toString);

        List<String> silent = hideWith(wav("silent.wav", 0), 275, "keep quiet"); // not "not hearing your mic"
        assertFalse(silent.contains("[action bar] ...it heard you."), silent::toString);
        // The quiet run ends with the "gone" line and the under_the_bed advancement instead.
        assertTrue(silent.contains("[action bar] ...it's gone."), silent::toString);
        assertTrue(silent.contains("[advancement] valdenor:under_the_bed"), silent::toString);
    }

    /** Under a bed through the bed event with the microphone playing the file; the meter is read at tick meterAt. */
    private List<String> hideWith(Path microphone, int meterAt, String meter) throws Exception {
        forgetVoiceSupport();
        StandInHost host = StandInHost.start(dir.resolve(microphone.getFileName() + "-game"), microphone);
        try {
            BlockPos foot = host.player().m_20183_().m_7918_(0, 0, 2);
            var bed = Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
            host.overworld().m_7731_(foot, bed, 3);
            // The head half goes one block south of the foot, matching the SOUTH facing set on
            // both halves.
            host.overworld().m_7731_(foot.m_121945_(Direction.SOUTH), bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
            host.player().m_146926_(30);
            host.input("/startevent bedhide");
            host.input("key key.valdenor.bed_hide");
            host.tick(meterAt);
            assertEquals(List.of(meter), meterText(), host.output()::toString);
            // The two tick counts add up to 660, so both runs end at the same tick whatever
            // meterAt is.
            host.tick(660 - meterAt);
            return new ArrayList<>(host.output());
        } finally {
            host.stop();
            forgetVoiceSupport();
        }
    }

    /** The text the mic meter overlay draws now. */
    private static List<String> meterText() {
        List<String> text = new ArrayList<>();
        // The overlay draws into a GuiGraphics whose text call only records the string, so the
        // test sees the meter text with no screen; 1.0F, 320 and 240 are the partial tick and
        // screen size passed in.
        new MicMeterOverlay().render(new ForgeGui(), new GuiGraphics() {
            @Override
            public void m_280653_(Font font, Component line, int x, int y, int color) {
                text.add(line.getString());
            }
        }, 1.0F, 320, 240);
        return text;
    }

    /** VoiceSupport keeps its first answer for the JVM; each game here loads voice chat or not anew. */
    private static void forgetVoiceSupport() throws ReflectiveOperationException {
        Field cached = VoiceSupport.class.getDeclaredField("cached");
        cached.setAccessible(true);
        // cached is static, so the target object is null; clearing it makes the next query decide
        // again.
        cached.set(null, null);
    }

    /** A 14 s, 48 kHz mono WAV file of a 440 Hz tone at the given amplitude (0 is silence). */
    private Path wav(String name, double amplitude) throws Exception {
        // 14 seconds at 48000 samples a second, with two bytes for each 16-bit sample.
        byte[] pcm = new byte[48000 * 14 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Amplitude 0.6 gives peaks near 0.6 * 32767 ≈ 19660, and amplitude 0 gives all-zero
            // samples.
            short s = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
            // The low byte comes first, matching the little-endian format declared below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        Path file = dir.resolve(name);
        // 48 kHz, 16-bit, one channel, signed samples, little-endian.
        AudioFormat format = new AudioFormat(48000, 16, 1, true, false);
        // The stream length is counted in frames, one frame for each two-byte sample.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }
}
