/*
 * Stand-in for the screen-recorder SDK (录屏SDK) of the Unity export. There is no GPU screen here: the
 * "recording" is a silent H.264 480x360 30 fps clip of the photos the engine stand-in shows, made by the
 * host's ffmpeg, one second per photo.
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
		if (process != null) {
			process.destroy();
		}
	}

	/** Records the photos into outPath; blocks until done or stopped. Returns true when the clip is complete. */
	public static boolean record(List<String> photoPaths, String outPath) {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ffmpeg");
		cmd.add("-y");
		StringBuilder filter = new StringBuilder();
		int n = 0;
		for (String p : photoPaths) {
			if (p != null && new File(p).isFile()) {
				cmd.add("-loop"); cmd.add("1"); cmd.add("-t"); cmd.add("1"); cmd.add("-i"); cmd.add(p);
				filter.append("[").append(n).append(":v]scale=480:360:force_original_aspect_ratio=decrease,pad=480:360:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p[v").append(n).append("];");
				n++;
			}
		}
		if (n == 0) {
			cmd.add("-f"); cmd.add("lavfi"); cmd.add("-i"); cmd.add("color=c=black:s=480x360:r=30:d=1");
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
		recording = true;
		try {
			synchronized (ScreenRecorder.class) {
				process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(outPath + ".log")).start();
			}
			return process.waitFor() == 0;
		} catch (Exception e) {
			return false;
		} finally {
			synchronized (ScreenRecorder.class) {
				process = null;
			}
			new File(outPath + ".log").delete();
			recording = false;
		}
	}
}
