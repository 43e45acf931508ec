/*
 * Shows share buttons for one uploaded microfilm, whose page link is built from its video id. Each
 * share button fills ShareSDK parameters with the title, description, link and cover, then hands
 * them to the matching platform with this dialog as action listener. The copy button puts the link
 * on the clipboard instead, and the dialog dismisses itself after any button. Platform results
 * come back through onComplete, onError and onCancel, which post a string id through UIHandler so
 * handleMessage can show it as a toast.
 */
package cn.com.norvivel.buzz.widgets;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/**
 * 微电影分享对话框：分享已上传微电影的页面链接
 */
public class MicrofilmShareDialog extends Dialog implements View.OnClickListener, PlatformActionListener, Handler.Callback {

	private String url;
	private String title;
	private String description;
	private String coverUri;

	public MicrofilmShareDialog(Context context, String videoId, String title, String description, String coverUri) {
		super(context);
		// Initialises ShareSDK before any getPlatform call in onClick.
		ShareSDK.initSDK(context);
		this.url = "http://shareclub.example/share/movie/" + videoId;
		this.title = title;
		this.description = description;
		this.coverUri = coverUri;
		setContentView(R.layout.share_dialog);
		// Each id must exist in share_dialog, or findViewById returns null and the constructor
		// fails.
		int[] ids = { R.id.bt_sharesina, R.id.bt_shareweixin, R.id.bt_sharewinxiefriend, R.id.bt_sharemessage, R.id.bt_shareemail,
				R.id.copyUrlBtn, R.id.share_cancel };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Platform platform = null;
		switch (v.getId()) {
		case R.id.bt_sharesina:
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setText(description + " " + url);
			sp.setImageUrl(coverUri);
			platform = ShareSDK.getPlatform(getContext(), SinaWeibo.NAME);
			platform.setPlatformActionListener(this);
			platform.share(sp);
			break;
		case R.id.bt_shareweixin:
			Wechat.ShareParams wp = new Wechat.ShareParams();
			wp.title = title;
			wp.text = description;
			wp.shareType = Platform.SHARE_WEBPAGE;
			wp.url = url;
			wp.imageUrl = coverUri;
			platform = ShareSDK.getPlatform(getContext(), Wechat.NAME);
			platform.setPlatformActionListener(this);
			platform.share(wp);
			break;
		case R.id.bt_sharewinxiefriend:
			WechatMoments.ShareParams mp = new WechatMoments.ShareParams();
			mp.title = title;
			mp.text = description;
			mp.shareType = Platform.SHARE_WEBPAGE;
			mp.url = url;
			mp.imageUrl = coverUri;
			platform = ShareSDK.getPlatform(getContext(), WechatMoments.NAME);
			platform.setPlatformActionListener(this);
			platform.share(mp);
			break;
		case R.id.bt_sharemessage:
		case R.id.bt_shareemail:
			// Text messages and e-mail get the same parameters; only the platform name chosen
			// below differs.
			SinaWeibo.ShareParams tp = new SinaWeibo.ShareParams();
			tp.setShareType(Platform.SHARE_APPS);
			tp.setText(description + " " + url);
			tp.setImageUrl(coverUri);
			platform = ShareSDK.getPlatform(getContext(), v.getId() == R.id.bt_sharemessage ? ShortMessage.NAME : Email.NAME);
			platform.setPlatformActionListener(this);
			platform.share(tp);
			break;
		case R.id.copyUrlBtn:
			ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(null, url));
			CommonUtils.showToastMessage(getContext(), getContext().getString(R.string.copy_success));
			break;
		}
		// Reached for every button, including share_cancel, which has no case of its own; the
		// platform listener stays set, so results can still arrive after dismissal.
		dismiss();
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
		send(R.string.share_completed);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		send(R.string.share_failed);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		send(R.string.share_canceled);
	}

	private void send(int stringId) {
		// arg1 carries the string resource id to handleMessage.
		Message msg = new Message();
		msg.arg1 = stringId;
		// The toast is shown from UIHandler's handleMessage rather than from the platform
		// callback's thread.
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		CommonUtils.showToastMessage(getContext(), getContext().getString(msg.arg1));
		return false;
	}
}
