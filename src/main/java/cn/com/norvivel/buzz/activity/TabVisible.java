package cn.com.norvivel.buzz.activity;

/**
 * Marks the fragments over which TabHostActivity shows its bottom bar.
 */
public interface TabVisible {
}
