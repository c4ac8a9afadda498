/*
 * Shows the detail screen for a ServiceSafeVo passed in the launching Intent under "data": its
 * title, an HTML body rendered in a WebView, and a list of attachments. onCreate reads the extra,
 * then initView binds the views before initData fills them, so that order must hold. After each
 * page load the WebView client injects scripts that shrink oversized images and wire every img to
 * the "imagelistner" bridge, which opens ShowWebImageActivity with the image source. Tapping an
 * attachment asks for storage permissions, starts an ApkDownloadDialog into a "guideFiles" folder,
 * and passes the ready file to openFile, which launches a viewer intent.
 */
package com.aldelin.linkage.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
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
import com.aldelin.linkage.api.entity.ServiceSafeVo;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.ApkDownloadDialog;
import com.aldelin.mobilelibrary.util.StorageUtil;

import java.io.File;
import java.util.List;

public class SafeDetailActivity extends ActionBarActivity {
	private TextView title;
	private WebView msg; // 正文
	private TextView date; // 更新时间
	private ListView listView; // 附件显示
	private FileAdapter fileAdapter;

	private ServiceSafeVo data;

	/**
	 * Cleared by openFile after each attempt to open an attachment.
	 */
	private boolean isFirst = true;

	/**
	 * Sets onclick on every img present when it runs, calling window.imagelistner.openImage with
	 * the image's src; the name must match the one registered in initData, and it must run after
	 * the page loads (it is called from onPageFinished), so images added later get no handler.
	 */
	private void addImageClickListner() {
		msg.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{" + "    objs[i].onclick=function()  " + "    {  "
				+ "        window.imagelistner.openImage(this.src);  " + "    }" + "  }" + "})()");
	}

	/**
	 * Caps each image at the WebView's width and lets its height follow, e.g. a 1200px-wide image
	 * in a 720px view is drawn 720px wide with its height scaled by the same ratio.
	 */
	private void imgReset() {
		msg.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName('img'); "
				+ "for(var i=0;i<objs.length;i++)  " + "{" + "var img = objs[i];       "
				+ "img.style.maxWidth = '100%'; img.style.height = 'auto';  " + "}" + "})()");
	}

	@SuppressLint("JavascriptInterface")
	private void initData() {
		// When onCreate found no "data" extra this field is null and every view keeps its layout
		// defaults.
		if (data != null) {
			title.setText(data.getServiceGuide().serviceTitle);
			WebSettings settings = msg.getSettings();
			// Needed both for the javascript: URLs run after load and for the imagelistner bridge.
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName("utf-8");
			final String htmlStyle =
					"<html> \n" + "<head> \n" + "<style type=\"text/css\"> \n" + "body {font-size:15px;}\n" + "</style> \n"
							+ "</head> \n" + "<body>"
							+ "<script type='text/javascript'>"
							+ "window.onload = function(){\n"
							+ "var myimg;"
							+ "var maxwidth = '%d';"
							+ "for(i=0;i <document.images.length;i++){"
							+ "myimg = document.images[i];"
							+ "if(myimg.width > maxwidth){"
							+ "myimg.width = maxwidth;"
							+ "}\n"
							+ "}\n"
							+ "</script>"
							+ "%s"
							+ "</body>"
							+ "</html>";
			// Width in pixels, meant for the %d in htmlStyle.
			int windowsWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			// 格式化结果未被使用，页面直接加载正文
			String.format(htmlStyle,
					windowsWidth,
					data.getServiceGuide().textContent);
			// 定义JavaScript接口设置图片可点击
			msg.addJavascriptInterface(new MyJavascriptInterface(this), "imagelistner");
			msg.setWebViewClient(new ImageWebViewClient());
			// Loads textContent as is with a null base URL, so image sizing comes from imgReset in
			// onPageFinished rather than the script in htmlStyle.
			msg.loadDataWithBaseURL(null, data.getServiceGuide().textContent, "text/html", "utf-8", null);
			date.setText(DateFormatUtil.formatDateMinute(data.getServiceGuide().updateDate));
			// The update time is filled in but kept hidden.
			date.setVisibility(View.GONE);
			// The attachments header and list become visible only for a non-null, non-empty list.
			if (data.getAttachFiles() != null && data.getAttachFiles().size() > 0) {
				findViewById(R.id.files).setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				fileAdapter = new FileAdapter(data.getAttachFiles());
				listView.setAdapter(fileAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Read before the asynchronous permission request and held in a final
						// local so the callback can use it.
						final ServiceGuideAttachFile attachFile = fileAdapter.getAttachFile(position);
						RxPermissions rxPermissions = RxPermissions.getInstance(SafeDetailActivity.this);
						rxPermissions
								.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								.subscribe(new rx.functions.Action1<Boolean>() {
							@Override
							public void call(Boolean granted) {
								if (granted) {
									// Resolves to "<storage directory>/guideFiles"; wrapping the
									// path in a second File yields the same path.
									File apkFile = new File(new File(StorageUtil.getStorageDirectory(SafeDetailActivity.this), "guideFiles").getAbsolutePath());
									// Backslashes in the stored URL become forward slashes, e.g.
									// "docs\a\b.pdf" becomes "docs/a/b.pdf".
									new ApkDownloadDialog(SafeDetailActivity.this, attachFile.fileActualUrl.replace("\\", "/"),
											apkFile.getAbsolutePath(), true, new ApkDownloadDialog.ApkReadyCallback() {
										@Override
										public void onApkReady(File apkFile) {
											openFile(apkFile);
										}
									}, false).startDownload();
								} else {
									// A denied permission shows a message and nothing is
									// downloaded.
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
	 * Case-insensitive extension check: "PHOTO.JPG" and "a.png" give true, "a.gif" and null give
	 * false.
	 */
	public static boolean isImage(String filename) {

		boolean flag = false;
		if (filename != null) {
			filename = filename.toLowerCase();
			if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png")) {
				flag = true;
			}
		}
		return flag;
	}

	private void openFile(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (file.exists() && file.isFile()) {
			if (isImage(file.getAbsolutePath())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
					intent.setDataAndType(contentUri, "image/*");
				} else {
					intent.setDataAndType(Uri.fromFile(file), "image/*");
				}
				startActivity(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
					intent.setDataAndType(contentUri, "text/plain");
				} else {
					intent.setDataAndType(Uri.fromFile(file), "text/plain");
				}
				startActivity(Intent.createChooser(intent, "该文件不能被读写,请选择文件打开方式"));
			}
		} else {
			ToastUtil.showShortToast(this, "文件不在本地，请下载后查看");
		}
		isFirst = false;
	}

	/**
	 * Lists attachment names; the item id is simply the position.
	 */
	class FileAdapter extends BaseAdapter {
		List<ServiceGuideAttachFile> attachFiles;

		public FileAdapter(List<ServiceGuideAttachFile> attachFiles) {
			this.attachFiles = attachFiles;
		}

		public ServiceGuideAttachFile getAttachFile(int index) {
			return attachFiles.get(index);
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

			FileViewHolder holder;
			// Inflates a row only when no recycled view is offered, keeping its TextView in a
			// holder on the tag for reuse.
			if (convertView == null) {
				holder = new FileViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.layout_notice_file_item, null);
				holder.fileNameView = (TextView) convertView.findViewById(R.id.file_name);
				convertView.setTag(holder);
			} else {
				holder = (FileViewHolder) convertView.getTag();
			}
			ServiceGuideAttachFile attachFile = getAttachFile(position);
			holder.fileNameView.setText(attachFile.fileName);
			return convertView;
		}

		class FileViewHolder {
			TextView fileNameView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidedetail);
		// A missing extra shows a toast and calls finish, but onCreate still runs on with data
		// left null, so initData fills nothing.
		if (!getIntent().hasExtra("data")) {
			ToastUtil.showShortToast(this, "获取数据出错");
			finish();
		} else {
			data = (ServiceSafeVo) getIntent().getSerializableExtra("data");
		}
		setTitle("详情");
		initView();
		initData();
	}

	private class ImageWebViewClient extends WebViewClient {

		/**
		 * Loads any followed link inside the same WebView; returning true tells the WebView the
		 * client has handled it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			imgReset();// 重置webview中img标签的图片大小
			addImageClickListner();
		}
	}

	// 注入js函数监听
	public class MyJavascriptInterface {

		private Context context;

		public MyJavascriptInterface(Context context) {
			this.context = context;
		}

		/**
		 * Called from page script through the bridge, on a WebView thread rather than the UI
		 * thread, with the tapped image's src.
		 */
		@JavascriptInterface
		public void openImage(String img) {
			System.out.println(img);
			Intent intent = new Intent();
			intent.putExtra("image", img);
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			System.out.println(img);
		}

	}

}
