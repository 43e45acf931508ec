/*
 * Stand-in for android-aac-enc's native AAC encoder (libaac-encoder.so, no artifact): the PCM handed to
 * encode() is kept in a temporary file and uninit() has the host's ffmpeg encode it to an ADTS .aac file.
 */
package com.todoroo.aacenc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AACEncoder {

	private int bitrate, channels, sampleRate, bits;
	private String outputFile;
	private File pcm;
	private FileOutputStream pcmOut;

	public void init(int bitrate, int channels, int sampleRate, int bitsPerSample, String outputFile) {
		this.bitrate = bitrate;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bits = bitsPerSample;
		this.outputFile = outputFile;
		try {
			pcm = File.createTempFile("aacenc", ".pcm");
			pcmOut = new FileOutputStream(pcm);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void encode(byte[] data) {
		try {
			pcmOut.write(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void uninit() {
		if (pcmOut == null) {
			return;
		}
		try {
			pcmOut.close();
			pcmOut = null;
			Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "s" + bits + "le", "-ar", "" + sampleRate, "-ac", "" + channels,
					"-i", pcm.getPath(), "-c:a", "aac", "-b:a", "" + bitrate, "-f", "adts", outputFile)
					.redirectErrorStream(true).redirectOutput(new File(pcm.getPath() + ".log")).start();
			p.waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			new File(pcm.getPath() + ".log").delete();
			pcm.delete();
		}
	}
}
