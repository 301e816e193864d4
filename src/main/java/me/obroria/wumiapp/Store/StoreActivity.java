/*
 * Hosts a three-page store screen: a CustomViewPager whose pages come from a list of fragments,
 * and three icon views that act as a tab bar. Clicking an icon moves the pager to that icon's page
 * index. The activity is registered as the pager's page-change listener, so after each selection
 * it swaps all three icon images to show which page is current. The fragment list is filled in
 * InitViewPager before the adapter is attached, and the adapter reads it by index, so page order
 * and icon indexes both depend on the order of the adds.
 */
package me.obroria.wumiapp.Store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.CustomViewPager;
import me.obroria.wumiapp.R;

public class StoreActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
    /**
     * ViewPager组件
     */
    private CustomViewPager mViewPager;

    /**
     * Fragment集合
     */
    private List<Fragment> mTabs = new ArrayList<Fragment>();

    /**
     * 标签页图标
     */
    private ImageView mImageHome;
    private ImageView mImageCategory;
    private ImageView mImageShoppingCart;
    private PopupWindow mLeftMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //加载布局
        this.setContentView(R.layout.store_activity);

        //实例化ViewPager组件和初始化
        InitViewPager();

        //实例化PopupWindow
        View userView = getLayoutInflater().inflate(R.layout.item_userinfo, null);
        // PopupWindow takes width and height in pixels, so 280 by 360 covers less of the screen on
        // denser displays; the view is inflated with a null parent, so layout_ attributes on its
        // XML root are not applied.
        mLeftMenu = new PopupWindow(userView, 280, 360);

        // These lookups find the icons only because setContentView already ran above; called
        // earlier, findViewById would return null.
        mImageHome = (ImageView)findViewById(R.id.home);
        mImageHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0);
            }
        });

        mImageCategory = (ImageView)findViewById(R.id.category);
        mImageCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(1);
            }
        });

        mImageShoppingCart = (ImageView)findViewById(R.id.shoppingcart);
        mImageShoppingCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(2);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The pager calls this for swipes and also when setCurrentItem in an icon handler changes the
     * page. Each branch sets all three icons, so the old selection is cleared: for position 1,
     * category gets its 2 image while home and shopping cart get their 1 images. Positions outside
     * 0 to 2 leave the icons unchanged.
     */
    @Override
    public void onPageSelected(int position) {

        if (position == 0)
        {
            mImageHome.setImageResource(R.mipmap.store_pager_home2);
            mImageCategory.setImageResource(R.mipmap.store_pager_ategory1);
            mImageShoppingCart.setImageResource(R.mipmap.store_pager_shoppingcart1);
        }
        if (1 == position)
        {
            mImageHome.setImageResource(R.mipmap.store_pager_home1);
            mImageCategory.setImageResource(R.mipmap.store_pager_ategory2);
            mImageShoppingCart.setImageResource(R.mipmap.store_pager_shoppingcart1);
        }
        if (2 == position)
        {
            mImageHome.setImageResource(R.mipmap.store_pager_home1);
            mImageCategory.setImageResource(R.mipmap.store_pager_ategory1);
            mImageShoppingCart.setImageResource(R.mipmap.store_pager_shoppingcart2);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 初始化ViewPager组件
     */
    private void InitViewPager()
    {
        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // The order of adds sets each page index. StoreHome is page 0, StoreCategory is page 1 and
        // StoreShoppingCart is page 2, the indexes the icon click handlers pass to setCurrentItem.
        mTabs.add(new StoreHome());
        mTabs.add(new StoreCategory());
        mTabs.add(new StoreShoppingCart());
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        // Registers this activity, so onPageSelected runs on every page change, whether it comes
        // from a swipe or from an icon click.
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * ViewPager适配器
     */
    public class MyPagerAdapter extends FragmentPagerAdapter
    {
        public MyPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls getItem only when it has no fragment stored for that
         * position, then keeps the result in the FragmentManager. Here it hands back the instance
         * already built in mTabs, so position must be below mTabs.size(), or List.get throws
         * IndexOutOfBoundsException.
         */
        @Override
        public Fragment getItem(int position)
        {
            return mTabs.get(position);
        }

        /**
         * The page count follows the list, so adding a fourth fragment in InitViewPager adds a
         * page without changing the adapter.
         */
        @Override
        public int getCount()
        {
            return mTabs.size();
        }
    }



}
