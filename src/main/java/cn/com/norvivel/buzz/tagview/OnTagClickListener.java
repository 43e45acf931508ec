package cn.com.norvivel.buzz.tagview;

/**
 * Told when a tag of a TagView is tapped.
 */
public interface OnTagClickListener {
    void onTagClick(Tag tag, int position);
}
