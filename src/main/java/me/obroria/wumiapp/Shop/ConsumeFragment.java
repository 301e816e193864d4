/*
 * Runs the shop checkout screen. A mobile number search loads a member from the server and shows
 * their details and balance. The cashier then charges an amount in one of three modes, each posted
 * to shop/consume. Lookup and payment share the fragment's fields: sSearch keeps the last searched
 * number so a successful payment can reload the member and refresh the balance, and pay reads the
 * member from mMemberResult. After a recorded payment a dialog offers a receipt, which is built as
 * printer commands and sent through a print service bound when the view is created and unbound on
 * destroy.
 */
package me.obroria.wumiapp.Shop;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.PrinterAbout;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Fragment.HomeFragment;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.RegisterActivity;
import me.obroria.wumiapp.Result.MemberResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Result;

public class ConsumeFragment extends Fragment {
    private View mView;
    private TextView mTextBalance;
    /**
     * Latest lookup reply; setView shows its member and pay takes the member id from it.
     */
    private MemberResult mMemberResult;
    private EditText mEditSearch, mEditPayMoney, mEditPayPassWord, mEditReceipt;
    private Result mResult;
    /**
     * Pay mode sent as the type parameter: 0 from btn_pay, 1 from btn_apay after its password
     * dialog, 2 from btn_pos. Each button sets it before calling pay, and the reply handler reads
     * it again.
     */
    private int mType;
    /**
     * Last non-empty search text; the success branch of pay searches it again to refresh the
     * member.
     */
    private String sSearch;
    /**
     * Printer service proxy. It stays null until the binding connects and becomes null again when
     * the binding drops, so Printer checks it before printing.
     */
    private GpService mGpService = null;
    private PrinterServiceConnection conn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shop_consum, container, false);
        initTitle();
        initView();
        connection();
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        clearView();
        mEditSearch.setText("");
        mView.findViewById(R.id.layout_code).setVisibility(View.GONE);
    }

    /**
     * Sets up the shared title bar: the left tag toggles MainActivity's menu and the right tag is
     * hidden.
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggle();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("购物结算");
        ((ImageView) include.findViewById(R.id.right_tag)).setVisibility(View.GONE);
    }

    /**
     * Wires the search button and the three pay buttons. The receipt number field is shown and
     * sent only when the company type is 2; for other types pay gets null as the ticket number.
     */
    private void initView() {
        if (2 == GlobalVariable.getCompanyType()) {
            mView.findViewById(R.id.receipt).setVisibility(View.VISIBLE);
        }
        //出现搜索提示
        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        final Button btnSearch = (Button) searchLayout.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sSearch = mEditSearch.getText().toString();
                // An empty search does nothing. A new search clears the amount so it is not left
                // in place for a different member.
                if (sSearch != null && !sSearch.isEmpty()) {
                    mEditPayMoney.setText("");
                    getMemberInfo(sSearch);
                }
            }
        });
        mEditPayMoney = (EditText) mView.findViewById(R.id.num);
        mEditPayPassWord = (EditText) mView.findViewById(R.id.pay_password);
        mEditReceipt = (EditText) mView.findViewById(R.id.receipt_num);
        mView.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mType = 0;
                String sPayMoney = mEditPayMoney.getText().toString();
                String sPayPassWord = mEditPayPassWord.getText().toString();
                String stickerNo = mEditReceipt.getText().toString();
                // The amount must pass StringUtil.isMoney before any request is made. The field
                // password is passed along, but pay adds an auth code only in mode 1.
                if (!StringUtil.isMoney(sPayMoney)) {
                    Result.ShowMessage(getActivity(), "消费金额不规范");
                } else {
                    if (2 == GlobalVariable.getCompanyType()) {
                        pay(sPayMoney, sPayPassWord, stickerNo);
                    } else {
                        pay(sPayMoney, sPayPassWord, null);
                    }
                }
            }
        });
        mView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mType = 2;
                String sPayMoney = mEditPayMoney.getText().toString();
                String sPayPassWord = mEditPayPassWord.getText().toString();
                String stickerNo = mEditReceipt.getText().toString();
                if (!StringUtil.isMoney(sPayMoney)) {
                    Result.ShowMessage(getActivity(), "消费金额不规范");
                } else {
                    if (2 == GlobalVariable.getCompanyType()) {
                        pay(sPayMoney, sPayPassWord, stickerNo);
                    } else {
                        pay(sPayMoney, sPayPassWord, null);
                    }
                }
            }
        });
        mView.findViewById(R.id.btn_apay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each click inflates a fresh password layout. The amount is read and checked
                // before the dialog opens, so the title shows the amount that will be charged.
                final View passwordView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_password, null);
                final EditText edit = (EditText) passwordView.findViewById(R.id.edit);
                final String sPayMoney = mEditPayMoney.getText().toString();
                if (!StringUtil.isMoney(sPayMoney)) {
                    Result.ShowMessage(getActivity(), "消费金额不规范");
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle("消费金额：" + sPayMoney + "元")
                            .setView(passwordView).setPositiveButton("支付", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            String sPassWord = edit.getText().toString();
                            mType = 1;
                            // The dialog's own password is sent, not the pay_password field, and
                            // mType is set to 1 so pay adds it as the auth code.
                            pay(sPayMoney, sPassWord, 2 == GlobalVariable.getCompanyType() ? mEditReceipt.getText().toString() : null);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves checkout and puts HomeFragment in the content area
                            // on the back stack. The dialog is not cancelable, so one of its two
                            // buttons must be pressed.
                            getFragmentManager().beginTransaction().addToBackStack(null).replace(
                                    R.id.fragment_content, new HomeFragment()).commit();
                        }
                    }).setCancelable(false).create().show();
                }
            }
        });
    }

    private void setView() {
        // A search with no match shows a message and hides the info and pay layouts of an earlier
        // member, since there is no member to charge now.
        if (mMemberResult.datas.member == null) {
            Result.ShowMessage(getActivity(), "会员不存在");
            mView.findViewById(R.id.include_no_search).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.info).setVisibility(View.GONE);
            mView.findViewById(R.id.pay_layout).setVisibility(View.GONE);
        } else {
            //手机号页面
            ((TextView) mView.findViewById(R.id.mobile)).setText("手 机 号：" + mMemberResult.datas.member.getUser().getMobile());
            //姓名页面
            ((TextView) mView.findViewById(R.id.name)).setText("姓      名：" + mMemberResult.datas.member.getRealName());
            //性别页面
            ((TextView) mView.findViewById(R.id.sex)).setText("性      别：" + mMemberResult.datas.member.getUser().getSexStr());
            //创建时间页面
            ((TextView) mView.findViewById(R.id.createdate)).setText("创建时间：" + GlobalVariable.getDateForamt(mMemberResult.datas.member.getCreateDateStr()));
            //会员积分页面
            ((TextView) mView.findViewById(R.id.score)).setText("会员积分：" + String.format("%.0f", mMemberResult.datas.member.getScore()));
            //会员等级页面
            ((TextView) mView.findViewById(R.id.level)).setText("会员等级：" + mMemberResult.datas.member.getLevel());
            //会员金额页面
            mTextBalance = (TextView) mView.findViewById(R.id.balance);
            // The balance is shown with two decimals, for example 12.5 as 12.50, while the score
            // uses none. mTextBalance keeps a reference to this view.
            mTextBalance.setText("会员余额：" + String.format("%.2f", mMemberResult.datas.member.getBalance()));
            //出现Info和PAY,隐藏搜索提示
            mView.findViewById(R.id.include_no_search).setVisibility(View.GONE);
            LinearLayout InfoLayout = (LinearLayout) mView.findViewById(R.id.info);
            InfoLayout.setVisibility(View.VISIBLE);
            LinearLayout PayLayout = (LinearLayout) mView.findViewById(R.id.pay_layout);
            PayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the path member/find/companyId/mobile; the logged URL adds .json to show the full
     * address. The wait dialog opens before the request, and the callback closes it first,
     * whatever the reply.
     */
    private void getMemberInfo(String mobile) {
        final String sWParam = "member/find/" + GlobalVariable.getCompanyId() + "/" + mobile;
        System.out.println("通过手机号获取会员信息:" + GlobalVariable.getUrlAddress() + sWParam + ".json");
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), sWParam, "", new GetPosUtil.CallBack() {
            public void callBack(final String sJson) {
                GetPosUtil.cancelDialog();
                // An empty reply is treated as offline.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mMemberResult = gson.fromJson(sJson, MemberResult.class);
                    if (mMemberResult.isSucceed(getActivity())) {
                        setView();
                    }
                    // The -99 check runs apart from isSucceed and opens registration whatever that
                    // call returned.
                    if (-99 == mMemberResult.getStatusCode()) {
                        Intent intent = new Intent(getActivity(), RegisterActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                }
            }
        });
    }

    /**
     * Posts the charge as a query string to shop/consume. It carries the shop, the member id from
     * the last lookup, the amount as entered, the mode and the encoded ticket number.
     */
    private void pay(String money, String authcode, String tickerNo) {
        StringBuilder sLParam = new StringBuilder("shopId=" + GlobalVariable.getShopId() + "&memberId="
                + mMemberResult.datas.member.getId() + "&amount=" + money + "&type=" + mType + "&tickNo="
                + (tickerNo == null ? null : StringUtil.encode(tickerNo)));
        // Logged before the auth code is appended so the password never reaches the log
        System.out.println("会员消费:" + GlobalVariable.getUrlAddress() + "shop/consume.json?" + sLParam);
        if (1 == mType) {
            sLParam.append("&authCode=" + StringUtil.encode(authcode));
        }
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), "shop/consume", sLParam.toString(), new GetPosUtil.CallBack() {
            public void callBack(final String sJson) {
                GetPosUtil.cancelDialog();
                // An empty reply is shown as the offline warning.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, ConsumeResult.class);
                    // On success the member is fetched again to refresh balance and score, the
                    // inputs are cleared, and the receipt dialog opens.
                    if (mResult.isSucceed(getActivity())) {
                        getMemberInfo(sSearch);
                        clearView();
                        // Offers the receipt of the consumption the server recorded.
                        Printer(((ConsumeResult) mResult).datas.consume);
                    } else {
                        // A failed mode 1 payment leaves for HomeFragment, as the password
                        // dialog's cancel button does; failures in the other modes stay on the
                        // screen.
                        if (1 == mType) {
                            getFragmentManager().beginTransaction().addToBackStack(null).replace(
                                    R.id.fragment_content, new HomeFragment()).commit();
                        }
                    }
                    // A -99 status sends the user back to login, whatever the success check
                    // returned.
                    if (-99 == mResult.getStatusCode()) {
                        ((MainActivity) getActivity()).backLoginActivity();
                    }
                } else {
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                }
            }
        });
    }

    /**
     * Clears only the three payment inputs, not the search, so sSearch stays available for the
     * refresh after paying.
     */
    private void clearView() {
        mEditPayMoney.setText("");
        mEditPayPassWord.setText("");
        mEditReceipt.setText("");
    }

    /**
     * Asks whether to print. The buttons change the dialog's private mShowing flag by reflection.
     * Setting it to false makes the dismiss that follows a button click skip the dialog, so it
     * stays up; setting it back to true lets it close.
     */
    private void Printer(final Consume consume) {
        new AlertDialog.Builder(getActivity()).setTitle("支付成功,是否打印小票").setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Prints only when the service is bound and PrinterAbout reports the printer
                // ready; otherwise the dialog stays open for another try.
                if (mGpService != null && PrinterAbout.getPrinterStatus(getActivity(), mGpService)) {
                    try {
                        sendReceipt(consume);
                        // Restores mShowing after sending, so a dialog kept open by an earlier
                        // failed try now closes.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Keep the dialog open while the printer (or its service) is unavailable
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).setNeutralButton("否", new DialogInterface.OnClickListener() {
            // Declining also restores the flag, so the dialog closes even after earlier failed
            // print attempts.
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialogInterface, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).create().show();
    }

    /**
     * Keeps mGpService in step with the binding: each connect replaces the proxy and each
     * disconnect clears it.
     */
    class PrinterServiceConnection implements ServiceConnection {
        public void onServiceDisconnected(ComponentName name) {
            mGpService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mGpService = GpService.Stub.asInterface(service);
        }

    }

    /**
     * Binds with BIND_AUTO_CREATE, which starts GpPrintService if needed. Binding is asynchronous,
     * so mGpService stays null until onServiceConnected runs.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(getActivity(), GpPrintService.class);
        getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE); // bindService
    }

    /**
     * Builds an ESC/POS receipt in this order: three feed lines, then the company name centered in
     * double height and width. Next come shop, member, amount and time, left-aligned between
     * dashed lines. It ends with a centered thanks and eight feed lines.
     */
    void sendReceipt(Consume consume) {
        EscCommand esc = new EscCommand();
        esc.addPrintAndFeedLines((byte) 3);

        // 设置打印居中
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        // 设置为倍高倍宽
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);

        // 打印文字
        esc.addText(GlobalVariable.getCompanyName() + "\n");

        esc.addPrintAndLineFeed();

        // 取消倍高倍宽
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.OFF);
        // 设置打印左对齐
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        esc.addPrintAndLineFeed();

        esc.addText("店铺：" + consume.getShopName() + "\n");
        esc.addText("会员：" + consume.getMemberName() + " " + consume.getMemberMobile() + "\n");
        esc.addText("------------------------------\n");
        esc.addText("消费金额：" + StringUtil.formatMoney(consume.getMoney()) + "\n");
        esc.addText("------------------------------\n");
        esc.addText("时间：" + consume.getCreateDateStr() + "\n");
        esc.addText("------------------------------\n");

        // 设置打印居中
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addText("谢谢惠顾!!!\n");

        // 打印并走纸
        esc.addPrintAndFeedLines((byte) 8);

        // The command list holds boxed Bytes. They are unboxed into a byte array and Base64
        // encoded because sendEscCommand takes a string.
        Vector<Byte> datas = esc.getCommand();
        Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
        byte[] bytes = new byte[Bytes.length];
        for (int i = 0; i < Bytes.length; i++) {
            bytes[i] = Bytes[i];
        }
        String str = Base64.encodeToString(bytes, Base64.DEFAULT);
        int rel;
        try {
            // Sends to printer 0. The int result is used as an index into ERROR_CODE, and any code
            // other than SUCCESS is shown as a toast.
            rel = mGpService.sendEscCommand(0, str);
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
            if (r != GpCom.ERROR_CODE.SUCCESS) {
                Toast.makeText(getActivity(),
                        GpCom.getErrorText(r), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (RemoteException e) {
            // A remote failure is only printed; the user sees no message.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the binding made in connection(); conn is set once onCreateView has run.
        if (conn != null) {
            getActivity().unbindService(conn); // unBindService
        }
    }

    /**
     * The reply of shop/consume: the recorded consumption.
     */
    private class ConsumeResult extends Result {
        /**
         * Mirrors the reply's datas object so Gson can fill datas.consume; pay casts mResult to
         * this class to reach it.
         */
        private Datas datas;

        private class Datas {
            private Consume consume;
        }
    }
}
