/*
 * Creates a Sound from a Lua script, plays it and watches its state by printing properties and
 * reading back the output listener. Each test first writes a silent WAV under
 * scriptbuilder/sounds, named by the asset id the script uses. SoundManager.updateActiveVolumes is
 * called by hand between reads, so playback state moves on when the test chooses.
 */
package com.garroTo.client.audio;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.runtime.LuaVM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A script's Sound through SoundManager and FModAudioEngine, on the FMOD stand-in. */
public class SoundTest {
    final LuaVM vm = new LuaVM(new DataModel(true), new Instance("LocalScript"));
    final List<String> out = new ArrayList<>();

    /**
     * Clears the output so the probe's print is the only line, then strips the "[PRINT]: " prefix.
     * The listener must already be added; each test adds it before its first probe.
     */
    String eval(String expression) throws Exception {
        out.clear();
        vm.executeScript("print(" + expression + ")", "Probe");
        return out.get(0).substring("[PRINT]: ".length());
    }

    /** A silent 8 kHz mono WAV of the given length. */
    public static byte[] wav(int seconds) {
        // At 8000 one-byte samples a second, n is also the data size in bytes: 5 seconds gives
        // 40000 bytes after the 44-byte header.
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + n, the whole length less the 8-byte RIFF id and size. The 16-byte
        // fmt chunk holds PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1 and 8
        // bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        return b.array();
    }

    @Test
    void aLocalSoundPlaysAdvancesAndStops() throws Exception {
        Files.createDirectories(Path.of("scriptbuilder", "sounds"));
        Files.write(Path.of("scriptbuilder", "sounds", "9001.wav"), wav(5));
        vm.addOutputListener(out::add);
        vm.executeScript("sound = Instance.new('Sound', workspace) sound.SoundId = 'rbxassetid://9001' sound:Play()", "Test");
        // Playing starts asynchronously, so IsPlaying is polled for up to five seconds before it
        // is asserted.
        long deadline = System.currentTimeMillis() + 5000;
        while (!eval("sound.IsPlaying").equals("true") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals("true", eval("sound.IsPlaying"));
        double before = Double.parseDouble(eval("sound.TimePosition"));
        Thread.sleep(300);
        // The manager is updated before the second read so TimePosition covers the 300 ms sleep;
        // the check leaves 50 ms of slack.
        SoundManager.getInstance().updateActiveVolumes();
        double after = Double.parseDouble(eval("sound.TimePosition"));
        assertTrue(after >= before + 0.25, before + " then " + after);
        vm.executeScript("sound:Stop()", "Test");
        assertEquals("false", eval("sound.IsPlaying"));
    }

    @Test
    void aClipReportsItsLengthAndEndsOnce() throws Exception {
        Files.createDirectories(Path.of("scriptbuilder", "sounds"));
        Files.write(Path.of("scriptbuilder", "sounds", "9002.wav"), wav(1));
        vm.addOutputListener(out::add);
        // As ScriptExecutionManager binds the local session: signals fired by the game use it.
        com.garroTo.client.gui.ScriptBuilderScreen.setClientVM(vm);
        vm.executeScript("clip = Instance.new('Sound', workspace) clip.SoundId = 'rbxassetid://9002' clip:Play()", "Test");
        long deadline = System.currentTimeMillis() + 5000;
        while (!eval("clip.IsPlaying").equals("true") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // 8000 samples at 8000 Hz make a one-second clip.
        assertEquals("1", eval("clip.TimeLength"));
        vm.executeScript("clip.Ended:Connect(function() print('ended') end) clip.Stopped:Connect(function() print('stopped') end)", "Test");
        out.clear();
        // Forty 50 ms updates span about two seconds, twice the clip, so it runs out inside the
        // loop. Only one "ended" line may appear and no "stopped" line, so a natural end fires
        // Ended once and never Stopped.
        for (int frame = 0; frame < 40; frame++) {
            Thread.sleep(50);
            SoundManager.getInstance().updateActiveVolumes();
        }
        assertEquals(List.of("[PRINT]: ended"), out);
        assertEquals("false", eval("clip.IsPlaying"));
    }
}
