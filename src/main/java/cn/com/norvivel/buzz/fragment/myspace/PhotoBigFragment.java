/*
 * Full-screen photo viewer: a ViewPager shows one large image per PhotoListItem, and a horizontal
 * MyRecyclerView strip below shows the same list through GalleryAdapter. onCreate reads the list
 * and start index from the fragment arguments, and onCreateView wires the views and adapters.
 * onViewCreated then moves to the start page, once the pager has its adapter. Swiping and
 * thumbnail taps keep the pager and strip in step through setSelected. The title bar share button
 * sends the current page's item to PhotosShareActivity.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.GalleryAdapter;
import cn.com.norvivel.buzz.entity.PhotoListItem;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.photos.activity.PhotosShareActivity;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.widgets.MyRecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.List;

public class PhotoBigFragment extends BaseFragment {
    private final static String TAG = "PhotoBigFragment";
    private ViewPager centerViewPager;
    private MyRecyclerView bottomRecyclerView;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private TextView title;
    private LinearLayout pageLayout;
    private RelativeLayout titleRightLayout;
    private ImageView titleBarShare;
    private GalleryAdapter recyclerAdapter;
    /**
     * Index of the page to open; 0 shows the first photo unless the constructor or the arguments
     * give another.
     */
    private int mPosition = 0;
    private List<PhotoListItem> datas;

    public PhotoBigFragment() {
    }

    /**
     * The list is kept by reference, not copied. The position is applied in onViewCreated, after
     * initDatas has set the adapter. Both are kept in the arguments too, so the viewer the system
     * makes again after a restore shows the same photos.
     */
    public PhotoBigFragment(List<PhotoListItem> datas, int position) {
        this.datas = datas;
        this.mPosition = position;
        Bundle args = new Bundle();
        args.putSerializable("datas", (Serializable) datas);
        args.putInt("position", position);
        setArguments(args);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so datas and mPosition are in place before initDatas
        // and the adapters read them.
        datas = (List<PhotoListItem>) getArguments().getSerializable("datas");
        mPosition = getArguments().getInt("position");
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_page_photo_big_fragment, null);
        imageLoader = ImageLoader.getInstance();
        // Images are cached on disk, decoded to the exact target size, turned by their EXIF
        // orientation and held as 32-bit ARGB bitmaps.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(android.R.color.white) // 设置图片加载或解码过程中发生错误显示的图片
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .build();
        // initView must run first, because initDatas uses the pager and strip that it looks up.
        initView(view);
        initDatas();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(getString(R.string.myspace_photo_detail_title));
        // The start page is set here rather than in initDatas; by now the pager has its adapter,
        // so the index maps to a real page.
        centerViewPager.setCurrentItem(mPosition);
    }

    private void initDatas() {
        // A limit equal to the list size makes the pager build every page at once and keep them
        // all, so no ImageView is torn down and reloaded while swiping; memory grows with the
        // number of photos.
        centerViewPager.setOffscreenPageLimit(datas.size());
        centerViewPager.setAdapter(new MypagerAdapter());
        centerViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        recyclerAdapter = new GalleryAdapter(mActivity, datas);
        bottomRecyclerView.setAdapter(recyclerAdapter);
        // Tapping a thumbnail moves the pager and marks that thumbnail; when the page really
        // changes, onPageSelected below marks it again and scrolls the strip.
        recyclerAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                centerViewPager.setCurrentItem(position);
                recyclerAdapter.setSelected(position);
            }
        });
    }

    private void initView(View view) {
        // The strip scrolls sideways, so its layout manager is horizontal.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        centerViewPager = (ViewPager) view.findViewById(R.id.vp_gallery_big);
        pageLayout = (LinearLayout) view.findViewById(R.id.my_page_photo_big);
        titleRightLayout = (RelativeLayout) view.findViewById(R.id.title_right_layout);
        titleBarShare = (ImageView) view.findViewById(R.id.title_right_share);
        title = (TextView) view.findViewById(R.id.title_text);
        // Long titles are cut to one line of about ten ems, with a trailing ellipsis.
        title.setMaxEms(10);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleBarShare.setVisibility(View.VISIBLE);
        titleRightLayout.setVisibility(View.VISIBLE);
        titleBarShare.setImageResource(R.drawable.share_black);
        // Clicks on the title bar's right area go to onClick below; the share icon itself gets no
        // listener of its own.
        titleRightLayout.setOnClickListener(this);
        bottomRecyclerView = (MyRecyclerView) view.findViewById(R.id.vp_gallery);
        bottomRecyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_layout:
                Intent intent = new Intent(getActivity(), PhotosShareActivity.class);

                // The item shared is the one on the visible page, read from the pager rather than
                // from the strip.
                PhotoListItem data = datas.get(centerViewPager.getCurrentItem());
                Log.d(TAG,data.toString());
                intent.putExtra("mark", "PhotoBigFragment");
                intent.putExtra("path", data.getPhoto());
                intent.putExtra("currentTime", data.getName());
                intent.putExtra("thumbnaiPath", data.getPhotoThumbnail());
                intent.putExtra("photoTag",data.getPhotoTag());
                // The date sent is today's date formatted as yyyy/MM/dd, not a date taken from the
                // photo.
                intent.putExtra("photoTagDate",CommonUtils.getCurrentTime( "yyyy/MM/dd"));
                intent.putExtra("isUpload", data.getIsUpload());
                // Only uploaded items (isUpload 1) send their server id and title; the id is
                // turned into a string, so 42 becomes "42".
                if (data.getIsUpload() == 1) {
                    intent.putExtra("photoId", data.getId() + "");
                    intent.putExtra("title", data.getTitle());
                }
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * Builds one ImageView per position straight from datas; the view itself is the page key,
     * which is why isViewFromObject compares by identity.
     */
    public class MypagerAdapter extends PagerAdapter {
        protected Object holder;

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(10, 10, 10, 10);
            if (datas.get(position).getIsSDCard().equals("1")) {
                imageLoader.displayImage("file://" + datas.get(position).getPhoto(), imageView, options, null);
            } else {
                imageLoader.displayImage(datas.get(position).getPhoto(), imageView, options, null);
            }
            ((ViewPager) container).addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    /**
     * Keeps the strip in step with the pager: when the pager selects a new page, the matching
     * thumbnail is marked and scrolled into view.
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            recyclerAdapter.setSelected(position);
            bottomRecyclerView.scrollToPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
