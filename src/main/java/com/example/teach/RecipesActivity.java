/*
 * Shows one week of canteen meals, filtered by the chosen weekday and meal. A background
 * ConnectService sends an XML request over TCP and parses the reply into FoodInfo records. It
 * downloads each record's icon, stores the records in mLlist, then messages the handler. On the UI
 * thread the handler copies the matching records into listChange, which ListViewAdapter displays.
 * The week spinner sets date, and the meal buttons refilter the same mLlist. Each FoodInfo's
 * foodTime code carries the weekday in its first character and the meal in its second; getDate and
 * getMeal decode it for all filtering.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.RecipesAnalytical;
import com.example.teach.connectservice.HttpDownload;
import com.example.teach.model.FoodInfo;
import com.example.teach.tool.TCPStringSendAndReceive;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * <p>
 * 每周食谱页面
 * <p>
 */

public class RecipesActivity extends Activity implements View.OnClickListener {

    private Context ctx;
    private ListView listView;

    private Spinner spinner_week, spinner_username;
    private TextView tv_last_week, tv_this_week, tv_next_week;
    private TextView tv_return, tv_breakfast, tv_lunch, tv_dinner;
    /**
     * Weekday names for the week spinner; they are also the exact strings that getDate returns, so
     * date can be compared with them.
     */
    private List<String> listSpinner = new ArrayList<>();
    /**
     * Full result of the last fetch. ConnectService replaces it as a whole from its worker thread,
     * and it is read on the UI thread for filtering.
     */
    private List<FoodInfo> mLlist = new ArrayList<>();
    /**
     * Rows currently on screen: the subset of mLlist for the selected date and meal. The adapter
     * reads it directly, so every change is followed by notifyDataSetChanged.
     */
    private List<FoodInfo> listChange = new ArrayList<>();
    /**
     * Created lazily by the handler the first time data arrives, so every use before that is
     * null-checked.
     */
    private ListViewAdapter adapter = null;
    /**
     * Weekday name selected in the week spinner, compared with getDate of each record.
     */
    private String date;
    /**
     * Copied from MainActivity.userID just before each fetch and read by ConnectService when
     * building the request.
     */
    private String schoolID;
    private String username = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ee.getInstance().addActivity(this);
        setContentView(R.layout.activity_recipes);
        ctx = this;
        initView();
        // Must run after initView, because it attaches adapters and listeners to the spinners
        // looked up there.
        initDate();
    }

    /**
     * 初始化View
     */
    private void initView() {
        spinner_week = (Spinner) findViewById(R.id.spinner_week);
        listView = (ListView) findViewById(R.id.listview);
        tv_return = (TextView) findViewById(R.id.tv_return);

        tv_breakfast = (TextView) findViewById(R.id.tv_breakfast);
        tv_lunch = (TextView) findViewById(R.id.tv_lunch);
        tv_dinner = (TextView) findViewById(R.id.tv_dinner);

        spinner_username = (Spinner) findViewById(R.id.spinner_username);

        tv_next_week = (TextView) findViewById(R.id.tv_next_week);
        tv_this_week = (TextView) findViewById(R.id.tv_this_week);
        tv_last_week = (TextView) findViewById(R.id.tv_last_week);

        tv_breakfast.setOnClickListener(this);
        tv_lunch.setOnClickListener(this);
        tv_dinner.setOnClickListener(this);
        tv_return.setOnClickListener(this);

        tv_next_week.setOnClickListener(this);
        tv_this_week.setOnClickListener(this);
        tv_last_week.setOnClickListener(this);

    }

    /***
     *  解析FoodInfo,是否等于所选日期
     * @param i
     * @return
     */
    private boolean isDate(int i) {
        // True when the weekday letter in record i's foodTime decodes to the currently selected
        // date.
        if (getDate(mLlist.get(i).getFoodTime()).equals(this.date)) {
            return true;
        } else {
            return false;
        }
    }

    /***
     * 判断午餐,晚餐,早餐
     * @param i
     * @return
     */
    private boolean isMeal(int i, String meal) {
        // True when the meal digit in record i's foodTime decodes to the given meal name.
        if (getMeal(mLlist.get(i).getFoodTime()).equals(meal)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 解析时间
     *
     * @param DateStr
     * @return
     */
    private String getDate(String DateStr) {
        // Maps the first character A to G onto Monday through Sunday; for example "C2" gives 星期三.
        // Any other letter leaves the result null.
        String date = DateStr.substring(0, 1);
        String dates = null;
        if (date.equals("A")) {
            dates = "星期一";
        } else if (date.equals("B")) {
            dates = "星期二";
        } else if (date.equals("C")) {
            dates = "星期三";
        } else if (date.equals("D")) {
            dates = "星期四";
        } else if (date.equals("E")) {
            dates = "星期五";
        } else if (date.equals("F")) {
            dates = "星期六";
        } else if (date.equals("G")) {
            dates = "星期日";
        }
        return dates;

    }

    /**
     * 解析时间
     *
     * @param DateStr
     * @return
     */
    private String getMeal(String DateStr) {

        // Maps the second character, trimmed, from 1, 2 or 3 onto breakfast, lunch or dinner; for
        // example "C2" gives 午餐. Any other character returns null.
        String date = DateStr.substring(1, 2);
        date = date.trim();
        String breakFast = null;
        if (date.equals("1")) {
            breakFast = "早餐";
        } else if (date.equals("2")) {
            breakFast = "午餐";
        } else if (date.equals("3")) {
            breakFast = "晚餐";
        }
        return breakFast;
    }

    /***
     * 解析数据
     * @return
     */
    private List<FoodInfo> analysisData(String XmlStr) {
        // 使用SAX方式解析xml文件
        SAXParserFactory factory = SAXParserFactory.newInstance(); // 获取解析器工厂实例
        // If parsing throws, the exception is only printed, and whatever records the handler
        // collected before the failure are still returned.
        RecipesAnalytical analysis = new RecipesAnalytical(); // 解析事件的实例类实例
        try {
            // XMLReader 从 XML 资源读取的接口。
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(analysis);
            // 调用 parse（） 以开始分析。所用解析器中的解析器方法都可以叫回搜索它们的事件。
            reader.parse(new InputSource(new StringReader(XmlStr)));
        } catch (Exception e) {
            System.out.println("解析数据错误：" + e.getMessage());
        }
        return analysis.getListData();
    }

    /**
     * 初始化数据
     */
    private void initDate() {
        // Order matters: index n is weekday n+1, which the setSelection call at the end of this
        // method relies on.
        listSpinner.add("星期一");
        listSpinner.add("星期二");
        listSpinner.add("星期三");
        listSpinner.add("星期四");
        listSpinner.add("星期五");
        listSpinner.add("星期六");
        listSpinner.add("星期日");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                R.layout.list_spinner_home, R.id.tv_home_spinner, listSpinner);
        spinner_week.setAdapter(adapter);

        // 初始化用户名
        List<String> listUsername = new ArrayList<>();
        // The list holds just the logged-in teacher's name, so this spinner has exactly one entry.
        listUsername.add(MainActivity.teacherName);
        ArrayAdapter<String> adapterUsername = new ArrayAdapter<String>(ctx,
                R.layout.list_spinner_home, R.id.tv_home_spinner, listUsername);
        spinner_username.setAdapter(adapterUsername);

        spinner_week.setOnItemSelectedListener(new SpinnerClickItem());
        spinner_username.setOnItemSelectedListener(new SpinnerUsernameClickItem());

        // 获得Calendar对象,并获得系统的当前日期
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // 获取现在的周
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1; // 系统的datetime返回值不同,所以需要减小1
        if (week == 0) {
            week = 7;
        }
        // 默认启动日期
        spinner_week.setSelection(week - 1);
    }

    /**
     * onClick 监听事件
     */
    @Override
    public void onClick(View v) {
        // A new thread is created on every click but is started only by the three week buttons,
        // and only when a user ID exists.
        Thread thread = new Thread(new ConnectService());
        switch (v.getId()) {
            case R.id.tv_return:
                Intent intent = new Intent(ctx, Xxzx.class);
                startActivity(intent);
                break;
            case R.id.tv_breakfast:
                // Rebuilds the visible rows from mLlist: only breakfast records for the selected
                // day are kept.
                listChange.clear();
                if (mLlist != null && mLlist.size() != 0) {
                    for (int i = 0; i < mLlist.size(); i++) {
                        if (isDate(i) && isMeal(i, "早餐")) {
                            FoodInfo in = mLlist.get(i);
                            listChange.add(in);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                setTextViewColor(tv_breakfast);
                break;
            case R.id.tv_lunch:
                listChange.clear();
                if (mLlist != null && mLlist.size() != 0) {
                    for (int i = 0; i < mLlist.size(); i++) {
                        if (isDate(i) && isMeal(i, "午餐")) {
                            FoodInfo in = mLlist.get(i);
                            listChange.add(in);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                setTextViewColor(tv_lunch);
                break;
            case R.id.tv_dinner:
                // Here listChange is cleared only inside the non-empty check, unlike the breakfast
                // and lunch cases.
                if (mLlist != null && mLlist.size() != 0) {
                    listChange.clear();
                    for (int i = 0; i < mLlist.size(); i++) {
                        if (isDate(i) && isMeal(i, "晚餐")) {
                            FoodInfo in = mLlist.get(i);
                            listChange.add(in);
                        }
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                setTextViewColor(tv_dinner);
                break;
            case R.id.tv_last_week:
                // The request built by ConnectService carries only schoolID, so all three week
                // buttons send the same request. They differ only in which button gets
                // highlighted.
                schoolID = MainActivity.userID;
                if (schoolID != null) {
                    thread.start();
                }
                setweekColor(tv_last_week);
                break;
            case R.id.tv_this_week:
                schoolID = MainActivity.userID;
                if (schoolID != null) {
                    thread.start();
                }
                setweekColor(tv_this_week);
                break;
            case R.id.tv_next_week:
                schoolID = MainActivity.userID;

                if (schoolID != null) {
                    thread.start();
                }
                setweekColor(tv_next_week);
                break;
        }
    }

    /***
     * 设置周配色
     * @param v
     */
    private void setweekColor(TextView v) {
        // Highlights the given button blue with white text and resets the other two week buttons
        // to white with black text; any other view changes nothing.
        if (v == tv_last_week) {
            tv_last_week.setBackgroundColor(Color.parseColor("#1E90FF"));
            tv_this_week.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_next_week.setBackgroundColor(Color.parseColor("#ffffff"));

            tv_last_week.setTextColor(Color.parseColor("#ffffff"));
            tv_this_week.setTextColor(Color.parseColor("#000000"));
            tv_next_week.setTextColor(Color.parseColor("#000000"));
        } else if (v == tv_this_week) {
            tv_last_week.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_this_week.setBackgroundColor(Color.parseColor("#1E90FF"));
            tv_next_week.setBackgroundColor(Color.parseColor("#ffffff"));

            tv_last_week.setTextColor(Color.parseColor("#000000"));
            tv_this_week.setTextColor(Color.parseColor("#ffffff"));
            tv_next_week.setTextColor(Color.parseColor("#000000"));
        } else if (v == tv_next_week) {
            tv_last_week.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_this_week.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_next_week.setBackgroundColor(Color.parseColor("#1E90FF"));

            tv_last_week.setTextColor(Color.parseColor("#000000"));
            tv_this_week.setTextColor(Color.parseColor("#000000"));
            tv_next_week.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /***
     * 设置TextView配色
     * @param v
     */
    private void setTextViewColor(TextView v) {
        // Same highlight scheme as setweekColor, applied to the three meal buttons.
        if (v == tv_breakfast) {
            tv_breakfast.setBackgroundColor(Color.parseColor("#1E90FF"));
            tv_lunch.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_dinner.setBackgroundColor(Color.parseColor("#ffffff"));

            tv_breakfast.setTextColor(Color.parseColor("#ffffff"));
            tv_lunch.setTextColor(Color.parseColor("#000000"));
            tv_dinner.setTextColor(Color.parseColor("#000000"));
        } else if (v == tv_lunch) {
            tv_breakfast.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_lunch.setBackgroundColor(Color.parseColor("#1E90FF"));
            tv_dinner.setBackgroundColor(Color.parseColor("#ffffff"));

            tv_breakfast.setTextColor(Color.parseColor("#000000"));
            tv_lunch.setTextColor(Color.parseColor("#ffffff"));
            tv_dinner.setTextColor(Color.parseColor("#000000"));
        } else if (v == tv_dinner) {
            tv_breakfast.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_lunch.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_dinner.setBackgroundColor(Color.parseColor("#1E90FF"));

            tv_breakfast.setTextColor(Color.parseColor("#000000"));
            tv_lunch.setTextColor(Color.parseColor("#000000"));
            tv_dinner.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    // 动态 spinner
    // 内部类
    class SpinnerClickItem implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // date is updated even when no data has arrived yet, so the handler later filters with
            // the current selection.
            listChange.clear();
            date = parent.getItemAtPosition(position).toString();
            if (mLlist == null || mLlist.size() == 0) {
                return;
            }
            // A new day always falls back to showing breakfast, matching the handler's default.
            for (int i = 0; i < mLlist.size(); i++) {
                if (isDate(i) && isMeal(i, "早餐")) {
                    FoodInfo info = mLlist.get(i);
                    listChange.add(info);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            setTextViewColor(tv_breakfast);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Toast.makeText(ctx, "未选择", Toast.LENGTH_SHORT).show();
        }
    }

    // 内部类
    class SpinnerUsernameClickItem implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Each selection here starts a fresh fetch in the background.
            username = parent.getItemAtPosition(position).toString();
            Toast.makeText(ctx, username, Toast.LENGTH_SHORT).show();
            schoolID = MainActivity.userID;
            Thread thread = new Thread(new ConnectService());
            thread.start();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Toast.makeText(ctx, "未选择", Toast.LENGTH_SHORT).show();
        }
    }


    /***
     * 每周食谱Adapter
     */
    class ListViewAdapter extends BaseAdapter {
        /**
         * One Options instance is shared by every row's decode.
         */
        private BitmapFactory.Options options = new BitmapFactory.Options();

        @Override
        public int getCount() {
            // The count comes from listChange, so the list shows only the filtered rows, not all
            // of mLlist.
            return listChange.size();
        }
        @Override
        public Object getItem(int position) {
            return listChange.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row view is reused when the ListView supplies one; a new one is inflated
            // only otherwise.
            if (view == null) {
                view = LayoutInflater.from(ctx).inflate(
                        R.layout.manager_group_list_item, null);
            }
            FoodInfo info = listChange.get(position);
            ImageView imageView = (ImageView) view
                    .findViewById(R.id.iv_food_icon);
            TextView textViewName = (TextView) view
                    .findViewById(R.id.tv_food_name);
            TextView textViewmixed = (TextView) view
                    .findViewById(R.id.tv_food_mixed);

            if (info.getJpgFile() != null) {
                // Decodes at half width and half height, so a 400x300 file becomes a 200x150
                // bitmap, a quarter of the pixels.
                options.inSampleSize = 2; // height,width 变为原来的1/2
                Bitmap bm = BitmapFactory.decodeFile(info.getJpgFile() + "",
                        options);
                imageView.setImageBitmap(bm);
            } else if (info.getFoodTime() != null) {

                // 解析时间 ,判断是哪个时间段餐厅
                String meal = getMeal(info.getFoodTime());

                // Without a downloaded file, a built-in icon is chosen by meal: breakfast food_a,
                // lunch food_b, anything else food_c.
                if (meal.equals("早餐")) {
                    imageView.setImageResource(R.drawable.food_a);
                } else if (meal.equals("午餐")) {
                    imageView.setImageResource(R.drawable.food_b);
                } else {
                    imageView.setImageResource(R.drawable.food_c);
                }
            }

            textViewName.setText(info.getFoodName());
            textViewmixed.setText(info.getJieShao());
            return view;
        }
    }

    /**
     * TCP 连接服务
     */
    class ConnectService implements Runnable {

        /**
         * Runs off the UI thread: it sends the XML request with schoolID, parses the reply and
         * downloads icons. It then always messages the handler, whether or not the fetch
         * succeeded.
         */
        @Override
        public void run() {
            // 封装xml
            String messages = "<xsxx> <xs> <mk>22</mk> <xsid>" + schoolID
                    + "</xsid> </xs> </xsxx>";
            String data;
            try {
                // 访问网络
                data = TCPStringSendAndReceive.SendAndReceive(messages);
                if (data != null) {
                    List<FoodInfo> listData = analysisData(data);
                    HttpDownload download = new HttpDownload();
                    for (int i = 0; i < listData.size(); i++) {
                        if (listData.get(i).getUrl().length() == 0) {
                            continue;
                        }
                        // Only URLs longer than two characters are downloaded. Records that are
                        // skipped keep no jpgFile, so the adapter shows a built-in meal icon for
                        // them.
                        if (listData.get(i).getUrl() != null
                                && listData.get(i).getUrl().length() > 2) {
                            // Files are named by list position, for example "Recipes3.png", so
                            // each fetch overwrites the icons of the previous one.
                            listData.get(i).setJpgFile(download.downloadIcon("FoodIcon",
                                    "Recipes" + i + ".png", listData.get(i)
                                            .getUrl()));
                        } else {
                            continue;
                        }
                    }
                    // Assigned only after all downloads finish, so the handler never sees a partly
                    // prepared list.
                    mLlist = listData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also reached after an exception. mLlist then keeps its previous value, and the
            // handler refilters it or reports no data.
            Message msg = handler.obtainMessage();
            msg.sendToTarget();
        }
    }

    /**
     * 创建Handler
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 获取网络采集的数据
            listChange.clear();

            // With no data the visible list is emptied, and the adapter, if it exists, is
            // refreshed so that stale rows disappear.
            if (mLlist == null || mLlist.size() == 0) {
                Toast.makeText(ctx, "没有数据。。。", Toast.LENGTH_SHORT).show();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // 默认显示所选日期的早餐
            for (int i = 0; i < mLlist.size(); i++) {
                // Runs on the UI thread, so listChange and the adapter are only changed here and
                // in click handlers.
                if (isMeal(i, "早餐")
                        && isDate(i)) {
                    FoodInfo in = mLlist.get(i);
                    listChange.add(in);
                }
            }
            setTextViewColor(tv_breakfast);
            // 判断 是否为空
            if (adapter == null) {
                // First successful load: the adapter is attached here. Later loads only notify it.
                adapter = new ListViewAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            if (mLlist.size() == 0) {
                Toast.makeText(ctx, "没有数据。。。", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
