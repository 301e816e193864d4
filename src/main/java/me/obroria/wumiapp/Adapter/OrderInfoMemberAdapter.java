/*
 * Lists only the goods of one order, one row per OrderDetail, using the same item_order_goods
 * layout and binding as the goods rows of OrderInfoAdapter. There are no header rows, so each
 * adapter position maps directly to a detail index. Rows are recycled through a GoodsHolder kept
 * in the view tag. Each row's picture is loaded by getImage through Volley from the result's
 * fileBaseUrl plus the goods picture path.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.BitmapCache;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Custom.WumiApplication;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.OrderResult;
import me.obroria.wumiapp.entity.OrderDetail;

/**
 * 我的订单里面适配器
 *
 */
public class OrderInfoMemberAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String[]> mInfoDatas = new ArrayList<String[]>();
    private OrderResult mOrderResult;


    /**
     * The context is used only to obtain the inflater. The order result is kept by reference, so
     * changes to its details need notifyDataSetChanged.
     */
    public OrderInfoMemberAdapter(Context context, OrderResult orderResult) {
        mInflater = LayoutInflater.from(context);
        this.mOrderResult = orderResult;

    }


    @Override
    public int getCount() {
        // An order with no details produces an empty list.
        return mOrderResult.datas.order.getOrderDetails().size();
    }

    @Override
    public Object getItem(int position) {
        return mOrderResult.datas.order.getOrderDetails().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 继承中的方法
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused only when ListView passes one back. A single layout is used, so the tag
        // always holds a GoodsHolder.
        GoodsHolder hodlerGoods;
        // 1 性能的优化
        if (convertView == null) {
/*
		 * 1 缓存的布局 2 根据布局填充成 view
		 */
            convertView = mInflater.inflate(R.layout.item_order_goods,
                    parent, false);
			/*
			 * 3 把view 中布局的控件都是通过 findviewById
			 */
            hodlerGoods = new GoodsHolder();
            hodlerGoods.textGoodsCode = (TextView) convertView
                    .findViewById(R.id.goodsCode);
            hodlerGoods.textGoodsName = (TextView) convertView
                    .findViewById(R.id.goodsName);
            hodlerGoods.textGoodsMoney = (TextView) convertView
                    .findViewById(R.id.goodsMoney);
            hodlerGoods.textGoodsCount = (TextView) convertView
                    .findViewById(R.id.goodsCount);
            hodlerGoods.ivIcon = (NetworkImageView) convertView
                    .findViewById(R.id.icon);
			/*
			 * 4 把view 对象 设置 tag 里面
			 */
            convertView.setTag(hodlerGoods);

        } else {
            // 2 重新去值
			/*
			 * 1 先去把对象 get 出来 相当于 new GoodsHolder 2 获取其子孩子
			 */
            hodlerGoods = (GoodsHolder) convertView.getTag();

        }
        // No offset is needed here; the position is the detail index.
        OrderDetail bean = mOrderResult.datas.order.getOrderDetails().get(position);
        hodlerGoods.textGoodsCode.setText("商品编号：" + bean.getGoods().getId());// 商品编号
        hodlerGoods.textGoodsName.setText(bean.getGoods().getTitle());// 商品名称
        // Formatted through StringUtil.formatMoney and shown with a currency sign prefix.
        hodlerGoods.textGoodsMoney.setText("¥" + StringUtil.formatMoney(bean.getGoods().getPrice()));// 商品金额
        hodlerGoods.textGoodsCount.setText("x" + bean.getCount());// 商品数量
        // Requested on every bind, so a reused row switches to the current item's picture.
        getImage(hodlerGoods.ivIcon, bean.getGoods().getPicUrl());


        return convertView;

    }


    /**
     * 网络获取图片
     *
     * @param lparam
     */
    private void getImage(NetworkImageView v, String lparam) {
        // Plain concatenation; the base URL and picture path must join correctly as given.
        String sWParam = mOrderResult.datas.fileBaseUrl + lparam;
        System.out.println("图标地址:" + sWParam);
        // A new ImageLoader and BitmapCache are built per call, over the application's shared
        // request queue.
        ImageLoader imageLoader = new ImageLoader(WumiApplication.getHttpQueue(),
                new BitmapCache());
        // The launcher icon shows while loading and again if the request fails.
        v.setDefaultImageResId(R.mipmap.ic_launcher);
        v.setErrorImageResId(R.mipmap.ic_launcher);
        v.setImageUrl(sWParam, imageLoader);
    }


    /**
     * 内部类
     */
    private class GoodsHolder {
        private NetworkImageView ivIcon;// 商品图片
        private TextView textGoodsCode;// 商品编号
        private TextView textGoodsName;// 商品名称
        private TextView textGoodsMoney;// 商品金额
        private TextView textGoodsCount;// 商品数量

    }

}
