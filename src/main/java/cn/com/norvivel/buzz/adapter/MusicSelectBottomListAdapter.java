/*
 * Shows the user's recorded music files as rows, lets a tap make one the current selection in the
 * hosting MusicSelectActivity, and lets the delete button remove a recording after confirmation.
 * Selection state is not kept here: each getView asks the activity for its current adapter and
 * path, so a tick appears only when this adapter owns the selection and the row's path matches.
 * Deleting removes the database record, the file on disk and the list entry, then refreshes the
 * rows.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.MusicSelectActivity;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import java.io.File;
import java.util.List;

/**
 * 录音配乐的播放列表
 *
 *
 */
public class MusicSelectBottomListAdapter extends BaseAdapter {
    private MusicSelectActivity activity;
    /**
     * File paths of the recordings; the caller's list itself is held, so removals on delete change
     * it for the caller too.
     */
    private List<String> recordMusics;

    public MusicSelectBottomListAdapter(MusicSelectActivity activity, List<String> recordMusics) {
        this.activity = activity;
        this.recordMusics = recordMusics;
    }

    @Override
    public int getCount() {
        return recordMusics.size();
    }

    @Override
    public String getItem(int position) {
        return recordMusics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = (LayoutInflater.from(activity).inflate(
                    R.layout.music__select_bottom_list_item, null));
            holder.name = (TextView) convertView.findViewById(R.id.tv_music_name);
            holder.tick = (ImageView) convertView.findViewById(R.id.iv_tick);
            holder.delete = (TextView) convertView.findViewById(R.id.tv_right_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows are labelled by position, not by file name: the third row reads custom3.mp3
        // whatever its path.
        holder.name.setText("custom" + (position + 1) + ".mp3");
        Log.d("TAG", "list.size=" + recordMusics.size());
        for (String value : recordMusics) {
            Log.d("TAG", "list.value=" + value);
        }
        // Listeners are set on every call, not only on inflation, because a recycled row must act
        // for its new position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectMusic(MusicSelectBottomListAdapter.this, position,
                        recordMusics.get(position));
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog(position);
            }
        });

        // Both checks are needed because the activity tracks the selecting adapter as well as the
        // path; a matching path alone would tick a row here even when the selection belongs to
        // another adapter.
        if (MusicSelectBottomListAdapter.this.equals(activity.getCurAdapter())
                && recordMusics.get(position).equals(activity.getCurMusicPath())) {
            holder.tick.setVisibility(View.VISIBLE);
            holder.name.setTextColor(activity.getResources().getColor(
                    R.color.music_select_text_selected));
        } else {
            holder.tick.setVisibility(View.INVISIBLE);
            holder.name.setTextColor(activity.getResources().getColor(
                    R.color.music_select_text_normal));
        }
        return convertView;
    }

    private void showDeleteConfirmDialog(final int position) {
        CommonUtils.showAlertDialog(activity, "提示", "确定要删除该录音吗？",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against the list having been emptied, or holding null at this index, by
                // the time the confirmation fires.
                if (recordMusics.isEmpty() || recordMusics.get(position) == null) {
                    return;
                }
                // The record and the file are removed using getItem(position) before the list
                // entry is removed; after remove the same index would name a different recording
                // or be out of range.
                MicroFilmDatabaseManager.getInstance(activity).deleteRecordMusicInfo(
                        PreferencesUtils.getUserID(activity), getItem(position));
                Log.i("postion", "position+" + position);
                File recordFile = new File(getItem(position));
                if (recordFile.exists()) {
                    recordFile.delete();
                }
                recordMusics.remove(position);
                notifyDataSetChanged();
                // 如果正在删除的那一项是已经被选中的
                if (position == activity.getCurSelectedPosition()) {
                    // 禁用完成按钮
                    activity.setFinishTvClickable(false);
                }
            }
        });

    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView name;
        TextView delete;
        ImageView tick;
    }
}
