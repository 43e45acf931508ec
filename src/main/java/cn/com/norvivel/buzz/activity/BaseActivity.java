/*
 * Hosts fragments in the layout's R.id.container and keeps a parallel list of every fragment
 * pushed, so the list's last element is the fragment on top. replaceFragment and addFragment each
 * commit a back-stack transaction and append to the list. removeSingleFragment and
 * removeALlFragmentInBackStack trim the list and pop the manager's back stack. After every change
 * setCurrentFragment recomputes the cached top fragment that getFragment returns. onCreate must
 * run before any of these because it sets the fragment manager, and a subclass must already have
 * set a layout that contains R.id.container.
 */
package cn.com.norvivel.buzz.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.utils.LogUtil;

import java.util.ArrayList;

/**
 * Activity基类
 * @describe  管理Fragment
 *
 */

public class BaseActivity extends FragmentActivity{
    private static final String TAG = "BaseActivity";
    /**
     * Cached top of fragmentsList; null when the list is empty or was never created.
     */
    private BaseFragment fragment;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private ArrayList<BaseFragment> fragmentsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
    }

    /**
     * 替换
     */
    public void replaceFragment(BaseFragment newfragment) {

        if (fragmentsList==null){
            fragmentsList=new ArrayList<BaseFragment>();
        }

        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.container, newfragment);
        mFragmentTransaction.addToBackStack(null);//入栈
        // Allows the commit even after the activity's state has been saved, at the cost that the
        // change may be lost on restore.
        mFragmentTransaction.commitAllowingStateLoss();

        fragmentsList.add(newfragment);
        setCurrentFragment();
    }

    /**
     * 叠加
     */
    public void addFragment(BaseFragment newfragment) {

        if (fragmentsList==null){
            fragmentsList=new ArrayList<BaseFragment>();
        }

        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.add(R.id.container, newfragment);
        mFragmentTransaction.addToBackStack(null);//入栈
        mFragmentTransaction.commitAllowingStateLoss();

        fragmentsList.add(newfragment);
        setCurrentFragment();
    }

    /**
     * 删除一个fragmnet
     */
    public void removeSingleFragment(){

        if (fragmentsList!=null&&fragmentsList.size()>0){
            fragmentsList.remove(fragmentsList.size()-1);//堆栈中先进后出
        }
        setCurrentFragment();
        // Pops synchronously, so the manager's stack matches the trimmed list by the time this
        // returns.
        mFragmentManager.popBackStackImmediate();
    }
    /**
     * 删除所有的fragment
     */
    public void removeALlFragmentInBackStack(){

        if (fragmentsList!=null){
            fragmentsList.clear();
        }
        setCurrentFragment();
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);//删除回退栈的所有fragment
    }

    /**
     * 设置当前操作的Fragment
     */
    private void setCurrentFragment() {

        if (fragmentsList!=null&&fragmentsList.size()>0){
            fragment=fragmentsList.get(fragmentsList.size()-1);
        }else{
            fragment=null;
        }

        if (fragment != null) {
            LogUtil.logI(TAG, "current fragment:" + fragment.toString());
        }else{
            LogUtil.logI(TAG, "点击了tab,加载新的一轮");
        }
    }

    /**
     * 获取当前的Fragment
     */
    public BaseFragment getFragment() {
        return fragment;
    }
}
