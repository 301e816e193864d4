/*
 * Shows the home screen for the saved user and opens MainActivity, the member and shop screens,
 * and UserInfoActivity. setGlobalVariable copies the saved login data from the UserInfo
 * preferences into GlobalVariable and returns the preferences. This activity keeps those
 * preferences to draw the user's name and avatar. The title bar is built once in onCreate, while
 * initView runs on each onStart so the name and avatar are reread whenever the screen becomes
 * visible again.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.obroria.wumiapp.Company.CreateActivity;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Member.MemberHomeActivity;

public class HomeActivity extends Activity {

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mPreferences = setGlobalVariable(this);

        initTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners and user details are rebuilt on every start, so a preference change made while
        // this screen was hidden shows on return.
        initView();
    }

    //初始化全局变量（MainActivity 也调用它）
    public static SharedPreferences setGlobalVariable(Context context){
        //获取SharedPreferences对象。MODE_PRIVATE：数据仅本应用可读写。
        SharedPreferences mPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        //用户信息数据
        GlobalVariable.setUserId(mPreferences.getLong("user_id", 0));
        // Missing keys fall back to 0, null or false, so an empty preferences file leaves every
        // flag false and every id at 0.
        GlobalVariable.setCompanyId(mPreferences.getLong("company_id", 0));
        GlobalVariable.setSessionId(mPreferences.getString("sessionId", null));

        // The shop lists are cleared first, so repeated calls rebuild them instead of appending
        // duplicates.
        GlobalVariable.getShopIdList().clear();
        GlobalVariable.getShopNameList().clear();

        // Shops are stored as indexed key pairs. With shop_count 2, entries are read from shop_id0
        // and shop_name0, then from shop_id1 and shop_name1.
        int iShopSize = mPreferences.getInt("shop_count", 0);
        for (int i = 0; i < iShopSize; i++){
            GlobalVariable.setShopMap(mPreferences.getLong("shop_id" + i, 0)
                    , mPreferences.getString("shop_name" + i, null));
        }
        GlobalVariable.setIsCompanyUser(mPreferences.getBoolean("IsCompanyUser", false));
        GlobalVariable.setIsShopUser(mPreferences.getBoolean("IsShopUser", false));
        GlobalVariable.setIsMemberUser(mPreferences.getBoolean("IsMemberUser", false));

        //业务数据
        GlobalVariable.setCompanyType(mPreferences.getInt("company_type", 0));
        return mPreferences;
    }

    //初始化标题栏
    private void initTitle() {
        RelativeLayout inTitle = findViewById(R.id.include);
        View left = inTitle.findViewById(R.id.left_tag);
        //如果是公司用户或者是店铺用户，进入业务系统
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVariable.getIsShopUser() || GlobalVariable.getIsCompanyUser()) {
                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    // A user with neither flag gets a dialog whose positive button opens
                    // CreateActivity and whose negative button just closes the dialog.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this);
                    dialog.setMessage("\n你不是店员或店主!\n");
                    dialog.setPositiveButton("我要开店", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, CreateActivity.class);
                            startActivity(intent);
                        }
                    });
                    dialog.setNegativeButton("取消", null);
                    dialog.create().show();
                }
            }
        });

        TextView center = inTitle.findViewById(R.id.center_tag);
        center.setText("首页");

        ImageView right = inTitle.findViewById(R.id.right_tag);
        right.setImageResource(R.mipmap.home_system);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, UserInfoActivity.class);
                startActivity(intent);
            }
        });

    }

    //初始化布局页面
    private void initView() {
        ImageView imageSex = findViewById(R.id.user_image);

        findViewById(R.id.image_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, MemberHomeActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.image_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, me.obroria.wumiapp.Store.StoreActivity.class);
                startActivity(intent);
            }
        });

        //判断用户性别
        if (mPreferences.getInt("user_sex", 0) == 1){
            imageSex.setImageResource(R.mipmap.boy);
        }else {
            imageSex.setImageResource(R.mipmap.girl);
        }
        TextView userName = findViewById(R.id.user_name);
        // The empty default keeps the name blank when no nickname is saved.
        userName.setText(mPreferences.getString("user_nickName", ""));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent that arrives with FLAG_ACTIVITY_CLEAR_TOP finishes this instance instead of
        // showing it again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }
}
