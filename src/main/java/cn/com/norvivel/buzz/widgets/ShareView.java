/*
 * A share panel that inflates its button layout, takes a photo id, title and image address through
 * set, and shares them via ShareSDK to Sina Weibo, WeChat friends, WeChat Moments, short message
 * or e-mail, or copies the photo link to the clipboard. Clicks are only forwarded to an outside
 * listener, and the sharing itself runs when performClick is given the clicked view. ShareSDK
 * reports each outcome through its callbacks, which become messages handled in handleMessage,
 * where the loading dialog is dismissed and a toast is shown. Each of the five share buttons also
 * logs a Share event to Baidu statistics.
 */
package cn.com.norvivel.buzz.widgets;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.mobstat.StatService;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/**
 * Acts as its own click listener, ShareSDK action listener and message callback, so the result of
 * any share comes back into this same instance.
 */
public class ShareView extends RelativeLayout implements View.OnClickListener, PlatformActionListener, Handler.Callback,
    APIValue {
  /**
   * Receives every click on the panel; while it is null, clicks do nothing.
   */
  private OnShareBtnClickListener listener;
  private Button shareSina;
  private Button shareWeixin;
  private Button shareEmail;
  // 微信朋友圈
  private Button shareWinxieFriend;
  // 短信
  private Button shareMessage;
  private RelativeLayout shareCancel;
  private LinearLayout mylinearlayout;
  private Button copyUrlBtn;
  private View view;
  private Context context;
  /**
   * photoId, mTitle and photoUrl are written only by set, and every link, text and image in
   * performClick is built from them.
   */
  private String photoId;
  private String mTitle;
  private String photoUrl;

  /**
   * Message code shared by the three ShareSDK callbacks; arg1 then tells success (1), failure (2)
   * or cancel (3).
   */
  private static final int MSG_ACTION_CCALLBACK = 2;

  public void setOnShareBtnClickListener(OnShareBtnClickListener listener) {
    this.listener = listener;
  }

  public ShareView(Context context) {
    super(context);
    onCreate();
  }

  public ShareView(Context context, AttributeSet attrs) {
    super(context, attrs);
    onCreate();
  }

  public ShareView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    onCreate();
  }

  /**
   * 设置分享内容
   * 
   * @param photoId
   * @param title
   * @param photoUrl
   */
  public void set(String photoId,String title,String photoUrl) {
	  // ShareSDK is initialised on every call, before the content is stored.
	  ShareSDK.initSDK(context);
      this.photoId = photoId;
      this.mTitle = title;
      this.photoUrl = photoUrl;
  }

  /**
   * Shared by all three constructors: inflates share_dialog into this layout and wires its views.
   */
  protected void onCreate() {
    context = getContext();
    view = View.inflate(context, R.layout.share_dialog, this);
    initview();
  }

  private void initview() {
    mylinearlayout = (LinearLayout) findViewById(R.id.mylinearlayout);
    shareCancel = (RelativeLayout) findViewById(R.id.share_cancel);
    shareSina = (Button) findViewById(R.id.bt_sharesina);
    shareWeixin = (Button) findViewById(R.id.bt_shareweixin);
    shareWinxieFriend = (Button) findViewById(R.id.bt_sharewinxiefriend);
    shareMessage = (Button) findViewById(R.id.bt_sharemessage);
    shareEmail = (Button) findViewById(R.id.bt_shareemail);
    copyUrlBtn = (Button) findViewById(R.id.copyUrlBtn);
    shareSina.setOnClickListener(this);
    shareWeixin.setOnClickListener(this);
    shareWinxieFriend.setOnClickListener(this);
    shareMessage.setOnClickListener(this);
    shareEmail.setOnClickListener(this);
    shareCancel.setOnClickListener(this);
    mylinearlayout.setOnClickListener(this);
    copyUrlBtn.setOnClickListener(this);
    // The cancel row is wired to this listener but starts hidden.
    shareCancel.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    // Nothing is shared here, so a button only takes effect if the listener passes the view on to
    // performClick.
    if (listener != null) {
      listener.onBtnClick(v);
    }
  }

  public interface OnShareBtnClickListener {
    public void onBtnClick(View view);
  }

  /**
   * Dispatches on view id; ids not listed are ignored. This is an overload taking a view, not an
   * override of the argument-less View.performClick().
   */
  public void performClick(View v) {
    switch (v.getId()) {
      case R.id.mylinearlayout:
        // Tapping the panel background hides the soft keyboard.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        break;
      case R.id.share_cancel:
        cancelLoadingDialog();
        break;
      case R.id.bt_sharesina:// 新浪
        // Weibo gets an image share whose text is the title followed by the link with media=537.
        SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
        shareParams.setShareType(Platform.SHARE_IMAGE);
        shareParams.setText(mTitle + " http://shareclub.example/share/photo/" + photoId + "?media=537");
        shareParams.setImageUrl(photoUrl);
        Platform weibo = ShareSDK.getPlatform(context, SinaWeibo.NAME);
        weibo.setPlatformActionListener(this);
        weibo.share(shareParams);
        addIntoBaiduStatistic(weibo);
        break;
      case R.id.bt_shareweixin:// 微信好友
        // WeChat friends gets a web page card with the media=538 link; the title is set both as a
        // field and through setTitle.
        Wechat.ShareParams wxsp = new Wechat.ShareParams();
        wxsp.title = mTitle;
        wxsp.shareType = Platform.SHARE_WEBPAGE;
        wxsp.url = "http://shareclub.example/share/photo/" + photoId + "?media=538";
        wxsp.imageUrl = photoUrl;
        wxsp.setTitle(mTitle);
        Platform weChat = ShareSDK.getPlatform(context, Wechat.NAME);
        weChat.setPlatformActionListener(this);
        weChat.share(wxsp);
        addIntoBaiduStatistic(weChat);
        break;
      case R.id.bt_sharewinxiefriend:// 微信朋友圈
        // Moments uses the same media=538 link as WeChat friends, with the title also used as the
        // text.
        WechatMoments.ShareParams ps = new WechatMoments.ShareParams();
        ps.title = mTitle;
        ps.text = mTitle;
        ps.shareType = Platform.SHARE_WEBPAGE;
        ps.url = "http://shareclub.example/share/photo/" + photoId + "?media=538";
        ps.imageUrl = photoUrl;
        Platform weChats = ShareSDK.getPlatform(context, WechatMoments.NAME);
        weChats.setPlatformActionListener(this);
        weChats.share(ps);
        addIntoBaiduStatistic(weChats);
        break;
      case R.id.bt_sharemessage:// 短信
        Platform shortMessage = ShareSDK.getPlatform(context, ShortMessage.NAME);
        // Tags 4 and 5 give the bare link, without a media parameter.
        sharePlatform(shortMessage, 4);
        addIntoBaiduStatistic(shortMessage);
        break;
      case R.id.bt_shareemail:
        Platform email = ShareSDK.getPlatform(context, Email.NAME);
        sharePlatform(email, 5);
        addIntoBaiduStatistic(email);
        break;
      case R.id.copyUrlBtn:
        // The loading dialog is dismissed before copying. The copied link carries no media
        // parameter, like the short message and e-mail ones.
        cancelLoadingDialog();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, "http://shareclub.example/share/photo/" + photoId));
        CommonUtils.showToastMessage(context, context.getString(R.string.copy_success));
        Log.i("tag", "http://shareclub.example/share/photo/" + photoId);
        break;
    }
  }

  /**
   * Shares title, link and image with SHARE_APPS, using SinaWeibo.ShareParams whatever platform is
   * passed. The outcome arrives through the callbacks below.
   */
  private void sharePlatform(Platform mPlatform, int tag) {
    // Stays null for a tag outside 1 to 6.
    String url = null;

    // Example: tag 5 with photoId "42" gives the link ending in /share/photo/42, and the text
    // becomes the title, a space, then that link.
    switch (tag) {
      case 1:// 新浪
        url = "http://shareclub.example/share/photo/" + photoId + "?media=537";
        break;
      case 2:// 好友
        url = "http://shareclub.example/share/photo/" + photoId + "?media=538";
        break;
      case 3:// 朋友圈
        url = "http://shareclub.example/share/photo/" + photoId + "?media=538";
        break;
      case 4:// 短信
      case 5:// 邮件
        url = "http://shareclub.example/share/photo/" + photoId;
        break;
      case 6:
        url = "http://shareclub.example/share/photo/" + photoId + "?media=539";
        break;
    }
    SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
    sp.setShareType(Platform.SHARE_APPS);
    sp.setText(mTitle + " " + url);
    sp.setImageUrl(photoUrl);
   
    mPlatform.setPlatformActionListener(this);
    mPlatform.share(sp);
  }

  @Override
  public void onCancel(Platform platform, int action) {
    // Each callback packs its outcome into a message and posts it through UIHandler, so the dialog
    // and toasts are handled in handleMessage rather than in the callback.
    Message msg = new Message();
    msg.what = MSG_ACTION_CCALLBACK;
    msg.arg1 = 3;
    msg.arg2 = action;
    msg.obj = platform;
    UIHandler.sendMessage(msg, this);
  }

  @Override
  public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
    Message msg = new Message();
    msg.what = MSG_ACTION_CCALLBACK;
    msg.arg1 = 1;
    msg.arg2 = action;
    msg.obj = platform;
    UIHandler.sendMessage(msg, this);
  }

  @Override
  public void onError(Platform platform, int action, Throwable t) {
    // Unlike the other two callbacks, obj carries the throwable, not the platform, because
    // handleMessage picks the toast by its class name.
    t.printStackTrace();

    Message msg = new Message();
    msg.what = MSG_ACTION_CCALLBACK;
    msg.arg1 = 2;
    msg.arg2 = action;
    msg.obj = t;
    UIHandler.sendMessage(msg, this);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The loading dialog is dismissed for every message, whatever its outcome.
    cancelLoadingDialog();
    switch (msg.what) {
      case MSG_ACTION_CCALLBACK: {
        switch (msg.arg1) {
          case 1: {// 成功
            CommonUtils.showToastMessage(context, context.getString(R.string.share_completed));
          }
            break;
          case 2: {// 失败
            // Matched by simple class name only: a missing WeChat client and unsupported Moments
            // share one toast, a missing QQ client gets its own, and any other error gets the
            // generic failure toast.
            String expName = msg.obj.getClass().getSimpleName();
            if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)) {
              CommonUtils.showToastMessage(context, context.getString(R.string.wechat_client_inavailable));
            } else if ("QQClientNotExistException".equals(expName)) {
              CommonUtils.showToastMessage(context, context.getString(R.string.qq_client_inavailable));
            } else {
              CommonUtils.showToastMessage(context, context.getString(R.string.share_failed));
            }
          }
            break;
          case 3: {// 取消
            CommonUtils.showToastMessage(context, context.getString(R.string.share_canceled));
          }
            break;
        }
      }
        break;
    }
    // Returning false reports that this callback did not fully consume the message.
    return false;
  }

  private void addIntoBaiduStatistic(Platform platform) {
    // Maps the ShareSDK platform name to a readable label; a null or unlisted platform leaves it
    // null, which string concatenation turns into "null".
    String platformName = null;
    if (platform != null) {
      if (SinaWeibo.NAME.equals(platform.getName())) {
        platformName = "新浪微博";
      } else if (Wechat.NAME.equals(platform.getName())) {
        platformName = "微信好友";
      } else if (WechatMoments.NAME.equals(platform.getName())) {
        platformName = "微信朋友圈";
      } else if (ShortMessage.NAME.equals(platform.getName())) {
        platformName = "短信";
      } else if (Email.NAME.equals(platform.getName())) {
        platformName = "邮件";
      } else if (TencentWeibo.NAME.equals(platform.getName())) {
        platformName = "腾讯微博";
      }
    }
    // The label joins the platform label, "_photo_", the current year and month as yyyyMM, "_v"
    // and the app version name, so counts split by platform, month and release.
    String label = platformName + "_photo_" + CommonUtils.getCurrentTime("yyyyMM") + "_v"
        + CommonUtils.getVersionName(getContext());
    StatService.onEvent(getContext(), "Share", label);
    Log.d("baidu_stat", "StatService.onEvent: eventId = Share,label = " + label);
  }

  private void cancelLoadingDialog() {
    // ProgressHelper.cancel takes an Activity, so with any other context nothing is dismissed.
    if (context != null && context instanceof Activity) {
      ProgressHelper.getInstance().cancel((Activity) context);
    }
  }
}
