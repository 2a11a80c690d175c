/*
 * Shows the app's upgrade screen. On creation it reads the installed versionCode and versionName,
 * then a background thread sends a version query over TCP and posts the raw reply to mHandler.
 * mHandler parses the reply as XML into an updateInfo and fills the version, size and introduction
 * views. It also stores the server's versionCode and download url in fields that the download
 * button's listener reads later. A broadcast receiver registered for the action
 * "com.example.teach.UpgradeActivity" updates the static isUpdate flag, which decides whether a
 * click shows the confirm dialog or a "still updating" hint. The static fields are shared by every
 * instance of this activity in the process.
 */
package com.example.teach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.UpdateAppAnalytical;
import com.example.teach.model.updateInfo;
import com.example.teach.service.UpgradeServiceS;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpgradeActivity extends Activity implements View.OnClickListener {

    private LinearLayout infoButtonLayout;
    private LinearLayout contactsButtonLayout;
    private LinearLayout serviceButtonLayout;

    private Context ctx;

    private TextView tvSoftwareVersions;
    private TextView tvSoftwareSize;
    private TextView tvDownloadInstall;
    private TextView tv_introduction;
    private TextView tv_return;

    /**
     * Static, so the value survives across instances of this activity. getLocalVersion fills it
     * before the query thread starts, and getServiceInfo sends it as "verint".
     */
    private static int localVerCode = 0; //配置文件中的versionCode
    /**
     * Written only by mHandler. A value of 0 means no newer version, so the button's
     * serviceVerCode > localVerCode test fails for any non-negative local code.
     */
    private static int serviceVerCode = 0; //服务器的versionCode
    /**
     * True lets the download button open the confirm dialog. False, taken from a broadcast whose
     * "UpgradeService" extra is false, makes it show the "already updating" hint instead.
     */
    private static boolean isUpdate = false; //是否允许手动确认更新
    private String localVerName; //配置文件中的versionName
    private UpgradeStateReceiver receiver = null;
    /**
     * The last broadcast received. It is static so that a newly created activity can restore
     * isUpdate from it in onCreate.
     */
    private static Intent updateIntent = null;
    /**
     * Download address from the last server reply. It is reset to null whenever no update is
     * reported, and the dialog's positive button checks it.
     */
    private String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        ctx = this;

        initView();
        // 记录Activity
        AppManager.getInstance().addActivity(UpgradeActivity.this);

        // If no broadcast has been seen yet, manual update is allowed. Otherwise the last
        // broadcast's extra is reused, defaulting to true when the key is absent.
        if (updateIntent == null) {
            isUpdate = true;
        } else {
            isUpdate = updateIntent.getBooleanExtra("UpgradeService", true);
        }

        // 注册Receiver
        receiver = new UpgradeStateReceiver();
        // The receiver is registered here and unregistered in onDestroy, so each created activity
        // registers exactly one receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.teach.UpgradeActivity");
        registerReceiver(receiver, filter);
        System.out.println("isUpdate--->" + isUpdate);

        initView();
        // Must run before the thread starts so that the query carries the installed versionCode
        // rather than the initial 0.
        getLocalVersion();

        /** 启动线程获取服务器版本信息 */
        Thread thread = new Thread(new getServiceInfo());
        thread.start();
    }

    @Override
    protected void onDestroy() {
        // 注销Receiver
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The three bottom buttons open Xxzx, Txl and Fwzx. tv_return also starts Fwzx as a new
        // activity instead of finishing this one.
        switch (v.getId()) {
            case R.id.btn1: //返回首页
                Intent intent = new Intent(ctx, Xxzx.class);
                startActivity(intent);
                break;
            case R.id.btn2: //通讯录
                intent = new Intent(ctx, Txl.class);
                startActivity(intent);
                break;
            case R.id.btn3: //服务中心
                intent = new Intent(ctx, Fwzx.class);
                startActivity(intent);
                break;
            case R.id.tv_return: //返回
                intent = new Intent(ctx, Fwzx.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    //Handler 获取XML的信息
    Handler mHandler = new Handler() {
        // Runs on the main thread with whatever getServiceInfo posted. A null reply, a null parse
        // result or a verint of 0 all reset serviceVerCode and url, so the button later reports
        // "no update". Otherwise the parsed values fill the views and arm the download button.
        @Override
        public void handleMessage(Message msg) {
            //服务器没有返回数据
            if (msg.obj == null) {
                Toast.makeText(ctx, "返回数据为空", Toast.LENGTH_SHORT).show();
                tv_introduction.setText("您当前已是最新版本，无需更新！");
                serviceVerCode = 0;
                url = null;
            } else {
                //解析xml文件
                updateInfo info = analysisUpdateData((String) msg.obj);
                // analysisUpdateData returns the handler's result even after a parse exception, so
                // the result can be null or incomplete here.
                if (info == null || info.getVerint() == 0) {
                    tv_introduction.setText("您当前已是最新版本，无需更新！");
                    serviceVerCode = 0;
                    url = null;
                } else {
                    tvSoftwareVersions.setText("您当前版本为" + localVerName + "最新版本为" + info.getVername());
                    tvSoftwareSize.setText("软件大小：" + info.getSize());
                    tv_introduction.setText(info.getJieshao());
                    serviceVerCode = info.getVerint();
                    url = info.getUrl();
                }
            }
        }
    };

    //获取服务器上的版本信息
    class getServiceInfo implements Runnable {
        /**
         * Runs off the UI thread because the TCP call blocks. The request map carries verint =
         * localVerCode, vertype "03", bs = the current local time and mk "32". Any exception
         * leaves result null.
         */
        @Override
        public void run() {
            //获取版本信息
            Message msg = mHandler.obtainMessage();

            Date d = null;
            // The pattern yields a 19-character timestamp, such as four-digit year through seconds
            // separated by "-", " " and ":".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d = new Date();
            String dateNowStr = sdf.format(d);

            HashMap<String, String> xmlmap = new HashMap<String, String>();
            xmlmap.put("verint", "" + localVerCode);
            xmlmap.put("vertype", "03");
            xmlmap.put("bs", dateNowStr);
            xmlmap.put("mk", "32");
            String result = null;
            try {
                result = TCPNewSendAndReceive.SendAndReceive(xmlmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is sent even when result is null, so the UI always gets an answer and
            // shows the "empty data" toast on failure.
            msg.obj = result;
            msg.sendToTarget();
        }
    }

    //获取当前版本信息
    private void getLocalVersion() {
        // If the package lookup throws, localVerCode keeps its previous value (0 the first time)
        // and localVerName stays null.
        try {
            //获取程序版本信息
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            localVerCode = pi.versionCode;
            localVerName = pi.versionName;
            System.out.println("verCode--->>>" + localVerCode);
            System.out.println("verName--->>>" + localVerName);
        } catch (Exception e) {
            Log.e("RG", e.getMessage());
        }
    }

    //实例化布局空间
    private void initView() {
        // Every id looked up here must exist in activity_upgrade, because the listener calls below
        // dereference the results directly.
        tvSoftwareVersions = (TextView) findViewById(R.id.tv_software_versions);
        tvSoftwareSize = (TextView) findViewById(R.id.tv_software_size);
        tvDownloadInstall = (TextView) findViewById(R.id.tv_download_and_install);
        infoButtonLayout = (LinearLayout) findViewById(R.id.btn1);
        contactsButtonLayout = (LinearLayout) findViewById(R.id.btn2);
        serviceButtonLayout = (LinearLayout) findViewById(R.id.btn3);
        tv_return = (TextView) findViewById(R.id.tv_return);
        tv_introduction = (TextView) findViewById(R.id.tv_introduction);
        infoButtonLayout.setOnClickListener(this);
        contactsButtonLayout.setOnClickListener(this);
        serviceButtonLayout.setOnClickListener(this);
        tv_return.setOnClickListener(this);
        // Three outcomes. If the server version is newer and isUpdate is true, a confirm dialog
        // appears. If it is newer and isUpdate is false, an "updating" hint activity opens.
        // Otherwise a "latest version" hint opens. For example, local 3 and server 5 with isUpdate
        // true gives the dialog; server 0, before any reply arrives, gives the latest-version
        // hint.
        tvDownloadInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //更新中，不响应确认更新的操作
                if (serviceVerCode > localVerCode && isUpdate) {
                    //显示提示更新对话框
                    AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                    b.setMessage("是否立即下载更新");
                    b.setTitle("更新版本");
                    //确定更新的操作
                    b.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // info.getUrl() can be null even when a newer version was reported, so
                            // the download service is started only when an address exists.
                            if (url != null) { //地址不为空
                                Toast.makeText(ctx, "正在下载。", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ctx, UpgradeServiceS.class);
                                intent.putExtra("url", url);
                                // The actual download is handed to UpgradeServiceS through the
                                // "url" extra; this activity does not track its progress.
                                startService(intent);
                            } else {
                                Toast.makeText(ctx, "地址为空，不能更新，请重新进入。", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    //取消更新操作
                    b.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog ad = b.create();
                    ad.show();
                } else if (serviceVerCode > localVerCode) {
                    //正在更新
                    Intent intent = new Intent(ctx, HintPopUpActivity.class);
                    intent.putExtra("hintPopUp", "您的APP已经在更新，请稍等。");
                    startActivity(intent);
                } else {
                    //没有更新
                    Intent intent = new Intent(ctx, HintPopUpActivity.class);
                    intent.putExtra("hintPopUp", "您的版本已经是最新版本，不需要更新了");
                    startActivity(intent);
                }
            }
        });
    }

    /** 解析更新升级的Xml */
    private updateInfo analysisUpdateData(String XmlStr) {
        /** 定义解析XML文件类的变量 */
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Collects parsed values as SAX events arrive; getListData is read after parsing whether
        // or not parsing finished.
        UpdateAppAnalytical analysis = new UpdateAppAnalytical();

        /** 解析XML 数据 */
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(analysis);
            // 不加载外部实体
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty input, so entity references in the
                    // reply are never fetched from their publicId or systemId.
                    return new InputSource(new StringReader(""));
                }
            });
            // Parse errors are caught and only printed, and whatever the content handler gathered
            // before the error is still returned.
            xmlReader.parse(new InputSource(new StringReader(XmlStr)));
        } catch (Exception e) {
            System.out.println("解析数据错误：" + e.getMessage());
        }

        /** 返回解析的结果 */
        return analysis.getListData();
    }

    /**
     * Stores the broadcast statically and refreshes isUpdate from its "UpgradeService" extra (true
     * when absent), so the next download-button click follows the new state.
     */
    class UpgradeStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateIntent = intent;
            isUpdate = updateIntent.getBooleanExtra("UpgradeService", true);
            System.out.println("BroadcastReceiver");
        }
    }
}
