/*
 * Lists every constant of the Music enum as a system soundtrack row, lets a tap select its
 * voice-over version for playback through MusicSelectActivity, and offers a record button per row
 * that opens RecordMusicActivity with the matching background-only track. Template paths depend on
 * CinemaResources.videoInfo: a non-empty video path whose file exists selects the 45s folders, no
 * path selects the 37s folders, and a non-empty path whose file is missing gives null. Before
 * recording, the row's templates are copied out of raw resources when missing, and navigation
 * waits for that copy's dialog to be dismissed.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.MusicSelectActivity;
import cn.com.norvivel.buzz.activity.RecordMusicActivity;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.entity.Music;
import cn.com.norvivel.buzz.utils.CommonConst;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统配乐列表
 *
 *
 */
public class MusicSelectTopListAdapter extends BaseAdapter implements CommonConst {
    private MusicSelectActivity activity;

    public MusicSelectTopListAdapter(MusicSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // One row per enum constant, in declaration order, so positions index straight into
        // Music.values().
        return Music.values().length;
    }

    @Override
    public Music getItem(int position) {
        return Music.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.music_select_top_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_music_name);
            holder.tick = (ImageView) convertView.findViewById(R.id.iv_tick);
            holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(getItem(position).getShowName() + ".mp3");
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection passes the voice-over path, which is null when the video path is set
                // but its file is missing.
                activity.selectMusic(MusicSelectTopListAdapter.this, position,
                        getMusicPathWithAsides(position));
            }
        });

        // A row is ticked when this adapter holds the selection and the current path equals either
        // its background-only or its voice-over path; the null check on getMusicPath also covers
        // the voice-over path, since both methods return null in the same case.
        if (MusicSelectTopListAdapter.this.equals(activity.getCurAdapter()) && getMusicPath(position) != null
                && (getMusicPath(position).equals(activity.getCurMusicPath()) ||
                getMusicPathWithAsides(position).equals(activity.getCurMusicPath()))) {
            holder.tick.setVisibility(View.VISIBLE);
            holder.name.setTextColor(activity.getResources().getColor(
                    R.color.music_select_text_selected));
        } else {
            holder.tick.setVisibility(View.INVISIBLE);
            holder.name.setTextColor(activity.getResources().getColor(
                    R.color.music_select_text_normal));
        }

        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The existence check uses the constant's name lowercased with .mp4 appended, the
                // same file name used for every copy destination below.
                boolean isExists = CinemaResources.isMusicExists(activity,
                        getItem(position).name().toLowerCase() + ".mp4");
                if (isExists) {
                    // 资源已存在时，直接跳转到下一页
                    intentToRecordMusicActivity(position);
                } else {
                    // 资源还不存在，先从raw中复制出来
                    List<Pair<Integer, String>> params = new ArrayList<Pair<Integer, String>>();
                    // Each pair maps a raw resource id to a destination under
                    // getExternalFilesDir(null); songs that cannot record voice get two pairs, the
                    // 45s and 37s voice-over versions, and the rest get four, adding the
                    // background-only pairs the recording screen reads.
                    Music music = getItem(position);
                    // 添加翻新配乐的45s资源(带配音)
                    params.add(new Pair<Integer, String>(music.getRawId45sWithAsides(), activity
                            .getExternalFilesDir(null)
                            + "/template_musics_45s/" + music.name().toLowerCase() + ".mp4"));
                    // 添加翻新的37s资源(带配音)
                    params.add(new Pair<Integer, String>(music.getRawId37sWithAsides(), activity
                            .getExternalFilesDir(null)
                            + "/template_musics_37s/" + music.name().toLowerCase() + ".mp4"));
                    //一些歌曲是不可以录音的，不需要复制
                    if (music.canRecordVoice()) {
                        // 添加翻新配乐的45s资源(无配音)
                        params.add(new Pair<Integer, String>(music.getRawId45sWithoutAsides(),
                                activity.getExternalFilesDir(null) + "/template_musics_45s_bg/"
                                        + music.name().toLowerCase() + ".mp4"));
                        // 添加翻新的37s资源(无配音)
                        params.add(new Pair<Integer, String>(music.getRawId37sWithoutAsides(),
                                activity.getExternalFilesDir(null) + "/template_musics_37s_bg/"
                                        + music.name().toLowerCase() + ".mp4"));
                    }
                    // The copy runs as a task, and navigation happens in the dismiss listener
                    // rather than right after execute(), so it follows the copy task's dialog.
                    new CinemaResources.ReadResFromRaw(activity, params, true, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            intentToRecordMusicActivity(position);
                        }
                    }).execute();
                }

            }
        });

        return convertView;
    }

    /**
     * Starts RecordMusicActivity with bg_music_path set to the background-only template, chosen by
     * the same rules as getMusicPath, and closes the selection screen; when the video path is set
     * but its file is missing, no extra is added.
     */
    private void intentToRecordMusicActivity(int position) {
        Intent intent = new Intent(activity, RecordMusicActivity.class);
        String path = null;
        if (CinemaResources.videoInfo != null
                && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
            File file = new File(CinemaResources.videoInfo.getPath());
            if (file.exists()) {
                // 带配乐的45s模板
                path = activity.getExternalFilesDir(null) + "/template_musics_45s_bg/"
                        + getItem(position).name().toLowerCase() + ".mp4";
            }
        } else {
            // 带配乐的37s模板
            path = activity.getExternalFilesDir(null) + "/template_musics_37s_bg/"
                    + getItem(position).name().toLowerCase() + ".mp4";
        }
        if (path != null) {
            intent.putExtra("bg_music_path", path);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView name;
        ImageView tick;
        LinearLayout rightLayout; // 系统配乐录音按钮的布局
    }

    /**
     * 获取音乐选择音频的地址
     * 
     * @param position
     *            当前item
     * @return 音频地址
     */
    public String getMusicPath(int position) {
        // Example: with a video path whose file exists and a constant named ABC, the result is
        // getExternalFilesDir(null)/template_musics_45s_bg/abc.mp4; with no video path it is
        // getExternalFilesDir(null)/template_musics_37s_bg/abc.mp4.
        String path = null;
        if (CinemaResources.videoInfo != null
                && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
            File file = new File(CinemaResources.videoInfo.getPath());
            if (file.exists()) {
                // 带配乐的45s模板
                path = activity.getExternalFilesDir(null) + "/template_musics_45s_bg/"
                        + getItem(position).name().toLowerCase() + ".mp4";
            }
        } else {
            // 带配乐的37s模板
            path = activity.getExternalFilesDir(null) + "/template_musics_37s_bg/"
                    + getItem(position).name().toLowerCase() + ".mp4";
        }
        return path;
    }

    /**
     * 选择一个配乐，实际播放的音频,这个是带配音的
     * 
     * @param position
     *            当前item
     * @return 音频地址
     */
    public String getMusicPathWithAsides(int position) {
        // Same choice as getMusicPath, but in the folders without the _bg suffix, which hold the
        // voice-over versions copied before recording.
        String path = null;
        if (CinemaResources.videoInfo != null
                && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
            File file = new File(CinemaResources.videoInfo.getPath());
            if (file.exists()) {
                // 带配乐的45s模板
                path = activity.getExternalFilesDir(null) + "/template_musics_45s/"
                        + getItem(position).name().toLowerCase() + ".mp4";
            }
        } else {
            // 带配乐的37s模板
            path = activity.getExternalFilesDir(null) + "/template_musics_37s/"
                    + getItem(position).name().toLowerCase() + ".mp4";
        }
        return path;
    }

}
