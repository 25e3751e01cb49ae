/*
 * Shows one sign-in photo comment with its replies, lets the logged-in user post a new reply, and
 * pages in more replies from the server. The first page arrives as the "data" intent extra:
 * records are separated by ';' and fields by '&'. That text is parsed on a worker thread, which
 * posts numbered messages to SignInPhotoReviewReplyHandler on the main looper, and the handler
 * builds the adapter, adds rows, toggles the load-more footer and updates the reply count. After
 * each row is added, AsyncLoader fetches its avatar. Posting and paging run HTTP on worker threads
 * with up to three attempts, and they share adapter, pageIndex, total and handler with the
 * handler.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.custom.view.ReviewListAdapter;
import com.pelvivo.custom.view.ReviewListView;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInPhotoCommentReply extends Activity {
    private ReviewListAdapter adapter = null;                       //回复列表信息的适配器
    private TextView tvTotal;                                       //签到照片评论回复列表页面的现有回复数目的标签
    private EditText etReply;                                       //签到照片回复内容的文本框
    private ReviewListView lvReplys;                                //签到照片回复列表
    private View footerView;                                        //加载按钮的布局
    /**
     * Incremented before each load-more request and appended to the "urlStr" extra; rolled back
     * when that request ends without a 200 status, so the next tap asks for the same page again.
     */
    private int pageIndex = 0;                                      //回复列表当前页码
    private ImageView ivPerson;                                     //签到照片主人的头像显示
    private TextView tvPetName, tvComment, tvPublishTime;           //照片所属宠物名字、照片信息描述、发表时间
    /**
     * Reply count shown in tvTotal; seeded from the "replyCount" extra by message 8 and
     * incremented after each successful post.
     */
    private int total = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_photo_comment_reply_list);
        ApplicationManager.runningContexts.add(this);               //将该上下文添加到ApplicationManager中的运行列表之中
        InstanceView();                                             //初始化界面组件
        InitView();                                                 //初始化界面数据
    }

    /**
     * 初始化值使用的控件
     */
    private void InstanceView() {
        etReply = (EditText) findViewById(R.signin_photo_comment_reply_list_id.etReview);
        lvReplys = (ReviewListView) findViewById(R.signin_photo_comment_reply_list_id.lvReviews);
        tvTotal = (TextView) findViewById(R.signin_photo_comment_reply_list_id.tvReviews);
        // Focus goes to the count label rather than the reply box; the same call is repeated
        // whenever the reply box is cleared.
        tvTotal.requestFocus();
        footerView = (View) findViewById(R.signin_photo_comment_reply_list_id.moreLayout);
        ivPerson = (ImageView) findViewById(R.signin_photo_comment_reply_list_id.ivPerson);
        tvPetName = (TextView) findViewById(R.signin_photo_comment_reply_list_id.tvPetName);
        tvComment = (TextView) findViewById(R.signin_photo_comment_reply_list_id.tvMoodComment);
        tvPublishTime = (TextView) findViewById(R.signin_photo_comment_reply_list_id.tvCommentDate);
    }


    /**
     * Worker threads send through whichever instance this field holds at send time; it is created
     * in InitView and created again, on the same looper, in ReplyCommentReply.
     */
    private SignInPhotoReviewReplyHandler handler;                  //消息处理器，提示异常信息或者更新界面状态

    /**
     * 初始化该Activity页面的内容数据
     */
    private void InitView() {
        // InitView runs from onCreate on the main thread, so this looper is the UI one and
        // handleMessage may touch views; worker threads reach the views only through it.
        handler = new SignInPhotoReviewReplyHandler(Looper.myLooper());
        // Message 8 fills the header from intent extras and seeds total. It is queued before the
        // worker starts, so the header is set before any list message is handled.
        Message message = handler.obtainMessage(8, "");
        handler.sendMessage(message);
        new Thread() {
            public void run() {
                // isAppend is false here, so the first-page codes 2, 3 and 4 are used rather than
                // the append codes 5 and 7.
                LoadListView(getIntent().getStringExtra("data"), false);
            }

            ;
        }.

                start();
    }


    /**
     * 加载前期传递过来的数据中的评论信息
     *
     * @param dataStr 签到照片中的回复列表信息
     */
    private void LoadListView(String dataStr, boolean isAppend) {
        // Null or empty input posts message 4, which only sets the count label to the no-replies
        // text.
        if (dataStr != null && dataStr.length() > 0) {
            String[] items = dataStr.split(";");
            if (items != null && items.length > 0) {
                // Five or more records count as a full page. On first load, message 3 creates the
                // adapter and shows the footer, and fewer records send message 2, which creates
                // the adapter with the footer left alone. When appending, fewer than five send
                // message 7 to hide the footer, and five or more send nothing and keep the
                // existing adapter. Example: "a&p&c&d&1;b&p&c&d&2" on first load gives two records
                // and message 2.
                if (items.length >= 5) {
                    if (!isAppend) {
                        Message message = handler.obtainMessage(3, "");
                        handler.sendMessage(message);
                    }
                } else {
                    if (!isAppend) {
                        Message message = handler.obtainMessage(2, "");
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage(7, "");
                        handler.sendMessage(message);
                    }
                }

                // The adapter message above is queued before these rows, so the case 6 handler
                // finds an adapter already set. Fields are read in order as petName, photoFile,
                // comment, dateStr and userId. A record with fewer than five fields is skipped,
                // and fields beyond the fifth are ignored.
                for (int i = 0; i <= items.length - 1; i++) {
                    String[] values = items[i].split("&");
                    if (values.length >= 5) {
                        AddListItem(i, values[0], values[1], values[2], values[3], values[4]);
                    }
                }
            } else {
                Message message = handler.obtainMessage(4, "还没有人对该评论进行回复");
                handler.sendMessage(message);
            }
        } else {
            Message message = handler.obtainMessage(4, "还没有人对该评论进行回复");
            handler.sendMessage(message);
        }
    }

    /**
     * 往ListView的适配器中添加项
     *
     * @param index     列表项索引号
     * @param petName   宠物名字
     * @param photoFile 缩略图路径
     * @param comment   回复的信息内容
     * @param dateStr   回复的时间的字符串表示
     * @param userId    回复用户的编号
     */
    private void AddListItem(int index, String petName, String photoFile, String comment, String dateStr, String userId) {
        // The keys are also read by handler case 1 and by AsyncLoader, which matches rows by
        // "photoFile"; renaming a key means changing those readers too.
        Map<String, Object> map = new HashMap<String, Object>();                            //加载评论回复列表数据
        map.put("petName", petName);
        map.put("comment", comment);
        map.put("comment_time", dateStr);
        // Each row starts with the bundled default drawable; AsyncLoader later replaces "photo"
        // once the real avatar is fetched.
        map.put("photo", BitmapFactory.decodeResource(getResources(), R.drawable.d));       //先用默认的图片填充
        map.put("photoFile", photoFile);
        map.put("userId", userId);
        // Sent as message 6 so the row is added to the adapter on the UI thread, which then starts
        // the avatar load.
        Message message = handler.obtainMessage(6, map);
        handler.sendMessage(message);


    }

    /**
     * 仅仅当点击了确认回复按钮的时候，才会进行回复的提交
     *
     * @param v 按钮的引用
     */
    public void PublishReview(View v) {
        String comment = etReply.getText().toString();
        // Both limits apply to the trimmed text, but the untrimmed text is what gets sent.
        // Example: "  hi  " passes with length 2 and is posted with its spaces.
        if (comment.trim().length() <= 0) {
            Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
        } else if (comment.trim().length() > 255) {
            Toast.makeText(this, "回复内容不能超过255个字符", Toast.LENGTH_SHORT).show();
        } else {
            // Taken at tap time; the worker formats it once with colons for the request body and
            // once with slashes for the row shown on success.
            Date date = Calendar.getInstance().getTime();
            ReplyCommentReply(comment, date);
        }
    }

    /**
     * 签到照片回复评论操作，向服务器提交回复信息
     *
     * @param comment 回复的内容
     * @param date    回复的时间
     */
    private void ReplyCommentReply(final String comment, final Date date) {
        // The worker dismisses this dialog after the loop, whatever the outcome.
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                "正在提交签到照片评论回复数据...");
        dialog.show();
        // Messages already queued to the previous instance are still handled by it; both instances
        // run the same handleMessage on the same looper.
        handler = new SignInPhotoReviewReplyHandler(Looper.myLooper());

        new Thread() {
            public void run() {
                int responseCode = -1;
                int connectionCount = 0;
                // Request body is replyId&comment&time&userId, with replyId defaulting to 0 when
                // the extra is absent. Example: replyId 12, comment "ok" and userId 7 give
                // "12&ok&<time>&7".
                final String data = new StringBuilder().append(getIntent().getIntExtra("replyId", 0)).append("&").
                        append(comment).append("&").
                        append(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(date)).append("&").
                        append(((MyApp) getApplication()).getLoginUser().getUserId()).toString();

                BaseUrl bu = new BaseUrl();
                // Only a non-200 status resets responseCode to -1 and skips the break, so only
                // that case retries. A 200 response or any exception ends the loop after one
                // attempt.
                while (responseCode == -1 && connectionCount < 3) {
                    try {
                        URL url = new URL(new StringBuilder().append(bu.baseUrlStr).append("SignInPhotoReplyServlet").toString());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        // Writing a body after setDoOutput(true) makes HttpURLConnection send the
                        // request as a POST.
                        connection.setDoOutput(true);
                        connection.connect();
                        // Counted after connect(), so an attempt whose connect throws is not
                        // counted; the catch and break end the loop anyway.
                        connectionCount++;
                        OutputStream os = connection.getOutputStream();
                        os.write(data.getBytes("utf-8"));
                        os.flush();
                        os.close();
                        responseCode = connection.getResponseCode();
                        if (responseCode == 200) {
                            InputStream is = connection.getInputStream();
                            // A single read fills at most 10240 bytes. Unfilled bytes stay zero
                            // and decode to NUL characters, which trim() removes because they sort
                            // below the space character.
                            byte[] b = new byte[10240];
                            is.read(b);
                            is.close();
                            String result = new String(b, "utf-8").trim();
                            // "success" is tested before "exists", so a body containing both
                            // counts as success. The slash-formatted time becomes the comment_time
                            // of the new row.
                            if (result.contains("success")) {
                                Message message = handler.obtainMessage(1, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date));
                                handler.sendMessage(message);
                            } else if (result.contains("exists")) {
                                Message message = handler.obtainMessage(0, "请不要重复发表同样的回复");
                                handler.sendMessage(message);
                            } else {
                                Message message = handler.obtainMessage(0, "回复失败，请再试一次");
                                handler.sendMessage(message);
                            }
                        } else {
                            // Reset so the while condition holds again and the next attempt runs,
                            // up to three in all.
                            responseCode = -1;
                            continue;
                        }
                    } catch (MalformedURLException e) {
                        Message message = handler.obtainMessage(0, "网络链接不正确，请检查网络设置是否正确");
                        handler.sendMessage(message);
                    } catch (IOException e) {
                        Message message = handler.obtainMessage(0, "提交回复数据发生异常，请检查网络设置是否正确");
                        handler.sendMessage(message);
                    }
                    // Reached after a handled 200 response or after a caught exception.
                    break;
                }
                // True only when three attempts in a row returned a non-200 status.
                if (responseCode == -1 && connectionCount >= 3) {
                    Message message = handler.obtainMessage(0, "请求超时，请再试一次");
                    handler.sendMessage(message);
                }
                dialog.dismiss();
            }


        }.start();
    }

    /**
     * 放弃填写好的回复数据
     *
     * @param v 按钮的引用
     */
    public void CancelReview(View v) {
        // Flag 1 never finishes the activity; it only offers to clear typed text.
        CanclePublishReviewHanler(1);
    }

    /**
     * 取消发表评论信息的工作处理程序
     *
     * @param flag 判断是什么操作调用该方法，
     */
    private void CanclePublishReviewHanler(final int flag) {
        // Flag 1 is the cancel button, 2 the back button and 3 the hardware back key. Length is
        // checked before trimming, so whitespace-only input still asks for confirmation.
        // Confirming clears the box, and for flags 2 and 3 also finishes the activity.
        if (etReply.getText().toString().length() > 0) {
            new AlertDialog.Builder(SignInPhotoCommentReply.this).setMessage("确认要放弃发表已经输入的回复?").
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            etReply.setText("");
                            tvTotal.requestFocus();
                            switch (flag) {
                                case 2:
                                case 3:
                                    finish();
                                    break;
                            }
                        }
                    }).
                    setNegativeButton("取消", null).show();
        } else {
            // With nothing typed, back (flags 2 and 3) finishes at once, and cancel does nothing.
            if (flag != 1)
                finish();
        }
    }

    /**
     * 返回查看签到照片评论列表页面
     *
     * @param v 按钮的引用
     */
    public void BackToFriendReply(View v) {
        CanclePublishReviewHanler(2);
    }

    /**
     * 当点击了加载更多的时候，加载追加的数据列表信息
     *
     * @param v 按钮的引用
     */
    public void LoadMoreData(View v) {
        // Incremented before the request so it asks for the next page; LoadPhotoReplyList
        // decrements it again if the request fails.
        pageIndex++;
        LoadPhotoReplyList(true);
    }

    /**
     * 加载更多签到照片回复信息
     */
    private void LoadPhotoReplyList(final boolean isAppend) {
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                "正在加载更多签到回复数据...");
        dialog.show();
        new Thread() {
            public void run() {
                int responseCode = -1;
                int connectionCount = 0;
                // The page number is appended as decimal text with no separator, so the extra must
                // already end where the number belongs. pageIndex is read on the worker thread
                // when this string is built.
                final String urlStr = new StringBuilder().append(getIntent().getStringExtra("urlStr")).
                        append(pageIndex).toString();
                // Unlike the post loop, this one counts each attempt before connecting.
                while (responseCode == -1 && connectionCount < 3) {
                    connectionCount++;
                    try {
                        URL url = new URL(urlStr);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        responseCode = connection.getResponseCode();
                        if (responseCode == 200) {
                            InputStream is = connection.getInputStream();
                            byte[] body = CommonMethod.readAll(is);
                            is.close();
                            String dataStr = new String(body, "utf-8").trim();
                            // With both braces present, only the text between the first '{' and
                            // the first '}' is kept; otherwise any lone brace is removed. Example:
                            // "{a&p&c&d&1}" becomes "a&p&c&d&1".
                            if (dataStr.contains("{") && dataStr.contains("}"))
                                dataStr = dataStr.substring(dataStr.indexOf("{") + 1, dataStr.indexOf("}"));
                            else
                                dataStr = dataStr.replace("{", "").replace("}", "");
                            // An empty page shows the no-replies label on first load. When
                            // appending, it shows a last-page toast and hides the footer (message
                            // 5).
                            if (dataStr.trim().length() > 0) {
                                // Parsing runs on this worker thread; LoadListView only posts
                                // messages, so the rows still reach the adapter on the UI thread.
                                LoadListView(dataStr.trim(), isAppend);
                            } else {
                                if (!isAppend) {
                                    Message message = handler.obtainMessage(4, "还没有人对该评论进行回复");
                                    handler.sendMessage(message);
                                } else {
                                    Message message = handler.obtainMessage(5, "当前已是最后一页回复");
                                    handler.sendMessage(message);
                                }
                            }

                        } else {
                            responseCode = -1;
                            continue;
                        }
                    } catch (MalformedURLException e) {
                        Message message = handler.obtainMessage(0, "向服务器发送请求失败，暂时不能查看签到回复信息");
                        handler.sendMessage(message);
                    } catch (IOException e) {
                        Message message = handler.obtainMessage(0, "读取数据发生异常，暂时不能查看签到回复信息");
                        handler.sendMessage(message);
                    }
                    break;
                }
                if (responseCode == -1 && connectionCount >= 3) {
                    Message message = handler.obtainMessage(0, "请求超时，请再试一次");
                    handler.sendMessage(message);
                }
                // Covers three non-200 attempts and exceptions thrown before a status arrived.
                // Either way the page counter moves back so the same page is requested next time.
                if (responseCode != 200)
                    pageIndex--;
                dialog.dismiss();
            }

            ;
        }.

                start();
    }

    /**
     * 选择是否确认放弃评论回复
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through the discard prompt and consumed by returning true, so the
        // default back handling does not run; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CanclePublishReviewHanler(3);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the shared bitmap that message 8 showed as the header avatar.
        super.onDestroy();
        ((MyApp) getApplication()).bitmap = null;
    }

    /*********************************
     * 加载菜单的内容
     *****************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The profile entry is added only for a user id above zero. IDs FIRST to FIRST+3 are
        // matched in onOptionsItemSelected.
        int userId = (((MyApp) getApplication()).getLoginUser()).getUserId();
        if (userId > 0)
            menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").
                    setIcon(getResources().getDrawable(R.drawable.own));
        menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").
                setIcon(getResources().getDrawable(R.drawable.system_set));
        menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").
                setIcon(getResources().getDrawable(R.drawable.switch_user_login));
        menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").
                setIcon(getResources().getDrawable(R.drawable.exit_system));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST: {
                ((MyApp) getApplication()).setViewUser(null);
                final ProgressDialog dialog = ProgressDialog.show(this, "",
                        "正在加载个人资料...");
                dialog.show();
                // Each navigation entry shows a progress dialog, starts the target activity from a
                // worker thread and dismisses the dialog after startActivity returns.
                new Thread() {
                    public void run() {
                        startActivity(new Intent(
                                SignInPhotoCommentReply.this, PersonPage.class));
                        dialog.dismiss();
                    }
                }.start();
            }
            break;

            case Menu.FIRST + 1: {
                final ProgressDialog s_dialog = ProgressDialog.show(this, "",
                        "正在进入系统设置页面...");
                s_dialog.show();
                new Thread() {
                    public void run() {
                        startActivity(new Intent(SignInPhotoCommentReply.this,
                                SystemSetManager.class));
                        s_dialog.dismiss();
                    }
                }.start();
            }
            break;


            case Menu.FIRST + 2: {
                final ProgressDialog p_dialog = ProgressDialog.show(this, "",
                        "正在切换账号重新登录...");
                p_dialog.show();
                new Thread() {
                    public void run() {
                        startActivity(new Intent(SignInPhotoCommentReply.this,
                                Login.class));
                        // Login is started before the application-wide cleanup runs, and this
                        // activity finishes last.
                        ApplicationManager.RemoveListener();                    //退出系统，将之前的登录用户信息变成无用
                        ApplicationManager.ExitSystem();
                        p_dialog.dismiss();
                        finish();
                    }
                }.start();
            }
            break;

            case Menu.FIRST + 3: {
                new AlertDialog.Builder(SignInPhotoCommentReply.this)
                        .setTitle("退出提示")
                        .setMessage("确定要退出应用程序?")
                        .setPositiveButton("退出程序",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // If the cleanup throws, only this activity is finished.
                                        try {
                                            ApplicationManager
                                                    .RemoveListener();
                                            ApplicationManager.ExitSystem();
                                        } catch (Exception e) {
                                            finish();
                                        }
                                    }
                                }).setNegativeButton("继续使用", null).show();
            }
        }

        // Every case falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }


    /**
     * 该异步程序仅仅用来做加载照片的操作
     */
    class AsyncLoader extends AsyncTask<String, Integer, Integer> {
        /**
         * Set in doInBackground and read in onPostExecute; each AsyncLoader instance handles
         * exactly one row.
         */
        private Object photo;
        private String photoFile;

        @Override
        protected Integer doInBackground(String... params) {
            // params[0] is the row index as text and params[1] is the photo path, as passed by
            // handler case 6.
            try {
                //按参数中的图片路径加载头像，在界面线程中替换列表项中的默认图片
                photoFile = params[1];
                photo = CommonMethod.LoadImageFromDistance(SignInPhotoCommentReply.this, params[1]);
            } catch (NumberFormatException e) {

            }

            // The index travels as the task result so onPostExecute knows which row to update.
            return Integer.parseInt(params[0]);
        }

        @Override
        protected void onPostExecute(Integer index) {
            // Both checks keep the image on the right row: the index must still exist, and that
            // row must still hold the same photoFile. A list rebuilt by message 2 or 3 while the
            // fetch ran is therefore left untouched.
            if (index < adapter.getCount()) {
                Map<String, Object> item = (Map<String, Object>) adapter.getAdapterData().get(index);
                if (photoFile.equals(String.valueOf(item.get("photoFile")))) {
                    // Replaces the placeholder and refreshes only that position.
                    item.put("photo", photo);
                    adapter.notifyItemDataSetChanged(index);
                }
            }
            super.onPostExecute(index);
        }
    }


    class SignInPhotoReviewReplyHandler extends Handler {
        public SignInPhotoReviewReplyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    case 0:             //显示提示信息
                        Toast.makeText(SignInPhotoCommentReply.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    // Builds the row from the logged-in user. The comment is read from etReply
                    // here, before the box is cleared further down.
                    case 1:             //评论回复成功了，将新的回复添加到界面的列表中
                        Toast.makeText(SignInPhotoCommentReply.this, "回复成功", Toast.LENGTH_SHORT).show();

                        MyApp app = ((MyApp) getApplication());
                        Map<String, Object> new_map = new HashMap<String, Object>();                            //加载评论回复列表数据
                        new_map.put("petName", app.getLoginUser().getPetName());
                        new_map.put("comment", etReply.getText().toString());
                        new_map.put("comment_time", msg.obj.toString());
                        new_map.put("photo", app.getLoginUser().getPhoto());
                        new_map.put("photoFile", app.getLoginUser().getPhotoUrl());
                        new_map.put("userId", app.getLoginUser().getUserId());

                        // Posting can succeed before any list exists, for example when the "data"
                        // extra was empty and only message 4 ran.
                        if (adapter == null) {
                            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                            adapter = new ReviewListAdapter(SignInPhotoCommentReply.this,
                                    SignInPhotoCommentReply.this, SignInPhotoCommentReply.this.getLayoutInflater(), list);
                            lvReplys.setAdapter(adapter);
                        }

                        // With five or more rows: if the footer is hidden on the first page, the
                        // last row is dropped, the new one appended and the footer shown; if it is
                        // hidden on a later page, the row is simply appended; if the footer is
                        // visible, the last row is dropped and the new one appended. Example: five
                        // rows with the footer visible still give five rows, the new reply last.
                        if (adapter.getCount() >= 5) {
                            if (footerView.getVisibility() == View.GONE) {
                                if (pageIndex <= 0) {
                                    lvReplys.removeViewAt(adapter.getCount() - 1);
                                    adapter.getAdapterData().remove(adapter.getCount() - 1);
                                    adapter.getAdapterData().add(new_map);
                                    adapter.notifyDataSetChanged(0);
                                    footerView.setVisibility(View.VISIBLE);
                                } else {
                                    adapter.getAdapterData().add(new_map);
                                    adapter.notifyDataSetChanged(0);
                                }
                            } else {
                                lvReplys.removeViewAt(adapter.getCount() - 1);
                                adapter.getAdapterData().remove(adapter.getCount() - 1);
                                adapter.getAdapterData().add(new_map);
                                adapter.notifyDataSetChanged(0);
                            }
                        } else {
                            adapter.getAdapterData().add(new_map);
                            adapter.notifyDataSetChanged(0);
                        }
                        // actionIndex takes the "index" extra (default -1) and successCount is
                        // bumped in MyApp, where other screens can read them.
                        total++;
                        app.actionIndex = getIntent().getIntExtra("index", -1);
                        app.successCount++;
                        etReply.setText("");
                        tvTotal.requestFocus();
                        if (total > 0)
                            tvTotal.setText("该评论现共有" + total + "条回复");
                        else
                            tvTotal.setText("还没有人对该评论进行回复");
                        break;
                    // Replaces any existing adapter with an empty one, so earlier rows are
                    // discarded.
                    case 2: //回复不足一页时创建适配器
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        adapter = new ReviewListAdapter(SignInPhotoCommentReply.this,
                                SignInPhotoCommentReply.this, SignInPhotoCommentReply.this.getLayoutInflater(), list);
                        lvReplys.setAdapter(adapter);
                        break;
                    // Same as case 2, but it also shows the load-more footer because the first
                    // page was full.
                    case 3: //列表超过限制数据，需要显示加载更多按钮，并且之前不存在列表，需要创建适配器
                        footerView.setVisibility(View.VISIBLE);
                        list = new ArrayList<Map<String, Object>>();
                        adapter = new ReviewListAdapter(SignInPhotoCommentReply.this,
                                SignInPhotoCommentReply.this, SignInPhotoCommentReply.this.getLayoutInflater(), list);
                        lvReplys.setAdapter(adapter);
                        break;
                    // Changes only the label; the list and the footer are untouched.
                    case 4: //第一页没有回复信息的时候，处理的情况
                        tvTotal.setText(msg.obj.toString());
                        break;
                    // Hides the footer so no further empty page is requested.
                    case 5: //第二页开始加载回复数据，提醒当前已经是最后一页
                        Toast.makeText(SignInPhotoCommentReply.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        footerView.setVisibility(View.GONE);
                        break;
                    // The avatar fetch starts only when photoFile is not the literal text "null".
                    // It gets the index of the row just appended, count minus one.
                    case 6: //在适配器中添加某项，并且进行显示
                        Map<String, Object> map = (Map<String, Object>) msg.obj;
                        adapter.getAdapterData().add(map);
                        adapter.notifyDataSetChanged();
                        if (!map.get("photoFile").toString().equals("null"))
                            new AsyncLoader().execute(String.valueOf(adapter.getCount() - 1), map.get("photoFile").toString());
                        break;
                    // Sent when an appended page holds fewer than five records, which means no
                    // further page is expected.
                    case 7:     //在加载后续数据的时候使用的，若是不足5个，就隐藏加载按钮
                        footerView.setVisibility(View.GONE);
                        break;
                    // Runs first, from InitView. The header avatar comes from MyApp.bitmap when
                    // present; otherwise the layout's own image stays.
                    case 8:     //设置头像、宠物名字、回复数目等固定信息显示
                        MyApp myapp = ((MyApp) getApplication());
                        if (myapp.bitmap != null)
                            ivPerson.setImageBitmap(myapp.bitmap);
                        tvPetName.setText(getIntent().getStringExtra("petName"));
                        tvComment.setText(getIntent().getStringExtra("comment"));
                        tvPublishTime.setText(getIntent().getStringExtra("date"));
                        total = getIntent().getIntExtra("replyCount", 0);
                        if (total > 0)
                            tvTotal.setText("该评论现共有" + total + "条回复");
                        else
                            tvTotal.setText("还没有人对该评论进行回复");
                        break;
                }
            }
        }
    }


}
