/*
 * Shows a web page inside a WebView. If the launching Intent carries a BannerURL it is loaded
 * directly. Otherwise a ConnectService thread sends an XML request over TCP, and mHandler parses
 * the reply on the UI thread to get the page address. The back key steps back through the WebView
 * history first, downloads are handed to other apps, and load errors hide the WebView behind an
 * error label.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.teach.analysis.SchoolStyleAnalytical;
import com.example.teach.tool.TCPStringSendAndReceive;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @说明 活动界面
 */
public class SchoolStyleActivity extends Activity implements View.OnClickListener {

    private Context ctx;
    private TextView tv_return, tv_error;
    private WebView web_school_style;
    private String urlstr;
    /**
     * Page address passed in by the caller. When present, no network request is made.
     */
    private String BannerURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_style);
        ctx = this;

        // 获取Intent对象
        BannerURL = getIntent().getStringExtra("BannerURL");

        // 初始化View
        initView();

        // 判断是否得到URL地址
        if (BannerURL != null) {
            // 加载URL
            web_school_style.loadUrl(BannerURL);
        } else {
            // 获取URL
            Thread thread = new Thread(new ConnectService());
            thread.start();
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        tv_return = (TextView) findViewById(R.id.tv_return);
        tv_error = (TextView) findViewById(R.id.tv_error);
        // The error label stays hidden until MyWebViewClient reports a failed load.
        tv_error.setVisibility(View.GONE);
        web_school_style = (WebView) findViewById(R.id.web_school_style);
        // JavaScript is turned on before any page is loaded, because loadUrl may be called right
        // after initView.
        web_school_style.getSettings().setJavaScriptEnabled(true);
        web_school_style.setWebViewClient(new MyWebViewClient());
        web_school_style.setDownloadListener(new MyDownloadListener());

        // 设置监听
        tv_return.setOnClickListener(this);
    }

    /**
     * 解析数据
     *
     * @param XmlStr
     * @return
     */
    private String analysisData(String XmlStr) {
        // 使用SAX方式解析xml文件
        SAXParserFactory factory = SAXParserFactory.newInstance(); // 获取解析器工厂实例
        SchoolStyleAnalytical analysis = new SchoolStyleAnalytical();// 解析事件的实例类实例
        try {
            // 获取解析器
            // XMLReader 从 XML 资源读取的接口。
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(analysis);
            // 调用 parse（） 以开始分析。所用解析器中的解析器方法都可以叫回搜索它们的事件。
            reader.parse(new InputSource(new StringReader(XmlStr)));
        } catch (Exception e) {
            System.out.println("解析数据错误：" + e.getMessage());
        }
        // If parsing throws, the exception is printed and whatever the parser had collected is
        // returned, which may be null.
        return analysis.getURL();
    }

    /**
     * @说明 设置按钮监听事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_return:
                // 跳转
                if (BannerURL == null) {
                    startActivity(new Intent(new Intent(ctx,
                            Xxzx.class)));
                } else {
                    startActivity(new Intent(new Intent(ctx,
                            Xxzx.class)));
                }
                break;
        }
    }

    /**
     * webView回退事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through pages visited inside the WebView; only when there is no history
        // does the activity handle the key itself.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web_school_style.canGoBack()) {
            web_school_style.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * TCP 连接服务
     */
    class ConnectService implements Runnable {

        @SuppressWarnings("static-access")
        @Override
        public void run() {
            Message msg = mHandler.obtainMessage();
            String data = null;
            // Builds the request from the user ID and Ee.getDate(); the reply is parsed on the UI
            // thread, not here.
            String messages = "<jsxx> <js> <mk>21</mk> <jsid>"
                    + MainActivity.userID + "</jsid> <bs>"
                    + Ee.getDate() + "</bs></js> </jsxx>";
            try {
                // 访问网络
                data = TCPStringSendAndReceive.SendAndReceive(messages);
                if (data != null) {
                    // obj is null for a missing reply or any exception, and the handler treats
                    // null as "no address".
                    msg.obj = data;
                } else {
                    msg.obj = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.obj = null;
            }
            msg.sendToTarget();
        }

    }

    /**
     * 创建Handler
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 获取网络采集的数据
            String xmlUrl = (String) msg.obj;
            String url = null;
            // Replies of two characters or fewer are not parsed. They fall through to the fixed
            // default page below, as does any parsed address of that length.
            if (xmlUrl != null && xmlUrl.length() > 2) {
                url = analysisData(xmlUrl);
            }
            if (url != null && url.length() > 2) {
                // 加载网络页面
                web_school_style.loadUrl("http://" + url);
            } else {

                // 加载网络页面
                web_school_style
                        .loadUrl("http://www.campus.example/App/ProductDes.html");
            }
        }
    };

    // 创建点击下载监听器
    class MyDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // The download URL is handed to an ACTION_VIEW intent, so another app performs the
            // download instead of the WebView.
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
            startActivity(intent);
        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Remembers the last clicked URL. Returning false lets this WebView load it rather
            // than an outside browser.
            urlstr = url;
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the WebView is hidden and the error label shown; no code path shows
            // the WebView again afterwards.
            tv_error.setVisibility(View.VISIBLE);
            tv_error.setText("404 error");
            web_school_style.setVisibility(View.GONE);
        }
    }

}
