/*
 * Shows one order fetched from the server by its id and lets staff ship, close, return, pay for it
 * and print a receipt, depending on the order's status. onCreate reads the id and binds the
 * printer service, and onStart queries the order. Each successful server reply stores the new
 * order state and reruns initTitle and initView, which rebuild the title action, the list adapter,
 * the pay-type popup and the pay button from that state. Payment runs through a cash dialog, a
 * barcode scan returned in onActivityResult, or a balance password dialog. mGpService stays null
 * until the service connection reports, and it is read only when printing.
 */
package me.obroria.wumiapp.Shop;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;

import java.lang.reflect.Field;
import java.util.Vector;

import me.obroria.wumiapp.Adapter.OrderInfoAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.PayInfo;
import me.obroria.wumiapp.Custom.PrinterAbout;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.Popup.SingleSelectionPopup;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.BarpayResult;
import me.obroria.wumiapp.Result.OrderResult;
import me.obroria.wumiapp.ZXing.CaptureActivity;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.OrderDetail;
import me.obroria.wumiapp.entity.Result;

/**
 * Views that depend on the order are built only after a reply has arrived, because both init
 * methods read mOrderResult.
 */
public class OrderActivity extends HideKeyActivity
{
    private OrderInfoAdapter mAdapter;
    private ListView mListView;
    /**
     * Latest order reply. It is null until the first successful query, which is why initTitle
     * hides the right action in that case and why initView must not run before a reply.
     */
    private OrderResult mOrderResult;
    /**
     * Read from the OrderId extra; it is 0 when the extra is missing, and it is sent unchanged in
     * every request.
     */
    private Long mOrderId;
    private SingleSelectionPopup mPayTypePopup;
    /**
     * Printer binder, assigned and cleared only by PrinterServiceConnection; it is still null if
     * printing is tried before the bind completes.
     */
    private GpService mGpService = null;
    private PrinterServiceConnection conn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_order);
        initTitle();
        // The id must be read before any request, since getOrder and the pay calls all put it in
        // their parameters.
        mOrderId = getIntent().getLongExtra("OrderId",0);
        // Binding starts here, once per activity instance; onDestroy releases it through the same
        // conn.
        connection();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Querying in onStart rather than onCreate refreshes the order each time the screen
        // becomes visible again, for example after returning from DeliveringActivity.
        getOrder();
    }

    private void initTitle()
    {
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        //title left
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        //title center
        ((TextView) include.findViewById(R.id.center_tag)).setText("订单详情");
        //title right
        final TextView tvRight = (TextView) include.findViewById(R.id.right_tag);
        tvRight.setVisibility(View.VISIBLE);
        // The right action is chosen from the order status. DELIVERING shows 发货, PAYING shows 关闭,
        // SUCCESS shows 退货, APPLY_RETURN shows 确认, and any other status or a missing order hides
        // it.
        if (mOrderResult == null)
        {
            tvRight.setVisibility(View.GONE);
        }
        else if (mOrderResult.datas.order.getStatus().equals(Order.OrderStatus.DELIVERING.getValue()))
        {
            tvRight.setText("发货");
        }
        else if (mOrderResult.datas.order.getStatus().equals(Order.OrderStatus.PAYING.getValue()))
        {
            tvRight.setText("关闭");
        }
        else if (mOrderResult.datas.order.getStatus().equals(Order.OrderStatus.SUCCESS.getValue()))
        {
            tvRight.setText("退货");
        }
        else if (mOrderResult.datas.order.getStatus().equals(Order.OrderStatus.APPLY_RETURN.getValue()))
        {
            tvRight.setText("确认");
        }
        else
        {
            tvRight.setVisibility(View.GONE);
        }
        // The handler dispatches on the label text set above, so the strings here must stay
        // identical to those in the status branches.
        tvRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shipping opens DeliveringActivity with the same id; the refreshed state is
                // fetched by onStart when this screen returns.
                if (tvRight.getText().toString().equals("发货"))
                {
                    Intent intent = new Intent(OrderActivity.this, DeliveringActivity.class);
                    intent.putExtra("OrderId",mOrderId);
                    startActivity(intent);
                }
                else if (tvRight.getText().toString().equals("关闭"))
                {
                    new AlertDialog.Builder(OrderActivity.this)
                            .setMessage("是否关闭订单?")
                            .setPositiveButton("是",new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    closeOrder();
                                }
                            })
                            .setNegativeButton("否", null)
                            .create().show();
                }
                else if (tvRight.getText().toString().equals("退货") || tvRight.getText().toString().equals("确认"))
                {
                    new AlertDialog.Builder(OrderActivity.this)
                            .setMessage("是否确认退货?")
                            .setPositiveButton("是",new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    returnOrder();
                                }
                            })
                            .setNegativeButton("否", null)
                            .create().show();
                }
            }
        });
    }

    /**
     * Runs after every successful reply. It creates a new popup and a new adapter from the current
     * mOrderResult each time, then rewires the list and pay-button listeners.
     */
    private void initView()
    {
        //支付方式选择
        String[] sItem = new String[]{"现金支付", "支付宝支付", "余额支付"};
        mPayTypePopup = new SingleSelectionPopup(this, sItem);
        mPayTypePopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPayTypePopup.setOnItemClickListener(new SingleSelectionPopup.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Positions follow the order of sItem: 0 is cash, 1 is the scanned-barcode
                // payment, and anything else is member balance.
                if (position == 0)
                {
                    mOrderResult.datas.order.setPayType(PayInfo.PayType.CASH.getValue());
                }
                else if (position == 1)
                {
                    mOrderResult.datas.order.setPayType(PayInfo.PayType.ALIPAY_BAR.getValue());
                }
                else
                {
                    mOrderResult.datas.order.setPayType(PayInfo.PayType.MEMBER_SAVING.getValue());
                }
                // The choice is only stored on the local order and redrawn; nothing is sent until
                // the pay button is pressed.
                mAdapter.setOrder(mOrderResult);
                mAdapter.notifyDataSetChanged();
            }
        });
        //中间部分
        mListView = (ListView) findViewById(R.id.orderInfo);
        // The adapter receives the whole reply object; the popup handler later passes the same
        // object again before notifying.
        mAdapter = new OrderInfoAdapter(this, mOrderResult);
        mListView.setAdapter(mAdapter);
        // The arrow on row 2 opens the same pay-type popup as the row itself.
        mAdapter.setOnItemClickListener(new OrderInfoAdapter.OnImageClickListener()
        {
            @Override
            public void onImageClick(View view, int position)
            {
                mPayTypePopup.showBottom();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Row 2 changes the pay type only while the order is PAYING, so later states
                // cannot reopen the choice from the row.
                if (position == 2)
                {
                    if (mOrderResult.datas.order.getStatus().equals(Order.OrderStatus.PAYING.getValue()))
                    {
                        mPayTypePopup.showBottom();
                    }
                }
                // Row 6 offers to print, using the order's actual paid amount as the receipt
                // total.
                if (position == 6)
                {
                    Printer(mOrderResult.datas.order.getActualPay().toString());
                }
            }
        });
        //底部部分
        if (!mOrderResult.datas.order.getStatus().equals(Order.OrderStatus.PAYING.getValue()))
        {
            ((RelativeLayout) findViewById(R.id.layout_pay)).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.actualPay)).setText("实付款：¥" + StringUtil.formatMoney(mOrderResult.datas.order.getShouldPay()));
        // The pay button dispatches on the stored pay type. Null asks the user to choose first,
        // cash and barcode have their own branches, and every other value falls through to balance
        // payment.
        findViewById(R.id.calculate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOrderResult.datas.order.getPayType() == null)
                {
                    Result.ShowMessage(OrderActivity.this, "请选择合适的付款方式");
                }
                else if (mOrderResult.datas.order.getPayType().equals(PayInfo.PayType.CASH.getValue()))
                {
                    cashPay();
                }
                else if (mOrderResult.datas.order.getPayType().equals(PayInfo.PayType.ALIPAY_BAR.getValue()))
                {
                    alipayPay();
                }
                else
                {
                    balancePay();
                }
            }
        });
    }

    /**
     * 现金支付
     */
    private void cashPay()
    {
        // A bare EditText serves as the amount field; its background is removed so it sits flush
        // inside the dialog.
        final EditText edit = new EditText(this);
        edit.setHint(R.string.hint_pay_cash);
        edit.setBackground(null);
        new AlertDialog.Builder(this)
                .setTitle("应付款：" + StringUtil.formatMoney(mOrderResult.datas.order.getShouldPay()))
                .setView(edit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String str = edit.getText().toString();
                        // Input that StringUtil.isMoney rejects stops here with a message, and no
                        // request is sent.
                        if (!StringUtil.isMoney(str))
                        {
                            Result.ShowMessage(OrderActivity.this, "消费金额不规范");
                        }
                        else
                        {
                            // The amount is parsed and concatenated back, so an input of "12" is
                            // sent as money=12.0 and "12.50" as money=12.5.
                            String sLParam = "orderId=" + String.valueOf(mOrderId)
                                    + "&shopId=" + GlobalVariable.getShopId()
                                    + "&money=" + Double.parseDouble(str);
                            System.out.println("订单现金付款:" +
                                    GlobalVariable.getUrlAddress() + "pay/cash.json?" +
                                    sLParam);
                            GetPosUtil.getJsonString(OrderActivity.this,
                                    "pay/cash",
                                    sLParam,
                                    new GetPosUtil.CallBack()
                                    {
                                        @Override
                                        public void callBack(String sJson)
                                        {
                                            // An empty reply string is treated as no connection
                                            // and shows the offline warning instead of parsing.
                                            if (!sJson.isEmpty())
                                            {
                                                Gson gson = new Gson();
                                                OrderResult orderResult = gson.fromJson(sJson, OrderResult.class);
                                                if (orderResult.isSucceed(OrderActivity.this))
                                                {
                                                    // The reply replaces the whole order state, so the
                                                    // title and views are rebuilt to match the new
                                                    // status.
                                                    mOrderResult = orderResult;
                                                    initTitle();
                                                    initView();
                                                    Result.ShowMessage(OrderActivity.this, "付款成功");
                                                    // After a successful cash payment the print prompt
                                                    // is shown with the amount actually paid as reported
                                                    // by the server.
                                                    Printer(mOrderResult.datas.order.getActualPay().toString());
                                                }
                                            }
                                            else
                                            {
                                                Result.ShowMessage(OrderActivity.this, R.string.warning_offline);
                                            }
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }

    /**
     * 支付宝支付
     */
    private void alipayPay()
    {
        Intent intent = new Intent(OrderActivity.this, CaptureActivity.class);
        // Request code 0 is the value onActivityResult checks to recognise the scan result.
        startActivityForResult(intent, 0);
    }

    /**
     * 余额支付
     */
    private void balancePay()
    {
        // The password layout is inflated without a parent because the dialog supplies the
        // container.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_password, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setBackground(null);
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String str = edit.getText().toString();
                        // the password is kept out of the log line
                        String sLogParam = "orderId=" + String.valueOf(mOrderId)
                                + "&shopId=" + GlobalVariable.getShopId();
                        // The entered text is sent as authCode with no local validation; the
                        // server's reply decides success.
                        String sLParam = sLogParam
                                + "&authCode=" + str;
                        System.out.println("订单余额付款:" +
                                GlobalVariable.getUrlAddress() + "pay/saving.json?" +
                                sLogParam);
                        GetPosUtil.getJsonString(OrderActivity.this,
                                "pay/saving",
                                sLParam,
                                new GetPosUtil.CallBack()
                                {
                                    @Override
                                    public void callBack(String sJson)
                                    {
                                        if (!sJson.isEmpty())
                                        {
                                            Gson gson = new Gson();
                                            OrderResult orderResult = gson.fromJson(sJson, OrderResult.class);
                                            if (orderResult.isSucceed(OrderActivity.this))
                                            {
                                                mOrderResult = orderResult;
                                                initTitle();
                                                initView();
                                                // Unlike cash payment, no success toast is shown
                                                // here; the print prompt follows directly.
                                                Printer(mOrderResult.datas.order.getActualPay().toString());
                                            }
                                        }
                                        else
                                        {
                                            Result.ShowMessage(OrderActivity.this, R.string.warning_offline);
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }

    /**
     * 更新订单信息
     */
    private void getOrder()
    {
        // Only the order id is sent; the reply carries the full order, including details and
        // status.
        String sLParam = "orderId=" + mOrderId;
        System.out.println("获取订单信息:" +
                GlobalVariable.getUrlAddress() + "order/query.json?" + sLParam);
        // The progress dialog is shown before the request and closed first thing in the callback,
        // on both the empty and the non-empty path.
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, "order/query", sLParam, new GetPosUtil.CallBack()
        {
            @Override
            public void callBack(String sJson)
            {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty())
                {
                    Gson gson = new Gson();
                    OrderResult orderResult = gson.fromJson(sJson, OrderResult.class);
                    if (orderResult.isSucceed(OrderActivity.this))
                    {
                        // Storing the reply before the two init calls matters, because both read
                        // mOrderResult.
                        mOrderResult = orderResult;
                        initTitle();
                        initView();
                    }
                }
                else
                {
                    Result.ShowMessage(OrderActivity.this, R.string.warning_offline);
                }
            }
        });
    }

    /**
     * 关闭订单
     */
    private void closeOrder()
    {
        // Closing follows the same request, dialog and rebuild pattern as getOrder, so the new
        // status drives the title action afterwards.
        String sLParam = "orderId=" + mOrderId;
        System.out.println("关闭订单:" +
                GlobalVariable.getUrlAddress() + "order/close.json?" + sLParam);
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, "order/close", sLParam, new GetPosUtil.CallBack()
        {
            @Override
            public void callBack(String sJson)
            {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty())
                {
                    Gson gson = new Gson();
                    OrderResult orderResult = gson.fromJson(sJson, OrderResult.class);
                    if (orderResult.isSucceed(OrderActivity.this))
                    {
                        mOrderResult = orderResult;
                        initTitle();
                        initView();
                    }
                }
                else
                {
                    Result.ShowMessage(OrderActivity.this, R.string.warning_offline);
                }
            }
        });
    }

    /**
     * 申请退掉订单
     */
    private void returnOrder()
    {
        // The return request also carries the current user id as actionUserId, taken from
        // GlobalVariable.
        String sLParam = "orderId=" + mOrderId + "&actionUserId=" + GlobalVariable.getUserId();
        System.out.println("申请退掉订单:" +
                GlobalVariable.getUrlAddress() + "order/return.json?" + sLParam);
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, "order/return", sLParam, new GetPosUtil.CallBack()
        {
            @Override
            public void callBack(String sJson)
            {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty())
                {
                    Gson gson = new Gson();
                    OrderResult orderResult = gson.fromJson(sJson, OrderResult.class);
                    if (orderResult.isSucceed(OrderActivity.this))
                    {
                        mOrderResult = orderResult;
                        initTitle();
                        initView();
                    }
                }
                else
                {
                    Result.ShowMessage(OrderActivity.this, R.string.warning_offline);
                }
            }
        });
    }

    /**
     * 扫描支付宝条码
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param intent      扫描的字符串
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only a result with request code 0 and result code 0 is handled; anything else is
        // ignored.
        if (requestCode == 0 && resultCode == 0)
        {
            // A missing intent or missing extras ends the handling quietly, without sending a
            // payment.
            Bundle data = intent != null ? intent.getExtras() : null;
            if (data != null)
            {
                String sCode = data.getString("Code");
                System.out.println(sCode);
                // The scanned string from the Code extra is sent as authCode together with the
                // order and shop ids.
                String sLParam = "orderId=" + mOrderId
                        + "&authCode=" + sCode
                        + "&shopId=" + GlobalVariable.getShopId();
                System.out.println("扫描支付宝:" +
                        GlobalVariable.getUrlAddress() + "pay/barpay.json?" +
                        sLParam);
                GetPosUtil.buildDialog(this);
                GetPosUtil.getJsonString(this, "pay/barpay", sLParam, new GetPosUtil.CallBack()
                {
                    @Override
                    public void callBack(String sJson)
                    {
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty())
                        {
                            Gson gson = new Gson();
                            BarpayResult barpayResult = gson.fromJson(sJson, BarpayResult.class);
                            if (barpayResult.isSucceed(OrderActivity.this))
                            {
                                // Only the order inside the existing reply is replaced, so the
                                // rest of mOrderResult from the earlier query stays as it was.
                                mOrderResult.datas.order = barpayResult.datas.order;
                                initTitle();
                                initView();
                            }
                        }
                        else
                        {
                            Result.ShowMessage(OrderActivity.this, R.string.warning_offline);
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks whether to print a receipt. The dialog's own mShowing flag is changed by reflection so
     * that it stays open when the printer is not ready and closes otherwise.
     */
    private void Printer(final String money)
    {
        new AlertDialog.Builder(this)
                .setTitle("是否打印小票")
                .setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // getPrinterStatus receives the current binder, which can still be null if
                        // the service has not connected yet.
                        if (PrinterAbout.getPrinterStatus(OrderActivity.this,mGpService))
                        {
                            try
                            {
                                sendReceipt(money);
                                // mShowing is read from the superclass of the dialog's class.
                                // Setting it to true lets the dismissal that follows a button
                                // press close the dialog after the receipt is sent.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                // Clearing mShowing makes the automatic dismissal after the click
                                // see the dialog as already hidden, so the prompt remains on
                                // screen and the user can retry.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, false);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNeutralButton("否", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // The 否 button resets the flag to true, so a dialog kept open by a
                            // failed print attempt can still be closed.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                .create().show();
    }

    private void connection()
    {
        conn = new PrinterServiceConnection();
        // The service is bound explicitly, as MainActivity starts it. mGpService is set only when
        // onServiceConnected fires.
        Intent intent = new Intent(this, GpPrintService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 发送小票
     */
    void sendReceipt(String money)
    {
        // Builds the ESC receipt in order: three feed lines, a centred company heading, then
        // left-aligned shop line, item table, paid amount and time, then a centred thank-you and
        // eight feed lines.
        EscCommand esc = new EscCommand();
        esc.addPrintAndFeedLines((byte) 3);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        // The heading uses font A with two of the mode flags switched on; the next call sets every
        // flag back to OFF for the body.
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
        esc.addText(GlobalVariable.getCompanyName() + "\n");
        esc.addPrintAndLineFeed();
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);

        esc.addPrintAndLineFeed();

        esc.addText("店铺：" + GlobalVariable.getShopName() + "\n");
        esc.addText("------------------------------\n");
        esc.addText("商品编号   数量   单价\n");
        // Each order detail prints one line with the goods id, count and unit price, separated by
        // fixed runs of spaces rather than padded columns.
        for (int i = 0; i < mOrderResult.datas.order.getOrderDetails().size(); i++)
        {
            OrderDetail orderDetail = mOrderResult.datas.order.getOrderDetails().get(i);
            esc.addText(orderDetail.getGoods().getId()
                    + "         " + orderDetail.getCount()
                    + "     " + orderDetail.getGoods().getPrice() + "\n");
        }
        esc.addText("------------------------------\n");
        esc.addText("实付款：" + money + "\n");
        esc.addText("时间：" + mOrderResult.datas.order.getUpdateDateStr() + "\n");
        esc.addText("------------------------------\n");
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addText("谢谢惠顾!!!\n");
        esc.addPrintAndFeedLines((byte) 8);
        Vector<Byte> datas = esc.getCommand(); //发送数据
        // The command comes back as a Vector of boxed Bytes, so it is unboxed into a primitive
        // array before encoding.
        Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
        byte[] bytes = new byte[Bytes.length];
        for (int i = 0; i < Bytes.length; i++)
        {
            bytes[i] = Bytes[i].byteValue();
        }
        // The service call takes a string, so the raw command bytes are passed as Base64 text.
        String str = Base64.encodeToString(bytes, Base64.DEFAULT);
        int rel;
        try
        {
            // This throws a NullPointerException if the service has not connected; only
            // RemoteException is caught here, but Printer's catch-all around the call logs other
            // exceptions.
            rel = mGpService.sendEscCommand(0, str);
            // The returned int is used as an index into the ERROR_CODE values, and any code other
            // than SUCCESS is shown as a toast with its error text.
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
            if (r != GpCom.ERROR_CODE.SUCCESS)
            {
                Toast.makeText(OrderActivity.this, GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // conn is set in onCreate, so this check only matters if onDestroy runs without onCreate
        // having reached connection.
        if (conn != null)
        {
            unbindService(conn);
        }
    }

    /**
     * Inner class, so it writes the activity's mGpService directly.
     */
    class PrinterServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the binder on disconnect means later print attempts pass null to the status
            // check.
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the raw binder in the AIDL proxy used by sendReceipt and by the printer status
            // check.
            mGpService = GpService.Stub.asInterface(service);
        }
    }
}
