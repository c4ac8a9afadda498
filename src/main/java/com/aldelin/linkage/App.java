package com.aldelin.linkage;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.api.entity.Organization;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.StringResponse;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.event.Selection2;
import com.aldelin.linkage.service.MyPushIntentService;
import com.rey.material.app.ThemeManager;
import com.umeng.message.PushAgent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: holds the logged-in user and the working area (the county whose content the
 * screens show), and posts work to the main thread.
 */
public class App extends Application {
    /**
     * At most six areas stay in the history; pushing a seventh drops the oldest.
     */
    private static final int AREA_HISTORY_SIZE = 6;

    /**
     * Set in onCreate, so both getters return null until the Application has been created.
     */
    private static App instance;

    private User user;
    private final AreaSpecialEntity areaEntity = new AreaSpecialEntity();
    private Handler handler;

    public static App getInstance() {
        return instance;
    }

    public static App getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound to the main looper, so post and postDelayed run their runnable on the UI thread
        // whatever thread calls them.
        handler = new Handler(Looper.getMainLooper());
        // rey5137 material widgets look their style up through ThemeManager.
        ThemeManager.init(this, 1, 0, null);
    }

    /**
     * Created on first use, because loading it reads the preferences through this App.
     */
    public User getUser() {
        if (user == null) {
            user = new User();
        }
        return user;
    }

    /**
     * areaEntity is final, so this is the same object for the app's lifetime; setArea updates it
     * in place through copyEntity.
     */
    public AreaSpecialEntity getAreaEntity() {
        return areaEntity;
    }

    /**
     * Makes the given area the working area; with addToHistory it also heads the area history
     * that SelectAreaActivity offers. Screens hear of a changed area through AreaChangedEvent.
     */
    public void setArea(AreaSpecialEntity area, boolean addToHistory) {
        // Compared before the copy. Only a new departmentNo counts as a change, so setting the
        // same county again with other fields posts no event.
        boolean changed = !TextUtils.equals(areaEntity.departmentNo, area.departmentNo);
        areaEntity.copyEntity(area);
        if (addToHistory) {
            ArrayList<AreaSpecialEntity> history = AppPrefs.getAreaHistory();
            if (history == null) {
                history = new ArrayList<>();
            }
            // Walks backwards so a removal does not skip the next entry. Every entry with this
            // departmentNo goes, so the area appears once: history [A, B, C] with B set becomes
            // [B, A, C].
            for (int i = history.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(history.get(i).departmentNo, area.departmentNo)) {
                    history.remove(i);
                }
            }
            history.add(0, area);
            // Trimmed after the insert: six saved areas plus the new one make seven, and the last
            // is dropped.
            while (history.size() > AREA_HISTORY_SIZE) {
                history.remove(history.size() - 1);
            }
            AppPrefs.saveAreaHistory(history);
        }
        // Posted after the copy and the history save, so subscribers already read the new area
        // from getAreaEntity.
        if (changed) {
            EventBus.getDefault().post(new AreaChangedEvent());
        }
    }

    /**
     * city and area must not be null. The chosen county also goes into the history.
     */
    public void setOrganization(Organization city, Organization area) {
        AreaSpecialEntity entity = new AreaSpecialEntity();
        entity.cityOrgId = city.id;
        entity.cityOrgName = city.orgName;
        entity.cityDepartmentNo = city.departmentNo;
        entity.orgId = area.id;
        entity.orgName = area.orgName;
        entity.departmentNo = area.departmentNo;
        // homePageImg and qRCode come from the current area, not from the organizations.
        entity.homePageImg = areaEntity.homePageImg;
        entity.qRCode = areaEntity.qRCode;
        setArea(entity, true);
    }

    /**
     * While no area is set, the logged-in user's own organization becomes the working area.
     */
    public void fillAreaFromUser() {
        User user = getUser();
        // Fills only while no departmentNo is set; an orgId above 0 is the sign that the user has
        // an organization.
        if (TextUtils.isEmpty(areaEntity.departmentNo) && user.isLogin() && user.getOrgId() > 0) {
            AreaSpecialEntity entity = new AreaSpecialEntity();
            entity.cityOrgId = user.getCityOrgId();
            entity.cityOrgName = user.getCityOrgName();
            entity.cityDepartmentNo = user.getCityDepartmentNo();
            entity.orgId = user.getOrgId();
            entity.orgName = user.getOrgName();
            entity.departmentNo = user.getDepartmentNo();
            entity.streetOrgId = user.getStreetOrgId();
            entity.streetOrgName = user.getStreetOrgName();
            entity.streetdepartmentNo = user.getStreetdepartmentNo();
            // false: the user's own area is not added to the history.
            setArea(entity, false);
        }
    }

    /**
     * Runs after the user agreed to the privacy terms (GuideActivity).
     */
    public void initThirdPartySdks() {
        PushAgent.getInstance(this).setPushIntentServiceClass(MyPushIntentService.class);
    }

    public void postDelayed(Runnable runnable, int delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Asks the server for the unread message count and posts it as a Selection2, which
     * MainFragment's badge shows.
     */
    public void refreshUnreadCount() {
        ClueApi.getUnreadCount(null, getUser().getId(), new GatewayCallback<StringResponse>() {
            @Override
            public void handleResponse(StringResponse result) {
                super.handleResponse(result);
                // Only a successful answer with a non-empty module posts an event; otherwise the
                // badge keeps its last count.
                if (result.isSuccess() && !TextUtils.isEmpty(result.response.getModule())) {
                    Selection2 selection = new Selection2();
                    selection.unreadCount = Integer.parseInt(result.response.getModule());
                    EventBus.getDefault().post(selection);
                }
            }
        });
    }

    public File getAppCacheDir() {
        // getExternalCacheDir returns null when shared storage is unavailable; the internal cache
        // is used then.
        File dir = getExternalCacheDir();
        return dir != null ? dir : getCacheDir();
    }

    public File getStorageDir() {
        // Same fallback as getAppCacheDir, for the files directory.
        File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }
}
