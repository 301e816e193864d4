/*
 * Hosts the signed-in screens: a content area swapped between fragments, a sliding menu behind it,
 * JPush tagging, the request user agent and a printer service start. onCreate runs in a fixed
 * order. It adds HomeFragment and MenuFragment and sizes the menu. It then loads the stored
 * profile into GlobalVariable and derives JPush tags and GetPosUtil.AGENT from it, routes any
 * notification extras, and starts the print service. Menu picks come back through onItemSelected,
 * and logging out clears the "UserInfo" preferences that LoginActivity checks.
 */
package me.obroria.wumiapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.HashSet;
import java.util.Set;

import me.obroria.wumiapp.Company.NewsListFragment;
import me.obroria.wumiapp.Company.NotifyListActivity;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.MD5;
import me.obroria.wumiapp.Fragment.HomeFragment;
import me.obroria.wumiapp.Fragment.MenuFragment;

public class MainActivity extends SlidingFragmentActivity implements MenuFragment.Callbacks{
    /**
     * Holds the printer interface between onServiceConnected and onServiceDisconnected, and is
     * null otherwise.
     */
    private GpService mGpService = null;
    private PrinterServiceConnection conn = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content);
        // 初始化JPush
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //设置初始页
        getFragmentManager().beginTransaction().add(R.id.fragment_content, new HomeFragment()).commit();
        //设置整个Menu
        setBehindContentView(R.layout.fragment_menu);
        // The menu sits behind the content; with touch mode NONE set next, swiping over the
        // content never opens it, and it moves only through getSlidingMenu().toggle().
        getFragmentManager().beginTransaction().replace(R.id.fragment_menu, new MenuFragment()).commit();
        //设置滑动模式
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        //获取窗口的宽度和高度
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        //单例模式保存宽度和高度
        GlobalVariable.setWidthAndHeight(outMetrics.widthPixels,outMetrics.heightPixels);
        // The menu covers 80% of the screen width; a 1080 px wide screen gives an 864 px menu.
        double menuWidth = (double)outMetrics.widthPixels * 0.8; // 80%
        getSlidingMenu().setBehindWidth((int)menuWidth);
        //获取userAgent
        getGlobalVariableInfo();
        //跳转到指定view
        skipView();
        //启动打印机服务
        startService();
        //创建打印机服务连接
        connection();

    }
    /*
    判断发出通知intent 跳转
    */
    private void skipView(){
        // Extras are present when MessReceiver forwards the bundle of an opened notification.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            String type = bundle.getString(JPushInterface.EXTRA_EXTRA);
            if(type != null){
                System.out.println(type);
                // A plain substring test on the extras text; when it holds both "News" and
                // "Message", both the news list and NotifyListActivity open.
                if(-1 != type.indexOf("News")){
                    // Replaces the HomeFragment added in onCreate with the news list.
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment_content,NewsListFragment.newInstance(false)).commit();
                }
            if(-1 != type.indexOf("Message")){
                Intent intent = new Intent(this, NotifyListActivity.class);
                startActivity(intent);
            }
            }
        }
    }
   /*
    生成agent
     */
    private void getOs(String tag){
        // Collects the eight user-agent fields; tag is the comma-joined tag list built by
        // getGlobalVariableInfo.
        String ModelName = android.os.Build.MODEL;
        String osName = "Android";
        String osVer  = android.os.Build.VERSION.RELEASE;
        String clientName = "Weixiao";
        String clientVer = getAppVersionName();
        String sClientId = JPushInterface.getRegistrationID(this);
        // A missing JPush registration id becomes an empty field, so the ';'-separated layout
        // keeps all eight slots.
        if(sClientId == null){
            sClientId = "";
        }
        String sAlias ="";
        String sTag = tag;

        System.out.println(clientName + ";" + clientVer + ";" + ModelName + ";" + osName + ";" + osVer + ";" + sClientId + ";" + sAlias + ";" + sTag);
        // Stored statically on GetPosUtil, replacing any earlier value.
        GetPosUtil.AGENT = generateUserAgent(clientName, clientVer, ModelName, osName, osVer, sClientId, sAlias, sTag);
        System.out.println("+++++++++++++++++++++++"+GetPosUtil.AGENT);
    }
    //初始化该记录的值
    private void getGlobalVariableInfo(){
        Set<String> tags = new HashSet<String>();
        // This first call runs while tags is still empty.
        JPushInterface.setTags(this, tags, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> registeredTags) {
                System.out.println("标签" + registeredTags);
            }
        });
        SharedPreferences preferences = HomeActivity.setGlobalVariable(this);//获取单例信息，同HomeActivity（通知在新进程里打开本界面时只有它）
        GlobalVariable.setCompanyName(preferences.getString("company_name",null));
        // Tags are a one- or two-letter prefix plus an id; a user 5 in company 2 who is also
        // member 9 gets U5, C2 and M9, and sTags "U5,C2,M9".
        tags.add("U" + GlobalVariable.getUserId());//user id
        String sTags = "U" + GlobalVariable.getUserId() + ",";
        if(GlobalVariable.getIsCompanyUser()){
            tags.add("C" + GlobalVariable.getCompanyId());//company id
            sTags = sTags + "C" + GlobalVariable.getCompanyId() + ",";
        }
        if(GlobalVariable.getIsShopUser()){
            // Shop users get both a company-shop tag and a shop tag, with ids read from
            // GlobalVariable.
            tags.add("CS" + GlobalVariable.getCompanyId());//company shop id
            tags.add("S" + GlobalVariable.getShopId());//shop id
            sTags = sTags + "CS" + GlobalVariable.getCompanyId() + ",";
            sTags = sTags + "S" + GlobalVariable.getShopId() + ",";
        }
        if(GlobalVariable.getIsMemberUser()){
            tags.add("M" + GlobalVariable.getMemberId());//member id
            sTags = sTags + "M" + GlobalVariable.getMemberId() + ",";
        }
        // Drops the trailing comma; sTags always holds at least the user tag, so it is never empty
        // here.
        sTags = sTags.substring(0,sTags.length()-1);
        JPushInterface.setTags(this, tags, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> registeredTags) {
                System.out.println("标签" + registeredTags);
            }
        });
        getOs(sTags);
    }
    /**
     * Returns the installed version name, or "" when it is missing or empty, or when the package
     * lookup throws.
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {}
        return versionName;
    }
    /**
     * Appends each field followed by ';', then prefixes the first six characters of the MD5 of
     * that text plus a fixed salt, giving
     * "<check>;<name>;<ver>;<device>;<os>;<osVer>;<clientId>;<alias>;<tags>;".
     */
    public String generateUserAgent(String clientName, String clientVer, String device, String osName, String osVer, String clientId, String alias, String tags) {
        StringBuffer sb = new StringBuffer();
        sb.append(clientName).append(";");
        sb.append(clientVer).append(";");
        sb.append(device).append(";");
        sb.append(osName).append(";");
        sb.append(osVer).append(";");
        sb.append(clientId).append(";");
        sb.append(alias).append(";");
        sb.append(tags).append(";");

        String pwd = "USER_AGENT_SALT";
        String check = MD5.getMD5(sb.toString() + pwd).substring(0, 6);
        return check + ";" + sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
    @Override
    public void onItemSelected(String sItem) {
        //关闭界面
        if("安全退出".equals(sItem))
        {
            // The confirmation dialog opens, and the code below still looks the item up in the
            // menu map.
            exit();
        }
        MenuFragment fragment = (MenuFragment)getFragmentManager().findFragmentById(R.id.fragment_menu);
        // MenuFragment.mMap maps menu labels to fragment instances; a label without an entry
        // changes nothing.
        Fragment newFragment = fragment.mMap.get(sItem);
        if(newFragment != null){
            // No back-stack entry is added, so back presses are handled by onBackPressed instead.
            getFragmentManager().beginTransaction().replace(R.id.fragment_content, newFragment).commit();
            getSlidingMenu().toggle();
        }
    }
    public void exit(){
        new AlertDialog.Builder(this).setMessage("确定退出?").setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Clears every key in "UserInfo", including sessionId, so LoginActivity.checkLogin
                // returns false afterwards.
                editor.clear().commit();    //清空登录信息
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                // CLEAR_TOP finishes the activities above an existing HomeActivity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);  //跳转到HomeActivity 清除栈
                finish();   //退出本界面
            }
        }).setNegativeButton("取消", null).create().show();
    }

    /**
     * Does the same clearing as exit, but without confirmation, and goes straight to
     * LoginActivity.
     */
    public void backLoginActivity(){
        SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().commit();
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    //点击手机返回键时
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_content);
        // Back from home closes this activity; from any other content it first returns to a fresh
        // HomeFragment.
        if(fragment instanceof HomeFragment){
            finish();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.fragment_content, new HomeFragment()).commit();
        }
    }
    private void startService(){
        Intent intent = new Intent(this,GpPrintService.class);
        startService(intent);
        try{
            // Blocks the calling thread, here the UI thread from onCreate, for one second after
            // requesting the start.
            Thread.sleep(1000);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }
    private void connection(){
        // Only creates the connection object; mGpService stays null until a bind that uses conn
        // completes.
        conn = new PrinterServiceConnection();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    class PrinterServiceConnection implements ServiceConnection{
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGpService = null;

        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy used for printer calls.
            mGpService = GpService.Stub.asInterface(service);

        }
    }
    //点击EditText以外区域时隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a touch is checked, and the event is always passed on to super
        // afterwards.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if(isShouldHideInput(v,ev)){
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    private boolean isShouldHideInput(View v,MotionEvent event){
        if(v != null && v instanceof EditText){
            // getLocationInWindow gives window coordinates, matching getX/getY as seen in this
            // dispatchTouchEvent. An EditText at (40,200) sized 600x100 keeps the keyboard for a
            // touch at (50,250) and hides it for (50,350). A touch exactly on an edge counts as
            // outside.
            int[] l = {0,0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left+v.getWidth();
            if(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom){
                return false;
            }else{
                return  true;
            }
        }
        // When the focus is not an EditText, or nothing has focus, the keyboard is never hidden.
        return false;
    }

    private void hideSoftInput(IBinder token){
        // A view not attached to a window has no token, and nothing is hidden then.
        if(token != null){
            InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
