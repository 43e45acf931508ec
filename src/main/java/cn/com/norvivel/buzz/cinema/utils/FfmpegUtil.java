/*
 * Runs a bundled ffmpeg executable as a child process for each media job. init copies it out of
 * assets once and records its path. Each public method only builds an argument list, which run
 * wraps as "ffmpeg -y <args> <dest>". Each call blocks until the process exits, and counts as a
 * success only on exit code 0 with a non-empty output file. The static process field holds the
 * latest running ffmpeg so that stop can destroy it from another thread; the class lock guards
 * that field.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import cn.com.norvivel.buzz.utils.CommonConst;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 调用打包在assets中的ffmpeg程序（CommonConst.FFMPEG_FILE_NAME）处理音视频。
 * 视频统一输出为H.264、480x360、30帧，不带色彩和色度位置信息（与片尾视频的SPS相同），以便Mp4ParserUtil拼接。
 */
public class FfmpegUtil implements CommonConst {
	private static final String TAG = "FfmpegUtil";

	/**
	 * Shared encoder settings appended to every video job, so all outputs match in codec, profile,
	 * level, pixel format and 30 fps.
	 */
	private static final List<String> VIDEO_ARGS = Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-profile:v", "baseline",
			"-level", "3.0", "-pix_fmt", "yuv420p", "-r", "30", "-x264-params", "range=tv:colorprim=undef:transfer=undef:colormatrix=undef:chromaloc=0");

	private static String ffmpegPath;
	private static Process process;

	/**
	 * 把ffmpeg程序从assets复制到应用目录并赋予执行权限
	 */
	public static void init(Context context) {
		File file = new File(context.getFilesDir(), FFMPEG_FILE_NAME);
		// The executable is copied only on first run; after that the existing file is reused.
		if (!file.exists()) {
			FileUtil.readFileOutOfAssets(context, FFMPEG_FILE_NAME, file.getAbsolutePath());
		}
		// ownerOnly false marks it executable for everyone, so ProcessBuilder can start it by
		// path.
		file.setExecutable(true, false);
		ffmpegPath = file.getAbsolutePath();
	}

	/**
	 * 停止正在执行的ffmpeg
	 */
	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
		}
	}

	/**
	 * 转换为统一格式的mp4
	 *
	 * @param keepAudio 是否保留音轨
	 * @param duration 最长时长（秒），-1为不限
	 */
	public static boolean formatToMp4(String src, String dest, boolean keepAudio, int duration) {
		List<String> args = new ArrayList<>(Arrays.asList("-i", src));
		// Both 0 and -1 mean no limit; a duration of 10 adds "-t 10".
		if (duration > 0) {
			args.addAll(Arrays.asList("-t", "" + duration));
		}
		// setsar=1 sets square pixels after scaling, so every output has the same sample aspect.
		args.addAll(Arrays.asList("-vf", "scale=" + VIDEO_WIDTH + ":" + VIDEO_HEIGHT + ",setsar=1"));
		args.addAll(VIDEO_ARGS);
		args.addAll(keepAudio ? Arrays.asList("-c:a", "aac") : Arrays.asList("-an"));
		return run(args, dest);
	}

	/**
	 * 截取视频time（hh:mm:ss）时刻的一帧保存为图片
	 */
	public static boolean extractVideoFrame(String videoPath, String imagePath, String time) {
		// Placing -ss before -i seeks the input before decoding. One frame is written in image2
		// format, for example at time "00:00:05".
		return run(Arrays.asList("-ss", time, "-i", videoPath, "-frames:v", "1", "-f", "image2"), imagePath);
	}

	/**
	 * 从start秒起截取10秒，居中裁剪为4:3并缩放为480x360
	 *
	 * @param ratio 原视频的高/宽
	 */
	public static boolean CropAndCutVideoTo10s(String src, String dest, int start, float ratio, boolean keepAudio) {
		return CropAndCutVideoTo10s(src, dest, null, start, ratio, keepAudio);
	}

	/**
	 * @param point 裁剪框左上角在原视频中的位置（像素），null为居中
	 */
	public static boolean CropAndCutVideoTo10s(String src, String dest, Point point, int start, float ratio, boolean keepAudio) {
		String w, h;
		// ratio is height/width. A taller source keeps its full width and crops its height to 3/4
		// of it, rounded down to an even number: 1920 wide gives trunc(720)*2 = 1440 high.
		if (ratio > VIDEO_RATIO) { // 偏高，裁掉上下
			w = "iw";
			h = "trunc(iw*3/8)*2";
		} else { // 偏宽，裁掉左右
			// A wider source keeps its full height and crops its width to 4/3 of it, kept even:
			// 1080 high gives trunc(720)*2 = 1440 wide.
			w = "trunc(ih*2/3)*2";
			h = "ih";
		}
		// A given point places the crop box's top-left corner in source pixels; otherwise the box
		// is centred in both directions.
		String x = point == null ? "(iw-ow)/2" : "" + point.x;
		String y = point == null ? "(ih-oh)/2" : "" + point.y;
		// Seeking before -i starts the clip at start seconds, and -t limits it to
		// VIDEO_RECORD_MAX_LENGTH seconds.
		List<String> args = new ArrayList<>(Arrays.asList("-ss", "" + start, "-i", src, "-t", "" + VIDEO_RECORD_MAX_LENGTH,
				"-vf", "crop=" + w + ":" + h + ":" + x + ":" + y + ",scale=" + VIDEO_WIDTH + ":" + VIDEO_HEIGHT + ",setsar=1"));
		args.addAll(VIDEO_ARGS);
		args.addAll(keepAudio ? Arrays.asList("-c:a", "aac") : Arrays.asList("-an"));
		return run(args, dest);
	}

	/**
	 * 截取音频的前seconds秒，并在最后fadeSeconds秒淡出
	 */
	public static boolean CutAudioWithFadingout(String src, String dest, int seconds, int fadeSeconds) {
		// With seconds 30 and fadeSeconds 3, the audio is cut to 30 s and fades out from 27 s for
		// 3 s. -vn drops any picture stream, and -f mp4 forces the container whatever dest's
		// extension is.
		return run(Arrays.asList("-i", src, "-t", "" + seconds, "-af", "afade=t=out:st=" + (seconds - fadeSeconds) + ":d=" + fadeSeconds,
				"-vn", "-c:a", "aac", "-f", "mp4"), dest);
	}

	/**
	 * 把配音混入背景音乐，时长以背景音乐为准
	 */
	public static boolean mixAudio(String bgMusicPath, String voicePath, String dest) {
		// duration=first makes the mix last as long as the first input, the background music.
		return run(Arrays.asList("-i", bgMusicPath, "-i", voicePath, "-filter_complex", "amix=inputs=2:duration=first", "-vn", "-c:a", "aac",
				"-f", "mp4"), dest);
	}

	private static boolean run(List<String> args, String dest) {
		// Without init there is no executable, so every job fails at once.
		if (ffmpegPath == null) {
			Log.e(TAG, "ffmpeg not initialised");
			return false;
		}
		File destFile = new File(dest);
		// Output folders such as record_musics_45s are created on demand.
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		List<String> cmd = new ArrayList<>();
		cmd.add(ffmpegPath);
		// -y overwrites an existing dest instead of stopping to ask.
		cmd.add("-y");
		cmd.addAll(args);
		cmd.add(dest);
		// Output and errors go to a log file next to dest, which finally deletes. Redirecting to
		// the file means no unread pipe can fill up and stall the process.
		File log = new File(dest + ".log");
		Process p = null;
		try {
			// The lock keeps stop from reading the field while it is being set.
			synchronized (FfmpegUtil.class) {
				p = process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			}
			int code = p.waitFor();
			Log.i(TAG, cmd + " -> " + code);
			// Exit code 0 alone is not enough; a missing or empty dest (length 0) also counts as a
			// failure.
			return code == 0 && destFile.length() > 0;
		} catch (Exception e) {
			Log.e(TAG, "ffmpeg failed: " + cmd, e);
			return false;
		} finally {
			synchronized (FfmpegUtil.class) {
				// The field is cleared only if no later job has replaced it, so a concurrent job
				// can still be stopped.
				if (process == p) {
					process = null;
				}
			}
			log.delete();
		}
	}
}
