/*
 * Handles JPush broadcasts. Custom messages and received notifications are only logged. An opened
 * notification starts MainActivity with the notification's extras copied in, where skipView reads
 * EXTRA_EXTRA to choose a screen.
 */
package me.obroria.wumiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

public class MessReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context,Intent intent){
        //  收到推送消息时处理
        Bundle bundle = intent.getExtras();
        // Registration broadcasts are accepted and ignored.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())){
        }else if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())){
            System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        }else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
            System.out.println("收到了通知");
        }else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())){
            System.out.println("用户点击打开了通知");
            Intent it = new Intent(context, MainActivity.class);
            String type = bundle.getString(JPushInterface.EXTRA_EXTRA);
            System.out.println("传输来的" + type);
            it.putExtras(bundle);
            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
            // removes activities above an existing MainActivity in that task.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        }
    }
}
