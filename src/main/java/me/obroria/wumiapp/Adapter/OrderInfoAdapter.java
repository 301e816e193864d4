/*
 * Shows one order as a single list made of two row kinds. First come seven fixed key/value header
 * rows built from OrderResult: id, status, payment type, buyer name, buyer balance, creation time
 * and a print row. After them comes one goods row per OrderDetail. getItemViewType splits rows at
 * POS, and getView inflates and recycles a separate holder for each kind. Header image taps go to
 * an OnImageClickListener set by the caller. setOrder rebuilds the header rows from a new result;
 * goods images load through Volley's NetworkImageView from fileBaseUrl plus each goods picture
 * path.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.BitmapCache;
import me.obroria.wumiapp.Custom.PayInfo;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Custom.WumiApplication;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.OrderResult;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.OrderDetail;

/**
 * 我的订单里面适配器
 *
 */
public class OrderInfoAdapter extends BaseAdapter {
    /**
     * Must equal the number of distinct values getItemViewType returns, so ListView keeps one
     * recycle pool per layout.
     */
    private final int TYPE_COUNT = 2;// item的2种布局
    private final int TYPE_TEXT = 0;// 文本Item布局
    private final int TYPE_BUTTON = 1;// 商品item布局
    /**
     * Must equal the number of header rows added in the constructor and setOrder (seven). If the
     * two drift apart, goods indices and header lookups shift.
     */
    private final int POS = 7;// 商品item位置
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Overwritten at the start of each getView call and only read within that call.
     */
    private int currentType;
    private Bitmap mBmpIcon;
    private OnImageClickListener onImageClickListener;
    /**
     * Each entry is a two-element array: the label text at index 0 and its value at index 1.
     */
    private List<String[]> mInfoDatas = new ArrayList<String[]>();
    /**
     * Supplies both the header values and the goods rows, so getCount and getItem read it on every
     * call.
     */
    private OrderResult mOrderResult;

    public OrderInfoAdapter(Context context, OrderResult orderResult) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mOrderResult = orderResult;
        // 增加一个表头
        mInfoDatas.add(new String[]{"订单编号：", orderResult.datas.order.getId().toString()});// 0
        mInfoDatas.add(new String[]{"订单状态：", orderResult.datas.order.getOrderStatus().getDesc()});// 1
        mInfoDatas.add(new String[]{"付款方式：", PayInfo.PayType.getDescByValue(orderResult.datas.order.getPayType())});// 2
        mInfoDatas.add(new String[]{"买家昵称：", orderResult.datas.order.getMemberName()});// 3
        mInfoDatas.add(new String[]{"买家余额：", StringUtil.formatMoney(orderResult.datas.member.getBalance())});// 4
        mInfoDatas.add(new String[]{"成交时间：", orderResult.datas.order.getCreateDateStr()});// 5
        // The print row has an empty value; getView gives its key red text by checking index 6.
        mInfoDatas.add(new String[]{"打印订单", ""});// 6

    }

    /**
     * 设置图片点击事件
     *
     * @param listener
     */
    public void setOnItemClickListener(OnImageClickListener listener) {
        // Must be set before any header image is tapped, because the click handler calls it
        // directly.
        this.onImageClickListener = listener;
    }

    /**
     * Takes the order and rebuilds the header rows in the same order as the constructor. This
     * method does not redraw the list, so notifyDataSetChanged has to follow.
     */
    public void setOrder(OrderResult orderResult) {
        this.mOrderResult = orderResult;
        // Clearing first keeps the header count at seven. Without it, the rows would be appended,
        // giving 14 header entries while POS stays 7.
        this.mInfoDatas.clear();
        mInfoDatas.add(new String[]{"订单编号：", orderResult.datas.order.getId().toString()});// 0
        mInfoDatas.add(new String[]{"订单状态：", orderResult.datas.order.getOrderStatus().getDesc()});// 1
        mInfoDatas.add(new String[]{"付款方式：", PayInfo.PayType.getDescByValue(orderResult.datas.order.getPayType())});// 2
        mInfoDatas.add(new String[]{"买家昵称：", orderResult.datas.order.getMemberName()});// 3
        mInfoDatas.add(new String[]{"买家余额：", StringUtil.formatMoney(orderResult.datas.member.getBalance())});// 4
        mInfoDatas.add(new String[]{"成交时间：", orderResult.datas.order.getCreateDateStr()});// 5
        mInfoDatas.add(new String[]{"打印订单", ""});// 6
    }

    @Override
    public int getCount() {
        // Example: with 3 order details this gives 7 + 3 = 10 rows, and positions 7 to 9 are
        // goods.
        return mInfoDatas.size() + mOrderResult.datas.order.getOrderDetails().size();
    }

    @Override
    public Object getItem(int position) {
        // Goods positions are shifted back by POS; position 8 maps to detail index 1.
        return position < POS ? mInfoDatas.get(position) : mOrderResult.datas.order
                .getOrderDetails().get(position - POS);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // 2 布局
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 6 use the key/value layout; every later position uses the goods layout.
        return position < POS ? TYPE_TEXT : TYPE_BUTTON;
    }

    /**
     * 继承中的方法
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        currentType = getItemViewType(position);// 获取布局类型
        // Each layout has its own holder class. ListView only hands back a convertView of the same
        // view type, so the tag cast matches.
        if (currentType == TYPE_TEXT) {
            HeaderHolder hodlerHeader;
            // 1 性能的优化
            if (convertView == null) {
/*
			 * 1 缓存的布局 2 根据布局填充成 view
			 */
                convertView = mInflater.inflate(R.layout.item_order_infot,
                        parent, false);
			/*
			 * 3 把view 中布局的控件都是通过 findviewById
			 */
                hodlerHeader = new HeaderHolder();
                hodlerHeader.tvKey =
                        (TextView) convertView.findViewById(R.id.key);
                hodlerHeader.tvValue =
                        (TextView) convertView.findViewById(R.id.value);
                hodlerHeader.image = (ImageView) convertView
                        .findViewById(R.id.image);
			/*
			 * 4 把view 对象 设置 tag 里面
			 */
                convertView.setTag(hodlerHeader);

            } else {
                // 2 重新去值
			/*
			 * 1 先去把对象 get 出来 相当于 new HeaderHolder 2 获取其子孩子
			 */
                hodlerHeader = (HeaderHolder) convertView.getTag();

            }
            // 设置控件数据
            final String[] sItem = mInfoDatas.get(position);
            hodlerHeader.tvKey.setText(sItem[0]);
            hodlerHeader.tvValue.setText(sItem[1]);
            // Index 6 is the print row; every other header row resets to black so recycled views
            // drop the red colour.
            if (position == 6) {
                hodlerHeader.tvKey.setTextColor(Color.rgb(200, 0, 0));
            } else {
                hodlerHeader.tvKey.setTextColor(Color.rgb(0, 0, 0));
            }
            // Rebound on each call so the callback receives the row's current position.
            hodlerHeader.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onImageClickListener.onImageClick(v, position);
                }
            });
            // The icon is hidden first, then shown only on the payment row. Any header view reused
            // from that row loses the icon elsewhere.
            hodlerHeader.image.setVisibility(View.GONE);

            if (position == 2) {
                // Only while the order's status equals the PAYING value does the payment row get a
                // visible, clickable icon. Hidden images cannot be tapped, so the listener only
                // fires from position 2.
                if (mOrderResult.datas.order.getStatus().equals(
                        Order.OrderStatus.PAYING.getValue())) {
                    hodlerHeader.image.setVisibility(View.VISIBLE);
                    hodlerHeader.image.setImageResource(R.mipmap.right_item);
                    hodlerHeader.image.setScaleType(ImageView.ScaleType.CENTER);
                }
            }

        } else {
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
            // The goods index is the row position minus the seven header rows.
            OrderDetail bean = mOrderResult.datas.order.getOrderDetails().get(position - POS);
            hodlerGoods.textGoodsCode.setText("商品编号：" + bean.getGoods().getId());// 商品编号
            hodlerGoods.textGoodsName.setText(bean.getGoods().getTitle());// 商品名称
            // The price is formatted by StringUtil.formatMoney and prefixed with a currency sign.
            hodlerGoods.textGoodsMoney.setText("¥" + StringUtil.formatMoney(bean.getGoods().getPrice()));// 商品金额
            hodlerGoods.textGoodsCount.setText("x" + bean.getCount());// 商品数量
            // Called on every bind so a recycled goods row always requests the current item's
            // picture.
            getImage(hodlerGoods.ivIcon, bean.getGoods().getPicUrl());

        }
        return convertView;

    }


    /**
     * 网络获取图片
     *
     * @param lparam
     */
    private void getImage(NetworkImageView v, String lparam) {
        // The base URL and picture path are joined with no separator added, so they must fit
        // together as given.
        String sWParam = mOrderResult.datas.fileBaseUrl + lparam;
        System.out.println("图标地址:" + sWParam);
        // Each call builds its own ImageLoader with a new BitmapCache, sharing only the
        // application's request queue.
        ImageLoader imageLoader = new ImageLoader(WumiApplication.getHttpQueue(),
                new BitmapCache());
        // Volley shows the default image while the request is pending and the error image if it
        // fails.
        v.setDefaultImageResId(R.mipmap.ic_launcher);
        v.setErrorImageResId(R.mipmap.ic_launcher);
        // Setting the URL replaces whatever request the recycled view was showing.
        v.setImageUrl(sWParam, imageLoader);
    }

    /**
     * Receives the tapped image view and its adapter position.
     */
    public interface OnImageClickListener {
        /**
         * 图片点击事件
         *
         * @param view
         * @param position
         */
        void onImageClick(View view, int position);
    }

    /**
     * 内部类
     */
    private class HeaderHolder {
        private TextView tvKey;// 键信息
        private TextView tvValue;// 值信息
        /**
         * Hidden on every header row except the payment row, and only there while the order is
         * awaiting payment.
         */
        private ImageView image;// 照片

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
