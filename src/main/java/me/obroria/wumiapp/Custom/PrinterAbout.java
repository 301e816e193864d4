/*
 * Stores one static printer service and checks whether the printer is ready. A status of zero
 * means ready. Otherwise the first set bit among 1, 2, 4 and 8 is turned into a message that
 * Result.ShowMessage shows.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.os.RemoteException;

import com.gprinter.aidl.GpService;

import me.obroria.wumiapp.entity.Result;

public class PrinterAbout {
    private static GpService mGpService = null;

    /**设置 已连接打印机的 gpService。
     */
    public static void setGpService(GpService gpService) {
        mGpService = gpService;
    }

    /**获得 已连接打印机 gpService。
     */
    public static GpService getGpService() {
        return mGpService;
    }

    //查询打印机状态
    public static boolean getPrinterStatus(Context context, GpService gpService) {
        boolean isque = false;
        try {
            int status = gpService.queryPrinterStatus(0, 500);
            String str = new String();

            // 0 表示正常，其余按位表示各类错误
            if (status == 0) {
                isque = true;
            } else {
                // The bits are tested in order and only the first match is reported, so status 6
                // shows the paper message. If none of these four bits is set, an empty message is
                // shown.
                if ((byte) (status & 1) > 0) {
                    str = "未连接上打印机";
                } else if ((byte) (status & 2) > 0) {
                    str = "打印机缺纸";
                } else if ((byte) (status & 4) > 0) {
                    str = "打印机开盖";
                } else if ((byte) (status & 8) > 0) {
                    str = "打印机出错";
                }
                Result.ShowMessage(context, str);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isque;
    }
}
