/*
 * Lets staff enter a tracking number and carrier for one order and report it as shipped. onCreate
 * reads the order id from the launching intent. The title bar's right button collects both fields
 * and calls deliver, which posts them to order/deliver and closes the screen once the server
 * reports success.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;

public class DeliveringActivity extends Activity {

    private EditText mEdDeliverNo;
    private EditText mEdDeliverCompany;
    private Result mResult;
    /**
     * Order id from the "OrderId" extra; it is 0 when the extra is missing and is still sent as
     * is.
     */
    private Long mOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_deliver);
        mEdDeliverNo = (EditText) findViewById(R.id.deliverNo);
        mEdDeliverCompany = (EditText) findViewById(R.id.deliverCompany);
        mOrderId = getIntent().getLongExtra("OrderId",0);
        initTitle();
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("发货详情");
        TextView tvRight = (TextView) include.findViewById(R.id.right_tag);
        tvRight.setText("发货");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sDeliverNo = mEdDeliverNo.getText().toString();
                String sDeliverCompany = mEdDeliverCompany.getText().toString();
                // Both fields are sent as typed, empty ones included; no check happens before the
                // request.
                deliver(sDeliverNo, sDeliverCompany);
            }
        });
    }

    private void deliver(String deliverNo, String deliverCompany){
        // Both texts pass through StringUtil.encode before being joined into the query, while the
        // numeric id goes in unchanged.
        final String sLParam = "orderId=" + mOrderId
                + "&deliverNo=" + StringUtil.encode(deliverNo)
                + "&deliverCompany=" + StringUtil.encode(deliverCompany);
        System.out.println("申请发货:" + GlobalVariable.getUrlAddress()
                 + "order/deliver.json?" + sLParam);
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this,"order/deliver",sLParam,new GetPosUtil.CallBack(){
            @Override
            public void callBack(String sJson) {
                // The progress dialog started in deliver is closed before any outcome is handled.
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()){
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    // Only a success closes the activity; otherwise it stays open with the entered
                    // values for another try.
                    if (mResult.isSucceed(DeliveringActivity.this)) {
                        finish();
                    }
                } else {
                    // An empty reply is treated as a lost network connection.
                    Result.ShowMessage(DeliveringActivity.this,"请检查网络状态是否连接");
                }
            }
        });
    }
}
