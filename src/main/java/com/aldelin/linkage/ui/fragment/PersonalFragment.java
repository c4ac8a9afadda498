/*
 * Drives the "mine" tab: a profile header, a daily sign-in button, the user's score and rank for
 * the current area's department, and entry points to many activities. onResume redraws everything
 * from the user object and from cached fields, then starts network refreshes through ClueApi. Each
 * GatewayCallback first checks isFinishing and, where it matters, that the user and department are
 * still the ones the request was made for, before writing mScore, mRank or mSignUserId. EventBus
 * events (area changes and Order updates) and the sign-in animation's delayed runnable also feed
 * those shared fields and redraw through updateScoreView.
 */
package com.aldelin.linkage.ui.fragment;

import rx.functions.Action1;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Points;
import com.aldelin.linkage.api.entity.Rank;
import com.aldelin.linkage.api.entity.SignPoints;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.PointsResponse;
import com.aldelin.linkage.api.response.RankResponse;
import com.aldelin.linkage.api.response.SignPointsResponse;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.event.Order;
import com.aldelin.linkage.ui.activity.AboutActivity;
import com.aldelin.linkage.ui.activity.FeedbackActivity;
import com.aldelin.linkage.ui.activity.InviteFriendsActivity;
import com.aldelin.linkage.ui.activity.MyCommentActivity;
import com.aldelin.linkage.ui.activity.MyConcernActivity;
import com.aldelin.linkage.ui.activity.MyPublishActivity;
import com.aldelin.linkage.ui.activity.PersonalInformationActivity;
import com.aldelin.linkage.ui.activity.RankListActivity;
import com.aldelin.linkage.ui.activity.ScoreMallListActivity;
import com.aldelin.linkage.ui.activity.SetUrlActivity;
import com.aldelin.linkage.ui.activity.SettingActivity;
import com.aldelin.linkage.ui.activity.UserSignInActivity;
import com.aldelin.linkage.ui.activity.WriteOffActivity;
import com.aldelin.linkage.util.TimeUtil;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.photopicker.PhotoPreviewActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the single click listener for every tappable row; onClick tells them apart by view id.
 */
public class PersonalFragment extends ActionBarFragment implements View.OnClickListener {
  private View mUserLayout;
  private View mAauthenticationLayout;
  private RemoteImageView mUserImage;
  private ImageView mUserAuthentication;
  private TextView mUserNick;
  private TextView mUserSign;
  private View mArrow;
  private View writeOffLayout;

  private View mScoreLayout;
  private View mRankLayout;
  private TextView mScoreView;
  private TextView mRankView;
  private TextView mAnimationView1;
  private TextView mAnimationView2;

  /**
   * Department the cached score and rank belong to; a mismatch with the area's current
   * departmentNo invalidates the cache in updateScoreView.
   */
  private String mDepartmentNo;
  /**
   * Id of the user known to have signed in, or null; comparing it with user.getId() keeps the
   * signed state from carrying over to another account.
   */
  private String mSignUserId;
  /**
   * User the cached score and rank belong to, paired with mDepartmentNo as the cache key.
   */
  private String mUserId;
  private int mRank;
  private int mScore;
  /**
   * Set when a points request is sent and cleared in onStop, so updateScoreView fetches points at
   * most once per start cycle.
   */
  private boolean isGetScore;
  private long mRequestTime;
  /**
   * Time of the last sign-status query, checked with TimeUtil.isExpired to decide whether
   * updateSignView queries again.
   */
  private long mRequestSignTime;

  @Nullable
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    setTitle(R.string.mine);
    // The left action bar button stays in the layout but is hidden, since this tab has nothing to
    // go back to.
    getActionBarHost().getLeftBtn().setVisibility(View.INVISIBLE);
    initActionBar();
    mUserLayout = view.findViewById(R.id.user_layout);
    mUserImage = (RemoteImageView) mUserLayout.findViewById(R.id.user_image);
    mUserAuthentication = (ImageView) mUserLayout.findViewById(R.id.user_authentication);
    mUserNick = (TextView) mUserLayout.findViewById(R.id.user_nick);
    mUserSign = (TextView) mUserLayout.findViewById(R.id.user_sign);
    mArrow = mUserLayout.findViewById(R.id.arrow_right);
    writeOffLayout = view.findViewById(R.id.write_off_layout);

    mScoreLayout = view.findViewById(R.id.user_score_layout);
    mRankLayout = view.findViewById(R.id.user_rank_layout);
    mScoreView = (TextView) view.findViewById(R.id.user_score);
    mRankView = (TextView) view.findViewById(R.id.user_rank);
    mAnimationView1 = (TextView) view.findViewById(R.id.animation1);
    mAnimationView2 = (TextView) view.findViewById(R.id.animation2);

    // Rows whose target needs an account call user.checkLogin first in onClick; about_us,
    // write_off and set_url open without that check.
    mUserSign.setOnClickListener(this);
    mUserImage.setOnClickListener(this);
    mUserLayout.setOnClickListener(this);
    view.findViewById(R.id.score_mall).setOnClickListener(this);
    view.findViewById(R.id.module_rank).setOnClickListener(this);
    view.findViewById(R.id.my_module_clue).setOnClickListener(this);
    view.findViewById(R.id.my_module_topic).setOnClickListener(this);
    view.findViewById(R.id.my_module_attention).setOnClickListener(this);
    view.findViewById(R.id.my_module_comment).setOnClickListener(this);
    view.findViewById(R.id.about_us).setOnClickListener(this);
    view.findViewById(R.id.feedback).setOnClickListener(this);
    view.findViewById(R.id.invite_friends).setOnClickListener(this);
    view.findViewById(R.id.write_off).setOnClickListener(this);
    mAauthenticationLayout = view.findViewById(R.id.user_authentication_layout);
    view.findViewById(R.id.user_sign_authentication).setOnClickListener(this);
    view.findViewById(R.id.set_url).setOnClickListener(this);
    // set_url and module_rank keep their listeners but are removed from the layout here, so
    // onClick never sees them unless something shows them again.
    view.findViewById(R.id.set_url).setVisibility(View.GONE);
    view.findViewById(R.id.module_rank).setVisibility(View.GONE);
    return view;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered for the fragment's lifetime, not only while visible. The AreaChangedEvent handler
    // therefore checks isResumed itself.
    EventBus.getDefault().register(this);
  }

  @Override public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override protected int getContentViewId() {
    return R.layout.fragment_personal;
  }

  private void initActionBar() {
    ActionBarHost.ActionItem item =
        new ActionBarHost.ActionItem(null, R.drawable.myinfo_icon_set, new View.OnClickListener() {
          @Override public void onClick(View v) {
            // checkLogin both tests and, judging by its use throughout, handles the not-logged-in
            // case itself, so the settings screen only opens for a logged-in user.
            if (user.checkLogin(getActivity())) {
              startActivity(new Intent(getActivity(), SettingActivity.class));
            }
          }
        });
    mActionBarHost.addAction(item);
  }

  /**
   * Redraws from current state each time the tab becomes visible, since login, profile or area may
   * have changed while another screen was on top.
   */
  @Override public void onResume() {
    super.onResume();
    if (user.isLogin()) {
      updateUserView();
    } else {
      updateNoUserView();
    }
    updateSignView();
    // Re-enables the sign-in button, which userSingIn disables while a request is in flight and
    // only its success path re-enables.
    mUserSign.setEnabled(true);
    updateScoreView();
  }

  /**
   * Clearing the flag makes the next onResume, through updateScoreView, fetch points again.
   */
  @Override public void onStop() {
    super.onStop();
    isGetScore = false;
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.user_layout:
        if (user.checkLogin(getActivity())) {
          startActivity(new Intent(getActivity(), PersonalInformationActivity.class));
        }
        break;
      case R.id.user_image:
        // The preview needs a header URL and storage permissions; RxPermissions emits true only
        // when both are granted, otherwise a toast is shown.
        if (user.checkLogin(getActivity()) && !TextUtils.isEmpty(user.getHeaderUrl())) {
          RxPermissions.getInstance(getActivity())
              .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)
              .subscribe(new Action1<Boolean>() {
                @Override public void call(Boolean aBoolean) {
                  if (aBoolean) {
                    PhotoPreviewActivity.startPreview(getActivity(), user.getHeaderUrl());
                  } else {
                    toastIfResumed("请授予权限");
                  }
                }
              });
        }
        break;
      case R.id.user_sign:
        // Does nothing when the user is not logged in or has already signed in, per the guard in
        // userSingIn.
        userSingIn();
        break;
      case R.id.score_mall:
        if (user.checkLogin(getActivity())) {
          startActivity(new Intent(getActivity(), ScoreMallListActivity.class));
        }
        break;
      case R.id.module_rank:
        if (user.checkLogin(getActivity())) {
          startActivity(new Intent(getContext(), RankListActivity.class));
        }
        break;
      case R.id.my_module_attention:
        if (user.checkLogin(getActivity())) {
          startActivity(new Intent(getActivity(), MyConcernActivity.class));
        }
        break;
      case R.id.my_module_clue:
        if (user.checkLogin(getActivity())) {
          MyPublishActivity.launchClue(getActivity());
        }
        break;
      case R.id.my_module_topic:
        if (user.checkLogin(getActivity())) {
          MyPublishActivity.launchTopic(getActivity());
        }
        break;
      case R.id.my_module_comment:
        if (user.checkLogin(getActivity())) {
          startActivity(new Intent(getActivity(), MyCommentActivity.class));
        }
        break;
      case R.id.about_us:
        startActivity(new Intent(getActivity(), AboutActivity.class));
        break;
      case R.id.feedback:
        if (user.checkLogin(getActivity())) {
          startActivity(new Intent(getActivity(), FeedbackActivity.class));
        }
        break;
      case R.id.write_off:
        startActivity(new Intent(getActivity(), WriteOffActivity.class));
        break;
      case R.id.user_sign_authentication:
        // Only certified users (type above zero) open the sign screen; this row is hidden for
        // others by updateUserView, and there is no login check here.
        if (user.getCertifiedType() > 0) {
          startActivity(new Intent(getActivity(), UserSignInActivity.class));
        }
        break;
      case R.id.invite_friends:
        if (user.checkLogin(getActivity())) {
          // Without an invite code the invite screen is not opened and the user is told to log in
          // again.
          if (TextUtils.isEmpty(user.getInviteCode())) {
            toastIfResumed("您暂未获取到邀请码，请重新登录！");
          } else {
            startActivity(new Intent(getContext(), InviteFriendsActivity.class));
          }
        }
        break;
      case R.id.set_url:
        startActivity(new Intent(getContext(), SetUrlActivity.class));
        break;
    }
  }

  @Subscribe
  public void onEventMainThread(AreaChangedEvent event) {
    if (isResumed()) {
      updateScoreView();
    }
  }

  @Subscribe
  public void onEventMainThread(Order order) {
    if (user.isLogin()) {
      // Only an Order whose departmentNo matches the current department updates the cache: its
      // points and rank.
      if (order.departmentNo != null && order.departmentNo.equals(mDepartmentNo)) {
        mScore = order.points;
        mRank = order.rank;
        mRequestTime = System.currentTimeMillis();
        updateScoreView();
      }
    }
  }

  private void updateNoUserView() {
    mUserImage.setImageResource(R.drawable.icon_default_user_head);
    mUserNick.setText(getString(R.string.not_login));
    mAauthenticationLayout.setVisibility(View.GONE);
    mUserAuthentication.setVisibility(View.GONE);
    mArrow.setVisibility(View.GONE);
    writeOffLayout.setVisibility(View.GONE);
  }

  private void updateUserView() {
    if (TextUtils.isEmpty(user.getHeaderUrl())) {
      mUserImage.setImageResource(R.drawable.icon_default_user_head);
    } else {
      mUserImage.setImageUri(user.getHeaderUrl());
    }
    if (TextUtils.isEmpty(user.getNickName())) {
      String mobile = user.getMobile();
      // Falls back to the last four characters of the mobile, e.g. "13800001234" gives "1234"; a
      // mobile shorter than four characters would make substring throw.
      mUserNick.setText(String.format(getString(R.string.format_display_mobile),
          mobile.substring(mobile.length() - 4)));
    } else {
      mUserNick.setText(user.getNickName());
    }
    if (user.getCertifiedType() > 0) {
      mAauthenticationLayout.setVisibility(View.VISIBLE);
      mUserAuthentication.setVisibility(View.VISIBLE);
    } else {
      mAauthenticationLayout.setVisibility(View.GONE);
      mUserAuthentication.setVisibility(View.GONE);
    }
    // The write-off row is shown only when getAcceptPermission returns exactly 1.
    if (user.getAcceptPermission() == 1) {
      writeOffLayout.setVisibility(View.VISIBLE);
    } else {
      writeOffLayout.setVisibility(View.GONE);
    }
    mArrow.setVisibility(View.VISIBLE);
  }

  private void updateScoreView() {
    // The score and rank are scoped to the department of the area currently held by App.
    String departmentNo = App.getInstance().getAreaEntity().departmentNo;
    // With no department or no login, the department is still recorded so a later change is
    // detected, and the score views are hidden and emptied.
    if (TextUtils.isEmpty(departmentNo) || !user.isLogin()) {
      mDepartmentNo = departmentNo;
      showRankAndScore(false);
      return;
    }
    // Department or user changed: reset the cached score and rank
    if (!departmentNo.equals(mDepartmentNo) || !user.getId().equals(mUserId)) {
      mDepartmentNo = departmentNo;
      mUserId = user.getId();
      mRank = 0;
      mScore = 0;
      mRequestTime = 0;
      showRankAndScore(false);
    } else if (mRank > 0) {
      showRankAndScore(true);
    } else {
      showRankAndScore(false);
    }
    // Whichever branch ran, this call leaves both layouts visible with the current cached mScore
    // and mRank.
    showRankAndScore(true);
    // The points callback calls updateScoreView again; because isGetScore is already true, that
    // second pass redraws without sending another request.
    if (!isGetScore) {
      getPoints(user.getId());
    }
  }

  /**
   * Requests the user's total points and ranking for one department; a successful, non-null result
   * replaces both cached values and redraws.
   */
  private void getScoreAndRank(final String departmentNo) {
    if (NetworkUtil.isNetworkAvailable(getActivity()) && user.isLogin()) {
      mRequestTime = System.currentTimeMillis();
      ClueApi.getPointsStatistics(null, departmentNo, new GatewayCallback<RankResponse>() {
        @Override public void handleResponse(RankResponse response) {
          if (isFinishing()) {
            return;
          }
          // The department, login and user are rechecked because the area or account may have
          // changed while the request was pending, and the result would then belong to the wrong
          // cache key.
          if (!departmentNo.equals(mDepartmentNo)
              || !user.isLogin()
              || !user.getId().equals(mUserId)) {
            return;
          }
          if (response.isSuccess()) {
            Rank rank = response.response.getModule();
            if (rank != null) {
              mScore = rank.pointsStatistics.sumPoints;
              mRank = rank.rankingNo;
              mRequestTime = System.currentTimeMillis();
              updateScoreView();
            }
          }
        }
      });
    }
  }

  /**
   * Fetches only the user's points, not the rank, so mRank keeps whatever value the Order event or
   * getScoreAndRank last stored.
   */
  private void getPoints(final String userId) {
    if (NetworkUtil.isNetworkAvailable(getActivity()) && user.isLogin()) {
      mRequestTime = System.currentTimeMillis();
      isGetScore = true;
      ClueApi.getUserPoint(getActivity(), userId, new GatewayCallback<PointsResponse>() {
        @Override public void handleResponse(PointsResponse response) {
          if (isFinishing()) {
            return;
          }
          // The department is not checked here, so the returned points are stored whatever
          // department is current when the response arrives.
          if (!user.isLogin() || !user.getId().equals(mUserId)) {
            return;
          }
          if (response.isSuccess()) {
            Points points = response.response.getModule();
            if (points != null) {
              mScore = points.points;
              mRequestTime = System.currentTimeMillis();
              updateScoreView();
            }
          }
        }
      });
    }
  }

  private void userSingIn() {
    // Skips the request when the current user already matches mSignUserId, which avoids a second
    // sign-in for the same account.
    if (user.checkLogin(getActivity()) && !user.getId().equals(mSignUserId)) {
      if (NetworkUtil.isNetworkAvailable(getActivity())) {
        // Disabling the button blocks repeated taps until the response arrives.
        mUserSign.setEnabled(false);
        ClueApi.userSignIn(null, mDepartmentNo, new GatewayCallback<SignPointsResponse>() {
          @Override public void handleResponse(SignPointsResponse response) {
            if (isFinishing()) {
              return;
            }
            mUserSign.setEnabled(true);
            if (response.isSuccess()) {
              SignPoints signPoints = response.response.getModule();
              // Only a positive dailyPoint marks the user as signed and plays the points
              // animation; a success with zero daily points changes nothing but the label refresh
              // below.
              if (signPoints != null && signPoints.dailyPoint > 0) {
                mSignUserId = user.getId();
                startAnimation(signPoints.dailyPoint, signPoints.bonusPoint);
              }
            } else {
              toastIfResumed(response.getErrorMessage());
            }
            updateSignView();
          }

          @Override public void onError(ApiException exception) {
            super.onError(exception);
            toastIfResumed(exception.getDescription());
          }
        });
      } else {
        toastIfResumed(R.string.errcode_network_unavailable);
      }
    }
  }

  /**
   * Sets the button label from mSignUserId, then queries the server when TimeUtil.isExpired says
   * the last status check is stale.
   */
  public void updateSignView() {
    if (user.isLogin() && user.getId().equals(mSignUserId)) {
      mUserSign.setText(R.string.user_sign);
    } else {
      mUserSign.setText(R.string.user_not_sign);
      // Clearing the id here makes an account switch or logout forget the previous user's signed
      // state.
      mSignUserId = null;
    }
    // getSignState refreshes mRequestSignTime before sending and again on success, so its own call
    // back into this method is judged against the new time.
    if (TimeUtil.isExpired(mRequestSignTime)) {
      getSignState();
    }
  }

  private void getSignState() {
    if (NetworkUtil.isNetworkAvailable(getActivity()) && user.isLogin()) {
      mRequestSignTime = System.currentTimeMillis();
      ClueApi.checkSignStatus(null, mDepartmentNo, new GatewayCallback<BooleanResponse>() {
        @Override public void handleResponse(BooleanResponse response) {
          if (isFinishing()) {
            return;
          }
          if (user.isLogin() && response.isSuccess()) {
            // The server answer overwrites the local state in both directions, so a sign-in made
            // elsewhere is picked up and a stale one is dropped.
            boolean isSign = response.response.getModule();
            mRequestSignTime = System.currentTimeMillis();
            if (isSign) {
              mSignUserId = user.getId();
            } else {
              mSignUserId = null;
            }
            updateSignView();
          }
        }
      });
    }
  }

  /**
   * Hiding also empties the text, so hidden layouts carry no leftover numbers into the next show.
   */
  private void showRankAndScore(boolean show) {
    if (show) {
      mScoreLayout.setVisibility(View.VISIBLE);
      mRankLayout.setVisibility(View.VISIBLE);

      mScoreView.setText(String.valueOf(mScore));
      mRankView.setText(String.valueOf(mRank));
    } else {
      mScoreLayout.setVisibility(View.GONE);
      mRankLayout.setVisibility(View.GONE);

      mScoreView.setText("");
      mRankView.setText("");
    }
  }

  private void startAnimation(final int dailyPoints, int bonusPoints) {
    // Nothing to show for zero or negative daily points, and the bonus is ignored in that case
    // too.
    if (dailyPoints <= 0) {
      return;
    }
    if (!user.isLogin() || !user.getId().equals(mSignUserId)) {
      return;
    }
    // When the tab is not in front the points are added at once without animation, e.g. daily 5
    // and bonus 3 add 8 to mScore, which the next onResume displays.
    if (!isResumed()) {
      mScore += dailyPoints + bonusPoints;
      return;
    }

    // The daily points animate immediately and the bonus, if any, 500 ms later; each animation
    // adds its own points when its delayed runnable fires, so the total added matches the paused
    // case.
    mAnimationView1.setText(getString(R.string.user_score_sign, dailyPoints));
    startAnimation(mAnimationView1, dailyPoints, 0);
    if (bonusPoints > 0) {
      mAnimationView2.setText(getString(R.string.user_score_continuous, bonusPoints));
      startAnimation(mAnimationView2, bonusPoints, 500);
    }
  }

  /**
   * Plays the floating label animation on one view and, after the same delay, adds that view's
   * points to the score.
   */
  private void startAnimation(final View view, final int points, long startOffset) {
    view.setVisibility(View.VISIBLE);
    final Animation animation =
        AnimationUtils.loadAnimation(getActivity(), R.anim.translate_scale_alpha);
    // The offset delays both the animation and the score update below, keeping the bonus label and
    // its points after the daily ones.
    animation.setStartOffset(startOffset);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {

      }

      @Override public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
      }

      @Override public void onAnimationRepeat(Animation animation) {

      }
    });
    animation.setInterpolator(new DecelerateInterpolator());
    view.startAnimation(animation);
    // Add the points to the score once the animation has finished
    App.getInstance().postDelayed(new Runnable() {
      @Override public void run() {
        // The delay is the animation duration plus the offset, so with a duration of d ms the
        // daily points land at d and the bonus at d + 500.
        mScore += points;
        updateScoreView();
      }
    }, (int) (animation.getDuration() + startOffset));
  }
}
