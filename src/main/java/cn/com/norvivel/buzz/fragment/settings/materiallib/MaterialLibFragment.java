/*
 * Shows downloaded materials in one swipeable page per Material.Type, with a tab strip kept in
 * step with the pager and a back control that asks a TabHostActivity host to remove this fragment.
 * Tab clicks move the pager through onTabSelected, and swipes select the matching tab through
 * onPageSelected. Each ItemFragment page reads its type's downloaded records on a background task
 * when its view is made and again on pull-to-refresh, then swaps the result into the list its
 * adapter draws. Each row shows a thumbnail from the image loader, falling back to thumbnail data
 * the material carries. Each row also has a delete button that drops the material from the list,
 * asks the database manager to delete its record and passes its paths to FileUtil.deleteFile.
 */
package cn.com.norvivel.buzz.fragment.settings.materiallib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.photos.downloader.FileDownloaderDBManager;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

public class MaterialLibFragment extends BaseFragment implements TabViewGroup.OnTabSelectedListener{

    /**
     * Every Material.Type value in declaration order. The tab count, the pages and the offscreen
     * limit all take their count from its length, and the titles in R.array.material_lib_tabs
     * match it by position.
     */
    private final Material.Type[] MATERIAL_TYPES_TO_SHOW=Material.Type.values();

    private RelativeLayout mBackLayout;
    private TabViewGroup mTabViewGroup;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Made once in initViews, one page per type in tab order; the pager adapter hands them out by
     * position.
     */
    private List<Fragment> mFragments=new ArrayList<Fragment>();
    private FileDownloaderDBManager mMaterialsDB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once here. Each page keeps its own, made by its first background read.
        mMaterialsDB=new FileDownloaderDBManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_material_lib,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        mBackLayout=(RelativeLayout)getActivity().findViewById(R.id.mBackLayout);
        mTabViewGroup=(TabViewGroup)getActivity().findViewById(R.id.mTabViewGroup);
        mViewPager=(ViewPager)getActivity().findViewById(R.id.mViewPager);

        mBackLayout.setOnClickListener(this);

        // The count must come before the titles, because a new count rebuilds the tabs and clears
        // their titles. The listener is attached last, so the tab 0 selection made inside
        // setTabsCount fires no callback.
        mTabViewGroup.setTabsCount(MATERIAL_TYPES_TO_SHOW.length);
        mTabViewGroup.setTitles(getResources().getStringArray(R.array.material_lib_tabs));
        mTabViewGroup.setOnTabSelectedListener(this);

        for (Material.Type type:MATERIAL_TYPES_TO_SHOW){
            mFragments.add(new ItemFragment(type));
        }

        // A limit equal to the page count keeps every page alive when swiped away, so a page does
        // not read its list again on return.
        mViewPager.setOffscreenPageLimit(MATERIAL_TYPES_TO_SHOW.length);
        mViewPager.setAdapter(mPagerAdapter=new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        });
        // Keeps the tabs in step with swipes. selectTab clicks the tab, and its listener calls
        // onTabSelected, which sets the pager to the page it already shows, so the round ends
        // there.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (mTabViewGroup!=null){
                    mTabViewGroup.selectTab(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // BaseFragment's onClick runs first for every click. This switch adds only the back
        // layout, and the host is asked to close this fragment only when it is a TabHostActivity.
        switch (v.getId()){
            case R.id.mBackLayout:
                if (getActivity() instanceof TabHostActivity){
                    ((TabHostActivity)getActivity()).removeSingleFragment();
                }
                break;
        }
    }

    @Override
    public void onTabSelected(int index) {
        if (mViewPager!=null){
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * One page holding one type's downloaded materials in a pull-to-refresh list. Each finished
     * read replaces the list field, and a deletion removes a row from whichever list the field
     * then holds.
     */
    public static class ItemFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
        private FileDownloaderDBManager mMaterialsDB;
        private SwipeRefreshLayout swipeRefreshLayout;
        private ListView listView;
        private MaterialAdapter adapter;
        private List<Material> materials=new ArrayList<Material>();
        private Material.Type type;
        /**
         * The read in flight, if any; starting a new read cancels it so only the latest result
         * lands.
         */
        private ReadDownloadedMaterialsTask mReadDownloadedMaterialsTask;

        /**
         * Used when the system makes the page again; the type then comes from the arguments in
         * onCreate.
         */
        public ItemFragment(){
        }

        public ItemFragment(Material.Type type){
            this.type=type;
            // Kept in the arguments too, so the page the system makes again after a restore knows
            // its type.
            Bundle args=new Bundle();
            args.putSerializable("type",type);
            setArguments(args);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read back on every create, so a page made by either constructor gets its type the
            // same way.
            type=(Material.Type) getArguments().getSerializable("type");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.itemfragment_material_lib_,null);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            swipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.mSwipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);

            listView=(ListView)view.findViewById(R.id.mListView);
            listView.setAdapter(adapter=new MaterialAdapter());

            // The first read starts only after the adapter exists, because onPostExecute notifies
            // that adapter.
            startReadDownloadedMaterialsTask(type);
        }

        @Override
        public void onDestroy() {
            cancelReadDownloadedMaterialsTask();
            super.onDestroy();
        }

        @Override
        public void onRefresh() {
            startReadDownloadedMaterialsTask(type);
        }

        /**
         * The types are taken as varargs so they can go straight to execute. With no types there
         * is nothing to read and no task starts. AsyncTask skips onPostExecute for a cancelled
         * task, so cancelling the earlier task keeps an older, slower read from overwriting the
         * newer list.
         */
        private void startReadDownloadedMaterialsTask(Material.Type... type){
            if (type ==null || type.length<=0){
                return ;
            }

            cancelReadDownloadedMaterialsTask();

            mReadDownloadedMaterialsTask=new ReadDownloadedMaterialsTask();
            mReadDownloadedMaterialsTask.execute(type);
        }

        private void cancelReadDownloadedMaterialsTask(){
            // A task that is already cancelled is left alone. cancel(true) also interrupts the
            // worker thread while it runs.
            if (mReadDownloadedMaterialsTask!=null && !mReadDownloadedMaterialsTask.isCancelled()){
                mReadDownloadedMaterialsTask.cancel(true);
            }
        }

        private class ReadDownloadedMaterialsTask extends AsyncTask<Material.Type,Void,Void>{
            private List<Material> read;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the spinner for reads started from code too, not only for the user's pull.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            protected Void doInBackground(Material.Type... types) {
                // The page's manager is made on its first read, on the worker thread. Rows exist
                // only after a read has finished, so delete always finds it set.
                if (mMaterialsDB==null){
                    mMaterialsDB=new FileDownloaderDBManager(getActivity());
                }

                // Replaces the whole list rather than editing it. The list read here becomes the
                // adapter's field only in onPostExecute, on the main thread, just before the notify.
                read=mMaterialsDB.getAllDownloadedRecords(types);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                swipeRefreshLayout.setRefreshing(false);
                materials=read;

                if (adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private class MaterialAdapter extends BaseAdapter{

            @Override
            public int getCount() {
                // Counts the current list. After a read or a delete, notifyDataSetChanged makes
                // the ListView ask again.
                return materials.size();
            }

            @Override
            public Object getItem(int position) {
                return materials.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // A new row view gets its holder and the one shared delete listener. A reused row
                // keeps both, and only its tags and texts are set below.
                if (convertView==null){
                    convertView=getLayoutInflater(null).inflate(R.layout.materials_lib_list_item,null);
                    holder=new ViewHolder();
                    holder.imageView=(ImageView)convertView.findViewById(R.id.mImageView);
                    holder.nameTv=(TextView)convertView.findViewById(R.id.mNameTv);
                    holder.descriptionTv=(TextView)convertView.findViewById(R.id.mDescriptionTv);
                    holder.deleteBtn=(Button)convertView.findViewById(R.id.mDeleteBtn);
                    holder.deleteBtn.setOnClickListener(deleteBtnClickedListener);
                    convertView.setTag(holder);
                } else{
                    holder= (ViewHolder) convertView.getTag();
                }

                if (materials==null || position<0 || position >=materials.size()){
                    return convertView;
                }

                final Material material=materials.get(position);
                if (material==null){
                    return null;
                }

                final ViewHolder itemHolder=holder;
                // The picture's view remembers the material its row now shows, so a load begun for
                // an earlier material of a reused row leaves the row alone.
                itemHolder.imageView.setTag(material);

                // Loads the thumbnail at a 200 by 200 target with the cached options. Loading
                // start, failure, cancel, and an unusable or outdated bitmap all go to
                // loadFromLocalData. The row therefore shows the material's own thumbnail data, or
                // the default image, unless a fitting loaded bitmap arrives.
                UniversalImageLoadTool.getImageLoader().loadImage(material.getThumbnail(), new ImageSize(200,200), UniversalImageLoadTool.optionsWithCache, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        loadFromLocalData(material);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        loadFromLocalData(material);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // A good bitmap for a row that now shows another material also goes to
                        // loadFromLocalData, whose tag check then leaves that row alone.
                        if (bitmap!=null && !bitmap.isRecycled() && itemHolder.imageView.getTag()==material){
                            itemHolder.imageView.setImageBitmap(bitmap);
                        } else{
                            loadFromLocalData(material);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        loadFromLocalData(material);
                    }

                    /**
                     * 用素材自带的缩略图数据显示，没有或解码失败时显示默认图片
                     *
                     */
                    private void loadFromLocalData(Material material){
                        // Once the reused row shows another material, nothing is drawn.
                        if (itemHolder.imageView.getTag()!=material){
                            return ;
                        }

                        if (material!=null && material.getThumbnailData()!=null && material.getThumbnailData().length>0){

                            Bitmap bitmap=BitmapFactory.decodeByteArray(material.getThumbnailData(),0,material.getThumbnailData().length);
                            if (bitmap!=null && !bitmap.isRecycled()){
                                itemHolder.imageView.setImageBitmap(bitmap);
                                return ;
                            }
                        }

                        itemHolder.imageView.setImageResource(R.drawable.noimage_route);

                    }
                });

                holder.nameTv.setText(material.getName());
                holder.descriptionTv.setText(material.getDescription());
                // The shared delete listener reads this row's material back from the button's tag
                // on click.
                holder.deleteBtn.setTag(material);

                return convertView;
            }

            private View.OnClickListener deleteBtnClickedListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag()==null || !(v.getTag() instanceof Material) ){
                        return ;
                    }

                    Material m=(Material) v.getTag();
                    delete(m);
                }
            };

            /**
             * 删除
             */
            private void delete(Material material){

                if (material==null){
                    return ;
                }

                //更新UI
                materials.remove(material);
                // The rows redraw first. The database and file steps that follow run on the main
                // thread within the same click.
                if (adapter!=null){
                    adapter.notifyDataSetChanged();
                }

                //更新数据库
                if (mMaterialsDB!=null){
                    // The page's first read sets this manager and rows only exist after a read, so
                    // a row's delete always reaches this call.
                    mMaterialsDB.deleteDownloadedRecord(material);
                }

                //删除文件（原文件及解压后的目录）
                FileUtil.deleteFile(material.getFilePath(), material.getUnZipedPath());
            }

            private class ViewHolder{
                private Button deleteBtn;
                private ImageView imageView;
                private TextView nameTv;
                private TextView descriptionTv;
            }
        }
    }

}
