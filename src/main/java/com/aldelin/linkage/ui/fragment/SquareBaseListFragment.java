/*
 * Provides a shared base for square list fragments: subclasses supply the adapter, and this class
 * owns the list layout, the arguments and the shared display helpers. A caller picks the mode
 * before the fragment is added with one of the set…ListType methods, each of which replaces the
 * whole arguments bundle. onCreate reads that bundle back into themeId, themeName and listType,
 * and it fails when no arguments were set. onCreateView inflates the layout and calls initAdapter
 * only once, then returns the same cached view on later calls. Subclasses build theme labels and
 * comment and praise icons for their rows with the protected helpers.
 */
package com.aldelin.linkage.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.ui.activity.ClueThemeListActivity;
import com.aldelin.linkage.ui.activity.TopicThemeListActivity;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

public abstract class SquareBaseListFragment extends BaseFragment implements View.OnClickListener {
    private final String KEY_THEME_ID = "theme_id";
    private final String KEY_THEME_NAME = "theme_name";
    private final String KEY_LIST_TYPE = "list_type";

    public static final int LIST_TYPE_PUBLIC = 1;
    public static final int LIST_TYPE_MINE = 2;
    public static final int LIST_TYPE_MY_CONCERT = 3;

    protected LayoutInflater layoutInflater;
    protected View contentView;
    protected PtrLazyListView ptrLazyListView;
    protected LinearLayout linNoData;
    protected TextView tvAddClue;
    /**
     * themeId and themeName stay null in the mine and concern modes, because those setters put no
     * theme into the bundle.
     */
    protected String themeId = null;
    protected String themeName = null;
    protected String departmentNo = null;
    protected int listType = LIST_TYPE_PUBLIC;


    /**
     * Returns an empty string for a null or empty name; otherwise it wraps the name, so "ab"
     * becomes "# ab # " (length 7) with one span across all 7 characters.
     */
    protected CharSequence buildThemeLabelContentText(String themeName) {
        CharSequence contentText = "";
        if (TextUtils.isEmpty(themeName))
            return contentText;
        contentText = "# " + themeName + " # ";

        SpannableString spannableString = new SpannableString(contentText);
        // One span instance is created lazily and reused for every label; the clicked row is
        // identified by the view's tag, not by the span.
        if (clickableSpan == null) {
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    Analytics.onEvent(getActivity(), "EVENT_INFORMATION_LIST_CLICK_THEME");
                    if (user.checkLogin(getActivity())) {
                        // && binds tighter than ||, so navigation happens for the fixed "最新" name
                        // with no theme id, or in the mine or concern list types, and only after
                        // user.checkLogin passes.
                        if ("最新".equals(SquareBaseListFragment.this.themeName) && SquareBaseListFragment.this.themeId == null ||
                                listType == LIST_TYPE_MINE|| listType == LIST_TYPE_MY_CONCERT) {
                            // The tag decides the target screen: an InformationVo opens the clue
                            // theme list and a TopicVo opens the topic theme list; any other tag
                            // does nothing.
                            if (tag instanceof InformationVo) {
                                InformationVo InformationVo = (InformationVo) tag;
                                ClueThemeListActivity.start(getActivity(), InformationVo.information.themeContentId,InformationVo.themeContentName);
                            } else if (tag instanceof TopicVo) {
                                TopicVo topicVo = (TopicVo) tag;
                                TopicThemeListActivity.start(getActivity(), topicVo.casualTalk.themeContentId, topicVo.casualTalk.themeContentName);
                            }
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The label is drawn in the theme colour without the underline a link would
                    // normally get.
                    ds.setUnderlineText(false);
                    ds.setColor(getActivity().getResources().getColor(R.color.theme_color));
                }
            };
        }
        spannableString.setSpan(clickableSpan, 0, contentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    ClickableSpan clickableSpan = null;

    protected abstract void initAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // departmentNo is read from the app's current area entity once, when the fragment is
        // created.
        departmentNo = App.getInstance().getAreaEntity().departmentNo;
        Bundle bundle = getArguments();
        // Arguments are required, so one of the set…ListType methods must run before the fragment
        // is created.
        if (bundle == null) {
            throw new IllegalArgumentException("list_type 参数不能为空");
        }
        themeId = bundle.getString(KEY_THEME_ID);
        themeName = bundle.getString(KEY_THEME_NAME);
        // A bundle without a list type falls back to LIST_TYPE_PUBLIC, the field's initial value.
        listType = bundle.getInt(KEY_LIST_TYPE, listType);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        layoutInflater = inflater;
        // The view is inflated and initAdapter is called only the first time; later calls pass the
        // cached view to removeSelf and return it again, so list state survives view recreation.
        if (contentView == null) {
            contentView = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_list, null);
            ptrLazyListView = (PtrLazyListView) contentView.findViewById(R.id.ptr_lazy_list_view);
            linNoData = (LinearLayout) contentView.findViewById(R.id.ll_no_data);
            tvAddClue = (TextView) contentView.findViewById(R.id.tv_add_clue);
            tvAddClue.setOnClickListener(this);
            initAdapter();
        } else {
            removeSelf(contentView);
        }
        return contentView;
    }

    /**
     * Any count above 0 gets the blue icon, and 0 or less gets the gray one; setBounds is needed
     * because setCompoundDrawables draws nothing without bounds.
     */
    protected void setCommentIcon(TextView tvMessageCommentNum, long commentCount) {
        if (commentCount > 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_comment_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvMessageCommentNum.setCompoundDrawables(drawable, null, null, null); //设置左图标
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_comment_gray);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvMessageCommentNum.setCompoundDrawables(drawable, null, null, null); //设置左图标
        }
    }

    /**
     * Replaces the whole arguments bundle, dropping any theme id or name set before; like
     * setArguments, it must be called before the fragment's state is saved.
     */
    public void setMineListType() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LIST_TYPE, LIST_TYPE_MINE);
        setArguments(bundle);
    }

    public void setMyConcernListType() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LIST_TYPE, LIST_TYPE_MY_CONCERT);
        setArguments(bundle);
    }

    protected void setPraiseIcon(TextView tvMessagePraiseNum, int praiseNum) {
        // Only exactly 0 shows gray, so a negative count shows blue, unlike setCommentIcon.
        if (praiseNum == 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_praise_gray);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvMessagePraiseNum.setCompoundDrawables(drawable, null, null, null); //设置左图标
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_praise_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvMessagePraiseNum.setCompoundDrawables(drawable, null, null, null); //设置左图标
        }
    }

    /**
     * A null id or name is left out of the bundle, so onCreate reads it back as null, which is the
     * condition the theme label click checks for the fixed latest name.
     */
    public void setPublicListType(String themeId, String themeName) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LIST_TYPE, LIST_TYPE_PUBLIC);
        if (themeId != null) {
            bundle.putString(KEY_THEME_ID, themeId);
        }
        if (themeName != null) {
            bundle.putString(KEY_THEME_NAME, themeName);
        }
        setArguments(bundle);
    }
}
