package cn.com.norvivel.buzz.tagview;

import android.graphics.Color;

/**
 * One tag chip: its text, background colour ("#AARRGGBB"), text colour and size (sp), and the
 * width of its outline and the radius of its corners (px).
 */
public class Tag {
    public String text;
    public int layoutColor;
    public int tagTextColor = Color.BLACK;
    public float tagTextSize = 14f;
    public int strokeWidth = 0;
    public float radius = 0f;

    public Tag(String text, String color) {
        this.text = text;
        this.layoutColor = Color.parseColor(color);
    }
}
