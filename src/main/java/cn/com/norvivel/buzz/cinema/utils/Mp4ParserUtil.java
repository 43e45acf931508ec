/*
 * Joins MP4 files with the mp4parser library: several videos end to end, optionally with a
 * background audio track, or one audio track added to a single video. Each public method parses
 * its inputs into Movie objects and sorts their tracks by handler type. It then wraps the tracks
 * in AppendTrack so clips of one kind play one after another, and passes the new Movie to
 * outputMediaFile, which builds the MP4 and writes it. The methods return false on empty input or
 * on a parse or write error, and they share no state.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.text.TextUtils;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/***
 * mp4视频合成工具库
 *
 */

public class Mp4ParserUtil {
    private static final String TAG = "Mp4ParserUtil";
    /**
     * 将音频与多个视频合成一个视频
     *
     * @param srcAudioPath    需要添加音轨的音频文件
     * @param srcVideoPaths   需要合为一个视频的源视频文件路径列表，排列在前的视频会被插在之前
     * @param newVideoAddress 新生成的视频文件路径地址
     * @return
     */
    public static boolean appendVideosAndAudio(String srcAudioPath, List<String> srcVideoPaths, String newVideoAddress) {
        // An empty list or an empty output path fails at once. srcAudioPath may be empty, in which
        // case no background track is added.
        if (null == srcVideoPaths || 0 == srcVideoPaths.size() || TextUtils.isEmpty(newVideoAddress)) {
            return false;
        }
        Log.v(TAG, "**********Append START*********");
        long startTime = System.currentTimeMillis();
        List<Movie> srcMovies = new ArrayList<>();//需要switch的视频电影列表
        // Movies are built in list order, which becomes the playback order; one unreadable file
        // aborts the whole join.
        for (String path : srcVideoPaths) {
            try {
                srcMovies.add(MovieCreator.build(path));
            } catch (IOException e) {
                Log.e(TAG, "appendVideosAndAudio: IO exception , when build src movies list", e);
                return false;
            }
        }
        List<Track> srcVideoTracks = new ArrayList<>(); //需要switch的视频轨道列表
        List<Track> srcAudioTracks = new ArrayList<>(); //需要switch的音频轨道列表
        Track bgAudioTrack = null; //背景音轨
        try {
            if (!TextUtils.isEmpty(srcAudioPath)) {
                Movie audioMovie = MovieCreator.build(srcAudioPath);
                // Only the first track of the audio file is used. It is a track of its own from
                // the start, so the sound of the videos stays in time with their pictures.
                bgAudioTrack = audioMovie.getTracks().get(0);
            }
        } catch (IOException e) {
            Log.e(TAG, "appendVideosAndAudio: IO exception, when build src audio movie", e);
            return false;
        }
        for (Movie m : srcMovies) {
            for (Track t : m.getTracks()) {
                // Tracks are sorted by handler: "soun" for audio, "vide" for video, and any other
                // kind is dropped. Every track of a kind in a file is kept, so a file with two
                // audio tracks contributes both in turn.
                if ("soun".equals(t.getHandler())) {
                    srcAudioTracks.add(t);
                } else if ("vide".equals(t.getHandler())) {
                    srcVideoTracks.add(t);
                }
            }
        }
        Movie switchedMovie = new Movie();
        try {
            // AppendTrack plays its tracks back to back, so clips of 4 s and 6 s make one 10 s
            // video track. A kind with no tracks is left out rather than added as an empty track.
            if (srcVideoTracks.size() > 0)
                switchedMovie.addTrack(new AppendTrack(srcVideoTracks.toArray(new Track[srcVideoTracks.size()])));
            // The output tracks are ordered as video, then background audio, then the clips' own
            // audio.
            if (bgAudioTrack != null)
                switchedMovie.addTrack(new AppendTrack(bgAudioTrack));
            if (srcAudioTracks.size() > 0)
                switchedMovie.addTrack(new AppendTrack(srcAudioTracks.toArray(new Track[srcAudioTracks.size()])));
        } catch (IOException e) {
            Log.e(TAG, "appendVideosAndAudio: IO exception , when build new movie", e);
            return false;
        }
        // The file is written before the lists are cleared; clearing only drops the references.
        boolean result = outputMediaFile(switchedMovie, newVideoAddress);
        srcMovies.clear();
        srcAudioTracks.clear();
        srcVideoTracks.clear();
        long endTime = System.currentTimeMillis();
        Log.v(TAG, "**********Append END*********");
        Log.v(TAG, "appendVideosAndAudio time : " + (endTime - startTime));
        return result;
    }

    /**
     * 将视频合成一个视频
     *
     * @param srcVideoPaths   需要合为一个视频的源视频文件路径列表
     * @param newVideoAddress 新生成的视频文件路径地址
     * @return
     */
    public static boolean appendVideos(List<String> srcVideoPaths, String newVideoAddress) {
        // Follows the same steps as appendVideosAndAudio, without a background track.
        if (null == srcVideoPaths || 0 == srcVideoPaths.size() || TextUtils.isEmpty(newVideoAddress)) {
            return false;
        }
        Log.v(TAG, "**********Append START*********");
        long startTime = System.currentTimeMillis();
        List<Movie> srcMovies = new ArrayList<>();//需要switch的视频电影列表
        for (String path : srcVideoPaths) {
            try {
                srcMovies.add(MovieCreator.build(path));
            } catch (IOException e) {
                Log.e(TAG, "appendVideos: IO exception , when build src movies list", e);
                return false;
            }
        }
        List<Track> srcVideoTracks = new ArrayList<>(); //需要switch的视频轨道列表
        List<Track> srcAudioTracks = new ArrayList<>(); //需要switch的音频轨道列表
        for (Movie m : srcMovies) {
            for (Track t : m.getTracks()) {
                if ("soun".equals(t.getHandler())) {
                    srcAudioTracks.add(t);
                } else if ("vide".equals(t.getHandler())) {
                    srcVideoTracks.add(t);
                }
            }
        }
        Movie switchedMovie = new Movie();
        try {
            if (srcVideoTracks.size() > 0)
                switchedMovie.addTrack(new AppendTrack(srcVideoTracks.toArray(new Track[srcVideoTracks.size()])));
            if (srcAudioTracks.size() > 0)
                switchedMovie.addTrack(new AppendTrack(srcAudioTracks.toArray(new Track[srcAudioTracks.size()])));
        } catch (IOException e) {
            Log.e(TAG, "appendVideos: IO exception , when build new movie", e);
            return false;
        }
        boolean result = outputMediaFile(switchedMovie, newVideoAddress);
        srcMovies.clear();
        srcAudioTracks.clear();
        srcVideoTracks.clear();
        long endTime = System.currentTimeMillis();
        Log.v(TAG, "**********Append END*********");
        Log.v(TAG, "appendVideos time : " + (endTime - startTime));
        return result;
    }

    /**
     * 往视频中加入背景音频轨道
     *
     * @param srcVideoPath    视频文件
     * @param audioPath       音频文件
     * @param newVideoAddress 新的视频文件地址
     * @return
     */
    public static boolean appendAudio(String srcVideoPath, String audioPath, String newVideoAddress) {
        boolean result = false;
        if (TextUtils.isEmpty(srcVideoPath) || TextUtils.isEmpty(audioPath) || TextUtils.isEmpty(newVideoAddress)) {
            return result;
        }
        Log.v(TAG, "**********Append START*********");
        long startTime = System.currentTimeMillis();
        Movie videoMovie = null;
        Movie audioMovie = null;
        try {
            videoMovie = MovieCreator.build(srcVideoPath);
            audioMovie = MovieCreator.build(audioPath);
            // Only the first track of the audio file is added, at its own length, beside the
            // video's tracks. An audio file with no tracks throws IndexOutOfBoundsException, which
            // this catch does not handle, so it reaches the caller.
            videoMovie.addTrack(audioMovie.getTracks().get(0));//添加音轨
        } catch (IOException e) {
            Log.e(TAG, "appendAudio: IO exception , when build src movies list", e);
            return result;
        }
        result = outputMediaFile(videoMovie, newVideoAddress);
        long endTime = System.currentTimeMillis();
        Log.v(TAG, "**********Append END*********");
        Log.v(TAG, "append audio time ： " + (endTime - startTime) + "ms");
        return result;
    }

    /**
     * 将生成的视频写到文件中
     *
     * @param movie
     * @param newVideoAddress
     */
    private static boolean outputMediaFile(Movie movie, String newVideoAddress) {
        // Returns true only when the whole container was written and both the channel and the file
        // closed without error.
        if (null == movie || TextUtils.isEmpty(newVideoAddress)) {
            return false;
        }
        // Missing parent folders are created, because RandomAccessFile cannot open a path whose
        // folder does not exist.
        if (!new File(newVideoAddress).getParentFile().exists()) {
            new File(newVideoAddress).getParentFile().mkdirs();
        }
        boolean result = false;
        FileChannel fc = null;
        RandomAccessFile raf = null;
        // The MP4 layout is assembled from the tracks before the file is opened; writeContainer
        // then writes it into the channel.
        Container out = new DefaultMp4Builder().build(movie);
        try {
            raf = new RandomAccessFile(String.format(newVideoAddress), "rw");
            // "rw" keeps an existing file's bytes, so a longer old file is cut first.
            raf.setLength(0);
            fc = raf.getChannel();
            out.writeContainer(fc);
            fc.close();
            raf.close();
            result = true;
        } catch (FileNotFoundException e) {
            // RandomAccessFile throws this when the path is a folder or the file cannot be
            // created.
            Log.e(TAG, "appendVideos: File " + newVideoAddress + " Not Found", e);
        } catch (IOException e) {
            Log.e(TAG, "appendVideos: IO exception , when close the file channel", e);
        }
        return result;
    }
}
