/*
 * Keeps one processed bitmap in a static field that every instance of this class and its
 * subclasses shares, and lets an activity read it only when the intent that started it set the
 * allow flag. Storing a bitmap turns the flag on for this instance. Both start overrides copy the
 * current flag into outgoing intents, so activities launched from here inherit the same access.
 */
package cn.com.norvivel.buzz.photos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * 用来Cache处理之后位图的Activity基类
 * 
 */
public class CacheBitmapActivity extends Activity {

  public static final String EXTRA_ALLOW_CACHE_BEAUTIFIED_BITMAP = "extra_allow_cache_beautified_bitmap";
  private boolean allowCacheCacheBeautifiedBitmap = false;
  /**
   * Static, so it outlives the activity that stored it; it holds a private copy, never the
   * caller's own bitmap.
   */
  private static Bitmap mCachedBeautifiedBitmap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (null != getIntent()) {
      allowCacheCacheBeautifiedBitmap = getIntent().getBooleanExtra(EXTRA_ALLOW_CACHE_BEAUTIFIED_BITMAP, false);
    }
  }

  /**
   * 获取被缓存处理之后的位图
   */
  protected Bitmap getCachedBeautifiedBitmap() {
    if (allowCacheCacheBeautifiedBitmap && mCachedBeautifiedBitmap != null && !mCachedBeautifiedBitmap.isRecycled()) {
      // Hands back a fresh immutable ARGB_8888 copy, so the caller may recycle it without
      // affecting the cache.
      return mCachedBeautifiedBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
    return null;
  }

  /**
   * 将处理之后的位图进行Cache
   * 
   * @param bitmap
   */
  protected void cacheBeautifiedBitmap(Bitmap bitmap) {
    allowCacheCacheBeautifiedBitmap = true;
    if (null != bitmap && !bitmap.isRecycled()) {
      mCachedBeautifiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
  }

  @Override
  public void startActivities(Intent[] intents, Bundle options) {
    for (Intent intent : intents) {
      intent.putExtra(EXTRA_ALLOW_CACHE_BEAUTIFIED_BITMAP, allowCacheCacheBeautifiedBitmap);
    }
    super.startActivities(intents, options);
  }

  @Override
  public void startActivity(Intent intent, Bundle options) {
    intent.putExtra(EXTRA_ALLOW_CACHE_BEAUTIFIED_BITMAP, allowCacheCacheBeautifiedBitmap);
    super.startActivity(intent, options);
  }
}
