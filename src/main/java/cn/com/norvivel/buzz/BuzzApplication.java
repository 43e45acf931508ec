package cn.com.norvivel.buzz;

import android.app.Application;

import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.photos.utils.CheckImageLoaderConfiguration;

public class BuzzApplication extends Application {

	/** 0: HOME was pressed while the film was made; 2: while music was recorded; -1: neither. */
	public static int home_pressed = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		CheckImageLoaderConfiguration.checkImageLoaderConfiguration(this);
		FfmpegUtil.init(this);
	}
}
