/*
 * Shows a bitmap with wrapped text drawn over it, framed by a dashed, rotatable border with a
 * control icon and a delete icon on two of its corners, and lets the user drag, rotate and zoom
 * the whole item inside its parent. transformDraw turns mScale and mDegree into the bitmap matrix,
 * the rotated frame corners and the text origin. adjustLayout then sizes and places the view
 * around mCenterPoint, clamped to the parent's bounds, and onDraw calls it on each draw that has a
 * bitmap. onTouchEvent picks a mode on finger down through JudgeStatus, and on each move accepts a
 * new scale or angle only if bitmapIsOutOfBorder and textIsOutOfBorder allow it. setText widens
 * the scale one text row at a time or shrinks the font until the text fits, and taps, double taps
 * and delete requests go to the hosting Context, which must implement SingleTouchViewClick.
 */
package cn.com.norvivel.buzz.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.com.norvivel.buzz.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageAddTextView extends View {
	// 最外层框和item的padding值
	private int mViewPaddingLeft;
	/**
	 * With mViewPaddingLeft, the clamped top-left position that adjustLayout passes to layout();
	 * touch handling adds both to event coordinates so finger points share the parent's coordinate
	 * space with mCenterPoint.
	 */
	private int mViewPaddingTop;
	// 最外层框的宽和高
	private int mViewWidth;
	/**
	 * Set by computeRect to the bounding box of the rotated frame; the laid-out view is one
	 * control-icon width and height larger, because half an icon sticks out on each side.
	 */
	private int mViewHeight;
	// 需要添加文字的图片
	private Bitmap mBitmap;
	
	/**
	 * Initial font size in pixels for textPaint; calculateScaleByText and decreaseTextSize may
	 * lower it, but never below minTextSize.
	 */
	private float preferredTextSize = 40;
	private float minTextSize = 10;
	/**
	 * Text insets in unscaled bitmap pixels; every use multiplies them by mScale, so the inset
	 * grows and shrinks with the image.
	 */
	private float textPaddingLeft = 0;
	private float textPaddingTop = 0;
	private float textPaddingBottom = 0;
	private float textPaddingRight = 0;

	// 控制点的图片的实际高度
	private int mDrawableHeight;
	// 控制点的图片的实际宽度
	private int mDrawableWidth;
	// 删除点的图片的实际高度
	private int mDeleteHeight;
	// 删除点的图片的实际宽度
	private int mDeleteWidth;
	// 本Item的中心点
	private PointF mCenterPoint;
	
	/**
	 * Makes onMeasure set the starting center only once, even though measuring runs many times.
	 */
	private boolean isFirstInit = true;
	
	private String text = "点击添加文字";
	private int textColor = Color.WHITE;

	// 获取矩阵
	private Matrix matrix;

	/**
	 * Finger distance from the previous two-finger event; the next pinch scale is mScale times
	 * newDistance divided by this.
	 */
	private float lastFingerDis;
	/**
	 * Distance from mCenterPoint to the single finger dragging the control icon, the divisor for
	 * one-finger zoom.
	 */
	private float lastScaleDistance;
	/**
	 * Angle in degrees of the line between the two fingers at the previous event; the difference
	 * to the new angle is added to mDegree.
	 */
	private float oldRotate;
	/**
	 * Path length the finger has moved since ACTION_DOWN; under 2 pixels the release counts as a
	 * click rather than a drag.
	 */
	private float totalDistanceMoved;
	public static final float DEFAULT_SCALE = 1f;
	/**
	 * Shift computed in computeRect that moves the rotated bounding box so it starts at the view's
	 * origin; transformDraw adds it to the bitmap matrix.
	 */
	private int offsetX;
	private int offsetY;

	// 控制点坐标
	private Point mControlPoint;
	// 删除点坐标
	private Point mDeletePoint;
	// 控制和删除图标
	private Drawable controlDrawable;
	private Drawable delDrawable;
	/**
	 * Rotated top-left corner of the text area, in view coordinates; onDraw translates the canvas
	 * here before drawing the text.
	 */
	private Point mTLTPoint;
	private Point mLTPoint;
	private Point mRTPoint;
	private Point mRBPoint;
	private Point mLBPoint;

	// 当前item的状态
	public final static int STATUS_INIT = 0;
	/**
	 * Set when the touch starts away from both icons, or when a pinch drops back to one finger.
	 */
	public final static int STATUS_DRAG = 1;
	/**
	 * Entered either by touching the control icon (one-finger zoom and rotate) or by placing a
	 * second finger (pinch).
	 */
	public final static int STATUS_ROTATE_ZOOM = 2;
	public final static int STATUS_DELETE = 3;
	public final static int STATUS_CLICK = 4;
	// 保存当前模式
	private int mStatus = STATUS_INIT;

	// 默认控制图的宽高
	public static final int DEFAULT_OTHER_DRAWABLE_HEIGHT = 50;
	public static final int DEFAULT_OTHER_DRAWABLE_WIDTH = 50;

	// 默认view的宽高
	public static final int DEFAULT_VIEW_WIDTH = 200;
	public static final int DEFAULT_VIEW_HEIGHT = 200;

	/**
	 * Values index the corner constants below, so by default the control icon sits on the
	 * right-bottom corner and the delete icon on the right-top one.
	 */
	public final static int DEFAULT_CONTROL_LOCATION = 2;
	public final static int DEFAULT_DELETE_LOCATION = 1;
	public static final boolean DEFAULT_EDITABLE = true;
	public static final int DEFAULT_FRAME_COLOR = Color.WHITE;
	public static final int DEFAULT_FRAME_PADDING = 8;
	public static final int DEFAULT_FRAME_WIDTH = 2;
	// 画框的画笔
	private Paint mPaint;
	private TextPaint textPaint;
	// 文字区域的宽和高
	private float textLayoutWidth;
	private float textLayoutHeight;

	// 画框的内容距离边框的值
	private int framePadding = DEFAULT_FRAME_PADDING;
	// 画框的颜色
	private int frameColor = Color.WHITE;
	// 画框的宽度
	private int frameWidth = DEFAULT_FRAME_WIDTH;
	/**
	 * Corner indexes read by LocationToPoint; any other value falls back to the left-top corner.
	 */
	public final static int LEFT_TOP = 0;
	public final static int RIGHT_TOP = 1;
	public final static int RIGHT_BOTTOM = 2;
	public final static int LEFT_BOTTOM = 3;
	// 触摸框
	private boolean isEditable = true;
	// 显示框
	private boolean isShowBorder = true;
	// 上一次移动中点的坐标
	private PointF mPreMovePointF = new PointF();
	// 当前移动中点的坐标
	private PointF mCurMovePointF = new PointF();
	private int controlLocation = DEFAULT_CONTROL_LOCATION;
	private int deleteLocation = DEFAULT_DELETE_LOCATION;
	/**
	 * Reused on each draw; reset() clears the previous frame outline first.
	 */
	private Path mPath = new Path();

	public static final float DEFAULT_DEGREE = 0;

	// 角度，顺时针为正
	private float mDegree = DEFAULT_DEGREE;
	// 缩放比例大小
	private float mScale = DEFAULT_SCALE;
	// 是否正在被触摸
	private boolean isBeingTouched = false;
	private DisplayMetrics metrics;

	/**
	 * The constructor casts the Context to this interface, so a Context that does not implement it
	 * fails with ClassCastException when the view is created.
	 */
	private SingleTouchViewClick singleTouchViewClick;
	
	// true ： 从本地选择或者从assets得到的，比例是5倍;
	// false ： 预设图片的资源id，默认为mdpi，比例为1
	private boolean fromLocalOrAssets = false;
	
	/**
	 * Screen density divided by 5, used to convert sizes designed at five times density; at
	 * density 3 it is 0.6, so a scale of 1 becomes 0.6.
	 */
	private float relativeDensity;

	/**
	 * Callbacks that the view raises from onTouchEvent on finger up or move.
	 */
	public interface SingleTouchViewClick {
		/**
		 * Raised on every ACTION_UP while the border is hidden.
		 */
		public void imageAddTextViewShowBorder(
				ImageAddTextView singleTouchView);

		/**
		 * Raised when a one-finger drag ends after moving under 2 pixels and no tap came within
		 * the previous 200 ms.
		 */
		public void singleClick(
				ImageAddTextView singleTouchView, String text);

		/**
		 * Raised when such a tap follows the previous one within 200 ms.
		 */
		public void doubleClick(
				ImageAddTextView singleTouchView, String text);

		/**
		 * Raised when a touch that began on the delete icon moves or lifts.
		 */
		public void delSingleTouchView(
				View singleTouchView);
	}

	public ImageAddTextView(Context context) {
		this(context, null);
	}

	public ImageAddTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes are read before init() because init falls back to default icons only when the
	 * attributes gave none, and it applies frameWidth to the paint.
	 */
	public ImageAddTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		singleTouchViewClick = (SingleTouchViewClick) context;
		
		// Captured once here; setFromLocalOrAssets and setPreferredTextSize rely on it.
		relativeDensity = getResources().getDisplayMetrics().density/5;
		
		obtainStyledAttributes(attrs);
		init();
	}

	/**
	 * The built-in dp defaults are converted to pixels first, so the fallback values passed to the
	 * TypedArray are in pixels like the attribute values; at density 2 the 8 dp padding becomes 16
	 * px.
	 */
	private void obtainStyledAttributes(AttributeSet attrs) {
		metrics = getContext().getResources().getDisplayMetrics();
		framePadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, framePadding, metrics);
		frameWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, frameWidth, metrics);
		TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.ImageAddTextView);
		// 获取背景图片
		Drawable srcDrawble = mTypedArray.getDrawable(R.styleable.ImageAddTextView_image);
		// May be null, when the attribute is missing or the bitmap could not be allocated; size
		// calculations then use the 200 by 200 default.
		mBitmap = drawable2Bitmap(srcDrawble);
		// 获取画框的内容距离工具边框的距离
		framePadding = mTypedArray.getDimensionPixelSize(
				R.styleable.ImageAddTextView_frame_padding, framePadding);
		frameWidth = mTypedArray.getDimensionPixelSize(
				R.styleable.ImageAddTextView_frame_width, frameWidth);
		frameColor = mTypedArray.getColor(
				R.styleable.ImageAddTextView_frame_color, frameColor);
		mScale =  mTypedArray.getFloat(R.styleable.ImageAddTextView_defualt_scale,
				DEFAULT_SCALE);
		
		controlDrawable = mTypedArray.getDrawable(R.styleable.ImageAddTextView_controlDrawable);
		delDrawable = mTypedArray.getDrawable(R.styleable.ImageAddTextView_delDrawable);
		controlLocation = mTypedArray.getInt(R.styleable.ImageAddTextView_controlLocation,DEFAULT_CONTROL_LOCATION);
		deleteLocation = mTypedArray.getInt(R.styleable.ImageAddTextView_deleteLocation,DEFAULT_DELETE_LOCATION);
		isEditable = mTypedArray.getBoolean(R.styleable.ImageAddTextView_editable, true);
		// Returns the TypedArray to the framework; it must not be read after this.
		mTypedArray.recycle();
	}
	
	/**
	 * Sets up the text paint with a font from assets, the dashed frame paint and the icons, then
	 * runs transformDraw once so the corner points exist before the first draw or touch.
	 */
	private void init(){

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"FZY3K.TTF");
		textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(preferredTextSize);
        textPaint.setTypeface(tf);
		matrix = new Matrix();
		// 画笔的一些初始化操作
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(frameWidth);
		mPaint.setStyle(Paint.Style.STROKE);
		// Dash pattern of 1 px on, 2 off, 4 on, 8 off, started 1 px into the pattern.
		PathEffect effects = new DashPathEffect(new float[] { 1, 2, 4, 8 }, 1);
		mPaint.setPathEffect(effects);
		if (controlDrawable == null ){
			controlDrawable = getContext().getResources().getDrawable(R.drawable.tiger_frame_touch);
		}
		if (delDrawable == null ){
			delDrawable = getContext().getResources().getDrawable(R.drawable.tiger_frame_touch_del);
		}
		// 初始化位图信息
		mDrawableWidth = controlDrawable.getIntrinsicWidth() ;
		mDrawableHeight = controlDrawable.getIntrinsicHeight() ;
		mDeleteHeight = delDrawable.getIntrinsicHeight() ;
		mDeleteWidth = delDrawable.getIntrinsicWidth()  ;
		mCenterPoint = new PointF();
		transformDraw();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// On the first measure the item is centered in the parent's current size; if the parent is
		// not attached, the center stays at 0,0 and the flag is still cleared.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isFirstInit){
			ViewGroup mViewGroup = (ViewGroup) getParent();
			if (mViewGroup != null){
				int width = mViewGroup.getWidth();
				int height = mViewGroup.getHeight();
				mCenterPoint.set(width/2,height/2);
			}
			isFirstInit = false;
		}
	}
	
	/**
	 * Places the view so its center lands on newCenterPoint, with the left edge clamped to 0
	 * through parent width minus view width, and the same for the top. The center is then rebuilt
	 * from the clamped edges. Example: parent 1080 wide, view 300 wide, requested center x 1000
	 * gives pl 850, clamped to 780, so the center becomes 930.
	 */
	private void adjustLayout(PointF newCenterPoint) {
		int realViewWidth = mViewWidth + mDrawableWidth;
		int realViewHeight = mViewHeight + mDrawableHeight;
		
		int pl = (int) (newCenterPoint.x - realViewWidth/2);
		int pt = (int) (newCenterPoint.y - realViewHeight/2);
		
		ViewGroup parent = (ViewGroup) getParent();
		int maxPl = parent.getWidth() - realViewWidth; 
		int maxPt = parent.getHeight() - realViewHeight;
		int minPl = 0;
		int minPt = 0;
		// Fields are rewritten only when the position changes, but layout() always runs so a size
		// change from transformDraw still takes effect.
		if (mViewPaddingLeft!= pl || mViewPaddingTop!=pt){
			pl = pl < minPl ? minPl : pl > maxPl ? maxPl : pl;
			pt = pt < minPt ? minPt : pt > maxPt ? maxPt : pt;
			mViewPaddingLeft = pl;
			mViewPaddingTop = pt;
			mCenterPoint.x = realViewWidth/2 + pl;
			mCenterPoint.y = realViewHeight/2 + pt;
		}
		layout(mViewPaddingLeft, mViewPaddingTop, mViewPaddingLeft
				+ realViewWidth, mViewPaddingTop + realViewHeight);
	}
	
	/**
	 * While the text overflows, widens the text area by one average character width and asks what
	 * scale would give the bitmap that width. If the scaled, rotated box still fits in the parent,
	 * the scale is taken; otherwise the font shrinks, and the loop stops once it reaches
	 * minTextSize. Example: bitmap 200 wide, no padding, text area 200, characters 40 wide: the
	 * new width is 240 and tmpScale is 1.2.
	 */
	private void calculateScaleByText() {
		while(textIsOutOfBorder(mBitmap, mScale,textPaint, text)){
			float newTextWidth = addOneTextRow(textLayoutWidth);
			float tmpScale = newTextWidth/((mBitmap == null ?DEFAULT_VIEW_WIDTH:mBitmap.getWidth())-textPaddingLeft-textPaddingRight);
			if (!bitmapIsOutOfBorder(mBitmap, tmpScale, mDegree)){
				mScale = tmpScale;
				textLayoutWidth = newTextWidth;
				textLayoutHeight = ((mBitmap == null ?DEFAULT_VIEW_HEIGHT:mBitmap.getHeight())-textPaddingTop-textPaddingBottom)*mScale;
				Log.d("tag", "add one text row: mScale = " + mScale);
			}else if (textPaint.getTextSize() - 1f >= minTextSize){
				textPaint.setTextSize(decreaseTextSize(textPaint.getTextSize()));
			}else{
				break;
			}
		}
	}
	
	/**
	 * Lowers textPaint's size 1 px at a time while the text overflows at the current scale and one
	 * more step would stay at or above minTextSize; returns the final size, which the caller sets
	 * again.
	 */
	private float decreaseTextSize(float size){
		while ( size - 1f >=  minTextSize){
			if(textIsOutOfBorder(mBitmap, mScale, textPaint, text)){
				size = size - 1f;
				textPaint.setTextSize(size);
			}else{
				break;
			}
		}
		Log.d("tag", "text size = " + size);
		return size;
	}

	/**
	 * Wraps the text at the available text width with StaticLayout and reports overflow when the
	 * wrapped height exceeds the available height.
	 */
	private boolean textIsOutOfBorder(Bitmap mBitmap, float scale, TextPaint p, String text) {
		Point textFrameSize = calculateTextFrameSize(mBitmap, scale);
		StaticLayout layout = new StaticLayout(text, p, textFrameSize.x,
				Alignment.ALIGN_NORMAL, 1f, 0f, true);
		Log.d("tag", "text: width = " + layout.getWidth() + " , height = " + layout.getHeight());
		boolean out = layout.getHeight() > textFrameSize.y || layout.getWidth() > textFrameSize.x;
		Log.d("tag", "textIsOutOfBorder ? " + out);
		return out;
	}
	
	/**
	 * Scaled bitmap size minus the scaled paddings, truncated to whole pixels.
	 */
	private Point calculateTextFrameSize(Bitmap bitmap, float scale){
		Point p = new Point();
		Point bWPoint = calculateBitmapSize(bitmap, scale);
		p.x = (int) (bWPoint.x - textPaddingLeft*scale - textPaddingRight*scale);
		p.y = (int) (bWPoint.y - textPaddingTop*scale - textPaddingBottom*scale);
		Log.d("tag","textFrameSize: " + p.toString());
		return p;
	}
	
	/**
	 * Scaled bitmap size, or 200 by 200 times scale when there is no bitmap; truncated, so 333 at
	 * scale 0.5 gives 166.
	 */
	private Point calculateBitmapSize(Bitmap bitmap, float scale){
		Point p = new Point();
		p.x = (int) (DEFAULT_VIEW_WIDTH * scale);
		p.y = (int) (DEFAULT_VIEW_HEIGHT * scale);
		if (bitmap != null){
			p.x = (int) (bitmap.getWidth() * scale );
			p.y = (int) (bitmap.getHeight() * scale);
		}
		Log.d("tag","calculateBitmapSize: " + p.toString());
		return p;
	}
	
	/**
	 * Predicts, without changing any field, the view box for a candidate scale and angle. The
	 * local corner points shadow the fields of the same names. The box is centered on the current
	 * mCenterPoint and compared with the parent's rectangle from 0,0 to its width and height. The
	 * parent must be attached, since its size is read.
	 */
	private boolean bitmapIsOutOfBorder(Bitmap bitmap, float scale, float degree){
		Point bWPoint = calculateBitmapSize(bitmap, scale);
		int origin_PL = -framePadding;
		int origin_PT = -framePadding;
		int origin_PR = bWPoint.x + framePadding;
		int origin_PB = bWPoint.y + framePadding;

		// 矩形的四个点
		Point originLTPoint = new Point(origin_PL, origin_PT);
		Point originRTPoint = new Point(origin_PR,origin_PT);
		Point originRBPoint = new Point(origin_PR,origin_PB);
		Point originLBPoint = new Point(origin_PL,origin_PB);

		// 对角线交点
		Point crossPoint = new Point((origin_PL + origin_PR) / 2,(origin_PT + origin_PB) / 2);
		
		// 四个角旋转后的坐标
		Point mLTPoint = obtainRoationPoint(crossPoint, originLTPoint, degree);
		Point mRTPoint = obtainRoationPoint(crossPoint, originRTPoint, degree);
		Point mRBPoint = obtainRoationPoint(crossPoint, originRBPoint, degree);
		Point mLBPoint = obtainRoationPoint(crossPoint, originLBPoint, degree);
		
		int max_x = getMaxValue(mLTPoint.x, mRTPoint.x, mRBPoint.x, mLBPoint.x);
		int min_x = getMinValue(mLTPoint.x, mRTPoint.x, mRBPoint.x, mLBPoint.x);
		int viewWidth = max_x - min_x;

		int max_y = getMaxValue(mLTPoint.y, mRTPoint.y, mRBPoint.y, mLBPoint.y);
		int min_y = getMinValue(mLTPoint.y, mRTPoint.y, mRBPoint.y, mLBPoint.y);
		int viewHeight = max_y - min_y;
		// The same icon margin that adjustLayout adds, so the prediction matches the box the view
		// would really take.
		int realViewWidth = viewWidth + mDrawableWidth;
		int realViewHeight = viewHeight + mDrawableHeight;
		
		float l = mCenterPoint.x - realViewWidth/2;
		float t = mCenterPoint.y - realViewHeight/2;
		float r = mCenterPoint.x + realViewWidth/2;
		float b = mCenterPoint.y + realViewHeight/2;
		Log.d("tag","touch view: (" + l + "," + t + "," + r + "," + b + ")" );
		ViewGroup parent = (ViewGroup) getParent();
		Log.d("tag","parent: " + "(0,0," + parent.getWidth() +"," + parent.getHeight()+")");
		boolean out = l < 0||r > parent.getWidth()||t<0||b>parent.getHeight();
		Log.d("tag", "bitmapIsOutOfBorder ? " +out);
		return out;
	}
	
	/**
	 * Average glyph width is the text's bounds width divided by the character count in integer
	 * pixels; text 5 characters wide over 203 px adds 40.
	 */
	private float addOneTextRow(float textLayoutWidth){
		Rect bounds = new Rect();
    	textPaint.getTextBounds(text, 0, text.length(), bounds);
    	int per_text_width = (bounds.right - bounds.left)/text.length();
    	return textLayoutWidth + per_text_width;
	}
	
	/**
	 * Swaps the bitmap, converts mScale between the two density conventions and recomputes the
	 * geometry.
	 */
	public void setImageBitamp(Bitmap bitmap, boolean fromLocalOrAssets) {
		mBitmap = bitmap;
		setFromLocalOrAssets(fromLocalOrAssets);
		transformDraw();
	}

	/**
	 * Rescales only when the flag actually changes, so calling it twice with the same value leaves
	 * mScale alone. Example: relativeDensity 0.6, switching to local turns 1 into 0.6, and
	 * switching back restores 1.
	 */
	private void setFromLocalOrAssets(boolean fromLocalOrAssets) {
		if (this.fromLocalOrAssets && !fromLocalOrAssets){
			mScale = mScale/relativeDensity;
		}else if (!this.fromLocalOrAssets && fromLocalOrAssets){
			mScale = mScale*relativeDensity;
		}
		this.fromLocalOrAssets = fromLocalOrAssets;
	}

	public void setImageDrawable(Drawable drawable, boolean fromLocalOrAssets) {
		mBitmap = drawable2Bitmap(drawable);
		setFromLocalOrAssets(fromLocalOrAssets);
		transformDraw();
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is painted into a new ARGB bitmap
	 * at its intrinsic size, or 50 px per side when that size is not positive. Running out of
	 * memory yields null instead of a crash.
	 */
	private Bitmap drawable2Bitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable == null) {
			return null;
		}

		try {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				int intrinsicWidth = drawable.getIntrinsicWidth();
				int intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth <= 0) {
					intrinsicWidth = DEFAULT_OTHER_DRAWABLE_WIDTH;
				}
				if (intrinsicHeight <= 0) {
					intrinsicHeight = DEFAULT_OTHER_DRAWABLE_HEIGHT;
				}
				bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
						Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		} catch (OutOfMemoryError e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Resource images use the resource convention, so the scale is not density adjusted.
	 */
	public void setImageResource(int drawableId) {
		Drawable drawable = getContext().getResources().getDrawable(drawableId);
		setImageDrawable(drawable, false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn, not even the text, while no bitmap is set.
		if (null != mBitmap) {
			canvas.drawBitmap(mBitmap, matrix, mPaint);
			if (isEditable && isShowBorder) {
				// Traces the four rotated corners and goes on along the top edge a second time
				// before stroking.
				mPath.reset();
				mPath.moveTo(mLTPoint.x, mLTPoint.y);
				mPath.lineTo(mRTPoint.x, mRTPoint.y);
				mPath.lineTo(mRBPoint.x, mRBPoint.y);
				mPath.lineTo(mLBPoint.x, mLBPoint.y);
				mPath.lineTo(mLTPoint.x, mLTPoint.y);
				mPath.lineTo(mRTPoint.x, mRTPoint.y);
				canvas.drawPath(mPath, mPaint);
				// Each icon is centered on the corner Point chosen by controlLocation or
				// deleteLocation.
				controlDrawable.setBounds(mControlPoint.x - mDrawableWidth / 2,
						mControlPoint.y - mDrawableHeight / 2, mControlPoint.x
								+ mDrawableWidth / 2, mControlPoint.y
								+ mDrawableHeight / 2);
				controlDrawable.draw(canvas);
				delDrawable.setBounds(mDeletePoint.x - mDeleteWidth / 2,
						mDeletePoint.y - mDeleteHeight / 2, mDeletePoint.x
								+ mDeleteWidth / 2, mDeletePoint.y
								+ mDeleteHeight / 2);
				delDrawable.draw(canvas);
			}
			// Runs on each draw so the view's bounds follow size changes made by transformDraw.
			adjustLayout(mCenterPoint);
			// text
			staticLayout = new StaticLayout(text, textPaint, (int)textLayoutWidth, Alignment.ALIGN_CENTER, 1f, 0f,true);
			canvas.save();
			// 位移原点
			canvas.translate(mTLTPoint.x, mTLTPoint.y);
			// 旋转画布
			canvas.rotate(mDegree);            
			// 绘制文字
			staticLayout.draw(canvas);
			canvas.restore();
		}
	}

	
	private StaticLayout staticLayout;
	
	/**
	 * Rebuilds all geometry from mScale, mDegree, the bitmap and the paddings, then requests a
	 * redraw. Example: a 100 by 50 bitmap at scale 2 with padding 8 gives a frame from -8,-8 to
	 * 208,108 before rotation.
	 */
	private void transformDraw() {
		int bitmapWidth = (int) (DEFAULT_VIEW_WIDTH * mScale);
		int bitmapHeight = (int) (DEFAULT_VIEW_HEIGHT * mScale);
		if (mBitmap != null){
			bitmapWidth = (int) (mBitmap.getWidth() * mScale );
			bitmapHeight = (int) (mBitmap.getHeight() * mScale);
		}
		textLayoutWidth = bitmapWidth - textPaddingLeft*mScale - textPaddingRight*mScale;
		textLayoutHeight = bitmapHeight - textPaddingTop*mScale - textPaddingBottom*mScale;
		
		int origin_PL = -framePadding;
		int origin_PT = -framePadding;
		int origin_PR = bitmapWidth + framePadding;
		int origin_PB = bitmapHeight + framePadding;
		// 计算四个交点
		computeRect(origin_PL,  origin_PT,  origin_PR,  origin_PB, mDegree);
		
		matrix.setScale(mScale, mScale);
		// The pivot is the center of the scaled bitmap because the scale is applied first; the
		// translate then moves it past the icon margin.
		matrix.postRotate(mDegree % 360, bitmapWidth/2, bitmapHeight/2);
		matrix.postTranslate(offsetX + mDrawableWidth/ 2, offsetY	+ mDrawableHeight / 2);
		invalidate();
	}

	/**
	 * 图片移动事件,
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for all other events keeps receiving the whole gesture.
		if (!isEditable) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (event.getPointerCount() == 1){
				// Stored in parent coordinates, the same space as mCenterPoint, so it is ready for
				// one-finger zoom from the control icon.
				PointF point = new PointF(event.getX() + mViewPaddingLeft, event.getY() + mViewPaddingTop);
				lastScaleDistance = distance4PointF(point, mCenterPoint);
			}
			totalDistanceMoved = 0;
			isBeingTouched = true;
			oldX = event.getX();
			oldY = event.getY();
			mPreMovePointF.set(oldX + mViewPaddingLeft, oldY + mViewPaddingTop);
			mStatus = JudgeStatus(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches to pinch mode only while the border is shown.
			if (isShowBorder && event.getPointerCount() == 2){
				mStatus = STATUS_ROTATE_ZOOM;
				// 记录两指距离和角度
				lastFingerDis = distanceBetweenFingers(event);
				oldRotate = getRotate(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The pointer count still includes the finger being lifted, so 1 means the last finger
			// is up.
			if (event.getPointerCount() == 1){
				isBeingTouched = false;
			}
			if (!isShowBorder){
				singleTouchViewClick.imageAddTextViewShowBorder(this);
			}
			
			if (event.getPointerCount() == 1&&mStatus == STATUS_DRAG){
				long currentTimeMillis = System.currentTimeMillis();
				if (totalDistanceMoved < 2){
					// 两次点击间隔小于200毫秒视为双击
					if (lastClickTime != -1 && currentTimeMillis-lastClickTime < 200){
						singleTouchViewClick.doubleClick(this, text);
					}else{
						singleTouchViewClick.singleClick(this, text);
					}
					lastClickTime = currentTimeMillis;
				}
				
			}
			// Covers a tap on the delete icon with no movement; a move would already have fired
			// the callback and reset the mode.
			if (mStatus == STATUS_DELETE){
				singleTouchViewClick.delSingleTouchView(this);
			}
			mStatus = STATUS_INIT;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The count includes the lifting finger, so 2 means one finger stays down and
			// continues as a drag.
			if (isShowBorder && event.getPointerCount() == 2){
				mStatus = STATUS_DRAG;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// 实时获取手指移动的点
			mCurMovePointF.set(event.getX() + mViewPaddingLeft, event.getY() + mViewPaddingTop);
			if (event.getPointerCount() == 2 && mStatus == STATUS_ROTATE_ZOOM) {
				boolean isOutOfBorder = false;
				// 计算相对度数，记得保存上一次的度数, 还有缩放大小，用上一次的缩放比例vS两指距离的乘积
				float newDistance = distanceBetweenFingers(event);
				// Example: fingers going from 100 to 150 px apart turn scale 1 into 1.5.
				float newScale = mScale * newDistance / lastFingerDis;
				// 实时获取旋转度数
				float newRotate = getRotate(event);
				float degrees = newRotate - oldRotate;
				boolean textOutOfBorder = textIsOutOfBorder(mBitmap, newScale, textPaint, text);
				boolean out = bitmapIsOutOfBorder(mBitmap, newScale, mDegree + degrees);
				// A new scale is refused when the box would leave the parent, or when it shrinks
				// the image while the text no longer fits; growing is allowed even if the text
				// overflows. The rotation is applied whenever the box fits, so shrinking can be
				// refused while the turn still happens.
				if ((newScale <= mScale && textOutOfBorder) || out){
					isOutOfBorder = true;
				}
				if (!isOutOfBorder){
					mScale = newScale;
				}
				if (!out){
					mDegree += degrees;
					transformDraw();
				}
				// Updated even when the change was refused, so each step is measured from the
				// fingers' latest position.
				lastFingerDis = newDistance;
				oldRotate = newRotate;
			}else if (event.getPointerCount() == 1&&mStatus == STATUS_ROTATE_ZOOM) {
				boolean isOutOfBorder = false;
				float scaleDistance = distance4PointF(mCenterPoint, mCurMovePointF);
				
				// Scale follows the ratio of finger distances from the center: moving from 100 px
				// to 120 px away multiplies it by 1.2.
				float newScale = mScale * scaleDistance / lastScaleDistance;
				
				double a = distance4PointF(mCenterPoint, mPreMovePointF);
				double b = distance4PointF(mPreMovePointF, mCurMovePointF);
				double c = distance4PointF(mCenterPoint, mCurMovePointF);
				// Law of cosines at the center between the previous and current finger points.
				// With a and c both 100 and b about 17.4, cos is about 0.985, about 10 degrees.
				// Rounding can push the value just above 1, which would make acos return NaN,
				// hence the clamp.
				double cosb = (a*a + c*c - b*b)/(2*a*c);
				if (cosb >= 1){
					cosb = 1f;
				}
				double radian = Math.acos(cosb);
				float newDegree = (float) radianToDegree(radian);
				
				PointF centerToProMove = new PointF(mPreMovePointF.x - mCenterPoint.x,mPreMovePointF.y - mCenterPoint.y);
				PointF centerToCurMove = new PointF(mCurMovePointF.x - mCenterPoint.x,mCurMovePointF.y- mCenterPoint.y);
				
				float cross = (centerToProMove.x * centerToCurMove.y - centerToProMove.y*centerToCurMove.x);
				// In screen coordinates y grows downward, so a positive cross product means a
				// clockwise turn, matching mDegree's clockwise-positive sign.
				if (cross < 0 ){
						newDegree = -newDegree;
				}
				
				boolean textOutOfBorder = textIsOutOfBorder(mBitmap, newScale, textPaint, text);
				boolean out = bitmapIsOutOfBorder(mBitmap, newScale, mDegree + newDegree);
				if ((newScale <= mScale && textOutOfBorder) || out){
					isOutOfBorder = true;
				}
				if (!isOutOfBorder){
					mScale = newScale;
				}
				if (!out){
					mDegree += newDegree;
					transformDraw();
				}
				
				lastScaleDistance = scaleDistance;
				
			} else if (event.getPointerCount() == 1 && mStatus == STATUS_DRAG) {
				// 移动
				totalDistanceMoved += distance4PointF(mCurMovePointF,mPreMovePointF);
					
				PointF newCenterPoint = new PointF(mCenterPoint.x, mCenterPoint.y);
				newCenterPoint.x += mCurMovePointF.x - mPreMovePointF.x;
				newCenterPoint.y += mCurMovePointF.y - mPreMovePointF.y;
				// The center moves by the finger delta, and adjustLayout keeps the view inside the
				// parent.
				adjustLayout(newCenterPoint);
				
			}else if( mStatus == STATUS_DELETE){
				singleTouchViewClick.delSingleTouchView(this);
				// Resetting the mode stops ACTION_UP from calling delSingleTouchView a second
				// time.
				mStatus = STATUS_INIT;
			}
			// Advanced on every move so the next drag delta and rotation angle are relative to
			// this event.
			mPreMovePointF.set(mCurMovePointF);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Rotates the frame corners and the text origin around the frame center, then shifts all of
	 * them so the rotated bounding box starts at half an icon from the view's origin. Example: an
	 * unrotated 200 by 100 bitmap with padding 8 has corners -8,-8 and 208,108, width 216 and
	 * center 100, so offsetX is 8 and the left-top x becomes half the icon width.
	 */
	private void computeRect(int origin_PL, int origin_PT, int origin_PR, int origin_PB, float estimateDegree) {
		// 矩形的四个点
		Point originLTPoint = new Point(origin_PL, origin_PT);
		Point originRTPoint = new Point(origin_PR, origin_PT);
		Point originRBPoint = new Point(origin_PR, origin_PB);
		Point originLBPoint = new Point(origin_PL, origin_PB);

		// 对角线交点
		Point crossPoint = new Point((origin_PL + origin_PR) / 2, (origin_PT + origin_PB) / 2);
		// 调整文字对角线中心点
		Point textCPoint = new Point((int) textLayoutWidth/2, (int) textLayoutHeight/2);
		Point textTPoint = new Point((int)(textPaddingLeft * mScale),(int)(textPaddingTop * mScale)); 

		// 四个角和文字起点旋转后的坐标
		mLTPoint = obtainRoationPoint(crossPoint, originLTPoint, estimateDegree);
		mRTPoint = obtainRoationPoint(crossPoint, originRTPoint, estimateDegree);
		mRBPoint = obtainRoationPoint(crossPoint, originRBPoint, estimateDegree);
		mLBPoint = obtainRoationPoint(crossPoint, originLBPoint, estimateDegree);
		mTLTPoint = obtainRoationPoint(crossPoint, textTPoint, estimateDegree);
		
		int max_x = getMaxValue(mLTPoint.x, mRTPoint.x, mRBPoint.x, mLBPoint.x);
		int min_x = getMinValue(mLTPoint.x, mRTPoint.x, mRBPoint.x, mLBPoint.x);
		mViewWidth = max_x - min_x;

		int max_y = getMaxValue(mLTPoint.y, mRTPoint.y, mRBPoint.y, mLBPoint.y);
		int min_y = getMinValue(mLTPoint.y, mRTPoint.y, mRBPoint.y, mLBPoint.y);
		mViewHeight = max_y - min_y;
		Point viewCenterPoint = new Point((max_x + min_x) / 2,(max_y + min_y) / 2);
		
		
		offsetX = mViewWidth/2 - viewCenterPoint.x;
		offsetY = mViewHeight/2 - viewCenterPoint.y;
		
		int drawableXOffset = offsetX +mDrawableWidth/2;
		int drawableYOffset = offsetY +mDrawableHeight/2;
		
		mLTPoint.x += drawableXOffset;
		mRTPoint.x += drawableXOffset;
		mRBPoint.x += drawableXOffset;
		mLBPoint.x += drawableXOffset;
		
		mLTPoint.y += drawableYOffset;
		mRTPoint.y += drawableYOffset;
		mRBPoint.y += drawableYOffset;
		mLBPoint.y += drawableYOffset;
		
		mTLTPoint.x += drawableXOffset;
		mTLTPoint.y += drawableYOffset;
		
		// The control and delete points are the same Point objects as the chosen corners, not
		// copies.
		mControlPoint = LocationToPoint(controlLocation);
		mDeletePoint = LocationToPoint(deleteLocation);
	}

	private Point LocationToPoint(int location) {
		Point control;
		switch (location) {
		case LEFT_TOP:
			control = mLTPoint;
			break;
		case RIGHT_TOP:
			control = mRTPoint;
			break;
		case RIGHT_BOTTOM:
			control = mRBPoint;
			break;
		case LEFT_BOTTOM:
			control = mLBPoint;
			break;

		default:
			control = mLTPoint;
			break;
		}
		return control;
	}
	
	/**
	 * Arrays.asList wraps the varargs array, so sorting reorders only that temporary array; the
	 * last element is the maximum and the first, in getMinValue, the minimum.
	 */
	public int getMaxValue(Integer... array) {
		List<Integer> tempList = Arrays.asList(array);
		Collections.sort(tempList);
		return tempList.get(tempList.size() - 1);
	}

	public int getMinValue(Integer... array) {
		List<Integer> tempList = Arrays.asList(array);
		Collections.sort(tempList);
		return tempList.get(0);
	}

	/**
	 * 获取任意点围绕圆心点旋转后的坐标点,estimate为正顺时针，为负则逆时旋转
	 */
	public static Point obtainRoationPoint(Point sourcePoint,
			Point originPoint, float estimateDegree) {
		Point resultPoint = originPoint;
		// 相对圆心的偏移
		Point disPoint = new Point();
		// 两点之间的距离
		double distance;
		// 定义弧度
		double originRadian;
		// 定义角度
		double originDegree;
		// 旋转后的弧度
		double resultRadian;

		// 获取x和y距离大小
		disPoint.x = originPoint.x - sourcePoint.x;
		disPoint.y = originPoint.y - sourcePoint.y;

		// 初始化弧度为0
		originRadian = 0;
		// 初始化新点
		resultPoint = new Point();
		// x平方+y的平方开根号，获取到圆心的距离
		distance = Math.sqrt(disPoint.x * disPoint.x + disPoint.y * disPoint.y);
		// 与圆心重合时直接返回圆心
		if (disPoint.x != 0 || disPoint.y != 0) {
			// Rebuilds the point's angle from asin quadrant by quadrant in screen coordinates,
			// where y grows downward, so adding a positive degree turns clockwise. Example: center
			// 0,0, point 10,0 and 90 degrees give 0,10.
			if (disPoint.x >= 0 && disPoint.y >= 0) {
				originRadian = Math.asin(disPoint.y / distance);
			} else if (disPoint.x < 0 && disPoint.y >= 0) {
				originRadian = Math.PI / 2 + Math.asin(Math.abs(disPoint.x) / distance);
			} else if (disPoint.x < 0 && disPoint.y < 0) {
				originRadian = Math.PI + Math.asin(Math.abs(disPoint.y) / distance);
			} else if (disPoint.x >= 0 && disPoint.y < 0) {
				originRadian = Math.PI * 3 / 2 + Math.asin(disPoint.x / distance);
			}

			originDegree = originRadian * 180 / Math.PI;

			resultRadian = (originDegree + estimateDegree) * Math.PI / 180;

			resultPoint.x = (int) Math.round(distance * Math.cos(resultRadian));
			resultPoint.y = (int) Math.round(distance * Math.sin(resultRadian));
			resultPoint.x = sourcePoint.x + resultPoint.x;
			resultPoint.y = sourcePoint.y + resultPoint.y;
		} else {
			// A point on the center is returned as the center object itself, not as a new Point.
			resultPoint = sourcePoint;
		}
		return resultPoint;
	}

	public static double radianToDegree(double radian) {
		return radian * 180 / Math.PI;
	}

	public static double degreeToRadian(double degree) {
		return degree * Math.PI / 180;
	}

	private float oldX = 0;
	private float oldY = 0;
	/**
	 * Time of the last tap counted by ACTION_UP, or -1 before any tap.
	 */
	private long lastClickTime = -1;

	
	/**
	 * @return 拖拽，旋转缩放，删除，点击
	 */
	private int JudgeStatus( MotionEvent event) {
		int status = STATUS_INIT;
		if (!isShowBorder) {
			status = STATUS_INIT;
		} else {
			// Uses view-local event coordinates, the same space as the corner points. The hit
			// radius is the icon's smaller side, not half of it, and the control icon is tested
			// first, so it wins where the two overlap; with the border hidden every touch stays in
			// STATUS_INIT.
			PointF eventXY = new PointF(event.getX(), event.getY());
			PointF mControLPointF = new PointF (mControlPoint);
			PointF mDeletePointF = new PointF (mDeletePoint);
			float distanceToControlXY = distance4PointF(eventXY, mControLPointF);
			float distanceToDelXy = distance4PointF(eventXY, mDeletePointF);
			if (distanceToControlXY < Math.min(mDrawableWidth, mDrawableHeight)) {
				status = STATUS_ROTATE_ZOOM;
			} else if (distanceToDelXy < Math.min(mDeleteWidth, mDeleteHeight)) {
				status = STATUS_DELETE;
			} else {
				status = STATUS_DRAG;
			}
		}
		return status;
	}
	
	public float getImageScale() {
		return mScale;
	}

	public void setImageScale(float scale) {
		// Geometry is recomputed only when the value changes.
		if (mScale != scale){
			mScale = scale;
			transformDraw();
		}
	}
	
	public String getText() {
		return text;
	}

	public boolean isShowBorder() {
		return isShowBorder;
	}
	
	public boolean isBeingTouched(){
		return isBeingTouched;
	}
	
	public Drawable getControlDrawable(){
		return controlDrawable;
	}
	
	public Drawable getDelDrawable(){
		return delDrawable;
	}

	/**
	 * A new icon size changes the margin around the frame, so the geometry is rebuilt.
	 */
	public void setControlDrawable(Drawable controlDrawable) {
		this.controlDrawable = controlDrawable;
		mDrawableWidth = controlDrawable.getIntrinsicWidth() ;
		mDrawableHeight = controlDrawable.getIntrinsicHeight() ;
		transformDraw();
	}
	
	public void setDelDrawable(Drawable delDrawable) {
		this.delDrawable = delDrawable;
		mDeleteHeight = delDrawable.getIntrinsicHeight() ;
		mDeleteWidth = delDrawable.getIntrinsicWidth()  ;
		transformDraw();
	}
	public int getFramePadding() {
		return framePadding;
	}

	public void setFramePadding(int framePadding) {
		// The incoming value is in dp and is converted to pixels before storing.
		if (this.framePadding != framePadding){
			this.framePadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, framePadding, metrics);
			transformDraw();
		}
	}

	public int getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(int frameColor) {
		if (this.frameColor != frameColor){
			this.frameColor = frameColor;
			mPaint.setColor(frameColor);
			invalidate();
		}
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		if (this.frameWidth != frameWidth){
			// Stored in pixels after dp conversion, the same units as the constructor uses.
			this.frameWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, frameWidth, metrics);
			mPaint.setStrokeWidth(frameWidth);
			invalidate();
		}
	}
	
	public void setControlLocation(int currentItemControlLocation) {
		// Only a change of corner triggers transformDraw, which reassigns mControlPoint.
		if (controlLocation != currentItemControlLocation){
			controlLocation = currentItemControlLocation;
			transformDraw();
		}
	}

	public int getControlLocation() {
		return controlLocation;
	}

	public void setDelLocation(int currentItemDelLocation) {
		if (deleteLocation != currentItemDelLocation){
		deleteLocation = currentItemDelLocation;
		transformDraw();
		}
	}

	public int getDelLocation() {
		return deleteLocation;
	}

	public PointF getCenterPoint(){
		return mCenterPoint;
	}
	
	/**
	 * Goes through adjustLayout, so the stored center may end up clamped to keep the view inside
	 * the parent; the parent must be attached.
	 */
	public void setCenterPoint(PointF mCenterPoint){
		adjustLayout(mCenterPoint);
	}
	
	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
			this.isEditable = isEditable;
			invalidate();
	}
	
	private float distanceBetweenFingers(MotionEvent event) {
		// Uses the first two pointers, whatever the number of fingers down.
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return (float) Math.sqrt(disX * disX + disY * disY);
	}
	
	private float getRotate(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		// Angle of the vector from the second pointer to the first, in degrees between -180 and
		// 180.
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
	
	private float distance4PointF(PointF pf1, PointF pf2) {
		float disX = pf2.x - pf1.x;
		float disY = pf2.y - pf1.y;
		return (float) Math.sqrt(disX * disX + disY * disY);
	}
	
	public Point getLTPoint() {
		return mLTPoint;
	}

	public Point getRTPoint() {
		return mRTPoint;
	}

	public Point getRBPoint() {
		return mRBPoint;
	}

	public Point getLBPoint() {
		return mLBPoint;
	}

	public float getScale() {
		return mScale;
	}

	public int getViewPaddingLeft() {
		return mViewPaddingLeft;
	}

	public int getViewPaddingTop() {
		return mViewPaddingTop;
	}
	
	public int getImageX(){
		// Adds the view's offset in the parent to the left-top frame corner, plus fixed offsets of
		// 4 and 16 px.
		return mViewPaddingLeft + 4 + mLTPoint.x + 16;
	}
	
	public int getImageY(){
		return mViewPaddingTop + 4 + mLTPoint.y + 16;
	}
	
	public void setMinTextSize(float textSize){
		this.minTextSize = textSize;
	}
	
	/**
	 * @param fromLocalOrAssets true 表示从本地或者 assets 目录取得的图片，默认如果界面设计的都是基于5倍图
	 *                                                                                                    false 表示使用资源id 生成的图片
	 */
	public void setPreferredTextSize(float textSize, boolean fromLocalOrAssets){
		// Sizes meant for five-times density are scaled by relativeDensity: 100 at density 3
		// becomes 60. Only the paint changes; the layout is not recomputed here.
		if (fromLocalOrAssets){
			this.preferredTextSize = textSize*relativeDensity;
		}else{
			this.preferredTextSize = textSize;
		}
		textPaint.setTextSize(preferredTextSize);
	}

	private void setTextSize(int width, int height, String text) {
	    // Fits the text to the given box through findNewTextSize and applies the result.
	    float textSize = findNewTextSize(width,height,text);
		textPaint.setTextSize(textSize);
	}
	
	public void setText(String text){
		// Characters are normalized first, then the scale or font is adjusted to fit, then the
		// geometry is rebuilt with the final scale.
		this.text = ToDBC(text);
		calculateScaleByText();
		transformDraw();
	}
	
	private float findNewTextSize(int width, int height, String text){
		// Steps the size down by 0.1 while the wrapped text is taller than height and above
		// minTextSize, then steps it up by 0.1 while it is shorter. getTextHeight leaves textPaint
		// at the last tried size.
		float textSize = textPaint.getTextSize();
	    int textHeight = getTextHeight(text,textPaint,width,textSize);
	    if (textHeight > height){
		    while(textHeight > height && textSize > minTextSize){
		        textSize = Math.max((float) (textSize - 0.1), minTextSize);
		        textHeight = getTextHeight(text,textPaint,width,textSize);
		    }
	    }
	    if (textHeight < height){
	        while(textHeight < height){
	            textSize = Math.max((float) (textSize + 0.1), minTextSize);
	            textHeight = getTextHeight(text,textPaint,width,textSize);
	        }
	    }
		return textSize;
	}
	
	private int getTextHeight(String text, TextPaint textPaint, int width, float textSize) {  
        TextPaint paint = textPaint;  
        // Sets the size on the shared textPaint, so measuring also changes the paint used for
        // drawing.
        paint.setTextSize(textSize);  
        StaticLayout layout = new StaticLayout(text, paint, width, Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);  
        return layout.getHeight();  
    }  
	
	public void setTextPadding(float left, float top, float right, float bottom){
		// Given in unscaled bitmap pixels; transformDraw and the fitting code multiply them by
		// mScale.
		textPaddingLeft = left;
		textPaddingTop = top;
		textPaddingRight = right;
		textPaddingBottom = bottom;
		transformDraw();
	}
	
	public void setInvalidate(){
		invalidate();
	}
	
	public void setTextColor(int color){
		// No invalidate here, so the new color appears on the next redraw.
		this.textColor = color;
		textPaint.setColor(textColor);
	}
	
	// 全角字符转半角
	public static String ToDBC(String input) { 
		char[] c = input.toCharArray(); 
		for (int i = 0; i< c.length; i++) { 
			// Character 12288 becomes a plain space, 32.
			if (c[i] ==12288) {
	       	 	c[i] = (char) 32; 
	       	 	continue;
			} 
			// Characters strictly between 65280 and 65375 move down by 65248, so 65281 becomes 33
			// and 65313 becomes 65.
			if(c[i]>65280&& c[i]<65375) {
				c[i] = (char) (c[i] - 65248); 
			}       
		}
		return new String(c); 
	}
	
	public void setShowBorder(boolean isShowBorder) {
		// Hiding the border also turns off hit testing in JudgeStatus and pinch mode, and makes
		// every finger up call imageAddTextViewShowBorder.
		this.isShowBorder = isShowBorder;
		invalidate();
	}
	
	public static class NotSupportedException extends RuntimeException {
		private static final long serialVersionUID = 1674773263868453754L;

		public NotSupportedException() {
		}

		public NotSupportedException(String detailMessage) {
			super(detailMessage);
		}
	}
}
