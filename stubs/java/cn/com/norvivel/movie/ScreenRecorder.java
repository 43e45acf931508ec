/*
 * Stand-in for the screen-recorder SDK (录屏SDK) of the Unity export. There is no GPU screen here: the
 * "recording" is a silent H.264 480x360 30 fps clip of the photos the engine stand-in shows, each for its share
 * of the animation's length, made by the host's ffmpeg. It counts as recording until the engine stand-in
 * finishes it at the animation's end, or until stopRecording.
 */
package cn.com.norvivel.movie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreenRecorder {

	private static Process process;
	private static volatile boolean recording;

	public static boolean isRecording() {
		return recording;
	}

	public static synchronized void stopRecording() {
		recording = false;
		if (process != null) {
			process.destroy();
		}
	}

	/** Starts recording the photos into a clip of the given length at outPath (the engine stand-in's call). */
	public static synchronized Process record(List<String> photoPaths, String outPath, long millis) {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ffmpeg");
		cmd.add("-y");
		StringBuilder filter = new StringBuilder();
		List<String> shown = new ArrayList<String>();
		for (String p : photoPaths) {
			if (p != null && new File(p).isFile()) {
				shown.add(p);
			}
		}
		int n = shown.size();
		for (int i = 0; i < n; i++) {
			cmd.add("-loop"); cmd.add("1"); cmd.add("-t"); cmd.add("" + millis / 1000.0 / n); cmd.add("-i"); cmd.add(shown.get(i));
			filter.append("[").append(i).append(":v]scale=480:360:force_original_aspect_ratio=decrease,pad=480:360:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p[v").append(i).append("];");
		}
		if (n == 0) {
			cmd.add("-f"); cmd.add("lavfi"); cmd.add("-i"); cmd.add("color=c=black:s=480x360:r=30:d=" + millis / 1000.0);
			filter.append("[0:v]format=yuv420p[v0];");
			n = 1;
		}
		for (int i = 0; i < n; i++) {
			filter.append("[v").append(i).append("]");
		}
		filter.append("concat=n=").append(n).append(":v=1:a=0[out]");
		cmd.add("-filter_complex"); cmd.add(filter.toString());
		cmd.add("-map"); cmd.add("[out]");
		cmd.add("-c:v"); cmd.add("libx264"); cmd.add("-preset"); cmd.add("ultrafast"); cmd.add("-r"); cmd.add("30");
		cmd.add(outPath);
		new File(outPath).getParentFile().mkdirs();
		try {
			process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(outPath + ".log")).start();
		} catch (Exception e) {
			process = null;
		}
		recording = true;
		return process;
	}

	/** Ends the recording that record() started, once its clip is written. */
	public static void finish(Process p) {
		try {
			if (p != null) {
				p.waitFor();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (ScreenRecorder.class) {
				if (process == p) {
					process = null;
					recording = false;
				}
			}
		}
	}
}
