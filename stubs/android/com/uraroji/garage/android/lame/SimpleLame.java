/*
 * Stand-in for SimpleLame (com.uraroji.garage.android.lame, a JNI wrapper around the native LAME
 * MP3 encoder, not served by any registry). It hands the calls on to jump3r, the pure-Java port
 * of LAME on Maven Central (de.sciss:jump3r:1.0.5), through its lame_* API (the package
 * de.sciss.jump3r.mp3; jump3r's lowlevel.LameEncoder is not used because it needs
 * javax.sound.sampled, which Android lacks). Like the native wrapper it keeps one encoder per
 * process: init, then encode/flush, then close.
 */
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class SimpleLame {

    private static Lame lame;
    private static LameGlobalFlags flags;

    /**
     * Sets up the encoder for 16-bit PCM at inSampleRate, giving outChannel channels (1 = mono)
     * at outSampleRate and a constant outBitrate kbit/s.
     */
    public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
        close();
        Lame newLame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common mpgCommon = new Common();

        newLame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(newLame);
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, newLame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePvt);
        vbrTag.setModules(newLame, bitStream, version);
        mpgLib.setModules(mpgInterface, mpgCommon);
        mpgInterface.setModules(vbrTag, mpgCommon);

        LameGlobalFlags newFlags = newLame.lame_init();
        newFlags.num_channels = outChannel;
        newFlags.in_samplerate = inSampleRate;
        newFlags.out_samplerate = outSampleRate;
        newFlags.brate = outBitrate;
        newFlags.mode = outChannel == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        // The output is streamed to a file that is never rewritten, so no VBR/Info header frame
        // and no ID3 tag.
        newFlags.bWriteVbrTag = false;
        newFlags.write_id3tag_automatic = false;
        id3Tag.id3tag_init(newFlags);
        if (newLame.lame_init_params(newFlags) < 0) {
            return;
        }
        lame = newLame;
        flags = newFlags;
    }

    /**
     * Encodes samples 16-bit samples per channel (right is ignored for mono output) into
     * mp3buf; returns the number of bytes written, 0 if the encoder keeps them for a later
     * frame, or a negative number on error (including no init).
     */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (lame == null) {
            return -1;
        }
        int[] leftInt = new int[samples];
        int[] rightInt = new int[samples];
        for (int i = 0; i < samples; i++) {
            // lame_encode_buffer_int takes full-scale 32-bit samples.
            leftInt[i] = left[i] << 16;
            rightInt[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, leftInt, rightInt, samples, mp3buf, 0, mp3buf.length);
    }

    /** Writes the frames still held by the encoder into mp3buf; returns the byte count. */
    public static synchronized int flush(byte[] mp3buf) {
        if (lame == null) {
            return -1;
        }
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    /** Releases the encoder; init must be called again before the next encode. */
    public static synchronized void close() {
        if (lame != null) {
            lame.lame_close(flags);
        }
        lame = null;
        flags = null;
    }
}
