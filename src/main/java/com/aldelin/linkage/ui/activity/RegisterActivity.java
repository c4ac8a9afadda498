/*
 * Registration screen that collects a phone number, SMS code, password, name, sex and a
 * street-level area, then registers the user through ClueApi. On creation it asks for one location
 * fix. The first usable fix is converted to WGS84 and sent to an area lookup, which pre-fills
 * mDepartmentParams. The user can also fill that shared entity through a chain of organization
 * dialogs (city, county, street) that all report back to OnOrganizationSelect. register() refuses
 * to run until mDepartmentParams holds a street department number. The SMS-code request sends the
 * phone number encrypted by CryptoUtil.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.entity.Organization;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.api.response.AreaSpecialResponse;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.OrganizationListResponse;
import com.aldelin.linkage.api.response.StringResponse;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.linkage.util.GpsConverter;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.CountDownButton;
import com.aldelin.linkage.widget.IpAddressUtils;
import com.aldelin.linkage.widget.OrganizationChooseDialog;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

import java.util.ArrayList;

/**
 * Acts as the click, checkbox and organization-selection listener for its own views and dialogs,
 * so every callback works on the same fields.
 */
public class RegisterActivity extends ActionBarActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, OrganizationChooseDialog.OrganizationSelectListener {

	private EditText mNumber;
	private EditText mAuthCode;
	private CountDownButton mCountDownButton;
	private EditText mPassword;
	/**
	 * Despite its id, the trimmed text of this field is sent as the name argument of
	 * ClueApi.register.
	 */
	private EditText mCode;
	private Button mRegiste;
	private TextView mTLocation;
	private TextView mTCity;
	private TextView mTArea;
	/**
	 * Shows the street name in the location row; mRStreet below mirrors the same value, and both
	 * are written only by updateLocationView.
	 */
	private TextView mTStreet;
	private TextView mRStreet;

	private CheckBox mAgree;
	private Dialog mAgreementDialog;

	/**
	 * Area selection shared by the location callback, the dialog chain and register(); its
	 * streetdepartmentNo must be non-empty for registration to proceed.
	 */
	private AreaSpecialEntity mDepartmentParams;
	/**
	 * Created lazily by showChooseDialog and reused for every level of the city/county/street
	 * chain.
	 */
	private OrganizationChooseDialog mChooseOrganizationDialog;

	/** define location */
	private LocationClient mLocClient;
	/**
	 * Built at field initialization so startLocation can register it before the client starts.
	 */
	private PositionListener myListener = new PositionListener();

	/**
	 * Assigned from the area lookup's orgName when the location result carries one.
	 */
	private String countyName;
	/**
	 * Holds the picture-verification dialog builder so dismiss() can close it from the request
	 * callbacks and the cancel button; stays null until showPicVerificationDialog runs.
	 */
	private CustomAlertDialog.Builder builder;

	private RemoteImageView picVerificationIV;
	private Spinner spinner;
	/**
	 * Spinner entries; SexSelectListener copies the chosen entry into chooseSex by position.
	 */
	private static final String[] sex = { "男", "女" };
	private ArrayAdapter<String> adapter;
	/**
	 * Sent to the server as-is, so it stays empty until the spinner listener first fires.
	 */
	private String chooseSex = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		// Must exist before startLocation, because the location listener reads and fills it.
		mDepartmentParams = new AreaSpecialEntity();
		startLocation();
	}

	private void initView() {
		// 初始化
		setTitle(R.string.register);
		mNumber = (EditText) findViewById(R.id.registe_number);

		mAuthCode = (EditText) findViewById(R.id.registe_authcode);
		mCountDownButton = (CountDownButton) findViewById(R.id.count_down_button);
		mPassword = (EditText) findViewById(R.id.registe_password);
		mCode = (EditText) findViewById(R.id.registe_code);
		mAgree = (CheckBox) findViewById(R.id.registe_agree);
		mRegiste = (Button) findViewById(R.id.registe);
		mRStreet = (TextView) findViewById(R.id.registe_street);
		mTLocation = (TextView) findViewById(R.id.registe_location);
		mTCity = (TextView) findViewById(R.id.city);
		mTArea = (TextView) findViewById(R.id.area);
		mTStreet = (TextView) findViewById(R.id.street);

		spinner = (Spinner) findViewById(R.id.spinner);
		// 建立数据源
		// 建立Adapter并且绑定数据源
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sex);
		// 绑定 Adapter到控件
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SexSelectListener());
		spinner.setVisibility(View.VISIBLE);
		// Fixed city and county labels; the street row is the only one whose text changes later,
		// through updateLocationView.
		mTCity.setText("葫芦岛市");
		mTArea.setText("绥中县");
		mTLocation.setOnClickListener(this);
		findViewById(R.id.city_layout).setOnClickListener(this);
		findViewById(R.id.area_layout).setOnClickListener(this);
		findViewById(R.id.street_layout).setOnClickListener(this);
		findViewById(R.id.register_agreement).setOnClickListener(this);
		mRegiste.setOnClickListener(this);
		// Together with onCheckedChanged, ties the register button's enabled state to the
		// agreement checkbox.
		mAgree.setOnCheckedChangeListener(this);
		mCountDownButton.setOnClickListener(this);
	}

	/** 注册 */
	private void register() {
		// Number and password are final so the response callback can pass them to login if the
		// server returns no sid.
		final String number = mNumber.getText().toString().trim();
		final String password = mPassword.getText().toString().trim();
		String authCode = mAuthCode.getText().toString().trim();
		String name = mCode.getText().toString().trim();

		// Checks run in order and the first failure toasts and returns; a 10-character number
		// fails here, while 11 or more characters pass, since only a minimum length is checked.
		if (TextUtils.isEmpty(number)) {
			toastIfResumed(R.string.login_error_account);
			return;
		}
		if (number.length() < 11) {
			toastIfResumed(R.string.login_error_account);
			return;

		}
		if (TextUtils.isEmpty(password)) {
			toastIfResumed(R.string.login_error_password);
			return;

		}
		if (password.length() < 6) {
			toastIfResumed(R.string.login_error_password);
			return;

		}
		if (!mAgree.isChecked()) {
			toastIfResumed("请阅读相关协议");
			return;

		}
		// Only the street department number is required; a city or county choice alone is not
		// enough.
		if (TextUtils.isEmpty(mDepartmentParams.streetdepartmentNo)) {
			toastIfResumed("请选择所属区域");
			return;
		}
		if (!NetworkUtil.isNetworkAvailable(this)) {
			toastIfResumed(R.string.errcode_network_unavailable);
			return;
		}
		// Stops the SMS countdown before the request, so the code button is usable again whatever
		// the outcome.
		mCountDownButton.cancel();
		// The password goes out only as the result of StringUtil.md5, and the auth code is sent
		// without any emptiness check.
		ClueApi.register(this, number, authCode, name, mDepartmentParams.streetdepartmentNo,
				StringUtil.md5(new String[] { password }), chooseSex, new GatewayCallback<UserBasicInfoResponse>() {

					@Override
					public void handleResponse(UserBasicInfoResponse response) {
						if (response.isSuccess()) {
							UserBasicInfo userBasicInfo = response.response.getModule();
							toastIfResumed(R.string.registe_success);

							/** 防止服务器端注册返回值中的sid为空字符串* */
							if (TextUtils.isEmpty(userBasicInfo.sid)) {
								// Passes the trimmed plaintext password, because login hashes it
								// itself; passing the hashed value would hash it twice.
								login(number, password);
							} else {
								// A usable sid means the register response already counts as a
								// session, so the user is stored and the screen closes without a
								// separate login.
								user.saveUser(userBasicInfo);
								finish();
							}

						} else {
							toastIfResumed(response.getErrorMessage());
						}
					}

					@Override
					public void onError(ApiException exception) {
						super.onError(exception);
						toastIfResumed(exception.getDescription());
					}
				});
	}

	/** 自动登录 */
	private void login(String number, String password) {

		// Used only after a registration whose response had no sid; success stores the returned
		// user and closes the screen.
		ClueApi.login(this, number, StringUtil.md5(new String[] { password }), new GatewayCallback<UserBasicInfoResponse>() {

			@Override
			public void handleResponse(UserBasicInfoResponse response) {
				if (response.isSuccess()) {
					toastIfResumed(R.string.login_success);
					user.saveUser(response.response.getModule());
					finish();
				} else {
					toastIfResumed(response.getErrorMessage());
				}
			}

			@Override
			public void onError(ApiException exception) {
				super.onError(exception);
				toastIfResumed(exception.getDescription());
			}
		});
	}

	/** 请求验证码 */
	private void requestCode() {
		// The click handler checks untrimmed text, so " 1380000000 " (12 characters with spaces)
		// passes there but fails the length check here after trimming.
		String phone = mNumber.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			toastIfResumed(R.string.login_empty_account);
			return;

		}
		if (phone.length() < 11) {
			toastIfResumed(R.string.login_error_account);
			return;

		}
		if (!NetworkUtil.isNetworkAvailable(this)) {
			toastIfResumed(R.string.errcode_network_unavailable);
			return;

		}
		String cryPhone;
		try {
			// An encryption failure is reported as a generic error and no request is sent.
			cryPhone = CryptoUtil.encrypt(phone);
		} catch (Exception e) {
			toastIfResumed(R.string.unknow_error);
			return;
		}
		ClueApi.requestSmsCode(this, cryPhone, true, IpAddressUtils.getCurrentIpAddress(),
				new GatewayCallback<BooleanResponse>() {

					@Override
					public void handleResponse(BooleanResponse response) {
						if (response.isSuccess() && response.response.getModule()) {
							toastIfResumed(R.string.msm_send_sussess);
							// The countdown starts only when the call succeeded and the module
							// value is true; a successful call returning false is shown as an
							// error message.
							mCountDownButton.start(120);
						} else {
							toastIfResumed(response.getErrorMessage());
						}

					}

					@Override
					public void onError(ApiException exception) {
						toastIfResumed(exception.getDescription());
					}
				});
	}

	/** 请求验证码带图片验证码* */
	private void requestCode(String code) {
		String phone = mNumber.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			toastIfResumed(R.string.login_empty_account);
			return;

		}
		if (phone.length() < 11) {
			toastIfResumed(R.string.login_error_account);
			return;

		}
		if (!NetworkUtil.isNetworkAvailable(this)) {
			toastIfResumed(R.string.errcode_network_unavailable);
			return;

		}
		String cryPhone;
		try {
			cryPhone = CryptoUtil.encrypt(phone);
		} catch (Exception e) {
			toastIfResumed(R.string.unknow_error);
			return;
		}
		// Same validation as requestCode(), but also sends the code typed into the
		// picture-verification dialog.
		ClueApi.sendValidateCode(this, cryPhone, code, true, IpAddressUtils.getCurrentIpAddress(), new GatewayCallback<BooleanResponse>() {

			@Override
			public void handleResponse(BooleanResponse response) {
				if (response.isSuccess() && response.response.getModule()) {
					// The dialog closes only on success or on errors other than a wrong picture
					// code.
					dismiss();
					toastIfResumed(R.string.msm_send_sussess);
					mCountDownButton.start(120);
				} else {
					// A wrong picture code keeps the dialog open, loads a new image and appends a
					// retry hint to the message; any other failure closes the dialog.
					String mes = response.getErrorMessage();
					// 图片验证码错误时重新刷新
					if (response != null && response.response != null && "图片验证码错误".equals(mes)) {
						resetPicVerification();
						mes += ",请重新输入";
					} else {
						dismiss();
					}
					toastIfResumed(mes);
				}

			}

			@Override
			public void onError(ApiException exception) {
				toastIfResumed(exception.getDescription());
			}
		});
	}

	private void dismiss() {
		// Null until showPicVerificationDialog has run, so calls from other paths do nothing.
		if (builder != null) {
			builder.dismiss();
		}
	}

	/** 获取图片验证码 */
	private void resetPicVerification() {
		// Sends the untrimmed number text; the module returned is a server path resolved to a full
		// URL for the image view, and an error message is shown only when no module came back.
		ClueApi.getPictureValidate(this, mNumber.getText().toString(), new GatewayCallback<StringResponse>() {

			@Override
			public void handleResponse(StringResponse response) {
				if (response != null) {
					if (response.response != null && response.response.getModule() != null) {
						picVerificationIV.setImageUri(ClueApi.resolveServerUrl(response.response.getModule()));
					} else if (response.errorInfo != null) {
						toastIfResumed(response.errorInfo.errorMsg);
					}
				}
			}
		});
	}

	/**
	 * Turns the first usable location fix into an area lookup, then stops listening.
	 */
	public class PositionListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix can arrive after the activity starts finishing, and nothing should be updated
			// then.
			if (isFinishing()) {
				return;
			}
			if (location == null) {
				return;
			}
			/** 如果已经获得departmentNo，不再执行 */
			if (!TextUtils.isEmpty(mDepartmentParams.departmentNo)) {
				return;
			}
			// Once departmentNo is set, by an earlier lookup or by the user's county choice, later
			// fixes are ignored; otherwise the client is stopped here so one fix leads to one
			// lookup.
			mLocClient.stop();
			mTLocation.setVisibility(View.INVISIBLE);
			// The client was configured for bd09ll coordinates, so they are converted to WGS84
			// first; note the lookup takes longitude before latitude.
			Gps gps = GpsConverter.bd09ToWgs84(location.getLatitude(), location.getLongitude());
			ClueApi.loadAreaCaptureForRegister(RegisterActivity.this, gps.getWgLon(), gps.getWgLat(),
					new GatewayCallback<AreaSpecialResponse>() {

						@Override
						public void handleResponse(AreaSpecialResponse response) {
							if (response.isSuccess()) {
								AreaSpecialEntity module = response.response.getModule();
								if (module != null) {
									// Copies the whole server entity into the shared params, which
									// can supply the street department number that register()
									// needs.
									mDepartmentParams.copyEntity(module);
									if (module.orgName != null) {
										countyName = module.orgName;
									}
									updateLocationView();
								}
							} else {
								toastIfResumed(response.getErrorMessage());
							}
						}

						@Override
						public void onError(ApiException exception) {
							super.onError(exception);
							toastIfResumed(exception.getDescription());
						}
					});
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The agreement dialog's OK button checks the box, which enables the button through this
		// callback.
		mRegiste.setEnabled(isChecked);
	}

	private void showAgreementDialog() {
		// The dialog is built once and reused on later taps.
		if (mAgreementDialog == null) {
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
			builder.setTitle(R.string.register_agreement_title);
			builder.setMessage(R.string.register_agreement_msg);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAgree.setChecked(true);
				}
			});
			mAgreementDialog = builder.create();
		}
		mAgreementDialog.show();
	}

	private void showDialog() {
		new CustomAlertDialog.Builder(this).setTitle("提示").setMessage("您所在位置不属于绥中县范围，暂时无法注册")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/** 更新界面 */
	private void updateLocationView() {
		// 更新定位信息
		if (TextUtils.isEmpty(mDepartmentParams.streetOrgName)) {
			mTStreet.setText(R.string.unknow);
			mRStreet.setText("");
		} else {

			mTStreet.setText(mDepartmentParams.streetOrgName);
			mRStreet.setText(mDepartmentParams.streetOrgName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.street_layout:
			showStreetDialog();
			break;
		case R.id.register_agreement:
			showAgreementDialog();
			break;
		case R.id.registe:
			register();
			break;
		case R.id.count_down_button:
			// The count-down button only starts the plain SMS request; the picture-code variant is
			// reached through the picture dialog.
			String number = mNumber.getText().toString();
			if (!TextUtils.isEmpty(number) && number.length() >= 11) {
				requestCode();
			} else {
				toastIfResumed(R.string.login_error_account);

			}
			break;
		// The refresh icon in the picture-verification dialog uses this activity as its click
		// listener.
		case R.id.refresh_pic_verification:
			resetPicVerification();
			break;
		default:
			break;
		}
	}

	@Override
	public void OnOrganizationSelect(Organization organization, Object selectedName) {
		if (selectedName == null) {
			// 选中了市，更新数据并请求区数据
			mDepartmentParams.cityOrgId = organization.id;
			mDepartmentParams.cityOrgName = organization.orgName;
			mDepartmentParams.cityDepartmentNo = organization.departmentNo;
			// 重置区数据
			mDepartmentParams.orgId = 0;
			mDepartmentParams.orgName = null;
			mDepartmentParams.departmentNo = null;
			// 重置街道数据
			mDepartmentParams.streetOrgId = 0;
			mDepartmentParams.streetOrgName = null;
			mDepartmentParams.streetdepartmentNo = null;
			showAreaDialog();
		} else if (selectedName.equals(mDepartmentParams.cityOrgName)) {
			// 选中了区，更新数据并请求街道数据
			mDepartmentParams.orgId = organization.id;
			mDepartmentParams.orgName = organization.orgName;
			mDepartmentParams.departmentNo = organization.departmentNo;

			// 重置街道数据
			mDepartmentParams.streetOrgId = 0;
			mDepartmentParams.streetOrgName = null;
			mDepartmentParams.streetdepartmentNo = null;
			showStreetDialog();
		} else {
			// 选中了街道，只更新数据
			mDepartmentParams.streetOrgId = organization.id;
			mDepartmentParams.streetOrgName = organization.orgName;
			mDepartmentParams.streetdepartmentNo = organization.departmentNo;
		}
		// 更新界面显示
		updateLocationView();
	}

	private void showAreaDialog() {
		// With no city chosen yet, the city list is shown instead, so the chain always starts from
		// the top.
		if (mDepartmentParams.cityOrgId <= 0) {
			showCityDialog();
		} else {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				toastIfResumed(R.string.errcode_network_unavailable);
				return;
			}
			ClueApi.loadCityCounties(this, mDepartmentParams.cityOrgId,
					new GatewayCallback<OrganizationListResponse>() {

						@Override
						public void handleResponse(OrganizationListResponse response) {
							if (response.isSuccess()) {
								ArrayList<Organization> module = response.response.getModule();
								if (!CollectionUtil.isEmpty(module)) {
									// Passes the city name as typeName, so OnOrganizationSelect
									// treats the pick as a county.
									showChooseDialog(module, mDepartmentParams.cityOrgName, mDepartmentParams.orgId);
								}
							} else {
								toastIfResumed(response.getErrorMessage());
							}
						}

						@Override
						public void onError(ApiException exception) {
							super.onError(exception);
							toastIfResumed(exception.getDescription());
						}
					});
		}
	}

	private void showCityDialog() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			toastIfResumed(R.string.errcode_network_unavailable);
			return;
		}
		ClueApi.loadCityOrgs(this, new GatewayCallback<OrganizationListResponse>() {

			@Override
			public void handleResponse(OrganizationListResponse response) {
				if (response.isSuccess()) {
					ArrayList<Organization> module = response.response.getModule();
					if (!CollectionUtil.isEmpty(module)) {
						// A null typeName marks this list as the city level for
						// OnOrganizationSelect.
						showChooseDialog(module, null, mDepartmentParams.cityOrgId);
					}
				} else {
					toastIfResumed(response.getErrorMessage());
				}
			}

			@Override
			public void onError(ApiException exception) {
				super.onError(exception);
				toastIfResumed(exception.getDescription());
			}
		});
	}

	private void showStreetDialog() {
		// Overwrites the city and county ids and the county name with fixed values before loading
		// streets, so the street list always comes from that county whatever the earlier selection
		// was.
		mDepartmentParams.cityDepartmentNo = String.valueOf(2114);
		mDepartmentParams.departmentNo = String.valueOf(211421);
		mDepartmentParams.cityOrgId = 1564;
		mDepartmentParams.orgId = 1662;
		// Zero is passed as the selected id, so no street is preselected in the dialog.
		mDepartmentParams.streetOrgId = 0;
		mDepartmentParams.orgName = "绥中县";
		if (mDepartmentParams.orgId <= 0) {
			showAreaDialog();
		} else {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				toastIfResumed(R.string.errcode_network_unavailable);
				return;
			}
			ClueApi.loadStreetOrgs(this, mDepartmentParams.orgId,
					new GatewayCallback<OrganizationListResponse>() {

						@Override
						public void handleResponse(OrganizationListResponse response) {
							if (response.isSuccess()) {
								ArrayList<Organization> module = response.response.getModule();
								if (!CollectionUtil.isEmpty(module)) {
									// The county name as typeName makes OnOrganizationSelect take
									// the pick as a street.
									showChooseDialog(module, mDepartmentParams.orgName, mDepartmentParams.streetOrgId);
								}
							} else {
								toastIfResumed(response.getErrorMessage());
							}
						}

						@Override
						public void onError(ApiException exception) {
							super.onError(exception);
							toastIfResumed(exception.getDescription());
						}
					});
		}
	}

	private void showChooseDialog(ArrayList<Organization> organizations, Object typeName, long id) {
		// A single dialog instance is reused; each call replaces its list, its type name and the
		// selected id.
		if (mChooseOrganizationDialog == null) {
			mChooseOrganizationDialog = new OrganizationChooseDialog(this, this);
		}
		mChooseOrganizationDialog.setOrganizations(organizations, typeName, id);
	}

	/* 开启定位 */
	private void startLocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// The coordinate type requested here matches the input of GpsConverter.bd09ToWgs84 in the
		// listener.
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onDestroy() {
		/** 退出时停止地理位置服务 */
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
		}
		super.onDestroy();
	}

	private void showPicVerificationDialog() {
		builder = new CustomAlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dialog_pic_verification, null);
		final EditText content = (EditText) view.findViewById(R.id.pic_verification_content);
		// Assigned before resetPicVerification, whose callback loads the image into this view.
		picVerificationIV = (RemoteImageView) view.findViewById(R.id.pic_verification);
		ImageView refreshIV = (ImageView) view.findViewById(R.id.refresh_pic_verification);
		resetPicVerification();
		refreshIV.setOnClickListener(this);
		builder.setCustomView(view);
		// Keeps the dialog open after the OK tap, so requestCode(String) decides when to close it.
		builder.setAutoDismiss(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String picContent = content.getText().toString();
				if (TextUtils.isEmpty(picContent)) {
					ToastUtil.showShortToast(RegisterActivity.this, "请填写图片验证码");
				} else {
					requestCode(picContent);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		builder.setCancelable(false);
		builder.setCanceledOnTouchOutside(false);
		builder.show();
	}

	class SexSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes straight into the sex array, which has two entries.
			chooseSex = sex[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}
}
