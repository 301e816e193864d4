/*
 * Binds shopping cart entries to rows showing a goods-code checkbox, title, formatted price, a
 * quantity counter and a product image loaded over the network. A tap on the checkbox or the
 * counter writes the new state into that row's ShoppingCart bean. It then tags the tapped view
 * with the row position and forwards the event to a listener the caller has set. The image URL is
 * the base from setUrl followed by the goods picture path, so setUrl has to be called before rows
 * are bound. Both listener setters have to be called before the user can tap a row.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.BitmapCache;
import me.obroria.wumiapp.Custom.CountingView;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Custom.WumiApplication;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.ShoppingCart;

public class ShoppingCartAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<ShoppingCart> mShoppingCartList = new ArrayList<ShoppingCart>();
    private List<Integer> mPos = new ArrayList<Integer>();
    private String mUrl;
    private OnClickListener mOnClickListener;
    private OnCountingClickListener mOnCountingClickListener;
    public ShoppingCartAdapter(Context context, List<ShoppingCart> shoppingCartList) {
        this.mInflater = LayoutInflater.from(context);
        this.mShoppingCartList = shoppingCartList;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public void setOnCountingClickListener(OnCountingClickListener onCountingClickListener) {
        this.mOnCountingClickListener = onCountingClickListener;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public int getCount() {
        return mShoppingCartList.size();
    }

    @Override
    public Object getItem(int position) {
        return mShoppingCartList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHodler hodler;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_shopping_cart,
                    parent, false);
            hodler = new ViewHodler();
            hodler.mGoodsCode = (CheckBox) convertView
                    .findViewById(R.id.goodsCode);
            hodler.mGoodsName = (TextView) convertView
                    .findViewById(R.id.goodsName);
            hodler.mGoodsMoney = (TextView) convertView
                    .findViewById(R.id.goodsMoney);
            hodler.mCountingView = (CountingView) convertView
                    .findViewById(R.id.count);
            hodler.mIvIcon = (NetworkImageView) convertView
                    .findViewById(R.id.icon);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }

        final ShoppingCart bean = mShoppingCartList.get(position);
        // The label joins the template id and the goods id with a hyphen; template 12 and id 345
        // give "12-345" after the prefix.
        hodler.mGoodsCode.setText("商品编号："+bean.getGoods().getGoodsTemplateId()+"-"+bean.getGoods().getId());
        hodler.mGoodsName.setText(bean.getGoods().getTitle());
        hodler.mGoodsMoney.setText("¥"+StringUtil.formatMoney(bean.getGoods().getPrice()));
        hodler.mCountingView.setCount(bean.getAmount());
        getImage(hodler.mIvIcon, bean.getGoods().getPicUrl());
        final CheckBox cb= hodler.mGoodsCode;
        // The checked state comes from the bean because a recycled checkbox would otherwise show
        // the previous row's tick.
        cb.setChecked(bean.isChecked());
        hodler.mGoodsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position goes on the view's tag before the callback runs, so the receiver
                // can tell which row was tapped from the view it is handed.
                cb.setTag(position);
                // A CheckBox has already toggled when its click listener runs, so isChecked here
                // is the new state.
                bean.setChecked(cb.isChecked());
                mOnClickListener.onclick(v);
            }
        });

        final CountingView ct= hodler.mCountingView;
        // The row's bean takes the counter's new amount, so a redraw shows it; the caller sends the
        // change to the server.
        hodler.mCountingView.setOnClickListener(new CountingView.OnClickListener() {
            @Override
            public void onClick(View view, boolean isAdd) {
                bean.setAmount(ct.getCount());
                // As with the checkbox, the tag carries the row position for the receiving
                // listener.
                ct.setTag(position);
                mOnCountingClickListener.onCountingclick(view, isAdd);
            }
        });
        return convertView;
    }

    /**
     * The URL is made by plain concatenation; for example, a base ending in "/" and a path
     * "img/a.png" give ".../img/a.png".
     */
    private void getImage(NetworkImageView v, String lparam){
        String sWParam = mUrl+lparam;

        // Each bind builds its own ImageLoader on the application-wide request queue.
        ImageLoader imageLoader = new ImageLoader(WumiApplication.getHttpQueue(), new BitmapCache());
        // The launcher icon serves both while the image loads and when loading fails.
        v.setDefaultImageResId(R.mipmap.ic_launcher);
        v.setErrorImageResId(R.mipmap.ic_launcher);
        //设置图片控件将要加载的url地址、默认图片、加载失败的图片、以及imageloader缓存类的对象。
        v.setImageUrl(sWParam, imageLoader);
    }

    private class ViewHodler{
        private CheckBox mGoodsCode;
        private TextView mGoodsName;
        private TextView mGoodsMoney;
        private CountingView mCountingView;
        private NetworkImageView mIvIcon;
    }

    /**
     * Receives counter taps; isAdd tells whether the count went up or down, and the view's tag
     * holds the row position.
     */
    public interface OnCountingClickListener {
        void onCountingclick(View view, boolean isAdd);
    }

    /**
     * Receives checkbox taps; the bean's checked flag is already updated, and the view's tag holds
     * the row position.
     */
    public interface OnClickListener {
        void onclick(View view);
    }
}
