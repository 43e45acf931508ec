/*
 * Backs a list in which each chosen photo gets an editable caption of at most TEXT_ADD_MAX_LENGTH
 * characters. Captions are kept in texts, indexed by photo slot in the current template, while
 * list rows cover only the chosen photos; slots maps each row to its template slot. The
 * constructor fills texts from CinemaResources.images, edits write straight back into texts, and
 * getTexts hands that array to the caller.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.utils.CommonConst;

import java.util.List;

/**
 * 给每张照片添加文字（最多10个字）的列表
 */
public class AddTextListAdapter extends BaseAdapter implements CommonConst {

	private List<PhotoInfo> list;
	private Context context;
	/** 按模板中照片的位置存放文字 */
	private String[] texts;
	/** 每一行对应的照片位置（列表只含已选照片） */
	private int[] slots;

	public AddTextListAdapter(List<PhotoInfo> list, Context context) {
		this.list = list;
		this.context = context;
		texts = new String[CinemaResources.getCurTemplate().getPhotoNum()];
		slots = new int[list.size()];
		// Walks the template slots in order and gives the next row to each non-empty slot; for
		// example, with photos in slots 0, 2 and 3, rows 0, 1 and 2 map to slots 0, 2 and 3. Empty
		// slots keep a null text.
		for (int i = 0, row = 0; i < texts.length; i++) {
			if (!CinemaResources.images[i].isEmpty()) {
				texts[i] = CinemaResources.images[i].getText();
				if (row < slots.length) {
					slots[row++] = i;
				}
			}
		}
	}

	public String[] getTexts() {
		// Returns the live array, so it holds every edit made so far.
		return texts;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PhotoInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.text_edit_listitem_layout, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.text_edit_listitem_imageview);
		imageView.setImageBitmap(BitmapUtil.decodeSampleBitmap(list.get(position).getPath_absolute(), 200, 200));
		EditText editText = (EditText) convertView.findViewById(R.id.text_edit_listitem_edittext);
		// A recycled row still carries the watcher of the row it showed before; removing it stops
		// setText below from writing this row's text into the old slot.
		if (editText.getTag() instanceof TextWatcher) {
			editText.removeTextChangedListener((TextWatcher) editText.getTag());
		}
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(TEXT_ADD_MAX_LENGTH) });
		// The text is set before the new watcher is added, so filling the field does not trigger a
		// write.
		editText.setText(texts[slots[position]]);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				texts[slots[position]] = s.toString();
			}
		};
		editText.addTextChangedListener(watcher);
		// The tag keeps the watcher so that the next reuse of this view can remove it.
		editText.setTag(watcher);
		return convertView;
	}
}
