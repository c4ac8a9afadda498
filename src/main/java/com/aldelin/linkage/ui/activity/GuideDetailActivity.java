/*
 * Shows one service guide passed in the launching intent: its title, its HTML body in a WebView,
 * and a list of attachments. onCreate reads the serialized guide, initView binds the widgets, and
 * initData fills them, so initView must run first. After each page load, the WebView client
 * injects scripts that scale the images and route image taps through a Java bridge to a
 * full-screen image screen. Tapping an attachment requests storage permission and downloads the
 * file into a guideFiles folder. openFile then hands the file to another app by its MIME type.
 */
package com.aldelin.linkage.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.ServiceGuideAttachFile;
import com.aldelin.linkage.api.entity.ServiceGuideVo;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.ApkDownloadDialog;
import com.aldelin.mobilelibrary.util.StorageUtil;
import rx.functions.Action1;

import java.io.File;
import java.util.List;

public class GuideDetailActivity extends ActionBarActivity {
    private TextView title;
    private WebView msg;
    private TextView date;
    private ServiceGuideVo data;
    private ListView listView;
    // 文件适配器
    private GuideFileAdapter fileAdapter;
    private boolean isFirst = true;

    /**
     * The window.imagelistner name in the script must match the name passed to
     * addJavascriptInterface in initData. Once a link navigation has removed the bridge, the
     * injected onclick has nothing to call.
     */
    private void addImageClickListner() {
        // 这段js函数的功能就是，遍历所有的img节点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
        msg.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName(\"img\"); "
                + "for(var i=0;i<objs.length;i++)  " + "{" + "    objs[i].onclick=function()  " + "    {  "
                + "        window.imagelistner.openImage(this.src);  " // 通过js代码找到标签为img的代码块，设置点击的监听方法与本地的openImage方法进行连接
                + "    }  " + "}" + "})()");
    }

    // 通过js代码让webview自适应图片
    private void imgReset() {
        // Caps every image at the WebView width and lets its height follow, so wide pictures keep
        // their aspect ratio instead of forcing horizontal scrolling.
        msg.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName('img'); "
                + "for(var i=0;i<objs.length;i++) " + " {" + "var img = objs[i];       img.style.maxWidth = '100%'; img.style.height = 'auto'; " + " }" + "})()");
    }

    /**
     * Fills the views from data and does nothing when data is null, which is the case after
     * onCreate finishes the activity for a missing extra.
     */
    @SuppressLint("JavascriptInterface")
    private void initData() {
        if (data != null) {
            title.setText(data.getServiceGuide().serviceTitle);

            WebSettings settings = msg.getSettings();
            // JavaScript must be on for both the injected scripts and the bridge registered next.
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            msg.addJavascriptInterface(new MyJavascriptInterface(this), "imagelistner");
            msg.setWebViewClient(new GuideWebViewClient());
            // The guide body is an HTML string rendered inline. The client set just before
            // receives onPageFinished for it, and that triggers the image scripts.
            msg.loadDataWithBaseURL(null, data.getServiceGuide().textContent, "text/html", "utf-8", null);
            date.setText(DateFormatUtil.formatDateMinute(data.getServiceGuide().updateDate));
            // The date is formatted but then hidden, so it never shows.
            date.setVisibility(View.GONE);
            // The attachment header and list are made visible only when there is at least one
            // file; otherwise they keep their layout visibility.
            if (data.getAttachFiles() != null && data.getAttachFiles().size() > 0) {
                findViewById(R.id.files).setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                fileAdapter = new GuideFileAdapter(data.getAttachFiles());
                listView.setAdapter(fileAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final ServiceGuideAttachFile attachFile = fileAdapter.getAttachFile(position);
                        // Both storage permissions are requested on every tap, and the callback
                        // receives true only when all of them are granted.
                        RxPermissions.getInstance(GuideDetailActivity.this).request("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean granted) {
                                        if (granted) {

                                            // Backslashes in the server path are turned into
                                            // forward slashes before the download. Files land in a
                                            // guideFiles folder under the storage directory, and
                                            // the ready callback opens the downloaded file.
                                            new ApkDownloadDialog(GuideDetailActivity.this, attachFile.fileActualUrl.replace("\\", "/"), new File(StorageUtil.getStorageDir(GuideDetailActivity.this), "guideFiles").getAbsolutePath(), true, new ApkDownloadDialog.ApkReadyCallback() {
                                                @Override
                                                public void onApkReady(File newFile) {
                                                    openFile(newFile);
                                                }
                                            }, false).startDownload();

                                        } else {
                                            toastIfResumed("缺少读写文件的权限");
                                        }
                                    }
                                });

                    }
                });
            }
        }
    }

    private void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        msg = (WebView) findViewById(R.id.tv_msg);
        date = (TextView) findViewById(R.id.tv_date);
        listView = (ListView) findViewById(R.id.list_view);
    }

    /**
     * Case-insensitive suffix check for jpg, jpeg and png: "A.JPG" gives true, while "a.gif" and
     * null give false.
     */
    public static boolean isImage(String filePath) {
        if (filePath != null) {
            filePath = filePath.toLowerCase();
            if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png")) {
                return true;
            }
        }
        return false;
    }

    private String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        return type != null ? type : "*/*";
    }

    /**
     * 使用android内部打开方式打开文件
     */
    private void openFile(File file) {
        // SINGLE_TOP is added here, but on Android N and later the setFlags calls below replace
        // all earlier flags with the read grant.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //判断文件是否存在
        if (file.exists() && file.isFile()) {
            final String filePath = file.getAbsolutePath();
            if (isImage(filePath)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(contentUri, "image/*");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                }

                Log.e("tag", "openFile: ");
                startActivity(intent);
            } else {
                // NEW_TASK survives only below N, where setFlags is not called.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(contentUri, getMimeType(file));
                } else {
                    intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
                }
                Intent chooser = Intent.createChooser(intent, "该文件不能被读写,请选择文件打开方式");
                startActivity(chooser);
            }

        } else {
            ToastUtil.showShortToast(this, "文件不在本地，请下载后查看");
        }
        isFirst = false;
    }

    /**
     * Keeps link navigation inside this WebView and reapplies the image scripts each time a page
     * finishes.
     */
    private class GuideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // The image bridge is removed before a link is followed and is not added back, so
            // pages reached by navigation can't call openImage.
            view.removeJavascriptInterface("imagelistner");
            view.loadUrl(url);
            return true;
        }

        /**
         * The scripts run here because the img elements exist only once the page has loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 通过js代码让webview自适应图片
            imgReset();
            // 通过js代码找到标签为img的代码块，设置点击的监听方法与本地的openImage方法进行连接
            addImageClickListner();
        }
    }

    /**
     * js通信接口
     */
    public class MyJavascriptInterface {

        /**
         * Used to start the image screen; initData passes this activity.
         */
        private Context context;
        public MyJavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * 点击html图片，调用的方法 
         * 参数  后台传来的 img src
         */
        @JavascriptInterface
        public void openImage(String img) {
            System.out.println(img);
            // Called from page JavaScript on a WebView bridge thread, not the UI thread. It starts
            // ShowWebImageActivity with the tapped src in the "image" extra.
            Intent intent = new Intent();
            intent.putExtra("image", img);
            intent.setClass(context, ShowWebImageActivity.class);
            context.startActivity(intent);
            System.out.println(img);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidedetail);
        // Without the "data" extra, the activity toasts and finishes, yet initView and initData
        // still run. Because data stays null, initData leaves the views unfilled.
        if (!getIntent().hasExtra("data")) {
            ToastUtil.showShortToast(this, "获取数据出错");
            finish();
        } else {
            data = (ServiceGuideVo) getIntent().getSerializableExtra("data");
        }
        setTitle("详情");
        initView();
        initData();
    }

    /**
     * Lists attachment file names from the list it was given; item ids are simply positions.
     */
    class GuideFileAdapter extends BaseAdapter {
        List<ServiceGuideAttachFile> attachFiles;

        public GuideFileAdapter(List<ServiceGuideAttachFile> attachFiles) {
            this.attachFiles = attachFiles;
        }

        public ServiceGuideAttachFile getAttachFile(int position) {
            return attachFiles.get(position);
        }

        @Override
        public int getCount() {
            return attachFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return getAttachFile(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileViewHolder viewHolder = null;
            // A new row inflates the item layout and caches its name view in the tag, while a
            // recycled row reads the cached view back.
            if (convertView == null) {
                viewHolder = new FileViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.layout_notice_file_item, null);
                viewHolder.fileNameView = (TextView) convertView.findViewById(R.id.file_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FileViewHolder) convertView.getTag();
            }
            viewHolder.fileNameView.setText(getAttachFile(position).fileName);
            return convertView;
        }

        class FileViewHolder {
            TextView fileNameView;
        }
    }
}
