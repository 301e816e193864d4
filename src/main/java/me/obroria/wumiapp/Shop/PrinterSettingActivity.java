/*
 * Lets the user pick Bluetooth or Wi-Fi printing, connect or disconnect a receipt printer through
 * a bound print service, and send a test page. onCreate registers a status receiver and binds the
 * service, then sets up the views and the "UserInfo" preferences. The service callback and the
 * receiver later read those fields to update the list selection and the connect button.
 * PrinterType (0 Bluetooth, 1 Wi-Fi), ipAddr and portNum are written after connect attempts and
 * read back to restore the screen. Every call to the service uses port 0.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;

import java.util.Set;
import java.util.Vector;

import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;

public class PrinterSettingActivity extends Activity {
    private Button mBtnConnect;
    private ListView listViewType;
    private EditText editIpAddr;
    private EditText editPortNum;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Bluetooth address of a paired device whose name contains "gprinter". It is set only in
     * onActivityResult and stays null until such a device is found.
     */
    private String bluetoothAddr;

    /**
     * Labels for the single-choice list. Index 0 is Bluetooth and index 1 is Wi-Fi, matching the
     * PrinterType values saved in preferences.
     */
    private String[] m_Value = new String[]{"蓝牙打印", "wifi打印"};

    /**
     * Reads the CONNECT_STATUS int extra from ACTION_CONNECT_STATUS broadcasts and keeps the
     * connect button's label in step with the printer state. A missing extra reads as 0 and is
     * handled as not connected. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONNECT_STATUS.equals(intent.getAction())) {
                int type = intent.getIntExtra(CONNECT_STATUS, 0);
                if (type == 2) {
                    // connecting
                    Result.ShowMessage(PrinterSettingActivity.this, "正在连接...");
                } else if (type == 0) {
                    // not connected
                    mBtnConnect.setText("连接");
                } else if (type == 5) {
                    // connected to a valid printer
                    mBtnConnect.setText("断开连接");
                } else if (type == 4) {
                    // connected device is not a Gprinter
                    System.out.println("Please use Gprinter!");
                }

            }
        }
    };

    /**
     * Only broadcasts with this action, carrying an int under this key, reach the button-label
     * logic in the receiver.
     */
    public static final String ACTION_CONNECT_STATUS = "action.connect.status";
    public static final String CONNECT_STATUS = "connect.status";


    // IGpService AIDL，定义数据类型为GpService Stub类
    private GpService mGpService = null;

    /**
     * Receives the print service binder. When the service already reports a connection, it
     * restores the saved type selection, the Wi-Fi fields and the disconnect label, so reopening
     * the screen shows the live state.
     */
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGpService = GpService.Stub.asInterface(service);
            // getConnectState is called only after mGpService has been assigned on the line above.
            if (getConnectState())
            {
                // The default of 0 selects Bluetooth when no type has been saved.
                int type = mPreferences.getInt("PrinterType",0);
                if (type == 0)
                {
                    listViewType.setItemChecked(0,true);
                    listViewType.setItemChecked(1,false);
            	}
                else if (type == 1)
                {
                    listViewType.setItemChecked(0,false);
                    listViewType.setItemChecked(1,true);
                    findViewById(R.id.wifi_layout).setVisibility(View.VISIBLE);
                    editIpAddr.setText(mPreferences.getString("ipAddr",null));
                    editPortNum.setText(mPreferences.getString("portNum",null));
            	}
                mBtnConnect.setText("断开连接");
            }
        }
    }

    /**
     * Kept so that onDestroy can unbind the same connection object.
     */
    private PrinterServiceConnection conn = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_printer_setting);
        initTitle();

        // The receiver and the bind are set up first, but their callbacks arrive later on the main
        // thread. By then initType has set mPreferences, listViewType and mBtnConnect, which those
        // callbacks use.
        registerBroadcast();
        connection();
        initType();
    }

    /**
     * BIND_AUTO_CREATE starts the print service if it is not already running. The binder arrives
     * asynchronously in PrinterServiceConnection.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        //绑定打印服务GpPrintService
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }


    private void initTitle() {
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("打印设置");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECT_STATUS);
        registerReceiver(PrinterStatusBroadcastReceiver, filter);
    }

    private void initType() {
        // These "UserInfo" preferences hold PrinterType, ipAddr and portNum for this screen.
        mPreferences =  this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
        listViewType = (ListView) findViewById(R.id.type);
        editIpAddr = (EditText) findViewById(R.id.ipAddr);
        editPortNum = (EditText) findViewById(R.id.portNum);
        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_checked, m_Value);
        listViewType.setAdapter(adapter);
        // In single-choice mode, getCheckedItemPosition returns the picked type, or
        // INVALID_POSITION (-1) when nothing is picked; onConnectClick reports -1 as no method
        // chosen.
        listViewType.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking Bluetooth opens the system Bluetooth settings. Request code 1 routes the
                // return to onActivityResult, which looks up the printer address.
                if (position == 0) {
                    findViewById(R.id.wifi_layout).setVisibility(View.GONE);
                    //配置连接
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                } else {
                    findViewById(R.id.wifi_layout).setVisibility(View.VISIBLE);
                    // Only ipAddr is checked because ipAddr and portNum are saved together in
                    // connectOrDisConnectToDevice.
                    if (!mPreferences.contains("ipAddr")) {
                        editIpAddr.setText(getString(R.string.default_ip_address));
                        editPortNum.setText(getString(R.string.default_port_number));
                    } else {
                        editIpAddr.setText(mPreferences.getString("ipAddr", null));
                        editPortNum.setText(mPreferences.getString("portNum", null));
                    }
                }
            }
        });
    }

    /**
     * The same button connects or disconnects, depending on the current state. Port type 4 is
     * Bluetooth and 3 is Wi-Fi. PrinterType is written right after the attempt so
     * onServiceConnected can restore the selection. A connected Bluetooth printer is closed even
     * when this screen has not picked up its address.
     */
    public void onConnectClick(View v) {
        if (mGpService == null) {
            Result.ShowMessage(PrinterSettingActivity.this, "打印服务未连接");
            return;
        }
        if (listViewType.getCheckedItemPosition() == 0) {
            // Bluetooth needs either a known address to open a port or an existing connection to
            // close.
            if (!StringUtil.isEmpty(bluetoothAddr) || getConnectState()) {
                connectOrDisConnectToDevice(4, "", "", bluetoothAddr);
                // PrinterType is saved whether the attempt opened the port, failed, or closed it.
                mEditor.putInt("PrinterType",0).commit();
            } else {
                Result.ShowMessage(PrinterSettingActivity.this, "请用蓝牙连接设备");
            }

        } else if (listViewType.getCheckedItemPosition() == 1) {
            String sIpAddr = ((TextView) findViewById(R.id.ipAddr)).getText().toString();
            String sPortNum = ((TextView) findViewById(R.id.portNum)).getText().toString();
            if (StringUtil.isEmpty(sIpAddr) || StringUtil.isEmpty(sPortNum)) {
                Result.ShowMessage(PrinterSettingActivity.this, "请输入设备的ip地址及端口号");
            } else {
                connectOrDisConnectToDevice(3, sIpAddr, sPortNum, "");
                mEditor.putInt("PrinterType",1).commit();
            }
        } else {
            Result.ShowMessage(PrinterSettingActivity.this, "请选择适合的打印方式");
        }
    }


    public void onTestClick(View v) {
        if (mGpService == null) {
            Result.ShowMessage(PrinterSettingActivity.this, "打印服务未连接");
            return;
        }
        // Builds a short ESC/POS page: 3 feed lines, centred text in font A with the listed mode
        // flags, then 8 feed lines.
        EscCommand esc = new EscCommand();
        esc.addPrintAndFeedLines((byte) 3);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON,
                EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
        esc.addText("如果你看到这张打印纸，证明设备已连接成功并能正确打印\n");

        esc.addPrintAndFeedLines((byte) 8);

        // esc.getCommand returns a Vector<Byte>. The loop unboxes it into a byte[] so it can be
        // Base64-encoded, because sendEscCommand takes the bytes as a Base64 string.
        Vector<Byte> datas = esc.getCommand();
        Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
        byte[] bytes = new byte[Bytes.length];
        for (int i = 0; i < Bytes.length; i++) {
            bytes[i] = Bytes[i];
        }
        String str = Base64.encodeToString(bytes, Base64.DEFAULT);
        try {
            int rel = mGpService.sendEscCommand(0, str);
            // The returned int is used as an ERROR_CODE ordinal. SUCCESS shows nothing; any other
            // code shows its error text in a toast.
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
            if (r != GpCom.ERROR_CODE.SUCCESS) {
                Toast.makeText(this, GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries port 0 and returns true only when the status word is 0. Any nonzero status shows one
     * message and returns false, and so does a RemoteException.
     */
    public boolean getPrinterStatus() {
        boolean isSuccess = false;
        try {
            int status = mGpService.queryPrinterStatus(0, 500);
            String msg = new String();
            if (status == 0) {
                isSuccess = true;
            } else {
                // only the first reported problem is shown
                if ((byte) (status & 1) > 0) {
                    msg = "未连接上打印机";
                } else if ((byte) (status & 2) > 0) {
                    msg = "打印机缺纸";
                } else if ((byte) (status & 4) > 0) {
                    msg = "打印机开盖";
                } else if ((byte) (status & 8) > 0) {
                    msg = "打印机出错";
                }

                Result.ShowMessage(this, msg);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns true only when the service reports status 3 for port 0. A RemoteException yields
     * false, so callers treat a failed query as not connected.
     */
    public boolean getConnectState() {
        boolean ret = false;

        try {
            if (mGpService.getPrinterConnectStatus(0) == 3) {
                ret = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * When already connected, this closes port 0 whatever type was asked for. For type 3, an sPort
     * that does not parse as a decimal int is reported as an invalid port number.
     */
    void connectOrDisConnectToDevice(int type, String sIpAddr, String sPort, String address) {
        int rel = 0;
        if (!getConnectState()) {

            if (type == 3) {
                // wifi port
                try {
                    // parseInt runs before openPort is called. A port such as "abc" therefore
                    // never reaches the service, and the saved ipAddr and portNum stay unchanged.
                    rel = mGpService.openPort(0, type, sIpAddr, Integer.parseInt(sPort));
                    // The address and port are saved once openPort returns, whatever code it gave.
                    // They are what the Wi-Fi fields show next time.
                    mEditor.putString("ipAddr",sIpAddr).commit();
                    mEditor.putString("portNum", sPort).commit();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    rel = GpCom.ERROR_CODE.INVALID_PORT_NUMBER.ordinal();
                }
            } else if (type == 4) {
                // bluetooth port
                try {
                    System.out.println(address + "  pppppppppp");
                    // Bluetooth opens the port by device address, with 0 as the port argument.
                    rel = mGpService.openPort(0, type, address, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
            // DEVICE_ALREADY_OPEN is handled like success, so a port the service already had open
            // produces no message.
            if (r != GpCom.ERROR_CODE.SUCCESS && r != GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                Result.ShowMessage(PrinterSettingActivity.this, GpCom.getErrorText(r));
            }
        } else {
            try {
                mGpService.closePort(0);
                Result.ShowMessage(PrinterSettingActivity.this, "已关闭设备");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Bluetooth settings screen started from the type list. On return,
        // Bluetooth stays checked only if the adapter is enabled, and the paired devices are
        // scanned for the printer.
        if (requestCode == 1) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            listViewType.setItemChecked(0, mBluetoothAdapter.isEnabled() ? true : false);
            listViewType.setItemChecked(1, false);
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // The match is case-insensitive. If several paired names contain "gprinter",
                    // the last one iterated wins; a device without a name is skipped. With no
                    // match, bluetoothAddr keeps its previous value.
                    if (device.getName() != null && -1 != device.getName().toLowerCase().indexOf("gprinter")) {
                        bluetoothAddr = device.getAddress();
                    }
                }
            } else {
                System.out.println("无");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, and unbinds only when the connection
        // object was created.
        unregisterReceiver(PrinterStatusBroadcastReceiver);
        if (conn != null) {
            this.unbindService(conn); // unBindService
        }
    }



}
