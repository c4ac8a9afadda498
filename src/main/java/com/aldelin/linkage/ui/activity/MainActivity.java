/*
 * Hosts four bottom tabs, each a fragment kept in one container and switched by hiding and showing
 * rather than replacing. Selection flows through changeTab: it maps a tag to an index,
 * switchContent swaps or updates the fragment, and changePage marks the matching tab button and
 * picks the publish icon. mPosition and mContent are the state that all of these share. A fresh
 * start also checks for an app update and refreshes the logged-in user, and every resume redraws
 * the tab bar and may force the street selection dialog.
 */
package com.aldelin.linkage.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.MobileUpdate;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.event.Payload;
import com.aldelin.linkage.ui.fragment.MainFragment;
import com.aldelin.linkage.ui.fragment.NoticeFragment;
import com.aldelin.linkage.ui.fragment.PersonalFragment;
import com.aldelin.linkage.ui.fragment.SquareFragment;
import com.aldelin.linkage.widget.ApkDownloadDialog;
import com.aldelin.mobilelibrary.b.ResponseCallback;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StorageUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity implements
		DialogInterface.OnClickListener, View.OnClickListener
{

	/**
	 * These tags also serve as fragment-manager tags, so a fragment added once is found again by
	 * the same string.
	 */
	public static final String TAB_MAIN = "tab_main";
	public static final String TAB_SQUARE = "tab_square";
	public static final String TAB_NOTICE = "tab_notice";

	public static final String TAB_PERSONAL = "tab_personal";

	private static final String CONTENT = "content";
	private static final String POSITION = "position";

	public static final String KEY_TARGET_TAG = "target";
	/**
	 * Request codes for the storage permissions asked for before an update download and for the
	 * location and phone-state permissions asked for at start.
	 */
	public static final int UPDATE = 17;
	public static final int LOGINLOCATION = 2;

	/**
	 * TAGS and CLASSES run in parallel: index i names both a tab and the fragment class created
	 * for it, and mPosition indexes both arrays.
	 */
	public final String[] TAGS =
	{ TAB_MAIN, TAB_SQUARE, TAB_NOTICE, TAB_PERSONAL };
	public final Class<?>[] CLASSES =
	{ MainFragment.class, SquareFragment.class, NoticeFragment.class, PersonalFragment.class };

	/**
	 * The fragment currently shown; it is hidden when another tab is chosen, and it receives
	 * activity results before the base class does.
	 */
	private Fragment mContent;

	private HashMap<String, TextView> mRadioButtons;

	private ImageView mPublishView;
	/**
	 * Time of the last back press that showed the exit hint, compared against MAIN_BACK_TIME in
	 * onKeyDown.
	 */
	private long exitTime = 0;
	private static final int MAIN_BACK_TIME = 2000;

	private View mTutorial;// 教程示图
	/**
	 * Index into TAGS of the shown tab; -1 means that no tab has been chosen yet.
	 */
	private int mPosition = -1;
	/**
	 * Kept from the last update dialog so the download can still start once storage permission is
	 * granted in onRequestPermissionsResult.
	 */
	private String updateUrl;
	/**
	 * Set through changeSquareType; the value 1 while the square tab is shown switches the publish
	 * button to topics.
	 */
	private int squareType = -1;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Used only by the street selection dialog, whose single button opens the organization
		// screen.
		startActivity(new Intent(MainActivity.this,
				UpdateOrganizationActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mContent != null)
		{
			mContent.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tab_personal:
				Analytics.onEvent(this, "EVENT_BOTTOM_BAR_PERSONAL");
				changeTab(TAB_PERSONAL);
				break;

			case R.id.tab_notice:
				Analytics.onEvent(this, "EVENT_BOTTOM_BAR_NOTICE");
				changeTab(TAB_NOTICE);
				break;

			case R.id.tab_main:
				Analytics.onEvent(this, "EVENT_BOTTOM_BAR_HOME");
				changeTab(TAB_MAIN);
				break;
			case R.id.tab_information:
				Analytics.onEvent(this, "EVENT_BOTTOM_BAR_SQUARE");
				changeTab(TAB_SQUARE, new Bundle());
				break;
			// Publishes a topic only while the square tab is shown with square type 1; any other
			// tab or type publishes a clue. Comparing with == works because TAGS holds the very
			// same constant strings.
			case R.id.edit_information:
				if (TAGS[mPosition] == TAB_SQUARE && squareType == 1)
				{
					Analytics.onEvent(this, "EVENT_BOTTOM_BAR_ADD_TOPIC");
					AddTopicActivity.launch(this, 0);
				}
				else
				{
					Analytics.onEvent(this, "EVENT_BOTTOM_BAR_ADD_CLUE");
					AddClueActivity.launch(this, 0);
				}
				break;

			// Tapping the tutorial overlay records it as seen, so showTutorial keeps it hidden
			// from then on.
			case R.id.tutorial_publish_case:
				AppPrefs.setTutorialPublished();
				v.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.getInstance().fillAreaFromUser();
		// After recreation, the saved fragment and its index are restored, and only a fresh start
		// runs the update check and the user refresh.
		if (savedInstanceState != null)
		{
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState,
					CONTENT);
			if (mContent != null)
			{
				mPosition = savedInstanceState.getInt(POSITION);
			}
		}
		else
		{
			checkAppNewVersion();
			updateUserInformation();
		}
		setContentView(R.layout.activity_main);
		multiFragment();
		mRadioButtons = new HashMap<String, TextView>();
		mPublishView = (ImageView) findViewById(R.id.edit_information);
		TextView home = (TextView) findViewById(R.id.tab_main);
		TextView square = (TextView) findViewById(R.id.tab_information);
		TextView notice = (TextView) findViewById(R.id.tab_notice);
		TextView near = (TextView) findViewById(R.id.tab_personal);
		mRadioButtons.put(TAB_MAIN, home);
		mRadioButtons.put(TAB_SQUARE, square);
		mRadioButtons.put(TAB_NOTICE, notice);
		mRadioButtons.put(TAB_PERSONAL, near);
		home.setOnClickListener(this);
		square.setOnClickListener(this);
		notice.setOnClickListener(this);
		near.setOnClickListener(this);
		mPublishView.setOnClickListener(this);

		// The intent is processed only after the tab buttons are mapped, because changeTab ends in
		// changePage, which looks them up in mRadioButtons.
		processIntent(getIntent());

		initLocation();
	}

	/**
	 * An event payload switches tabs: its title is used as the tab tag and its extras are passed
	 * to the fragment.
	 */
	@Subscribe
	public void onEventMainThread(Payload payload)
	{
		changeTab(payload.getTitle(), payload.getExtras());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Action 0 is a key press, so only presses count, not releases. Back must be pressed twice
		// within 2000 ms to leave. A press at 10000 ms shows the hint and stores the time, and a
		// press at 11500 ms is 1500 ms later, so the screen finishes. A press at 12500 ms instead
		// would show the hint again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == 0)
		{
			if ((System.currentTimeMillis() - this.exitTime) > MAIN_BACK_TIME)
			{
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.repeat_exit),
						Toast.LENGTH_SHORT).show();
				this.exitTime = System.currentTimeMillis();
			}
			else
			{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		processIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case LOGINLOCATION: {
				if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) ;
			}
				break;
			case UPDATE: {
				// The download starts only if both storage permissions were granted and
				// showUpdateDialog has recorded an update URL.
				if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					if(updateUrl != null) {
						new ApkDownloadDialog(MainActivity.this, updateUrl, StorageUtil.getDirectory("linkage/temp/update", MainActivity.this).getAbsolutePath())
								.startDownload();
					}
				} else {
					Toast.makeText(this, "对不起你没有同意该权限", Toast.LENGTH_LONG).show();
				}
			}
			break;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showTutorial();
		// Passing mPosition keeps the current tab; while it is still -1, changePage falls back to
		// the first tab.
		changePage(mPosition);
		showUpdateOrganizationDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
		getSupportFragmentManager().putFragment(outState, CONTENT, mContent);
	}

	private void changePage(int index)
	{
		// A negative index, as from an unknown tag, keeps the current tab, or selects tab 0 when
		// none is set.
		if (index < 0)
		{
			index = mPosition > 0 ? mPosition : 0;
		}
		mPosition = index;
		String tagName = TAGS[index];
		mRadioButtons.get(tagName).setSelected(true);
		mRadioButtons.get(tagName).invalidate();
		// Exactly one tab button ends up selected; the others are cleared and redrawn.
		for (int i = 0; i < TAGS.length; i++)
		{
			if (i == index)
			{
				continue;
			}
			mRadioButtons.get(TAGS[i]).setSelected(false);
			mRadioButtons.get(TAGS[i]).invalidate();
		}
		if (TAGS[mPosition] == TAB_SQUARE && squareType == 1)
		{
			mPublishView.setImageResource(R.drawable.btn_edit_topic);
		}
		else
		{
			mPublishView.setImageResource(R.drawable.btn_edit_information);
		}
	}

	private void changeTab(String tab)
	{
		changeTab(tab, null);
	}

	private void changeTab(String tab, Bundle args)
	{
		// An unknown tag leaves position at -1, so switchContent does not swap fragments and
		// changePage keeps the current tab.
		int position = -1;
		for (int i = 0; i < TAGS.length; i++)
		{
			if (TAGS[i].equals(tab))
			{
				position = i;
				break;
			}
		}
		switchContent(position, args);
		changePage(position);
	}

	private void checkAppNewVersion()
	{
		if (NetworkUtil.isNetworkAvailable(MainActivity.this))
		{
			// Runs only with a network available; a reply is ignored unless it carries a non-empty
			// URL.
			ClueApi.checkAppUpdate(
					null,
					1,
					new ResponseCallback<MobileUpdate>()
					{
						@Override
						public void onSuccess(MobileUpdate update)
						{

							if (update != null
									&& !TextUtils.isEmpty(update.url))
							{
								showUpdateDialog(update);
							}
						}
					});
		}
	}

	private void initLocation()
	{
		// From API 23 onward, all three permissions are requested together if any one is missing,
		// and the answer arrives under LOGINLOCATION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
						LOGINLOCATION);
			}
		}
	}

	private void processIntent(Intent intent)
	{
		String targetTag = intent.getStringExtra(KEY_TARGET_TAG);
		// The tab is chosen as the intent's target extra, else the tab already shown, else the
		// main tab. For example, a new intent with no extra while the notice tab is shown keeps
		// notice.
		if (targetTag == null && mPosition >= 0 && mPosition < TAGS.length)
		{
			targetTag = TAGS[mPosition];
		}
		if (targetTag == null)
		{
			targetTag = TAB_MAIN;
		}
		if (intent.getExtras() == null)
		{
			changeTab(targetTag, null);
		}
		else
		{
			// All extras, including the target tag itself, are passed on as arguments for the
			// fragment.
			changeTab(targetTag, new Bundle(intent.getExtras()));
		}
	}

	private void showTutorial()
	{
		if (mTutorial == null)
		{
			mTutorial = findViewById(R.id.tutorial_publish_case);
		}
		if (!AppPrefs.isTutorialPublished())
		{
			mTutorial.setVisibility(View.VISIBLE);
			mTutorial.setOnClickListener(this);
		}
		else
		{
			mTutorial.setVisibility(View.GONE);
		}
	}

	private void showUpdateDialog(final MobileUpdate update)
	{
		// The URL is stored before the type check so the permission callback can still start the
		// download after the dialog has closed.
		updateUrl = update.url;
		if (update.getUpdateType() != MobileUpdate.NOUPDATE)
		{
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_update,
					null);
			TextView version = (TextView) view
					.findViewById(R.id.update_version);
			TextView information = (TextView) view
					.findViewById(R.id.update_information);
			version.setText(update.version);
			information.setText(update.information);
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
					this);
			builder.setCustomView(view);
			builder.setNeutralButton(
					R.string.update_do_update,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Below API 23, or with both storage permissions already held, the
							// download starts right away; otherwise the permission result
							// continues it under UPDATE.
							if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
								if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
										|| ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									ActivityCompat.requestPermissions(MainActivity.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
											UPDATE);
								}else {
									new ApkDownloadDialog(
											MainActivity.this,
											update.url,
											StorageUtil
													.getDirectory("linkage/temp/update",
															MainActivity.this)
													.getAbsolutePath())
											.startDownload();
								}
							}else {
								new ApkDownloadDialog(
										MainActivity.this,
										update.url,
										StorageUtil
												.getDirectory("linkage/temp/update",
														MainActivity.this)
												.getAbsolutePath())
										.startDownload();
							}
						}
					});
			builder.setPositiveButton(R.string.update_next_update, null);
			builder.create().show();
		}
	}

	private void showUpdateOrganizationDialog()
	{
		// Shown on every resume while a logged-in user has no street department number. It is
		// built as not cancelable, leaving only its button that opens the organization screen.
		if (user.isLogin() && TextUtils.isEmpty(user.getStreetdepartmentNo()))
		{
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
					this);
			builder.setMessage(R.string.dialog_select_street);
			builder.setNegativeButton(R.string.select, this);
			builder.setCancelable(false);
			builder.setCanceledOnTouchOutside(false);
			builder.create().show();
		}
	}

	private void switchContent(int position, Bundle args)
	{
		// Swapping happens only for a valid index that differs from the shown one; selecting the
		// square tab again instead passes the new arguments to the fragment already shown.
		if (mPosition != position && position >= 0
				&& position < CLASSES.length)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					TAGS[position]);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (mContent != null)
			{
				ft.hide(mContent);
			}
			if (fragment == null)
			{
				// A new fragment gets its arguments wrapped under the key arg; with no arguments
				// it is created without a bundle.
				fragment = Fragment.instantiate(this,
						CLASSES[position].getName());
				if (args != null)
				{
					Bundle bundle = new Bundle();
					bundle.putBundle("arg", args);
					fragment.setArguments(bundle);
				}
				ft.add(R.id.content_frame,
						fragment,
						TAGS[position]);
			}
			else
			{
				// An existing fragment is reused and shown again with its arguments updated, so it
				// is not recreated on tab switches.
				updateArgument(fragment, "arg", args);
				ft.show(fragment);
			}
			mContent = fragment;
			mPosition = position;
			// commitAllowingStateLoss lets the switch go through even after state has been saved,
			// and executePendingTransactions applies it at once, so the fragment is attached
			// before changePage runs.
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
		else if (TAGS[mPosition] == TAB_SQUARE) {
			updateArgument(mContent, "arg", args);
		}
	}

	private void updateArgument(Fragment fragment, String key, Bundle value)
	{
		// Nothing happens unless all three values are present. A fragment created without
		// arguments has no bundle to update, yet an already resumed fragment still gets onResume
		// called directly so it can act on the change.
		if (fragment != null && key != null && value != null)
		{
			if (fragment.getArguments() != null)
			{
				fragment.getArguments().putBundle(key, value);
			}
			if (fragment.isResumed())
			{
				fragment.onResume();
			}
		}
	}

	private void updateUserInformation()
	{
		if (user.isLogin() && NetworkUtil.isNetworkAvailable(this))
		{
			// The user id is captured so that a reply arriving after logout, or after another user
			// has logged in, is dropped.
			final String userId = user.getId();
			ClueApi.getUserById(
					null,
					userId,
					new GatewayCallback<UserBasicInfoResponse>()
					{

						@Override
						public void handleResponse(UserBasicInfoResponse result)
						{
							if (result.isSuccess() && user.isLogin() // session是否过期
									&& userId.equals(user.getId()))
							{
								UserBasicInfo userBasicInfo = result.response
										.getModule();
								if (userBasicInfo != null)
								{
									if (!TextUtils.isEmpty(userBasicInfo.sid))
									{
										// 已经从服务端获取
									}
									else
									{
										// 从本地获取sid,sid是当前登录用户中的sid
										userBasicInfo.sid = user.getSid();
									}
									//更新
									user.saveUser(userBasicInfo);
								}
							}
						}
					});
		}
	}

	/**
	 * Records the square type and updates the publish icon at once, using the same rule as
	 * changePage.
	 */
	public void changeSquareType(int type)
	{
		squareType = type;
		if (TAGS[mPosition] == TAB_SQUARE && squareType == 1)
		{
			mPublishView.setImageResource(R.drawable.btn_edit_topic);
		}
		else
		{
			mPublishView.setImageResource(R.drawable.btn_edit_information);
		}
	}
}
