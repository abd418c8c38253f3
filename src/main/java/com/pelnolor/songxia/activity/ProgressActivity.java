/*
 * Drives the post-login loading screen through four stages, each a 100-point band on a circular
 * progress view plus a row of step labels. Stage one stores the login reply and warrant rows, then
 * starts a server check whose reply (4137) either downloads a zipped warrant file or skips ahead.
 * Stage two (4100) swaps the new folder in and parses each warrant file to build local tables and
 * fetch their data. Stage three (4) runs the dictionary update, and stage four animates to 400
 * before leaving. Timers and worker threads post every step to the Handler hand, which runs it on
 * the main thread.
 */
package com.pelnolor.songxia.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolor.songxia.R;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.activity.BaseActivity;
import com.pelnolor.ssdl.bean.Args;
import com.pelnolor.ssdl.bean.DBArg;
import com.pelnolor.ssdl.bean.DefaultArg;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.bean.Table;
import com.pelnolor.ssdl.bean.WarrantInfo;
import com.pelnolor.ssdl.bean.WarrentFileThreeLine;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.tableupdate.DicDownUpdateUtil;
import com.pelnolor.ssdl.thread.CheckAuthorFileThread;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyData;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CircleProgressView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers hand, an anonymous Handler subclass holding a reference to this
 * activity while messages from timers and worker threads are still pending.
 */
@SuppressLint("HandlerLeak")
public class ProgressActivity extends BaseActivity {
    /**
     * Headline text for the current stage, taken from messageConent_loading and advanced by the
     * Progress_Circle handler as each stage completes.
     */
    private TextView tv_loadingcontent;
    private TextView tv_loading;
    /**
     * Check-mark images for the four steps; each one switches from icon_duihaono to icon_duihao
     * when its stage completes in the Progress_Circle case.
     */
    private ImageView img_duihao1;
    private ImageView img_duihao2;
    private ImageView img_duihao3;
    private ImageView img_duihao4;
    /**
     * Step labels filled from messageConent; each background turns from bg_progress_grey to
     * bg_blue once its stage is done.
     */
    private TextView tv_message1;
    private TextView tv_message2;
    private TextView tv_message3;
    private TextView tv_message4;
    private CircleProgressView progressView;// 圆形进度条控件

    /**
     * One timer per stage. Each ticks every 500 ms, adds 5 to a private counter and posts it as
     * Progress_Circle, so the ring creeps forward while the real work runs: timer1 covers 5–95,
     * timer2 105–195, timer3 205–295 and timer4 390–400. Each cancels itself at its last value,
     * and the code that finishes a stage also cancels it before posting the round number.
     */
    private Timer timer1;
    private Timer timer2;
    private Timer timer3;
    private Timer timer4;

    /**
     * The raw JSON login reply from the 'fileinfo' extra; initWarrentInfo parses it and also
     * writes it verbatim to a text file.
     */
    private String fileinfo;
    /**
     * Read once in initUI from the 'defaultwarrant' preference; at 400 it decides between opening
     * MainActivity directly and calling showSwitchWarrantDialog.
     */
    private boolean isDefaultWarrant;
    /**
     * The last completed stage as 100, 200, 300 or 400, starting at 0. It is set just before the
     * matching Progress_Circle value is posted, so the handler restyles the labels for that stage.
     * While it stays at 100, every later tick from timer2 re-applies the same stage-one styling.
     */
    private int allProgress;

    private String path = "";
    /**
     * One inner list per parsed warrant file, holding the table names declared on that file's
     * fourth line. createDB appends to it, parseWarrentFile clears it before a new pass, and stage
     * three hands it with listfile to DicDownUpdateUtil.
     */
    private List<List<String>> Tablelist = new ArrayList<List<String>>();
    /**
     * Overwritten for every entry in WarrantInfoList, so it ends up holding the last entry's GUID;
     * execCode passes that value to CheckAuthorFileThread.
     */
    private String WarrantGUID = "";
    /**
     * These three are set from the 4137 reply and read again when 4100 runs. IsUpdateWarrantFile
     * '1' means a new warrant file was unpacked into a temp folder, which 4100 must swap in and
     * record in CRM_VersionApk.
     */
    private String IsUpdateWarrantFile = "";
    private String NewVertionCode = "";
    private String WarrantFileID = "";
    /**
     * Headline text per stage, indexed 0–3. Index 0 is shown by initData, and the Progress_Circle
     * handler moves to the next index as each stage finishes.
     */
    private String[] messageConent_loading = { "正在下载资源文件", "正在加载数据", "正在更新字典表",
            "准备进入系统" };
    /**
     * Step labels for tv_message1 to tv_message4, indexed the same way as messageConent_loading.
     */
    private String[] messageConent = { "加载资源文件", "加载数据", "更新字典表", "全部加载完成" };
    /**
     * Folder names under AccessServer.WHFilePath for the current user. parseWarrentFile loads
     * them, and stage three passes them with Tablelist to the dictionary update.
     */
    private ArrayList<String> listfile;

    /**
     * 在initUI()中用于初始化界面
     */
    protected void initUI() {
        setContentView(R.layout.activity_progress);// 设置显示界面
        MyData.add(this);// 将此Activity加入管理器
        // 初始化控件
        tv_loadingcontent = (TextView) findViewById(R.id.tv_loadingcontent);
        tv_loading = (TextView) findViewById(R.id.tv_loading);
        img_duihao1 = (ImageView) findViewById(R.id.img_duihao1);
        img_duihao2 = (ImageView) findViewById(R.id.img_duihao2);
        img_duihao3 = (ImageView) findViewById(R.id.img_duihao3);
        img_duihao4 = (ImageView) findViewById(R.id.img_duihao4);
        tv_message1 = (TextView) findViewById(R.id.tv_message1);
        tv_message2 = (TextView) findViewById(R.id.tv_message2);
        tv_message3 = (TextView) findViewById(R.id.tv_message3);
        tv_message4 = (TextView) findViewById(R.id.tv_message4);
        // 圆形进度条的设置
        progressView = (CircleProgressView) findViewById(R.id.circleprogressview);
        progressView.setBorderTrackColor(Color.parseColor("#ffffff"));// 进度条的灰色背景色
        progressView.setBorderColor(Color.parseColor("#FFFFFF"));// 进度条颜色
        progressView.setBorderWidth(11);// 进度条宽度
        progressView.setTextColor(Color.parseColor("#FFFFFF"));// 进度数字颜色
        // Four segments match the four stages; the values posted later run from 5 to 400 in
        // 100-wide bands, one band per segment.
        progressView.setCount(4);// 将进度条分为4个阶段
        // 其他信息的初始化
        isDefaultWarrant = MyPreferencesHelper
                .getInstance(getApplicationContext())
                .getBoolValue("defaultwarrant");
        LogUtils.v("SSDL", "isDefaultWarrant:" + isDefaultWarrant);
        // 获取到fileinfo
        fileinfo = getIntent().getStringExtra("fileinfo");
    }

    /**
     * 在initData()中用于加载来自数据库或网络的数据
     */
    protected void initData() {
        // At first only step one is labelled as in progress: its check mark gets the 'no' icon,
        // and all four labels start grey.
        tv_loadingcontent.setText(messageConent_loading[0]);
        tv_message1.setText(messageConent[0]);
        tv_message1
                .setBackgroundColor(getResources().getColor(
                        R.color.bg_progress_grey));
        img_duihao1.setBackgroundResource(R.drawable.icon_duihaono);
        tv_message2.setBackgroundColor(getResources().getColor(
                R.color.bg_progress_grey));
        tv_message3.setBackgroundColor(getResources().getColor(
                R.color.bg_progress_grey));
        tv_message4.setBackgroundColor(getResources().getColor(
                R.color.bg_progress_grey));

        tv_message2.setText(messageConent[1]);
        tv_message3.setText(messageConent[2]);
        tv_message4.setText(messageConent[3]);

        // Ticks every 500 ms from time 0, giving 5, 10, ... 95 in about 9 seconds. Stage one's
        // finish (the 4137 skip path or a successful download) and the 4138/4140 failures cancel
        // it earlier.
        timer1 = new Timer();
        timer1.schedule(new TimerTask() {
            private int i = 0;

            @SuppressWarnings("static-access")
            @Override
            public void run() {
                i = i + 5;
                // The equality test works because steps of 5 from 0 hit 95 exactly; cancelling
                // inside run still lets this run finish, so 95 is posted once.
                if (i == 95) {
                    timer1.cancel();
                }
                Message msg = new Message();
                msg.what = AccessServer.Progress_Circle;
                msg.obj = i;
                hand.sendMessage(msg);
            }
        }, 0, 500);
        // 开启线程进行权限的初始化
        new Thread() {
            @Override
            public void run() {
                if (fileinfo != null && !"".equals(fileinfo)) {
                    initWarrentInfo(fileinfo);
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread started in initData. It parses the login reply, copies fields into
     * preferences, saves the reply to a file, turns each WarrantInfoList entry into a WarrantInfo,
     * and hands the list to saveUserAndWarrantInfo, which continues with execCode. A required key
     * missing from the reply throws here and ends in message 4101, which clears temp folders and
     * returns to LoginActivity.
     */
    public void initWarrentInfo(String fileinfo) {
        try {
            LogUtils.v("SSDL", "fileinfo:" + fileinfo);
            JSONObject js = new JSONObject(fileinfo);
            // 存储文件下载路径
            MyPreferencesHelper.getInstance(getApplicationContext())
                    .setUpString("warrantFileAdress",
                            js.getString("warrantFileAdress"));

            // entetel and safetip are optional; an absent or JSON-null value is stored as an empty
            // string instead of being skipped.
            if (js.isNull("entetel")) {
                MyPreferencesHelper.getInstance(getApplicationContext())
                        .setUpString("entetel", "");
            } else {
                MyPreferencesHelper.getInstance(getApplicationContext())
                        .setUpString("entetel", js.getString("entetel"));
            }
            if (js.isNull("safetip")) {
                MyPreferencesHelper.getInstance(getApplicationContext())
                        .setUpString("safetip", "");
            } else {
                MyPreferencesHelper.getInstance(getApplicationContext())
                        .setUpString("safetip", js.getString("safetip"));
            }

            // warrantInfo holds a second JSON document as a string. If the key is missing, parsing
            // the empty string throws JSONException and the method ends in 4101.
            String warrantInfo = "";
            // 获取授权信息
            if (js.has("warrantInfo")) {
                warrantInfo = js.getString("warrantInfo");
            }
            JSONObject json = new JSONObject(warrantInfo);
            // UserName, UserID, UserTel, JsonContent and U1 to U5 are all required. Only U4, U5,
            // UserName and UserTel go to preferences here; the rest travel to
            // saveUserAndWarrantInfo.
            String UserName = json.getString("UserName");
            String UserID = json.getString("UserID");
            String UserTel = json.getString("UserTel");
            String jsonContent = json.getString("JsonContent");
            String U1 = "";
            U1 = json.getString("U1");
            String U2 = "";
            U2 = json.getString("U2");
            String U3 = "";
            U3 = json.getString("U3");
            String U4 = "";
            U4 = json.getString("U4");
            String U5 = "";
            U5 = json.getString("U5");
            MyPreferencesHelper.getInstance(getApplicationContext()).setUpString(
                    "U4", U4);
            MyPreferencesHelper.getInstance(getApplicationContext()).setUpString(
                    "U5", U5);

            MyPreferencesHelper.getInstance(getApplicationContext()).setUpString(
                    "UserName", UserName);
            MyPreferencesHelper.getInstance(getApplicationContext()).setUpString(
                    "UserTel", UserTel);

            // denglu is set to true before the warrant list is checked, so it is already true even
            // when the reply has no WarrantInfoList and the user is sent back to login.
            MyPreferencesHelper.getInstance(getApplicationContext())
                    .setUpBool("denglu", true);

            // 存储登录返回的授权信息
            try {
                // The whole reply is kept in a file under AccessServer.path. An existing copy is
                // deleted and recreated, so the append-mode stream below starts from an empty
                // file. Failures here are only logged and do not stop the login.
                File f = new File(AccessServer.path + "/" + "登录返回授权信息.txt");
                if (f.exists()) {
                    f.delete();
                    f.createNewFile();
                } else {
                    f.createNewFile();
                }
                OutputStream out = new FileOutputStream(f, true);
                out.write(fileinfo.getBytes());
                out.close();
            } catch (Exception e) {
                LogUtils.e("SSDL", e.getMessage());
            }
            // aids collects each entry's WarrantFileID in order, so it runs parallel to
            // warrentList.
            List<String> aids = new ArrayList<String>();
            ArrayList<WarrantInfo> warrentList = new ArrayList<WarrantInfo>();
            if (!json.isNull("WarrantInfoList")) {
                JSONArray jarr = json.getJSONArray("WarrantInfoList");
                // linkPath joins the WarrantLinkPath values with '|', skipping the separator
                // before the first; entries 'a' and 'b' give 'a|b'.
                StringBuffer linkPath = new StringBuffer();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject ob = jarr.getJSONObject(i);
                    WarrantInfo w = new WarrantInfo();
                    String OrganCompany = ob.getString("OrganCompany");
                    String OrganCompanylist = ob
                            .getString("OrganCompanylist");
                    String PressionlistID = ob.getString("PressionlistID");
                    // PressionlistID is written for every entry, and the CERTIFICATION check below
                    // writes the same value again. Either way, after the loop the preference holds
                    // the last entry's ID.
                    MyPreferencesHelper
                            .getInstance(getApplicationContext())
                            .setUpString("PressionlistID", PressionlistID);
                    if (ob.has("WarrantGUID")
                            && !"CERTIFICATION".equals(ob
                                    .getString("WarrantGUID"))) {
                        MyPreferencesHelper
                                .getInstance(getApplicationContext())
                                .setUpString("PressionlistID",
                                        PressionlistID);
                    }
                    String WarrantVersion = ob.getString("WarrantVersion");
                    // This assigns the field, not a local, so the last entry's GUID survives for
                    // execCode. The WarrantFileID on the next line is a local that shadows the
                    // field of the same name.
                    WarrantGUID = ob.getString("WarrantGUID");
                    String WarrantFileID = ob.getString("WarrantFileID");
                    String WarrantLinkPath = ob
                            .getString("WarrantLinkPath");
                    String WarrantNameLinkPath = ob
                            .getString("WarrantNameLinkPath");
                    String EnteUserID = ob.getString("EnteUserID");
                    String EnteWarrantID = ob.getString("EnteWarrantID");
                    w.setUserID(UserID);
                    w.setOrganCompany(OrganCompany);
                    w.setOrganCompanylist(OrganCompanylist);
                    w.setPressionlistID(PressionlistID);
                    w.setWarrantVersion(WarrantVersion);
                    w.setWarrantGUID(WarrantGUID);
                    w.setWarrantFileID(WarrantFileID);
                    w.setWarrantLinkPath(WarrantLinkPath);
                    w.setWarrantNameLinkPath(WarrantNameLinkPath);

                    w.setEnteUserID(EnteUserID);
                    w.setEnteWarrantID(EnteWarrantID);
                    warrentList.add(w);
                    aids.add(WarrantFileID);
                    if (i != 0) {
                        linkPath.append("|");
                    }
                    linkPath.append(WarrantLinkPath);
                }
                // Reached only after every entry has parsed; a key missing inside any entry throws
                // first, and then no rows are saved.
                saveUserAndWarrantInfo(UserName, UserID, UserTel, warrentList, aids,
                        jsonContent, U1, U2, U3, U4, U5);
            } else {
                // Without a WarrantInfoList no warrant is bound to the account, so the user is
                // told and sent back to LoginActivity.
                ToolsUtils.showToast(ProgressActivity.this, "未绑定授权，请联系管理员。");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            LogUtils.e("SSDL", e.getMessage());
            // 登录信息缺少字段：提示并返回登录页
            hand.sendEmptyMessage(4101);
        }
    }

    /**
     * Called once progress reaches 400 when no default warrant was preset. It loads this user's
     * warrantinfo rows. More than two rows always opens SelectWarrentFileActivity. With one or two
     * rows, the first whose WarrantGUID is not CERTIFICATION becomes the default in preferences
     * and the table, and MainActivity opens. With no rows or a failed query nothing happens and
     * this screen stays.
     */
    private void showSwitchWarrantDialog() {
        String sql = "select * from warrantinfo where UserID = ?";
        ArrayList<String> list = new ArrayList<String>();
        list.add(MyPreferencesHelper.getInstance(getApplicationContext())
                .getStringValue("UserID"));
        // MCValue is parsed as a JSON array of row objects, one per matching warrantinfo row.
        MCResult result = DBService.getInstance().sqlRequest(DBService.query,
                sql, list);
        boolean mcState = result.isMCState();
        try {
            if (mcState) {
                String value = result.getMCValue();
                if (!TextUtils.isEmpty(value)) {
                    JSONArray arrays = new JSONArray(value);
                    int len = arrays.length();
                    if (len > 2) {
                        Intent intent = new Intent(getApplicationContext(),
                                SelectWarrentFileActivity.class);
                        startActivity(intent);
                    } else if (len > 0 && len <= 2) {
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = arrays.getJSONObject(i);
                            if (!"CERTIFICATION".equals(obj
                                    .getString("WarrantGUID"))) {
                                MyPreferencesHelper
                                        .getInstance(getApplicationContext())
                                        .setUpString("warrantfileID",
                                                obj.getString("WarrantFileID"));
                                // 存储勾选的授权表的ID
                                saveCheckedWarrant(obj
                                        .getString("WarrantFileID"));
                                MyPreferencesHelper
                                        .getInstance(getApplicationContext())
                                        .setUpBool("defaultwarrant",
                                                true);
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in,
                                        R.anim.push_left_out);
                                finish();
                                break;
                            }
                        }
                        // finish() is called only when a row was chosen, so isFinishing() shows
                        // whether the loop found one.
                        if (!isFinishing()) {
                            // 只有认证授权时由用户选择
                            startActivity(new Intent(getApplicationContext(),
                                    SelectWarrentFileActivity.class));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.e("SSDL", e.getMessage());
        }
    }

    /**
     * 开启线程进行授权文件的解析
     */
    private void parseWarrentFile() {
        // 封装返回的结果list
        listfile = DBService
                .getInstance()
                .selectfilenames(
                        MyPreferencesHelper.getInstance(getApplicationContext())
                                .getStringValue("UserID"));
        // Runs on the worker thread started by 4100. Each name in listfile is a folder under
        // WHFilePath. Every file in it whose name contains WarrantFile.txt is read line by line:
        // its fourth line defines local tables and its third line lists server commands whose
        // results fill them. The pass ends by posting 200 and then message 4, whether or not any
        // folder, file or download succeeded.
        int len = listfile.size();
        if (len > 0) {
            // Cleared only when there is at least one folder; createDB then appends one entry per
            // warrant file it processes.
            Tablelist.clear();
            for (int j = 0; j < len; j++) {
                File[] files = new File(AccessServer.WHFilePath + listfile.get(j))
                        .listFiles();
                // listFiles returns null when the path is not a readable directory, so a missing
                // folder is skipped.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().contains("WarrantFile.txt")) {
                            List<String> warrentInfoList = getWarrentFileList(files[i]);
                            // 走第四行
                            LogUtils.v("SSDL", "走第4行：" + warrentInfoList);
                            // The fourth line runs first so the tables exist before the third
                            // line's downloads insert into them.
                            getWarrentFileFourthLine(warrentInfoList);
                            // 走第三行
                            ArrayList<WarrentFileThreeLine> thirdLineList = getWarrentFileThirdLine(warrentInfoList);
                            for (int k = 0; k < thirdLineList.size(); k++) {
                                WarrentFileThreeLine obj = thirdLineList
                                        .get(k);
                                if (obj.getCmdName() != null) {
                                    LogUtils.v("SSDL",
                                            "开始下载：" + obj.getCmdName());
                                    // A failed command stops the remaining commands in this file
                                    // but not later files or folders. Entries without a CmdName
                                    // are skipped, and the 'all done' log fires only when the last
                                    // entry succeeds.
                                    if (!downData(obj)) {
                                        LogUtils.v("SSDL",
                                                "下载" + obj.getCmdName() + "失败了");
                                        break;
                                    } else {
                                        LogUtils.v("SSDL",
                                                "下载" + obj.getCmdName() + "成功");
                                    }
                                    if (k == thirdLineList.size() - 1) {
                                        LogUtils.v("SSDL", "全部下载完成");
                                    }
                                } else {
                                    continue;
                                }
                            }// 下载结束
                        }
                    }
                }
            }
        }
        // timer2 is created in 4100 before this thread starts, so it is non-null here. Cancelling
        // it before posting 200 keeps later ticks from posting values below 200.
        timer2.cancel();
        Message msg = new Message();
        msg.what = AccessServer.Progress_Circle;
        msg.obj = 200;
        // allProgress is set before posting so that, when the handler receives 200, it styles step
        // two as done.
        allProgress = 200;
        hand.sendMessage(msg);
        // Message 4 starts stage three, the dictionary update.
        hand.sendEmptyMessage(4);
    }

    /**
     * 根据第三行数据走后台接下载，返回boolean值
     *
     * @param obj
     */
    private boolean downData(WarrentFileThreeLine obj) {
        // Builds the argument JSON for one third-line command and, for the ExeCmdP interface only,
        // sends it to the server and stores the returned tables. Each DBArg's SQL runs locally and
        // its rows supply argument values. Returns true only when every table named in DBCondition
        // was inserted; any other interface name, a failed request or an empty DBCondition gives
        // false.
        boolean resultFlag = false;
        // UserID is read through AccessServer.sysContext and bound to every DBArg SQL, so each SQL
        // is written for that single bound value.
        String uid = MyPreferencesHelper.getInstance(AccessServer.sysContext)
                .getStringValue("UserID");
        List<String> lis = new ArrayList<String>();
        lis.add(uid);
        String cmdName = obj.getCmdName();
        if (cmdName != null && !cmdName.equals("")) {
            Args args = obj.getArgs();
            List<DBArg> dbList = args.getDBArgs();
            JSONObject argsJson = new JSONObject();
            try {
                for (DBArg dbArg : dbList) {
                    String sql = dbArg.getSQL();
                    MCResult mcResult = DBService.getInstance().sqlRequest(
                            DBService.query, sql, lis);
                    if (mcResult.isMCState()) {
                        String result = mcResult.getMCValue().toString();
                        if (result != null) {
                            // 可以得到JSONArray
                            JSONArray array = new JSONArray(result);
                            // ArgsKey, ArgsType and ComplexSymbol are parallel '#'-separated
                            // lists; for example 'Ids#Code', 'Complex#Simple' and ',#-' pair Ids
                            // with Complex and ','. String.split drops trailing empty strings, so
                            // an empty last symbol shortens that list. Any length mismatch returns
                            // false without contacting the server.
                            String[] argsKeys = dbArg.getArgsKey().split("#");
                            String[] argsTypes = dbArg.getArgsType().split("#");
                            String[] complexSymbols = dbArg
                                    .getComplexSymbol().split("#");
                            if (argsKeys.length != argsTypes.length
                                    || argsTypes.length != complexSymbols.length) {
                                return resultFlag;
                            }
                            for (int i = 0; i < argsKeys.length; i++) {
                                // 遍历参数key数组
                                if (argsTypes[i].equals("Complex")) {
                                    String key = argsKeys[i];
                                    String complexSymbol = complexSymbols[i];
                                    StringBuffer argsValue = new StringBuffer();
                                    for (int ii = 0; ii < array.length(); ii++) {
                                        // 遍历JSONArray，并将其转换成JSONObject
                                        JSONObject js = new JSONObject(
                                                array.get(ii).toString());
                                        String value = (String) js.get(key);
                                        argsValue.append(value + complexSymbol);
                                    }
                                    // With no rows the builder stays empty, and the command is
                                    // abandoned with false.
                                    if (argsValue.length() <= 0) {
                                        return resultFlag;
                                    }
                                    argsJson.put(
                                            key,
                                            argsValue.substring(0,
                                                    argsValue
                                                            .lastIndexOf(complexSymbol)));
                                } else if (argsTypes[i].equals("Simple")) {
                                    // Simple takes the key's value from the first row only. With
                                    // no rows array.get(0) throws; the catch below logs it, and
                                    // the request still goes out with the arguments gathered so
                                    // far but without the default arguments.
                                    JSONObject js = new JSONObject(
                                            array.get(0).toString());
                                    argsJson.put(argsKeys[i],
                                            js.get(argsKeys[i]));
                                }
                            }
                        }
                    }
                }

                // Default arguments are added after the database ones, so a DefaultArgs key also
                // present in DBArgs overwrites that value.
                List<DefaultArg> defaultList = args.getDefaultArgs();
                for (DefaultArg defaultArg : defaultList) {
                    argsJson.put(defaultArg.getArgsKey(),
                            defaultArg.getDefaultValue());
                }
            } catch (Exception e) {
                LogUtils.e("SSDL", e.getMessage());
            }
            // Only ExeCmdP commands reach the network; the arguments go as one JSON string, and
            // the last parameter is passed empty.
            if (obj.getInterfaceName().equals("ExeCmdP")) {
                MCResult netResult = HttpProvider.requestExeCmdP(
                        obj.getCompanySign(), obj.getVersion(), cmdName,
                        argsJson.toString(), "");
                if (netResult.isMCState()) {
                    // The reply message must be a JSON object keyed by table name. Each table
                    // named in DBCondition must be present, or get throws and the result is false.
                    String msg = (String) netResult.getMCMsg();
                    try {
                        JSONObject msgJson = new JSONObject(msg);
                        if (msgJson != null) {
                            Map<String, Table> dbMap = obj.getDBCondition();
                            int countsize = dbMap.size();
                            LogUtils.v("SSDL", "countsize:" + countsize);
                            int count = 0;
                            // count reaches countsize only if every insert succeeds, so one
                            // failure keeps the result false even when later tables insert. For
                            // example, with two tables, a success then a failure leaves count at 1
                            // and returns false.
                            for (String tableName : dbMap.keySet()) {
                                JSONArray jsonArray = new JSONArray(msgJson
                                        .get(tableName).toString());
                                if (DBService.getInstance()
                                        .insertTableWithList(
                                                dbMap.get(tableName)
                                                        .getPrimaryDB(),
                                                dbMap.get(tableName)
                                                        .getPrimaryKey(),
                                                tableName, jsonArray)) {
                                    count++;
                                    if (count == countsize) {
                                        LogUtils.v("SSDL", "下载完成。");
                                        resultFlag = true;
                                    }
                                } else {
                                    resultFlag = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        LogUtils.e("SSDL", e.getMessage());
                        resultFlag = false;
                    }
                }
            }
        }
        return resultFlag;
    }

    /**
     * 授权文件
     *
     * @param f
     */
    private List<String> getWarrentFileList(File f) {
        List<String> warrentInfoList = new ArrayList<String>();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(
                    new FileInputStream(f), "UTF-8");
            BufferedReader bufferReader = new BufferedReader(inputStreamReader);
            while (bufferReader.ready()) {
                String line = bufferReader.readLine();
                warrentInfoList.add(line);
            }
            inputStreamReader.close();
            bufferReader.close();
        } catch (Exception e) {
            LogUtils.e("SSDL", e.getMessage());
        }
        return warrentInfoList;
    }

    /**
     * 解析第三行数据
     *
     * @param list
     */
    private ArrayList<WarrentFileThreeLine> getWarrentFileThirdLine(
            List<String> list) {
        // Parses the third line (index 2) as a JSON array of command objects. Each object has
        // optional InterfaceName, CompanySign, Version, CmdName, DBCondition and Args. A missing
        // or blank line gives an empty list. A JSONException anywhere stops parsing and returns
        // the commands completed before it, dropping the one being built.
        ArrayList<WarrentFileThreeLine> threeLineList = new ArrayList<WarrentFileThreeLine>();
        // 第3行（没有第3行时按空行处理）
        String data = list.size() > 2 ? list.get(2).toString() : "";
        if (data != null && !"".equals(data)) {
            threeLineList = new ArrayList<WarrentFileThreeLine>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        WarrentFileThreeLine warrentFileTreeLine = new WarrentFileThreeLine();
                        if (isLegalJson(jsonObject, "InterfaceName")) {
                            String InterfaceName = jsonObject
                                    .getString("InterfaceName");
                            warrentFileTreeLine.setInterfaceName(InterfaceName);
                        }
                        if (isLegalJson(jsonObject, "CompanySign")) {
                            String CompanySign = jsonObject
                                    .getString("CompanySign");
                            warrentFileTreeLine.setCompanySign(CompanySign);
                        }
                        if (isLegalJson(jsonObject, "Version")) {
                            String Version = jsonObject.getString("Version");
                            warrentFileTreeLine.setVersion(Version);
                        }
                        if (isLegalJson(jsonObject, "CmdName")) {
                            String CmdName = jsonObject.getString("CmdName");
                            warrentFileTreeLine.setCmdName(CmdName);
                        }
                        // DBCondition may be a nested object or a string holding JSON, because
                        // getString returns either one as text. It maps table names to {PrimaryDB,
                        // PrimaryKey}; for example {"T1":{"PrimaryDB":"d","PrimaryKey":"Id"}}
                        // becomes one Table entry under T1.
                        if (isLegalJson(jsonObject, "DBCondition")) {
                            String DBCondition = jsonObject
                                    .getString("DBCondition");
                            if (DBCondition != null && !DBCondition.equals("")) {
                                // 将返回的数据转换成json数据，key为表名，value含PrimaryDB和PrimaryKey
                                JSONObject tableFIDObj = new JSONObject(
                                        DBCondition);
                                Map<String, Table> dbConMap = new HashMap<String, Table>();
                                if (tableFIDObj != null) {
                                    Iterator<String> it = tableFIDObj.keys();
                                    while (it.hasNext()) {
                                        String tableNameKey = it.next();
                                        String tableValue = tableFIDObj.get(
                                                tableNameKey).toString();
                                        JSONObject tableBody = new JSONObject(
                                                tableValue);
                                        Table table = null;
                                        if (tableBody != null) {
                                            table = new Table();
                                            // Both keys must exist: get throws for a missing key,
                                            // which ends the whole parse.
                                            String primaryDB = (String) tableBody
                                                    .get("PrimaryDB");
                                            String PrimaryKey = (String) tableBody
                                                    .get("PrimaryKey");
                                            if (primaryDB != null) {
                                                table.setPrimaryDB(primaryDB);
                                            }
                                            if (PrimaryKey != null) {
                                                table.setPrimaryKey(PrimaryKey);
                                            }
                                        }
                                        dbConMap.put(tableNameKey, table);
                                    }
                                }

                                warrentFileTreeLine.setDBCondition(dbConMap);
                            }

                        }
                        // Args must contain both a DBArgs and a DefaultArgs array. Each DBArgs
                        // item needs SQL, ArgsKey, ArgsType and ComplexSymbol as strings; each
                        // DefaultArgs item needs ArgsKey and DefaultValue, which are converted to
                        // text.
                        if (isLegalJson(jsonObject, "Args")) {
                            String ArgsData = jsonObject.getString("Args");
                            if (ArgsData != null && !ArgsData.equals("")) {
                                Args args = null;
                                DBArg dbArg;
                                DefaultArg defaultArg;
                                List<DBArg> dbArgList = new ArrayList<DBArg>();
                                List<DefaultArg> defaultArgs = new ArrayList<DefaultArg>();
                                JSONObject obj, jsonObj;
                                JSONArray dbArray;
                                String argsText = "";
                                jsonObj = new JSONObject(ArgsData);

                                if (jsonObj != null) {
                                    argsText = jsonObj.get("DBArgs").toString();
                                    dbArray = new JSONArray(argsText);
                                    for (int y = 0; y < dbArray.length(); y++) {
                                        obj = (JSONObject) dbArray.get(y);
                                        dbArg = new DBArg();
                                        if (obj != null) {
                                            String SQL = (String) obj
                                                    .get("SQL");
                                            String ArgsKey = (String) obj
                                                    .get("ArgsKey");
                                            String ArgsType = (String) obj
                                                    .get("ArgsType");
                                            String ComplexSymbol = (String) obj
                                                    .get("ComplexSymbol");
                                            dbArg.setSQL(SQL);
                                            dbArg.setArgsKey(ArgsKey);
                                            dbArg.setArgsType(ArgsType);
                                            dbArg.setComplexSymbol(ComplexSymbol);
                                        }
                                        dbArgList.add(dbArg);
                                    }

                                    argsText = jsonObj.get("DefaultArgs")
                                            .toString();
                                    dbArray = new JSONArray(argsText);
                                    for (int y = 0; y < dbArray.length(); y++) {
                                        obj = (JSONObject) dbArray.get(y);
                                        defaultArg = new DefaultArg();
                                        if (obj != null) {
                                            String ArgsKey = obj.get("ArgsKey")
                                                    .toString();
                                            String DefaultValue = obj.get(
                                                    "DefaultValue").toString();
                                            defaultArg.setArgsKey(ArgsKey);
                                            defaultArg
                                                    .setDefaultValue(DefaultValue);
                                        }
                                        defaultArgs.add(defaultArg);
                                    }
                                    args = new Args();
                                    args.setDBArgs(dbArgList);
                                    args.setDefaultArgs(defaultArgs);
                                }
                                warrentFileTreeLine.setArgs(args);
                            }
                        }
                        // Every array element is added, even one without a CmdName;
                        // parseWarrentFile skips those.
                        threeLineList.add(warrentFileTreeLine);
                    }
                }
            } catch (JSONException e) {
                LogUtils.e("SSDL", e.getMessage());
            }
        }
        return threeLineList;
    }

    /**
     * 判断是否含有,不为null值
     *
     * @param obj
     * @param key
     * @return
     */
    private static boolean isLegalJson(JSONObject obj, String key) {
        // True only when the key is present and not JSON null, so the getString calls guarded by
        // it always receive a real value.
        return obj.has(key) && !obj.isNull(key);
    }

    /**
     * Uses the fourth line (index 3) as table definitions. A missing line, an empty line or '[]'
     * creates nothing and adds no entry to Tablelist.
     */
    private void getWarrentFileFourthLine(List<String> list) {
        String strdb = list.size() > 3 ? list.get(3).toString() : "";
        if (strdb != null && !"".equals(strdb) && !"[]".equals(strdb)) {
            createDB(strdb);
        }
    }

    /**
     * 根据文件建表
     *
     * @param strdb
     */
    @SuppressLint("DefaultLocale")
    public void createDB(String strdb) {
        // First collects every existing table name from sqlite_master. Then, for each definition
        // in strdb, it either creates the table and registers it in WorkOrder_DicControl, or, when
        // the table exists but lacks a declared column, empties, drops and recreates it and resets
        // its control row. All TableName values from this file are appended to Tablelist as one
        // list.
        LogUtils.v("SSDL", "动态创建数据库：" + strdb);
        List<String> list = new ArrayList<String>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            LogUtils.v("SSDL", "查询数据库中的所有表名开始");
            db = DBService.getInstance().getWritableDatabase();
            // The name lookup runs in its own transaction and the database is closed afterwards;
            // each later step reopens it through getWritableDatabase.
            db.beginTransaction();
            cursor = db.rawQuery(
                    "select name from sqlite_master where type='table'", null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                list.add(name);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                LogUtils.e("SSDL", e.getMessage());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        try {
            JSONArray jarry = new JSONArray(strdb);
            JSONObject json;
            int len;
            len = jarry.length();
            JSONArray jar;
            List<String> listtablename = new ArrayList<String>();

            for (int j = 0; j < len; j++) {
                json = jarry.getJSONObject(j);
                String tablename = json.getString("TableName");
                listtablename.add(tablename);
                LogUtils.v("SSDL", "授权文件的表：" + listtablename);
                LogUtils.v("SSDL", "本地的表：" + list);
                if (!list.contains(tablename)) {
                    LogUtils.v("SSDL", "本地不包含" + tablename);
                    // 动态创建表
                    jar = json.getJSONArray("Field");
                    int l = jar.length();
                    JSONObject jb;
                    String fieldname;
                    String fieldType;
                    String fieldsize;
                    String fieldisnull;
                    String sqlend = "";
                    String fieldtype = "";
                    String fieldIsNull = "";
                    String sqlafter = "";
                    for (int f = 0; f < l; f++) {
                        jb = jar.getJSONObject(f);
                        fieldname = jb.getString("FieldName");
                        fieldType = jb.getString("FieldType").toLowerCase();
                        fieldsize = jb.getString("FieldSize");
                        fieldisnull = jb.getString("IsNull").toLowerCase();
                        // Field types are matched in lower case: mcstring and mcdatetime map to
                        // TEXT, mcint to INTEGER and mcfloat to FLOAT. Any other type leaves
                        // fieldtype as it was for the previous field, or empty for the first
                        // field.
                        if (fieldType.equals("mcstring")
                                || fieldType.equals("mcdatetime")) {
                            fieldtype = " TEXT ";
                        } else if (fieldType.equals("mcint")) {
                            fieldtype = " INTEGER ";
                        } else if (fieldType.equals("mcfloat")) {
                            fieldtype = " FLOAT ";
                        }
                        // IsNull 'false' in any letter case adds NOT NULL; every other value
                        // leaves the column nullable.
                        fieldIsNull = fieldisnull.equals("false") ? " NOT NULL" : "";
                        // Fields Code/MCString/50/false and Qty/mcint/10/true build ',Code TEXT
                        // (50) NOT NULL,Qty INTEGER (10)'. Dropping the leading comma gives the
                        // column list 'Code TEXT (50) NOT NULL,Qty INTEGER (10)'.
                        sqlend += "," + fieldname + fieldtype + "(" + fieldsize
                                + ")" + fieldIsNull;
                        sqlafter = sqlend.substring(1);
                    }
                    String sql = "CREATE TABLE  if not exists " + "'" + tablename + "'" + " ("
                            + sqlafter + ")";

                    db = DBService.getInstance().getWritableDatabase();
                    LogUtils.v("SSDL", "动态创建表++");
                    // The CREATE and the new WorkOrder_DicControl row run in one transaction.
                    // TablePK is required, and UpdateTime starts as an empty string.
                    db.beginTransaction();
                    db.execSQL(sql);
                    String tablepk = json.getString("TablePK");
                    String insertSql =
                            "insert into WorkOrder_DicControl (TablePK,TableName,UserID,UpdateTime) values (?,?,?,?)";
                    ArrayList<String> lis = new ArrayList<String>();
                    lis.add(tablepk);
                    lis.add(tablename);
                    lis.add(MyPreferencesHelper
                            .getInstance(getApplicationContext()).getStringValue(
                                    "UserID"));
                    lis.add("");

                    if (lis != null) {
                        String[] values = lis.toArray(new String[lis.size()]);
                        db.execSQL(insertSql, values);
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    LogUtils.v("SSDL", "动态创建表--");
                    if (db != null) {
                        db.close();
                    }

                } else if (list.contains(tablename)) {
                    LogUtils.v("SSDL", "表一样。。。");
                    // 更新结构
                    String fieldsSql =
                            "select * from " + tablename + " where 1=2";
                    db = DBService.getInstance().getWritableDatabase();
                    db.beginTransaction();
                    Cursor cursor1 = db.rawQuery(fieldsSql, null);
                    int count = cursor1.getColumnCount();
                    List<String> nativeFieldList = new ArrayList<String>();
                    for (int counti = 0; counti < count; counti++) {
                        String nativeColumnName = cursor1.getColumnName(counti);
                        nativeFieldList.add(nativeColumnName);
                    }
                    cursor1.close();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    if (db != null) {
                        db.close();
                    }
                    LogUtils.v("SSDL", "本地表" + tablename + "的所有字段:"
                            + nativeFieldList);

                    // A rebuild is forced only when a declared column is missing locally; extra
                    // local columns, or changed types or sizes, leave the table alone.
                    boolean isContains = true;
                    jar = json.getJSONArray("Field");
                    for (int k = 0; k < jar.length(); k++) {
                        JSONObject obj = jar.getJSONObject(k);
                        if (obj != null) {
                            String fieldName = obj.get("FieldName").toString();
                            if (!nativeFieldList.contains(fieldName)) {
                                isContains = false;
                                break;
                            }
                        }
                    }
                    if (!isContains) {
                        // The rows are deleted first through DBService. Only if that reports
                        // success is the table dropped and recreated, so a failed delete leaves
                        // the old structure in place.
                        String deletesql =
                                "delete from " + tablename;
                        MCResult result = DBService
                                .getInstance().sqlRequest(
                                        DBService.delete,
                                        deletesql, null);
                        if (result.isMCState()) {
                            LogUtils.v("SSDL",
                                    "字段不统一，删除" + tablename + "成功");
                            // 动态创建表
                            JSONArray jsonArray = json.getJSONArray("Field");
                            int l = jsonArray.length();
                            JSONObject jb;
                            String fieldname;
                            String fieldType;
                            String fieldsize;
                            String fieldisnull;
                            String sqlend = "";
                            String fieldtype = "";
                            String fieldIsNull = "";
                            String sqlafter = "";
                            for (int f = 0; f < l; f++) {
                                jb = jsonArray.getJSONObject(f);
                                fieldname = jb.getString("FieldName");
                                fieldType = jb.getString("FieldType")
                                        .toLowerCase();
                                fieldsize = jb.getString("FieldSize");
                                fieldisnull = jb.getString("IsNull")
                                        .toLowerCase();
                                // On the rebuild path each field's lower-case type is also stored
                                // in preferences under the field name, for example key Qty with
                                // value mcint.
                                MyPreferencesHelper.getInstance(
                                        getApplicationContext()).setUpString(
                                        fieldname, fieldType);

                                if (fieldType.equals("mcstring")
                                        || fieldType.equals("mcdatetime")) {
                                    fieldtype = " TEXT ";
                                } else if (fieldType.equals("mcint")) {
                                    fieldtype = " INTEGER ";
                                } else if (fieldType.equals("mcfloat")) {
                                    fieldtype = " FLOAT ";
                                }
                                fieldIsNull = fieldisnull.equals("false") ? " NOT NULL" : "";
                                sqlend += "," + fieldname + fieldtype + "("
                                        + fieldsize + ")" + fieldIsNull;
                                sqlafter = sqlend.substring(1);

                                LogUtils.v("SSDL", "sqlafter:" + sqlafter);
                            }
                            String sql = "CREATE TABLE  if not exists " + "'"
                                    + tablename + "'" + " (" + sqlafter + ")";
                            String dropSql =
                                    "drop table " + tablename;
                            db = DBService.getInstance().getWritableDatabase();
                            LogUtils.v("SSDL", "重新动态创建表++");
                            // Drop, create and the control-table reset run in one transaction;
                            // UpdateTime goes back to the empty string a newly registered table
                            // starts with.
                            db.beginTransaction();
                            db.execSQL(dropSql);
                            db.execSQL(sql);
                            String setSql =
                                    "update WorkOrder_DicControl set UpdateTime = ? where TableName = ?";
                            db.execSQL(setSql, new String[] { "", tablename });
                            LogUtils.v("SSDL", "更新控制表：" + tablename + "-");
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            LogUtils.v("SSDL", "重新动态创建表--");
                            if (db != null) {
                                db.close();
                            }
                        }
                    }

                }
            }
            // One list per warrant file. If a JSONException was thrown earlier, the catch skips
            // this line and the file contributes no names.
            Tablelist.add(listtablename);
        } catch (JSONException e) {
            LogUtils.e("SSDL", e.getMessage());
        }
    }

    /**
     * 存储勾选的授权表的ID
     *
     * @param warrantfileID
     */
    private void saveCheckedWarrant(String warrantfileID) {
        // Makes exactly one of the current user's warrantinfo rows the default. With WarrantFileID
        // 'F2', rows F1, F2 and F3 end with IsDefault 0, 1, 0. If no row matches, all of the
        // user's rows get 0.
        String userId = MyPreferencesHelper
                .getInstance(getApplicationContext()).getStringValue("UserID");
        List<String> list = new ArrayList<String>();
        list.add(warrantfileID);
        list.add(userId);
        String sql = "update warrantinfo set IsDefault=(case when WarrantFileID=? then 1 else 0 end) where UserID=?";
        MCResult result = DBService.getInstance().sqlRequest(DBService.update,
                sql, list);
        if (result != null && result.isMCState()) {
            LogUtils.v("SSDL", "sql:" + sql);
            LogUtils.v("SSDL", "更新warrantinfo成功！");
        }
    }

    /**
     * Stores the user and warrant rows, re-applies a previously checked default warrant, then runs
     * execCode to start the server check. filelist collects distinct WarrantFileIDs, and
     * fileIdList keeps the part of each aid before the first '-', so '12-3' gives '12'.
     * InsertUserInfoAndWarrentInfo gets the whole warrentList and runs once per entry in aids. An
     * exception is only logged, and execCode is then not reached.
     */
    public void saveUserAndWarrantInfo(String UserName, String UserID, String UserTel,
                      ArrayList<WarrantInfo> warrentList, List<String> aids, String jsonContent,
                      String U1, String U2, String U3, String U4, String U5) {
        try {
            ArrayList<String> filelist = new ArrayList<String>();
            int i;
            for (i = 0; i < warrentList.size(); i++) {// 获取fileID
                String id = warrentList.get(i).getWarrantFileID();
                if (!filelist.contains(id)) {
                    filelist.add(id);
                }
            }
            List<String> fileIdList = new ArrayList<String>();
            int con = aids.size();
            for (i = 0; i < con; i++) {
                fileIdList.add(aids.get(i).split("-")[0]);
            }
            for (i = 0; i < con; i++) {
                String s = aids.get(i);
                if (warrentList != null) {
                    boolean isSuccess = DBService.getInstance()
                            .InsertUserInfoAndWarrentInfo(UserName, UserID,
                                    UserTel, warrentList, jsonContent, U1, U2,
                                    U3, U4, U5);
                    if (isSuccess) {
                        LogUtils.v("SSDL", "插入授权信息成功！");
                        // The warrantfileID preference is written by showSwitchWarrantDialog and
                        // by the 4138/4140 cases. When it is non-empty, that warrant is marked as
                        // the default again after the insert.
                        String checkedWarrantFileID = MyPreferencesHelper
                                .getInstance(getApplicationContext())
                                .getStringValue("warrantfileID");
                        if (!checkedWarrantFileID.equals("")) {
                            // 如果存在勾选则更新为有勾选的状态
                            saveCheckedWarrant(checkedWarrantFileID);
                        }
                    }
                }

            }

            // 执行需要下载的数据和命令
            execCode();

        } catch (Exception e) {
            LogUtils.e("SSDL", e.getMessage());
        }
    }

    /***
     * 清除指定目录下的所有文件以及文件夹
     *
     * @param file
     */
    private void deleteFile(File file) {
        // Deletes depth-first: children go before their directory, because File.delete succeeds on
        // a directory only when it is empty. A plain file is deleted directly.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
        }
        file.delete();
    }

    /**
     * 转向主页面的定时器
     */
    private void getHomeActivity_timertask() {
        // Waits 1500 ms after the final stage, during which the completed ring and labels stay
        // visible, then opens MainActivity from the timer thread and finishes this screen.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                finish();
            }
        };
        timer.schedule(task, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 处理Handler发送的与ui相关的信息
     */
    @SuppressWarnings("static-access")
    private Handler hand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 10, 4101, 4138 and 4140 end the flow; 4137 carries the server check's reply;
            // 4100, 4 and UI_EVENT_DIC_TABLE_SUCCESS start stages two, three and four;
            // Progress_Circle moves the ring. The no-argument Handler binds to the looper of the
            // thread that created the activity, so every case runs there.
            switch (msg.what) {
                // 未找到授权文件
                case 10:// 弹出错误提示；返回登录页
                    // msg.obj is placed in front of the toast text before the user is sent back to
                    // LoginActivity.
                    Toast.makeText(getApplicationContext(),
                            msg.obj + "未找到授权文件。", Toast.LENGTH_SHORT).show();
                    Intent it = new Intent(getApplicationContext(),
                            LoginActivity.class);
                    startActivity(it);
                    finish();
                    break;
                case 4:
                    // Stage three: timer3 ticks from 205 to 295 while DicDownUpdateUtil, on its
                    // own thread and given hand, updates the tables named in Tablelist for the
                    // folders in listfile. The two UI_EVENT_DIC_TABLE cases below cancel timer3
                    // and close the stage.
                    timer3 = new Timer();
                    timer3.schedule(new TimerTask() {
                        private int i = 200;

                        @Override
                        public void run() {
                            i += 5;
                            if (i == 295) {
                                timer3.cancel();
                            }
                            Message msg = new Message();
                            msg.what = AccessServer.Progress_Circle;
                            msg.obj = i;
                            hand.sendMessage(msg);
                        }
                    }, 0, 500);
                    new Thread() {
                        public void run() {
                            DicDownUpdateUtil.getIntance(hand)
                                    .dicControlUpdate(Tablelist, listfile);
                        }

                        ;
                    }.start();
                    break;
                case AccessServer.UI_EVENT_DIC_TABLE_SUCCESS:
                    LogUtils.v("SSDL", "字典表更新完成");
                    timer3.cancel();
                    // Stage four jumps to 300, then timer4 counts 390, 395, 400. Only the 400 tick
                    // sets allProgress to 400, and timer4 cancels itself there, so exactly one
                    // message triggers the move to the next screen.
                    Message msg1 = new Message();
                    msg1.what = AccessServer.Progress_Circle;
                    msg1.obj = 300;
                    allProgress = 300;
                    hand.sendMessage(msg1);
                    timer4 = new Timer();
                    timer4.schedule(new TimerTask() {
                        private int i = 385;

                        @Override
                        public void run() {
                            i += 5;
                            if (i == 400) {
                                timer4.cancel();
                            }
                            Message msg = new Message();
                            msg.what = AccessServer.Progress_Circle;
                            msg.obj = i;
                            if (i == 400) {
                                allProgress = 400;
                            }
                            hand.sendMessage(msg);
                        }
                    }, 0, 500);
                    break;
                // 字典表更新失败
                case AccessServer.UI_EVENT_INSERT_DIC_TABLE_FAIL:
                    LogUtils.v("SSDL", "字典表更新失败");
                    // The failure path posts 300 without setting allProgress, then reuses the
                    // success case, which sets allProgress to 300 and posts 300 again. The user
                    // enters the system either way.
                    timer3.cancel();
                    Message msg2 = new Message();
                    msg2.what = AccessServer.Progress_Circle;
                    msg2.obj = 300;
                    hand.sendMessage(msg2);
                    // 失败也完成这一阶段，同更新完成一样进入系统
                    hand.sendEmptyMessage(AccessServer.UI_EVENT_DIC_TABLE_SUCCESS);
                    break;
                case 4100:
                    // Only a fresh download ('1' from 4137) needs the swap. The new version and
                    // warrant ID are recorded in the CRM_VersionApk row with FID 1, every entry
                    // under WHFilePath without 'temp' in its name is deleted, and the first
                    // remaining entry is renamed by cutting its name at 'temp'.
                    if ("1".equals(IsUpdateWarrantFile)) {
                        String sql = "update CRM_VersionApk set NewVertionCode=?,WarrantFileID=? where FID=1";
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(NewVertionCode);
                        list.add(WarrantFileID);
                        MCResult result = DBService.getInstance().sqlRequest(
                                DBService.update, sql, list);
                        if (result != null && result.isMCState()) {
                            LogUtils.v("SSDL", "成功");
                        }

                        File file = new File(AccessServer.WHFilePath);
                        if (file.exists()) {
                            File[] files = file.listFiles();
                            for (int i = 0; i < files.length; i++) {
                                if (!files[i].getName().contains("temp")) {
                                    clearFiles(files[i].getAbsolutePath());
                                }
                            }
                        }
                        if (file.exists()) {
                            // After the clean-up only temp entries remain, so index 0 is taken as
                            // the downloaded folder. For example, '57temp' gives indexOf 2 and the
                            // new name '57', the folder name the download used before 'temp' was
                            // appended.
                            File srcFile = file.listFiles()[0];
                            String name = srcFile.getName();
                            int index = name.indexOf("temp");
                            String newName = name.substring(0, index);

                            File destFile = new File(AccessServer.WHFilePath,
                                    newName);
                            srcFile.renameTo(destFile);
                        }
                    }
                    // Stage two: timer2 ticks from 105 to 195 while parseWarrentFile runs off the
                    // main thread and finally posts 200 and message 4.
                    timer2 = new Timer();
                    timer2.schedule(new TimerTask() {
                        private int i = 100;

                        @Override
                        public void run() {
                            i += 5;
                            if (i == 195) {
                                timer2.cancel();
                            }
                            Message msg = new Message();
                            msg.what = AccessServer.Progress_Circle;
                            msg.obj = i;
                            hand.sendMessage(msg);
                        }
                    }, 0, 500);
                    // 开启线程进行授权文件的解析
                    new Thread() {
                        @Override
                        public void run() {
                            parseWarrentFile();
                        }
                    }.start();
                    break;
                case 4101:
                    // On failure only the temp entries are removed, so a partial download is
                    // discarded and the earlier warrant folders stay.
                    File file = new File(AccessServer.WHFilePath);
                    if (file.exists()) {
                        File[] files = file.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].getName().contains("temp")) {
                                clearFiles(files[i].getAbsolutePath());
                            }
                        }
                    }
                    Toast.makeText(getApplicationContext(),
                            "文件加载异常！请重新登陆或稍后重试！" + path,
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(),
                            LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 4138:// 检查授权失败
                    // Both check-failure codes stop the stage-one animation, store warrantfileID
                    // '8' and still open MainActivity instead of returning to login. They differ
                    // only in the order of the toast and the preference write.
                    if (timer1 != null) {
                        timer1.cancel();
                    }
                    //授权失败 默认设置为8
                    MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("warrantfileID", "8");
                    Toast.makeText(getApplicationContext(), "检查授权失败", Toast.LENGTH_LONG)
                            .show();
                    //不进行退出
                    Intent intent11 = new Intent(
                            getApplicationContext(), MainActivity.class);
                    startActivity(intent11);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                    finish();
                    break;
                case 4140:// 检查授权失败
                    if (timer1 != null) {
                        timer1.cancel();
                    }
                    Toast.makeText(getApplicationContext(), "检查授权失败",
                            Toast.LENGTH_LONG).show();
                    //授权失败 默认设置为8
                    MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("warrantfileID", "8");
                    Intent intent12 = new Intent(
                            getApplicationContext(), MainActivity.class);
                    startActivity(intent12);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                    finish();
                    break;
                case AccessServer.Progress_Circle:
                    // The ring takes every value, but label styling depends on allProgress, not on
                    // the value; ticks after a stage's round number re-apply that stage's styling.
                    int progress = (int) msg.obj;
                    // 进度条的走动
                    progressView.setProgress(progress);
                    // allProgress 0, its value during timer1's ticks, matches no branch, so only
                    // the ring moves.
                    if (allProgress == 100) {
                        tv_message1.setBackgroundColor(getResources().getColor(
                                R.color.bg_blue));
                        img_duihao1.setBackgroundResource(R.drawable.icon_duihao);

                        tv_loadingcontent.setText(messageConent_loading[1]);
                        tv_message2.setText(messageConent[1]);
                        tv_message2.setBackgroundColor(getResources().getColor(
                                R.color.bg_progress_grey));
                        img_duihao2
                                .setBackgroundResource(R.drawable.icon_duihaono);
                    } else if (allProgress == 200) {
                        tv_message2.setBackgroundColor(getResources().getColor(
                                R.color.bg_blue));
                        img_duihao2.setBackgroundResource(R.drawable.icon_duihao);

                        tv_loadingcontent.setText(messageConent_loading[2]);
                        tv_message3.setText(messageConent[2]);
                        tv_message3.setBackgroundColor(getResources().getColor(
                                R.color.bg_progress_grey));
                        img_duihao3
                                .setBackgroundResource(R.drawable.icon_duihaono);
                    } else if (allProgress == 300) {
                        tv_message3.setBackgroundColor(getResources().getColor(
                                R.color.bg_blue));
                        img_duihao3.setBackgroundResource(R.drawable.icon_duihao);

                        tv_loadingcontent.setText(messageConent_loading[3]);
                        tv_message4.setText(messageConent[3]);
                        tv_message4.setBackgroundColor(getResources().getColor(
                                R.color.bg_progress_grey));
                        img_duihao4
                                .setBackgroundResource(R.drawable.icon_duihaono);
                    } else if (allProgress == 400) {
                        tv_message4.setBackgroundColor(getResources().getColor(
                                R.color.bg_blue));
                        img_duihao4.setBackgroundResource(R.drawable.icon_duihao);

                        tv_loading.setText("全部加载完成");
                        // When isDefaultWarrant is true the screen leaves after the 1500 ms delay;
                        // otherwise showSwitchWarrantDialog picks a warrant or hands the choice to
                        // the selection screen.
                        if (isDefaultWarrant) {
                            getHomeActivity_timertask();
                        } else {
                            showSwitchWarrantDialog();
                        }
                    } else if (allProgress >= 400) {
                        if (timer4 != null) {
                            timer4.cancel();
                        }
                    }
                    break;
                // 解析授权
                case 4137:
                    // The reply arrives as JSON text in the message bundle under 'info'.
                    // IsUpdateWarrantFile, warrantFileAdress and WarrantFileID are required;
                    // NewVertionCode is optional and empty when absent. The values are kept in
                    // fields for 4100 and also in preferences.
                    String warrentInfo = msg.getData().getString("info");
                    try {
                        JSONObject objinfo = new JSONObject(warrentInfo);
                        IsUpdateWarrantFile = objinfo
                                .getString("IsUpdateWarrantFile");
                        NewVertionCode = "";
                        if (objinfo.has("NewVertionCode")) {
                            NewVertionCode = objinfo.getString("NewVertionCode");
                        }
                        String warrantFileAdress = objinfo
                                .getString("warrantFileAdress");
                        WarrantFileID = objinfo.getString("WarrantFileID");
                        MyPreferencesHelper.getInstance(getApplicationContext())
                                .setUpString("NewVertionCode", NewVertionCode);
                        MyPreferencesHelper
                                .getInstance(getApplicationContext()).setUpString(
                                "warrantFileAdress", warrantFileAdress);
                        MyPreferencesHelper.getInstance(getApplicationContext())
                                .setUpString("WarrantFileID", WarrantFileID);

                        // '1' means a newer warrant file must be downloaded; any other value
                        // finishes stage one at once and goes to 4100 with the existing folders.
                        if ("1".equals(IsUpdateWarrantFile)) {
                            Toast.makeText(getApplicationContext(), "下载授权中",
                                    Toast.LENGTH_LONG).show();
                            // 去下载新的授权
                            downLoadWarrientFile(warrantFileAdress,
                                    WarrantFileID);
                        } else {
                            // 授权文件为最新的，不需要去下载授权文件,直接去解析授权文件
                            timer1.cancel();
                            Message msg10 = new Message();
                            msg10.what = AccessServer.Progress_Circle;
                            msg10.obj = 100;
                            allProgress = 100;
                            hand.sendMessage(msg10);
                            hand.sendEmptyMessage(4100);
                        }
                    } catch (Exception e) {
                        // A missing field, or a null bundle string, ends up on the same path as a
                        // failed check.
                        e.printStackTrace();
                        // 回复缺少字段：同检查授权失败
                        hand.sendEmptyMessage(4140);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 执行需要下载的数据和命令
     */
    private void execCode() {
        // Reads the first CRM_VersionApk row for the device type, stored version and current
        // warrant folder, then starts CheckAuthorFileThread with hand so its reply comes back as a
        // Handler message. If that folder lacks its fixed subfolder, the whole folder is deleted
        // and version '0' is sent instead of the stored one.
        String sql = "select MobileType,NewVertionCode,WarrantFileID from CRM_VersionApk";
        ArrayList<String> list = new ArrayList<String>();
        MCResult result = DBService.getInstance().sqlRequest(DBService.query,
                sql, list);
        if (result.isMCState()) {
            String value = result.getMCValue();
            if (!TextUtils.isEmpty(value)) {
                try {
                    JSONArray arrays = new JSONArray(value);
                    // With no row or a failed query no check starts, and the ring stops at
                    // timer1's 95.
                    if (arrays != null && arrays.length() > 0) {
                        JSONObject obj = arrays.getJSONObject(0);
                        String mobileType = obj.getString("MobileType");
                        String newVertionCode = obj.getString("NewVertionCode");
                        String warrantFileID = obj.getString("WarrantFileID");
                        File file = new File(AccessServer.WHFilePath
                                + warrantFileID + "/Panasonic");
                        if (!file.exists()) {
                            File fileDel = new File(AccessServer.WHFilePath
                                    + warrantFileID);
                            clearFiles(fileDel.getAbsolutePath());
                            newVertionCode = "0";
                        }
                        // The fixed 'CRM_Common', '1' and 'DownLoadWarrantFile' arguments are
                        // passed as they stand; WarrantGUID is the last entry's GUID from
                        // initWarrentInfo.
                        CheckAuthorFileThread thread = new CheckAuthorFileThread(
                                ProgressActivity.this, hand, mobileType,
                                newVertionCode, "CRM_Common", "1",
                                this.WarrantGUID, "DownLoadWarrantFile");
                        thread.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载授权文件
     *
     * @param fileAddress
     * @param warrientFileId
     */
    protected void downLoadWarrientFile(final String fileAddress,
                                        final String warrientFileId) {
        // Fetches the zipped warrant file on a new thread and unpacks it into WHFilePath plus the
        // ID plus 'temp', a folder that 4100 later swaps into place. Because WarrantFileFID is
        // appended directly, fileAddress must already end where a query parameter can follow.
        new Thread() {
            public void run() {
                try {
                    LogUtils.v("SSDL", "开始下载授权文件：");
                    URL url = new URL(fileAddress + "WarrantFileFID="
                            + warrientFileId + "&&FilePathType=SSDLVersion_Test");
                    HttpURLConnection urlCon = (HttpURLConnection) url
                            .openConnection();
                    // 设置网络连接超时时间
                    urlCon.setReadTimeout(30000);
                    urlCon.setConnectTimeout(30000);
                    InputStream input = urlCon.getInputStream();
                    // Success finishes stage one like the no-update path: cancel timer1, set
                    // allProgress to 100, post 100 and then 4100. A failed unzip or any exception
                    // sends 4101, which removes temp folders and returns to login.
                    if (input != null) {
                        if (ToolsUtils.zipToFile(input,
                                AccessServer.WHFilePath + warrientFileId
                                        + "temp")) {
                            Log.e("ssdl", "成功");
                            timer1.cancel();
                            Message msg = new Message();
                            msg.what = AccessServer.Progress_Circle;
                            msg.obj = 100;
                            allProgress = 100;
                            hand.sendMessage(msg);
                            hand.sendEmptyMessage(4100);
                        } else {
                            hand.sendEmptyMessage(4101);
                        }
                    }
                } catch (Exception e) {
                    hand.sendEmptyMessage(4101);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 清理文件夹
     */
    private void clearFiles(String workspaceRootPath) {
        // Deletes the path recursively if it exists; a missing path is ignored.
        File mWorkspaceRoot = new File(workspaceRootPath);
        if (mWorkspaceRoot.exists()) {
            deleteFile(mWorkspaceRoot);
        }
    }
}
