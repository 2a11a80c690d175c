/*
 * Shows one value-added service message. onCreate reads "choice" and "msgid" from the launching
 * intent; when msgid is present, a background thread sends an XML request over TCP, parses the
 * reply into ValueAddedServiceInfo items and posts the list to requestHandler. The handler fills
 * the title and author line from the first item and gives the whole list to listViewAdapter. Each
 * row shows either text or an image downloaded on its own thread. The return button reopens Txl
 * with the same "choice" value.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.ValueAddedServiceAnalysis;
import com.example.teach.model.ValueAddedServiceInfo;
import com.example.teach.tool.TCPStringSendAndReceive;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 增值服务的明细界面
 */
public class ValueAddedServiceActivity extends Activity implements View.OnClickListener {

    private Context ctx;
    private TextView tv_top_return;
    private TextView tv_title;
    private TextView tv_author_and_time;
    private ListView lv_addedService_listview;

    /**
     * Kept only so the return button can pass it back to Txl unchanged.
     */
    private String choice; //获取前面一个界面（通讯录）的选择情况

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_added_service);

        ctx = this;

        initView();

        Intent intent = getIntent();
        choice = intent.getStringExtra("choice"); //获取前面一个界面（通讯录）的选择情况
        String msgid = intent.getStringExtra("msgid");

        // Without a msgid no request is made and the views keep their layout defaults.
        if (msgid != null) { //服务器请求数据，开启子线程
            Thread findThread = new Thread(new getMore(msgid));
            findThread.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top_return: //返回按钮
                Intent intent = new Intent(ctx, Txl.class);
                intent.putExtra("choice", choice);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 子线程将获取到的数据封装成字符串，通过TCP协议进行传输 Handler：将子线程返回的数据传送给UI并显示
     */
    class getMore implements Runnable {
        private String msgid;

        public getMore(String msgid) {
            this.msgid = msgid;
        }

        /**
         * The request is a fixed XML string with msgid inserted as is. For example, msgid "A1"
         * gives "<xsxx> <xs> <mk>27</mk> <MessageId>A1</MessageId> </xs> </xsxx>".
         */
        @Override
        public void run() {
            // 获取信息
            Message msg = requestHandler.obtainMessage();
            //组装信息，传给服务器
            String sendStrings = "<xsxx> <xs> <mk>27</mk> <MessageId>" + msgid + "</MessageId> </xs> </xsxx>";
            try {
                //调用TCP接口
                String result = TCPStringSendAndReceive.SendAndReceive(sendStrings);
                if (result != null) { //服务器返回了数据
                    //解析数据
                    List<ValueAddedServiceInfo> list = analysisData(result);
                    // An empty or null parse result leaves msg.obj at null from obtainMessage, so
                    // the handler shows the same "数据为空" toast as when there is no reply.
                    if (list == null || list.size() == 0) { //空数据
                    } else {
                        msg.obj = list;
                    }
                } else { //服务器没有返回数据
                    msg.obj = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.obj = null;
            }
            // Sent on every path, including exceptions, so the UI always receives a message.
            msg.sendToTarget();
        }
    }

    /** UI更新，刷新适配器 */
    Handler requestHandler = new Handler() {
        // Runs on the main thread. The header uses only the first item's title and author,
        // prefixed with today's date as "yyyy-MM-dd" rather than a date from the reply. Every
        // item, including the first, also becomes a list row.
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) { //服务器没有返回数据
                Toast.makeText(ctx, "数据为空", Toast.LENGTH_SHORT).show();
            } else {
                // The cast holds because getMore, the only sender to this handler, puts either
                // null or a List of ValueAddedServiceInfo in obj.
                List<ValueAddedServiceInfo> list = (List<ValueAddedServiceInfo>) msg.obj;
                if (list == null || list.size() == 0) {
                    Toast.makeText(ctx, "无数据", Toast.LENGTH_SHORT).show();
                } else {
                    //获取当前日期
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateNow = new Date(System.currentTimeMillis());

                    //设置标题
                    tv_title.setText(list.get(0).getTitle());
                    tv_author_and_time.setText(formatter.format(dateNow) + "   " + list.get(0).getAuthor());

                    //为ListView设置适配器
                    listViewAdapter adapter = new listViewAdapter(list);
                    lv_addedService_listview.setAdapter(adapter);
                }
            }
        }
    };

    /** 解析Xml */
    private List<ValueAddedServiceInfo> analysisData(String XmlStr) {
        /** 定义解析XML文件类的变量 */
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Gathers items as SAX events arrive; its list is returned after parse() whether or not
        // parsing completed.
        ValueAddedServiceAnalysis analysis = new ValueAddedServiceAnalysis();

        /** 解析XML 数据 */
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(analysis);
            // 不加载外部实体
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any external entity resolves to empty input, so references in the reply are
                    // not fetched.
                    return new InputSource(new StringReader(""));
                }
            });
            // A parse error is printed and the items gathered before it are still returned.
            xmlReader.parse(new InputSource(new StringReader(XmlStr)));
        } catch (Exception e) {
            System.out.println("解析数据错误：" + e.getMessage());
        }
        /** 返回解析的结果 */
        return analysis.getListData();
    }

    /**
     * Wraps the parsed list directly and uses the row position as the item id.
     */
    class listViewAdapter extends BaseAdapter {
        private List<ValueAddedServiceInfo> list;

        public listViewAdapter(List<ValueAddedServiceInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered; recycled rows keep their old
            // contents until the reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_listview_value_added_service, null);
            }
            ValueAddedServiceInfo info = list.get(position); //一个条目对应的数据

            String strType = info.getSubtype();
            TextView textview = (TextView) convertView.findViewById(R.id.tv_content); //获取textview
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_content); //获取ImageView
            // Resetting text, bitmap and tag keeps a recycled row from showing the previous item's
            // text or image.
            textview.setText("");
            imageView.setImageBitmap(null);
            imageView.setTag(null);
            // The subtype picks the row content. "text" shows the subcontent, while "jpg", "gif"
            // and "png" treat the subcontent as an image URL. Any other subtype leaves the row
            // blank.
            if (strType.equals("text")) {
                textview.setText(info.getSubcontent()); //填上数据
            } else if (strType.equals("jpg") || strType.equals("gif") || strType.equals("png")) {
                URL url = null;
                try {
                    url = new URL(info.getSubcontent());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (url != null) {
                    final URL imageUrl = url;
                    // The tag records which URL this view is currently waiting for. The posted
                    // callback compares against it by identity.
                    imageView.setTag(imageUrl);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream in = null;
                            try {
                                in = imageUrl.openStream();
                                // BitmapFactory.decodeStream returns null for data it cannot
                                // decode, in which case the view is simply set to no image.
                                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the view was recycled for another row in the
                                        // meantime, its tag is a different URL object or null, so
                                        // the stale bitmap is dropped.
                                        if (imageView.getTag() == imageUrl) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Closing in finally releases the connection stream whether
                                // reading or decoding succeeded or threw.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }
            return convertView;
        }
    }

    //初始化布局空间
    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Fake bold draws the title heavier without needing a bold typeface.
        tv_title.getPaint().setFakeBoldText(true); //设置文字粗体
        tv_author_and_time = (TextView) findViewById(R.id.tv_author_and_time);
        lv_addedService_listview = (ListView) findViewById(R.id.lv_addedService_listview);
        tv_top_return = (TextView) findViewById(R.id.tv_top_return);
        // Only the return button is wired here; list rows have no click listener.
        tv_top_return.setOnClickListener(this);
    }
}
