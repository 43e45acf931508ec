/*
 * Stand-in for android-aac-enc's AACToM4A (which wraps its own mp4parser copy): the host's ffmpeg puts the
 * ADTS AAC stream into an .m4a (MP4) container without re-encoding.
 */
package com.todoroo.aacenc;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class AACToM4A {

	public void convert(Context context, String infile, String outfile) throws IOException {
		File log = new File(outfile + ".log");
		try {
			Process p = new ProcessBuilder("ffmpeg", "-y", "-i", infile, "-c:a", "copy", "-f", "mp4", outfile)
					.redirectErrorStream(true).redirectOutput(log).start();
			if (p.waitFor() != 0) {
				throw new IOException("aac to m4a failed: " + infile);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			log.delete();
		}
	}
}
