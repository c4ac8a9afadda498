/*
 * Wraps the HTTP endpoints of the clue backend behind static methods that share one base address,
 * read from the clue_srevice shared preferences. The URL fields are resolved once, when the class
 * is first initialized. A typical endpoint method creates a JsonApiRequest typed with its response
 * class, optionally picks the verb, puts its parameters, and hands the request to
 * ApiClient.createDialog with the caller's Activity and true. Results and failures come back only
 * through the supplied callback. Methods with nested payloads build JSONObject or JSONArray values
 * first and report build errors to the callback instead of sending. saveServerAddress rewrites the
 * stored addresses, but fields that were already initialized keep the address they read.
 */
package com.aldelin.linkage.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.aldelin.linkage.App;
import com.aldelin.linkage.api.entity.ExchangeRecordsVoResponse;
import com.aldelin.linkage.api.entity.MobileUpdate;
import com.aldelin.linkage.api.entity.ServiceGuideListResponse;
import com.aldelin.linkage.api.entity.ServiceGuideVoResponse;
import com.aldelin.linkage.api.entity.ServiceSafeVoResponse;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.response.ActiveListResponse;
import com.aldelin.linkage.api.response.ActivePromptResponse;
import com.aldelin.linkage.api.response.ActiveScoreListResponse;
import com.aldelin.linkage.api.response.AppConfigResponse;
import com.aldelin.linkage.api.response.AreaSpecialResponse;
import com.aldelin.linkage.api.response.AreaThemeLabelResponse;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CategoryPhonePageResponse;
import com.aldelin.linkage.api.response.ClueStatisticsResponse;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.CommodityConfigPageResponse;
import com.aldelin.linkage.api.response.CommodityVoResponse;
import com.aldelin.linkage.api.response.CommonPhonePageResponse;
import com.aldelin.linkage.api.response.ConvenienceListResponse;
import com.aldelin.linkage.api.response.ExchangeSuccessResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.HisFeedBackPageResponse;
import com.aldelin.linkage.api.response.HisFeedBackResponse;
import com.aldelin.linkage.api.response.HotsearchListResponse;
import com.aldelin.linkage.api.response.InformationHiddenResponse;
import com.aldelin.linkage.api.response.InformationListResponse;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.api.response.InformationResponse;
import com.aldelin.linkage.api.response.InformationStepListResponse;
import com.aldelin.linkage.api.response.InnerStepListResponse;
import com.aldelin.linkage.api.response.HistorySignPageResponse;
import com.aldelin.linkage.api.response.MessagePageResponse;
import com.aldelin.linkage.api.response.NoticePageResponse;
import com.aldelin.linkage.api.response.NoticeResponse;
import com.aldelin.linkage.api.response.RankPageResponse;
import com.aldelin.linkage.api.response.RankResponse;
import com.aldelin.linkage.api.response.OrganizationListResponse;
import com.aldelin.linkage.api.response.PointsResponse;
import com.aldelin.linkage.api.response.PointsRuleResponse;
import com.aldelin.linkage.api.response.PriseUserPageResponse;
import com.aldelin.linkage.api.response.RecommentPageResponse;
import com.aldelin.linkage.api.response.RollTextListResponse;
import com.aldelin.linkage.api.response.SignPointsResponse;
import com.aldelin.linkage.api.response.StringResponse;
import com.aldelin.linkage.api.response.ThemeLabelListResponse;
import com.aldelin.linkage.api.response.TopicPageResponse;
import com.aldelin.linkage.api.response.TopicResponse;
import com.aldelin.linkage.api.response.UserBasicInfoPageResponse;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.api.response.WeeklySelectionPageResponse;
import com.aldelin.linkage.api.response.WriteOffGoodsResponse;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.mobilelibrary.b.ApiClient;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.b.ResponseCallback;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClueApi {

    /**
     * Every URL field below is static final, so resolveServerUrl runs once, during class
     * initialization. App.getInstance() must already be usable at that point, and a later
     * saveServerAddress call leaves these strings unchanged. Only URLs resolved inside a method
     * body follow the new address. This first group covers login, the two validation-code
     * endpoints, logout and the user account calls.
     */
    static final String loginUrl = resolveServerUrl(
            "/api/clue/loginDubboService/loginNew");
    /**
     * The register and reset code URLs are the two targets that sendValidateCode and
     * requestSmsCode choose between with their isRegister flag.
     */
    static final String registerCodeUrl = resolveServerUrl(
            "/api/clue/loginDubboService/getValidateCodeForRegister");
    static final String resetCodeUrl = resolveServerUrl(
            "/api/clue/loginDubboService/getValidateCodeForReset");
    static final String logoutUrl = resolveServerUrl(
            "/api/clue/loginDubboService/loginOut");
    /**
     * addUserUrl is where register posts a new account, updateUserUrl takes the full profile from
     * updateUser, and getUserUrl backs getUserById.
     */
    static final String addUserUrl = resolveServerUrl(
            "/api/clue/userDubboService/addUser");
    static final String updateUserUrl = resolveServerUrl(
            "/api/clue/userDubboService/updateUser");
    static final String getUserUrl = resolveServerUrl(
            "/api/clue/userDubboService/getUserById");
    static final String resetPasswordUrl = resolveServerUrl(
            "/api/clue/userDubboService/resetpassword");
    static final String firstChangePasswordUrl = resolveServerUrl(
            "/api/clue/userDubboService/fristChangePassword");
    static final String addFeedbackUrl = resolveServerUrl(
            "/api/clue/userDubboService/addUserFeedBack");
    /**
     * Message switch, position and feedback endpoints, each tied to one method below that fills in
     * the user fields they expect.
     */
    static final String updateMessageSwitchUrl = resolveServerUrl(
            "/api/clue/userDubboService/updateUserMessageSwit");
    static final String addUserPositionUrl = resolveServerUrl(
            "/api/clue/userDubboService/addUserPosition");
    static final String findUserPositionsUrl = resolveServerUrl(
            "/api/clue/userDubboService/findUserPositionsByUserIdForPage");

    /**
     * Invite endpoints: addInviteCode attaches a code to a user, and loadInviteUsers pages through
     * the users tied to a given userId.
     */
    static final String addInviteCodeUrl = resolveServerUrl(
            "/api/clue/userDubboService/addUserInviteCode");
    static final String findInviteUsersUrl = resolveServerUrl(
            "/api/clue/userDubboService/findInviteUserListPageForMobile");

    /**
     * Organization lookups go from city to county to street. loadCityOrgs sends no parameters,
     * loadCityCounties sends a cityOrgId and loadStreetOrgs a countyOrgId. The two area-capture
     * URLs each receive an x and y coordinate pair.
     */
    static final String findCityOrgsUrl = resolveServerUrl(
            "/api/clue/areaAcquisitionDubboService/findCityOrganizations");
    static final String findCountyOrgsUrl = resolveServerUrl(
            "/api/clue/areaAcquisitionDubboService/findCountyOrganizationsByCityOrgId");
    static final String areaCaptureUrl = resolveServerUrl(
            "/api/clue/areaAcquisitionDubboService/getAreaCapture");
    static final String findStreetOrgsUrl = resolveServerUrl(
            "/api/clue/areaAcquisitionDubboService/findStreetOrganizationsByCountyOrgId");
    static final String registerAreaCaptureUrl = resolveServerUrl(
            "/api/clue/areaAcquisitionDubboService/getRegisterAreaCapture");

    /**
     * Information endpoints: paged lists, nearby search, submission, resubmission, detail, view
     * counting, scoring and deletion. Most of the matching methods page with page and rows.
     */
    static final String findNoticesUrl = resolveServerUrl(
            "/api/clue/informationDubboService/findNoticesForPageForMobile");
    static final String findWeeklySelectionUrl = resolveServerUrl(
            "/api/clue/weeklySelectionDubboService/findWeeklySelectionListForMobile");
    static final String findInformationsUrl = resolveServerUrl(
            "/api/clue/informationDubboService/findInformationsForPageForMobile");
    static final String searchNearbyInfoUrl = resolveServerUrl(
            "/api/clue/informationDubboService/searchNearbyInformation");
    static final String addInformationUrl = resolveServerUrl(
            "/api/clue/informationDubboService/addInformationForMobile");
    /**
     * This is the only field built on the center server rather than the base server, and it is
     * joined by plain concatenation instead of resolveCenterUrl, so the path keeps its own leading
     * slash. getCenterServerUrl is read during class initialization as well.
     */
    static final String uploadAttachUrl = getCenterServerUrl()
            + "/newUploadify/enclosureNewController/uploadForApp";
    static final String reSubmitInfoUrl = resolveServerUrl(
            "/api/clue/informationDubboService/reSubmitInformation");
    static final String getInfoByParentIdUrl = resolveServerUrl(
            "/api/clue/informationDubboService/getInformationByParentInforId");
    static final String getFalseIssueUrl = resolveServerUrl(
            "/api/clue/informationDubboService/getFalseIssueById");
    static final String findUserInformationsUrl = resolveServerUrl(
            "/api/clue/informationDubboService/findInformationsForPageByUserId");
    static final String updateInfoViewsUrl = resolveServerUrl(
            "/api/clue/informationDubboService/updateInforViews");
    static final String updateInfoScoreUrl = resolveServerUrl(
            "/api/clue/informationDubboService/updateScoreById");
    static final String findWonderfulRecommendUrl = resolveServerUrl(
            "/api/clue/informationDubboService/findWonderfulRecommendForPageForMobile");
    static final String findCompletedShareUrl = resolveServerUrl(
            "/api/clue/informationDubboService/findCompletedShare");
    static final String getNoticeUrl = resolveServerUrl(
            "/api/clue/informationDubboService/getNoticesById");
    static final String deleteInformationUrl = resolveServerUrl(
            "/api/clue/informationDubboService/updateInformationDelStateById");

    /**
     * Casual talk endpoints for posting, paging and fetching one talk by id. Their comment, praise
     * and concern counterparts follow in the next groups.
     */
    static final String addCasualTalkUrl = resolveServerUrl(
            "/api/clue/casualTalkDubboService/addCasualTalkForMobile");
    static final String findCasualTalksUrl = resolveServerUrl(
            "/api/clue/casualTalkDubboService/findCasualTalksForPageForMobile");
    static final String getCasualTalkUrl = resolveServerUrl(
            "/api/clue/casualTalkDubboService/getCasualTalksById");

    /**
     * Information and casual talk comments use separate add URLs, but the listing URLs take an
     * infoType to tell the kinds apart.
     */
    static final String addCommentUrl = resolveServerUrl(
            "/api/clue/commentDubboService/addComment");
    static final String addCasualTalkCommentUrl = resolveServerUrl(
            "/api/clue/commentDubboService/addCommentForCasualTalk");
    static final String findInfoCommentsUrl = resolveServerUrl(
            "/api/clue/commentDubboService/findCommentsByInfoIdForPage");
    static final String findMyCommentsUrl = resolveServerUrl(
            "/api/clue/commentDubboService/findMyCommentsByInfoIdForPage");

    /**
     * Praise endpoints. addPraise and addCasualTalkPraise send the same two fields, informationId
     * and praiseUserId, to different paths.
     */
    static final String addPraiseUrl = resolveServerUrl(
            "/api/clue/praiseDubboService/addPraise");
    static final String addCasualTalkPraiseUrl = resolveServerUrl(
            "/api/clue/praiseDubboService/addPraiseForCasualTalk");
    static final String findUserPraisesUrl = resolveServerUrl(
            "/api/clue/praiseDubboService/findPraisesByUserIdForPage");
    static final String findUserCasualTalkPraisesUrl = resolveServerUrl(
            "/api/clue/praiseDubboService/findCasualTalkPraisesByUserIdForPage");
    static final String findPraiseUsersUrl = resolveServerUrl(
            "/api/clue/praiseDubboService/findPraisesUserListByInfoId");

    /**
     * Concern endpoints come in information and casual talk pairs. The casual talk variants still
     * send their id under the key informationId.
     */
    static final String addConcernUrl = resolveServerUrl(
            "/api/clue/concernDubboService/addConcern");
    static final String addCasualTalkConcernUrl = resolveServerUrl(
            "/api/clue/concernDubboService/addConcernForCasualTalk");
    static final String updateConcernUrl = resolveServerUrl(
            "/api/clue/concernDubboService/updateConcernByUserIdAndInfoId");
    static final String updateCasualTalkConcernUrl = resolveServerUrl(
            "/api/clue/concernDubboService/updateCasualTalkConcernByUserIdAndInfoId");
    static final String findUserConcernsUrl = resolveServerUrl(
            "/api/clue/concernDubboService/findConcernsByUserIdForPage");
    static final String findUserCasualTalkConcernsUrl = resolveServerUrl(
            "/api/clue/concernDubboService/findCasualTalkConcernsByUserIdForPage");

    /**
     * State-change endpoints for comments and casual talks. Deletion and visibility are separate
     * calls, each keyed by a record id.
     */
    static final String updateCommentDelStateUrl = resolveServerUrl(
            "/api/clue/commentDubboService/updateCommentDelStateById");
    static final String updateCasualTalkCommentDelStateUrl = resolveServerUrl(
            "/api/clue/commentDubboService/updateCasualTalkCommentDelStateById");
    static final String updateCasualTalkCommentShowStateUrl = resolveServerUrl(
            "/api/clue/commentDubboService/updateCasualTalkCommentShowStateById");
    static final String updateCommentShowStateUrl = resolveServerUrl(
            "/api/clue/commentDubboService/updateCommentShowStateById");
    static final String updateCasualTalkDelStateUrl = resolveServerUrl(
            "/api/clue/casualTalkDubboService/updateCasualTalkDelStateById");
    static final String findUserCasualTalksUrl = resolveServerUrl(
            "/api/clue/casualTalkDubboService/findCasualTalksForPageForMobileByUserId");
    static final String updateCasualTalkShowStateUrl = resolveServerUrl(
            "/api/clue/casualTalkDubboService/updateCasualTalkShowStateById");
    static final String addInformationReportUrl = resolveServerUrl(
            "/api/clue/informationDubboService/addInformationReport");

    /**
     * Processing-step endpoints. The step list is fetched per information, then the inner steps
     * per stepId.
     */
    static final String getInformationStepsUrl = resolveServerUrl(
            "/api/clue/informationStepDubboService/getInformationStepsByParentInforId");
    static final String findInnerStepUrl = resolveServerUrl(
            "/api/clue/informationStepDubboService/findInnerStepByStepId");

    /**
     * Phone directory and convenience-service lookups. The by-name variant adds a companyName
     * filter to the department-wide list.
     */
    static final String findCompanyPhonesUrl = resolveServerUrl(
            "/api/clue/companyPhoneDubboService/findCompanyPhoneListForMobile");
    static final String findCompanyPhonesByNameUrl = resolveServerUrl(
            "/api/clue/companyPhoneDubboService/findCompanyPhoneListByCompanyName");
    static final String findConvenienceServicesUrl = resolveServerUrl(
            "/api/clue/personalizedConfigurationDubboService/findConvenienceServicesByMobileTypeNew");

    /**
     * Configuration endpoints keyed by department number or mobile type, including the global
     * config that loadGlobalConfig fetches without a dialog.
     */
    static final String findEventConfigsUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/findEventConfigurationsByMobileType");
    static final String findPersonalizedConfigUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/findPersonalizedConfigurationByDepartmentNo");
    static final String findGlobalConfigUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/findGlobalConfigByMobileType");
    static final String findStoreImagesUrl = resolveServerUrl(
            "/api/clue/goodsConfigurationMobileDubboService/findStoreImageConfigurationListForMobile");
    static final String getActiveTimeConfigUrl = resolveServerUrl(
            "/api/clue/goodsConfigurationMobileDubboService/getActiveTimeConfigurationByDepartmentNo");
    static final String findGoodsConfigsUrl = resolveServerUrl(
            "/api/clue/goodsConfigurationMobileDubboService/findGoodsConfigurationListForMobile");
    static final String getGoodsConfigUrl = resolveServerUrl(
            "/api/clue/goodsConfigurationMobileDubboService/getGoodsConfigurationById");

    /**
     * Legacy exchange and points-statistics endpoints. The points-based exchange calls further
     * down use the URLs under exchangeCommodityUrl and searchExchangeRecordUrl instead.
     */
    static final String addExchangeRecordUrl = resolveServerUrl(
            "/api/clue/exchangeRecordMobileDubboService/addExchangeRecordNew");
    static final String findExchangeRecordsUrl = resolveServerUrl(
            "/api/clue/exchangeRecordMobileDubboService/findExchangeRecordListForMobile");
    static final String getPointsStatisticsUrl = resolveServerUrl(
            "/api/clue/pointsStatisticsDubboService/getPointsStatisticsForMobileByUserId");
    static final String findUserPointsStatisticsUrl = resolveServerUrl(
            "/api/clue/pointsStatisticsDubboService/findPointsStatisticsListForMobileByUserId");
    static final String findPointsStatisticsUrl = resolveServerUrl(
            "/api/clue/pointsStatisticsDubboService/findPointsStatisticsListForMobile");

    /**
     * Message box, about-us, theme content and operation notice endpoints. The message box calls
     * are keyed by userId or by message id.
     */
    static final String getUnreadMessageCountUrl = resolveServerUrl(
            "/api/clue/umMessageBoxDubboService/getUmMessageBoxUnReadCountNew");
    static final String updateMessageReadUrl = resolveServerUrl(
            "/api/clue/umMessageBoxDubboService/updateUmMessageBoxIsRead");
    static final String findMessageBoxUrl = resolveServerUrl(
            "/api/clue/umMessageBoxDubboService/findUmMessageBoxForPageNew");
    static final String deleteMessageUrl = resolveServerUrl(
            "/api/clue/umMessageBoxDubboService/deleteUmMessageBoxById");
    static final String getAboutUsUrl = resolveServerUrl(
            "/api/clue/systemNoticesDubboService/getAboutUs");
    static final String findThemeContentByPointUrl = resolveServerUrl(
            "/api/clue/personalizedConfigurationDubboService/findThemeContentByPoint");
    static final String findThemeContentUrl = resolveServerUrl(
            "/api/clue/personalizedConfigurationDubboService/findThemeContentByDepartmentNo");
    static final String findOperationNoticesUrl = resolveServerUrl(
            "/api/clue/operationNoticeDubboService/findOperationNoticeForPageForMobile");
    static final String getOperationNoticeUrl = resolveServerUrl(
            "/api/clue/operationNoticeDubboService/getOperationNoticeById");

    /**
     * Roll text, statistics, click tracking, points rules, keyword search and hot search
     * endpoints. All are resolved against the base server.
     */
    static final String findRollInformationUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/findRollInformationByDepartmentNo");
    static final String getBrokeStatisticsUrl = resolveServerUrl("/api/clue/informationDubboService/getBrokeStatisticsCount");
    static final String eventConfigClickUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/eventConfigurationClick");
    static final String getPointsRuleUrl = resolveServerUrl("/api/clue/pointsStatisticsDubboService/getPointsruleByDepartmentNo");
    static final String searchInformationsUrl = resolveServerUrl("/api/clue/informationDubboService/searchInformationsForPageForMobile");
    static final String searchCasualTalksUrl = resolveServerUrl("/api/clue/casualTalkDubboService/searchCasualTalksForPageForMobile");
    static final String findHotSearchUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/findHotSearch");

    /**
     * There are two sign-in URLs. userSignIn posts to pointsUserSignInUrl in the user-point
     * service, not to this userDubboService one.
     */
    static final String userSignInUrl = resolveServerUrl("/api/clue/userDubboService/userSignIn");
    static final String getTodaySignStateUrl = resolveServerUrl("/api/clue/userDubboService/getTodaySignState");
    static final String findFeedbackListUrl = resolveServerUrl("/api/clue/userDubboService/findUserFeedBackListPageForMobile");
    static final String getFeedbackUrl = resolveServerUrl("/api/clue/userDubboService/getUserFeedBackByIdForMobile");

    /**
     * Theme label search by department and name, and point rule details by organization id.
     */
    static final String searchThemeContentUrl = resolveServerUrl("/api/clue/personalizedConfigurationDubboService/searchThemeContentByDepartmentNoAndDescription");
    static final String searchPointRuleDetailUrl = resolveServerUrl("/api/clue/pointRuleDetailDubboService/searchPointRuleDetailByOrgId");

    /**
     * The points sign-in and sign-status URLs, used by userSignIn and checkSignStatus, which both
     * post only departmentNo.
     */
    static final String pointsUserSignInUrl = resolveServerUrl("/api/clue/userPointDubboService/userSignIn");
    static final String checkSignStatusUrl = resolveServerUrl("/api/clue/userPointDubboService/checkUserSignStatus");

    /**
     * Commodity search, points exchange and exchange-record search. searchCommodityConfig posts to
     * the search URL while searchCommodities uses GET on it, and both exchange-record loaders
     * share searchExchangeRecordUrl.
     */
    static final String searchCommodityConfigUrl = resolveServerUrl("/api/clue/commodityConfigDubboService/searchCommodityConfigByCondition");
    static final String exchangeCommodityUrl = resolveServerUrl("/api/clue/pointsExchangeDubboService/exchangeCommodityWithPoints");
    static final String searchExchangeRecordUrl = resolveServerUrl("/api/clue/exchangeRecordsDubboService/searchExchangeRecordByCondition");

    /**
     * loadStoreImages posts to findStoreImageConfigUrl here, not to the similarly named
     * findStoreImagesUrl in the goods configuration group.
     */
    static final String acceptCommodityUrl = resolveServerUrl("/api/clue/pointsExchangeDubboService/acceptCommodity");
    static final String findStoreImageConfigUrl = resolveServerUrl("/api/clue/storeImageConfigurationDubboService/findStoreImageConfigListForMobile");

    /**
     * Reads the base address stored under key serer_name, falling back to the built-in default
     * when nothing is saved. Because this reads preferences on every call, it reflects the latest
     * saveServerAddress, unlike the static fields.
     */
    public static String getServerUrl() {
        String serverUrl = App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE)
                .getString("serer_name", "http://api.clue.example");
        if (!serverUrl.startsWith("http://")) {
            serverUrl = "http://" + serverUrl;
        }
        return serverUrl;
    }

    /**
     * Turns a path into an absolute URL on the base server, and urlName must not be null. A value
     * already starting with http is returned untouched, so resolving an absolute URL twice is
     * harmless. Otherwise the base is prefixed, and a slash is inserted only when the path lacks
     * one. For example, api/clue/x and /api/clue/x both become base plus /api/clue/x.
     */
    public static String resolveServerUrl(String urlName) {
        if (!urlName.startsWith("http")) {
            if (urlName.startsWith("/")) {
                urlName = getServerUrl() + urlName;
            } else {
                urlName = getServerUrl() + "/" + urlName;
            }
        }
        return urlName;
    }

    /**
     * Sends the point's x and y with an infoType to fetch area theme labels. No setPost or setGet
     * call is made, so the request keeps JsonApiRequest's default verb.
     */
    public static void loadThemeContentByPoint(Activity activity, double x, double y, int infoType, GatewayCallback<AreaThemeLabelResponse> callback) {
        JsonApiRequest<AreaThemeLabelResponse> request = new JsonApiRequest<>(findThemeContentByPointUrl, AreaThemeLabelResponse.class, callback);
        request.put("x", x);
        request.put("y", y);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages information around a Baidu coordinate within the given distance, optionally limited by
     * state and by a startTime and endTime window. page and rows are sent as given, with no bounds
     * checking here.
     */
    public static void searchNearbyInformations(Activity activity, double baiduX, double baiduY, long distance,
                                                int state, long page, long rows, String startTime, String endTime, GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(searchNearbyInfoUrl,
                InformationPageResponse.class, callback);
        request.setPost();
        request.put("baiduX", baiduX);
        request.put("baiduY", baiduY);
        request.put("distance", distance);
        // state is optional. Any negative value leaves the key out entirely, so a caller passing
        // -1 sends no state filter, while 0 filters on state 0.
        if (state >= 0) {
            request.put("state", state);
        }
        request.put("page", page);
        request.put("rows", rows);
        request.put("startTime", startTime);
        request.put("endTime", endTime);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a coordinate pair to the area-capture endpoint and expects an AreaSpecialResponse.
     * loadAreaCaptureForRegister is the same call against the registration endpoint.
     */
    public static void loadAreaCapture(Activity activity, double x, double y,
                                       GatewayCallback<AreaSpecialResponse> callback) {
        JsonApiRequest<AreaSpecialResponse> request = new JsonApiRequest<>(areaCaptureUrl,
                AreaSpecialResponse.class, callback);
        request.setPost();
        request.put("x", x);
        request.put("y", y);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the current user's concerned information. Only page and rows are put, so the request
     * carries no user id of its own.
     */
    public static void loadUserConcerns(Activity activity, int page, int rows, GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(findUserConcernsUrl,
                InformationPageResponse.class, callback);
        request.setPost();
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the current user's comments for one infoType, with no user id put on the request. The
     * fixed sort keys sidx=id and sord=desc match those used by loadInfoComments.
     */
    public static void loadMyComments(Activity activity, long infoType, int page, int rows,
                                      GatewayCallback<CommentPageResponse> callback) {
        JsonApiRequest<CommentPageResponse> request = new JsonApiRequest<>(findMyCommentsUrl,
                CommentPageResponse.class, callback);
        request.setPost();
        request.put("infoType", infoType);
        request.put("page", page);
        request.put("rows", rows);
        request.put("sidx", "id");
        request.put("sord", "desc");
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a report about one piece of information. All eight fields are put unconditionally,
     * including the publish date as a long and the reporter's id and mobile as strings.
     */
    public static void reportInformation(Activity activity, long infoId, int infoType, long publishDate,
                                         String publishUserMobile, long themeContentId, String reportUserId, String reportUserMobile,
                                         int reportType, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addInformationReportUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("infoId", infoId);
        request.put("infoType", infoType);
        request.put("publishDate", publishDate);
        request.put("publishUserMobile", publishUserMobile);
        request.put("themeContentId", themeContentId);
        request.put("reportUserId", reportUserId);
        request.put("reportUserMobile", reportUserMobile);
        request.put("reportType", reportType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts id and showState to the casual talk show-state endpoint, with a BooleanResponse as the
     * result.
     */
    public static void updateInformationShowState(Activity activity, long id, int showState,
                                                  GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateCasualTalkShowStateUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        request.put("showState", showState);

        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the comments of one information or casual talk, selected by informationId and
     * infoType. The results are ordered with the same sidx and sord keys as loadMyComments.
     */
    public static void loadInfoComments(Activity activity, long informationId, long infoType, long page,
                                        long rows,
                                        GatewayCallback<CommentPageResponse> callback) {

        JsonApiRequest<CommentPageResponse> request = new JsonApiRequest<>(findInfoCommentsUrl,
                CommentPageResponse.class, callback);
        request.setPost();
        request.put("informationId", informationId);
        request.put("infoType", infoType);
        request.put("page", page);
        request.put("rows", rows);
        request.put("sidx", "id");
        request.put("sord", "desc");

        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one user's exchange records with GET, paged by page and rows.
     * loadExchangeRecordsByCommodity uses the same URL with a different filter.
     */
    public static void loadExchangeRecords(Activity activity, long userId, long page, long rows,
                                           GatewayCallback<ExchangeRecordsVoResponse> callback) {
        JsonApiRequest<ExchangeRecordsVoResponse> request = new JsonApiRequest<>(searchExchangeRecordUrl,
                ExchangeRecordsVoResponse.class, callback);
        request.setGet();
        request.put("userId", userId);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Reports a single view. The endpoint takes a list, so one record carrying inforId, infoType
     * and viewNums=1 is wrapped in a JSONArray under infoViews.
     */
    public static void updateInfoViews(Activity activity, long inforId, long infoType,
                                       GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateInfoViewsUrl,
                BooleanResponse.class, callback);
        request.setPost();
        JSONArray infoViews = new JSONArray();
        JSONObject infoView = new JSONObject();
        try {
            infoView.put("inforId", inforId);
            infoView.put("infoType", infoType);
            infoView.put("viewNums", 1);
            infoViews.put(infoView);
            request.put("infoViews", infoViews);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(new ApiException("-1004", e.getMessage()));
            }
            return;
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the counties under one city organization. The default verb is kept because no setPost
     * or setGet is called.
     */
    public static void loadCityCounties(Activity activity, long cityOrgId,
                                        GatewayCallback<OrganizationListResponse> callback) {
        JsonApiRequest<OrganizationListResponse> request = new JsonApiRequest<>(findCountyOrgsUrl,
                OrganizationListResponse.class, callback);
        request.put("cityOrgId", cityOrgId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Builds its URL on every call from the serer_name_store preference, a third address separate
     * from the base and center servers, and skips resolveServerUrl, so no scheme is added. Signing
     * is turned off, appType is sent as a number and mobileType as the string 1. The result uses a
     * plain ResponseCallback rather than a GatewayCallback.
     */
    public static void checkAppUpdate(Activity activity, long appType,
                                      ResponseCallback<MobileUpdate> callback) {
        JsonApiRequest<MobileUpdate> request = new JsonApiRequest<>(
                App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE)
                        .getString("serer_name_store", "http://store.clue.example")
                        + "/appVersionManage/getAppVersionManageByMobileAndAppType",
                MobileUpdate.class, callback);
        request.setUseSign(false);
        request.put("appType", appType);
        request.put("mobileType", "1");
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages notices for a department and infoType, posting both filters with page and rows.
     */
    public static void loadNotices(Activity activity, long infoType, String departmentNo, long page,
                                   long rows,
                                   GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(findNoticesUrl,
                InformationPageResponse.class, callback);
        request.setPost();
        request.put("infoType", infoType);
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts new text for an existing information under its parentInforId, for example after the
     * original was sent back.
     */
    public static void reSubmitInformation(Activity activity, long parentInforId, String contentText,
                                           GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(reSubmitInfoUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("contentText", contentText);
        request.put("parentInforId", parentInforId);
        ApiClient.createDialog(request, activity, true);
    }


    //兑换商品
    public static void exchangeCommodity(Activity activity, long commodityId, String user_id, String exchangeCommodityNum, GatewayCallback<ExchangeSuccessResponse> callback) {
        // Exchanges a commodity for points. The quantity exchangeCommodityNum is sent as a string,
        // and the user_id argument goes out under the key userId.
        JsonApiRequest<ExchangeSuccessResponse> request = new JsonApiRequest<>(exchangeCommodityUrl,
                ExchangeSuccessResponse.class, callback);
        request.setPost();
        request.put("commodityId", commodityId);
        request.put("userId", user_id);
        request.put("exchangeCommodityNum", exchangeCommodityNum);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Sends a bare logout request with no parameters and the default verb.
     */
    public static void logout(Activity activity, GatewayCallback<BooleanResponse> callback) {
        ApiClient.createDialog(new JsonApiRequest<>(logoutUrl, BooleanResponse.class, callback), activity, true);
    }

    /**
     * Uploads one file as a form request to the center server's upload URL. setFile pairs the
     * given fileName with the file, and the result arrives as a raw String through a
     * ResponseCallback.
     */
    public static void uploadAttachment(Activity activity, File file, String fileName,
                                        ResponseCallback<String> callback) {
        FormApiRequest request = new FormApiRequest(uploadAttachUrl, callback);
        request.setPost();
        request.setFile(fileName, file);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the recorded positions of a user. The response type, HistorySignPageResponse, is the
     * sign-history page.
     */
    public static void loadUserPositions(Activity activity, String userId, int page, int rows,
                                         GatewayCallback<HistorySignPageResponse> callback) {
        JsonApiRequest<HistorySignPageResponse> request = new JsonApiRequest<>(findUserPositionsUrl,
                HistorySignPageResponse.class,
                callback);
        request.setPost();
        request.put("userId", userId);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches theme labels for a department and infoType. Signing is set explicitly here, and
     * setPost is called after the parameters are put.
     */
    public static void loadThemeContentByDepartment(Activity activity, String departmentNo, int infoType,
                                                    GatewayCallback<ThemeLabelListResponse> callback) {
        JsonApiRequest<ThemeLabelListResponse> request = new JsonApiRequest<>(findThemeContentUrl, ThemeLabelListResponse.class, callback);
        request.setUseSign(true);
        request.put("departmentNo", departmentNo);
        request.put("infoType", infoType);
        request.setPost();
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the users invited by userId, returning their basic info.
     */
    public static void loadInviteUsers(Activity activity, String userId, long page, long rows,
                                       GatewayCallback<UserBasicInfoPageResponse> callback) {
        JsonApiRequest<UserBasicInfoPageResponse> request = new JsonApiRequest<>(findInviteUsersUrl,
                UserBasicInfoPageResponse.class, callback);
        request.setPost();
        request.put("userId", userId);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages a user's message box, filtered by the isRead flag (a long) and messageType. No rows
     * value is sent, only the page number.
     */
    public static void loadUmMessages(Activity activity, String userId, long page, long isRead,
                                      String messageType,
                                      GatewayCallback<MessagePageResponse> callback) {
        JsonApiRequest<MessagePageResponse> request = new JsonApiRequest<>(findMessageBoxUrl,
                MessagePageResponse.class, callback);
        request.setPost();
        request.put("userId", userId);
        request.put("page", page);
        request.put("isRead", isRead);
        request.put("messageType", messageType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a user's message switch setting. id is a string and messageSwit a long.
     */
    public static void updateMessageSwitch(Activity activity, String id, long messageSwit,
                                           GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(
                updateMessageSwitchUrl, BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        request.put("messageSwit", messageSwit);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Adds a comment to a casual talk. commentHeaderUrl is sent only when it is neither null nor
     * empty, and replyUserId only for commentType 1. For example, commentType 0 with replyUserId
     * 42 sends no replyUserId key at all.
     */
    public static void addCasualTalkComment(Activity activity, String contentText,
                                            long informationId,
                                            String commentUserId,
                                            long commentType, String commentHeaderUrl,
                                            long replyUserId,
                                            GatewayCallback<CommentResponse> callback) {
        JsonApiRequest<CommentResponse> request = new JsonApiRequest<>(addCasualTalkCommentUrl,
                CommentResponse.class, callback);
        request.setPost();
        request.put("contentText", contentText);
        request.put("informationId", informationId);
        request.put("commentUserId", commentUserId);
        request.put("commentType", commentType);
        if (!TextUtils.isEmpty(commentHeaderUrl)) {
            request.put("commentHeaderUrl", commentHeaderUrl);
        }
        if (commentType == 1) {
            request.put("replyUserId", replyUserId);
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Records a goods exchange. All sixteen fields are put unconditionally, including the personal
     * name and identityCard, and the server's result is parsed as a CommodityVoResponse.
     */
    public static void addExchangeRecord(Activity activity, String userNickName, long userId,
                                         String userMobile, String goodsName, int goodsType,
                                         long exchangePoints, String departmentNo, String orgName,
                                         long exchangeNum, long goodsConfigurationId, long quota,
                                         int operators, String name, String identityCard,
                                         String goodsNo, String activityNo,
                                         GatewayCallback<CommodityVoResponse> callback) {
        JsonApiRequest<CommodityVoResponse> request = new JsonApiRequest<>(addExchangeRecordUrl,
                CommodityVoResponse.class, callback);
        request.setPost();
        request.put("userNickName", userNickName);
        request.put("userId", userId);
        request.put("userMobile", userMobile);
        request.put("goodsName", goodsName);
        request.put("goodsType", goodsType);
        request.put("exchangePoints", exchangePoints);
        request.put("departmentNo", departmentNo);
        request.put("orgName", orgName);
        request.put("exchangeNum", exchangeNum);
        request.put("goodsConfigurationId", goodsConfigurationId);
        request.put("quota", quota);
        request.put("operators", operators);
        request.put("name", name);
        request.put("identityCard", identityCard);
        request.put("goodsNo", goodsNo);
        request.put("activityNo", activityNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Requests a picture validation code for a mobile number. The path is resolved inside the
     * method, so it follows the currently saved base address even after saveServerAddress; the
     * missing leading slash is added by resolveServerUrl.
     */
    public static void getPictureValidate(Activity activity, String mobile,
                                          GatewayCallback<StringResponse> callback) {
        JsonApiRequest<StringResponse> request = new JsonApiRequest<>(
                resolveServerUrl("api/clue/loginDubboService/getPcitureValidate"),
                StringResponse.class, callback);
        request.setPost();
        request.put("mobile", mobile);
        ApiClient.createDialog(request, activity, true);
    }


    /**
     * Submits a new information item. Text, address and both coordinate pairs go into one
     * JSONObject under information, and attachments are sent as a sibling files array.
     */
    public static void addInformation(Activity activity, String contentText, String address,
                                      double baiduX, double baiduY, double x, double y, long themeContentId,
                                      ArrayList<UploadAttach> files, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addInformationUrl,
                BooleanResponse.class, callback);
        request.setPost();
        JSONObject info = new JSONObject();
        try {
            info.put("contentText", contentText);
            // A themeContentId of zero or less means no theme, and the key is omitted rather than
            // sent as 0.
            if (themeContentId > 0) {
                info.put("themeContentId", themeContentId);
            }
            info.put("address", address);
            info.put("baiduX", baiduX);
            info.put("baiduY", baiduY);
            info.put("x", x);
            info.put("y", y);
            request.put("information", info);
            // The files key is left out entirely when CollectionUtil.isEmpty reports no
            // attachments. Each attachment carries its name, type and data.
            if (!CollectionUtil.isEmpty(files)) {
                JSONArray arr = new JSONArray();
                for (UploadAttach f : files) {
                    JSONObject file = new JSONObject();
                    file.put("fileName", f.fileName);
                    file.put("attachType", f.type);
                    file.put("fileData", f.data);
                    // Image size is sent only when both dimensions are positive, so width 800 with
                    // height 0 sends neither imgWidth nor imgHeight.
                    if (f.width > 0 && f.height > 0) {
                        file.put("imgWidth", f.width);
                        file.put("imgHeight", f.height);
                    }
                    arr.put(file);
                }
                request.put("files", arr);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(new ApiException("-1004", e.getMessage()));
            }
            return;
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a score for one information, together with the id of the user who published it.
     */
    public static void updateInformationScore(Activity activity, String publishUserId, String id,
                                              int score, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateInfoScoreUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("publishUserId", publishUserId);
        request.put("id", id);
        request.put("score", score);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages company phone entries within a department that match a companyName. loadCompanyPhones
     * is the unfiltered listing.
     */
    public static void findCompanyPhones(Activity activity, String departmentNo, String companyName,
                                         long page,
                                         long rows,
                                         GatewayCallback<CommonPhonePageResponse> callback) {
        JsonApiRequest<CommonPhonePageResponse> request = new JsonApiRequest<>(findCompanyPhonesByNameUrl, CommonPhonePageResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("companyName", companyName);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a casual talk with a title derived from its text, an optional theme and department,
     * plus attachments in the same shape as addInformation.
     */
    public static void addCasualTalk(Activity activity, String contentText, String departmentNo,
                                     long themeContentId,
                                     ArrayList<UploadAttach> files,
                                     GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addCasualTalkUrl,
                BooleanResponse.class, callback);
        request.setPost();
        JSONObject info = new JSONObject();
        try {
            String title = contentText;
            // Titles hold at most 30 UTF-16 units. Texts of 30 units or fewer are used whole as
            // their own title.
            if (contentText.length() > 30) {
                title = contentText.substring(0, 30);
                //如果是半个字，去掉半个字
                String sub = contentText.substring(29, 31);
                // For example, 29 letters followed by one emoji make a 31-unit text; the emoji
                // occupies 29 and 30, charCount is 2, and the title is the 29 letters. If the
                // emoji sits at 28 and 29 instead, index 29 is its low half, charCount is 1, and
                // the 30-unit title keeps the whole emoji.
                if (Character.charCount(Character.codePointAt(sub, 0)) == 2) {
                    title = contentText.substring(0, 29);
                }
            }
            info.put("title", title);
            info.put("contentText", contentText);
            // As in addInformation, a non-positive themeContentId omits the key.
            if (themeContentId > 0) {
                info.put("themeContentId", themeContentId);
            }
            info.put("departmentNo", departmentNo);
            request.put("casualTalk", info);
            if (!CollectionUtil.isEmpty(files)) {
                JSONArray arr = new JSONArray();
                for (UploadAttach f : files) {
                    JSONObject file = new JSONObject();
                    file.put("fileName", f.fileName);
                    file.put("attachType", f.type);
                    file.put("fileData", f.data);
                    if (f.width > 0 && f.height > 0) {
                        file.put("imgWidth", f.width);
                        file.put("imgHeight", f.height);
                    }
                    arr.put(file);
                }
                request.put("files", arr);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(new ApiException("-1004", e.getMessage()));
            }
            return;
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Sends mobile and password to the login endpoint with the default verb. The user's basic info
     * arrives as an UserBasicInfoResponse.
     */
    public static void login(Activity activity, String mobile, String password,
                             GatewayCallback<UserBasicInfoResponse> callback) {
        JsonApiRequest<UserBasicInfoResponse> request = new JsonApiRequest<>(loginUrl,
                UserBasicInfoResponse.class, callback);
        request.put("mobile", mobile);
        request.put("password", password);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages casual talks for a user and department, optionally filtered by themeContentId, which
     * is passed here as a string.
     */
    public static void loadCasualTalks(Activity activity, String userId, String departmentNo,
                                       String themeContentId, int page, int rows,
                                       GatewayCallback<TopicPageResponse> callback) {
        JsonApiRequest<TopicPageResponse> request = new JsonApiRequest<>(findCasualTalksUrl,
                TopicPageResponse.class, callback);
        request.setPost();
        request.put("userId", userId);
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        request.put("themeContentId", themeContentId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages information the same way loadCasualTalks pages talks: user, department, string
     * themeContentId, page and rows.
     */
    public static void loadInformations(Activity activity, String userId, String departmentNo,
                                        String themeContentId,
                                        long page, long rows,
                                        GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(findInformationsUrl,
                InformationPageResponse.class, callback);
        request.setPost();
        request.put("userId", userId);
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        request.put("themeContentId", themeContentId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Resets a password using a mobile number and the validation code obtained earlier through the
     * reset-code request. It returns the user's basic info.
     */
    public static void resetPassword(Activity activity, String mobile, String password,
                                     String validateCode, GatewayCallback<UserBasicInfoResponse> callback) {
        JsonApiRequest<UserBasicInfoResponse> request = new JsonApiRequest<>(resetPasswordUrl,
                UserBasicInfoResponse.class, callback);
        request.setPost();
        request.put("mobile", mobile);
        request.put("password", password);
        request.put("validateCode", validateCode);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Records a user position with an address, a pcUserId and both the Baidu and plain coordinate
     * pairs.
     */
    public static void addUserPosition(Activity activity, String userId, String mobile, String address,
                                       String pcUserId,
                                       double baiduX, double baiduY, double x, double y,
                                       GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addUserPositionUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("userId", userId);
        request.put("mobile", mobile);
        request.put("address", address);
        request.put("pcUserId", pcUserId);
        request.put("baiduX", baiduX);
        request.put("baiduY", baiduY);
        request.put("x", x);
        request.put("y", y);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Shared by sendValidateCode. pictureValidate is put only when non-empty, so callers without a
     * picture code still get a valid request. mobile and accessIp are always sent.
     */
    private static void requestValidateCode(Activity activity, String url, String pictureValidate,
                                            String mobile, String accessIp, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(url,
                BooleanResponse.class, callback);
        request.setPost();
        if (!TextUtils.isEmpty(pictureValidate)) {
            request.put("pictureValidate", pictureValidate);
        }
        request.put("mobile", mobile);
        request.put("accessIp", accessIp);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Registers a user. mobileKey comes from OpenUDID_manager.getOpenUDID and mobileKeyEncrypt
     * from CryptoUtil, both computed at call time alongside the form fields.
     */
    public static void register(Activity activity, String mobile, String validateCode,
                                String inviteCode,
                                String departmentNo, String password, String gender,
                                GatewayCallback<UserBasicInfoResponse> callback) {
        JsonApiRequest<UserBasicInfoResponse> request = new JsonApiRequest<>(addUserUrl,
                UserBasicInfoResponse.class, callback);
        request.setPost();
        request.put("mobile", mobile);
        request.put("validateCode", validateCode);
        request.put("inviteCode", inviteCode);
        request.put("departmentNo", departmentNo);
        request.put("password", password);
        request.put("gender", gender);
        request.put("mobileKey", org.openudid.OpenUDID_manager.getOpenUDID());
        request.put("mobileKeyEncrypt", CryptoUtil.getMobileKeyEncrypt());
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Sends the whole profile in one post. All twelve fields are put whether or not they changed,
     * including password and identityCard.
     */
    public static void updateUser(Activity activity, String id, String headerUrl, String headerFileName,
                                  String name, String nickName, String gender, String mobile,
                                  String departmentNo, String address, String password,
                                  String identityCard, String nation,
                                  GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateUserUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        request.put("headerUrl", headerUrl);
        request.put("headerFileName", headerFileName);
        request.put("name", name);
        request.put("nickName", nickName);
        request.put("gender", gender);
        request.put("mobile", mobile);
        request.put("departmentNo", departmentNo);
        request.put("address", address);
        request.put("password", password);
        request.put("identityCard", identityCard);
        request.put("nation", nation);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts feedback as a userFeedBack object holding advice and mobile, plus an optional files
     * array built exactly like the one in addInformation.
     */
    public static void addFeedback(Activity activity, String mobile, String advice,
                                   ArrayList<UploadAttach> files,
                                   GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addFeedbackUrl,
                BooleanResponse.class, callback);
        request.setPost();
        JSONObject feedback = new JSONObject();
        try {
            feedback.put("advice", advice);
            feedback.put("mobile", mobile);
            request.put("userFeedBack", feedback);
            if (!CollectionUtil.isEmpty(files)) {
                JSONArray arr = new JSONArray();
                for (UploadAttach f : files) {
                    JSONObject file = new JSONObject();
                    file.put("fileName", f.fileName);
                    file.put("attachType", f.type);
                    file.put("fileData", f.data);
                    if (f.width > 0 && f.height > 0) {
                        file.put("imgWidth", f.width);
                        file.put("imgHeight", f.height);
                    }
                    arr.put(file);
                }
                request.put("files", arr);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(new ApiException("-1004", e.getMessage()));
            }
            return;
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Picks the register or reset code URL by isRegister and forwards to requestValidateCode,
     * which adds the picture code when present. Re-resolving these fields changes nothing, because
     * they already start with http.
     */
    public static void sendValidateCode(Activity activity, String mobile, String pictureValidate,
                                        boolean isRegister, String accessIp,
                                        GatewayCallback<BooleanResponse> callback) {
        String url = isRegister ? resolveServerUrl(registerCodeUrl)
                : resolveServerUrl(resetCodeUrl);
        requestValidateCode(activity, url, pictureValidate, mobile, accessIp, callback);
    }

    /**
     * Chooses the same register or reset URL as sendValidateCode, but goes through
     * requestCodeByAccessIp, which never sends a picture code.
     */
    public static void requestSmsCode(Activity activity, String mobile, boolean isRegister,
                                      String accessIp, GatewayCallback<BooleanResponse> callback) {
        String url = isRegister ? resolveServerUrl(registerCodeUrl)
                : resolveServerUrl(resetCodeUrl);
        requestCodeByAccessIp(activity, url, mobile, accessIp, callback);
    }

    /**
     * Stores the base and center addresses. apply() updates the in-memory preferences immediately
     * and writes to disk in the background, so the next getServerUrl or getCenterServerUrl sees
     * the new values. The store address used by checkAppUpdate is not touched.
     */
    public static void saveServerAddress(String server, String center) {
        android.content.SharedPreferences.Editor prefer = App.getInstance()
                .getSharedPreferences("clue_srevice", Context.MODE_PRIVATE).edit();
        prefer.putString("serer_name", server);
        prefer.putString("serer_name_center", center);
        prefer.apply();
    }

    public static String getCenterServerUrl() {
        String url = App.getInstance().getSharedPreferences("clue_srevice", Context.MODE_PRIVATE)
                .getString("serer_name_center", "http://center.clue.example");
        if (!url.startsWith("http://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Applies the same rules as resolveServerUrl, but against the center server: absolute http
     * values pass through unchanged, and a slash is inserted only when the path has none.
     */
    public static String resolveCenterUrl(String urlName) {
        if (!urlName.startsWith("http")) {
            if (urlName.startsWith("/")) {
                urlName = getCenterServerUrl() + urlName;
            } else {
                urlName = getCenterServerUrl() + "/" + urlName;
            }
        }
        return urlName;
    }

    /**
     * Posts x and y to the registration variant of area capture, so an area can be looked up
     * before the user exists.
     */
    public static void loadAreaCaptureForRegister(Activity activity, double x, double y,
                                                  GatewayCallback<AreaSpecialResponse> callback) {
        JsonApiRequest<AreaSpecialResponse> request = new JsonApiRequest<>(registerAreaCaptureUrl,
                AreaSpecialResponse.class, callback);
        request.setPost();
        request.put("x", x);
        request.put("y", y);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the current user's own casual talks. Only page and rows are sent, with no user id.
     */
    public static void loadUserCasualTalks(Activity activity, int page, int rows,
                                           GatewayCallback<TopicPageResponse> callback) {
        JsonApiRequest<TopicPageResponse> request = new JsonApiRequest<>(findUserCasualTalksUrl,
                TopicPageResponse.class, callback);
        request.setPost();
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a visibility change for one comment. infoType tells the server which kind of content
     * the comment belongs to.
     */
    public static void updateCommentShowState(Activity activity, long id, int infoType,
                                              int showState, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(
                updateCommentShowStateUrl, BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        request.put("showState", showState);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the users who praised one information or casual talk, selected by informationId and
     * infoType.
     */
    public static void loadPraiseUsers(Activity activity, long informationId, long infoType,
                                       long page, long rows,
                                       GatewayCallback<PriseUserPageResponse> callback) {
        JsonApiRequest<PriseUserPageResponse> request = new JsonApiRequest<>(findPraiseUsersUrl,
                PriseUserPageResponse.class, callback);
        request.setPost();
        request.put("informationId", informationId);
        request.put("infoType", infoType);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the casual talks the current user follows. Only paging values are sent.
     */
    public static void loadUserCasualTalkConcerns(Activity activity, long page, long rows,
                                                  GatewayCallback<TopicPageResponse> callback) {
        JsonApiRequest<TopicPageResponse> request = new JsonApiRequest<>(
                findUserCasualTalkConcernsUrl, TopicPageResponse.class, callback);
        request.setPost();
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the street organizations under one county, using the default verb.
     */
    public static void loadStreetOrgs(Activity activity, long countyOrgId,
                                      GatewayCallback<OrganizationListResponse> callback) {
        JsonApiRequest<OrganizationListResponse> request = new JsonApiRequest<>(findStreetOrgsUrl,
                OrganizationListResponse.class, callback);
        request.put("countyOrgId", countyOrgId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a praise on an information item by the given user.
     */
    public static void addPraise(Activity activity, long informationId, String praiseUserId,
                                 GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addPraiseUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("informationId", informationId);
        request.put("praiseUserId", praiseUserId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads all city organizations. This is the top of the city, county and street lookup chain
     * and takes no parameters.
     */
    public static void loadCityOrgs(Activity activity,
                                    GatewayCallback<OrganizationListResponse> callback) {
        ApiClient.createDialog(new JsonApiRequest<>(findCityOrgsUrl,
                        OrganizationListResponse.class, callback),
                activity, true);
    }

    /**
     * Pages the information items published by userId.
     */
    public static void loadUserInformations(Activity activity, String userId, int page, int rows,
                                            GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(
                findUserInformationsUrl, InformationPageResponse.class, callback);
        request.setPost();
        request.put("userId", userId);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the weekly selections of one department.
     */
    public static void loadWeeklySelections(Activity activity, String departmentNo, long page,
                                            long rows,
                                            GatewayCallback<WeeklySelectionPageResponse> callback) {
        JsonApiRequest<WeeklySelectionPageResponse> request = new JsonApiRequest<>(
                findWeeklySelectionUrl, WeeklySelectionPageResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches a user's basic info. The userId argument is sent under the key id, with the default
     * verb.
     */
    public static void getUserById(Activity activity, String userId,
                                   GatewayCallback<UserBasicInfoResponse> callback) {
        JsonApiRequest<UserBasicInfoResponse> request = new JsonApiRequest<>(getUserUrl,
                UserBasicInfoResponse.class, callback);
        request.put("id", userId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Searches information in a department by contentText, paged by page and rows.
     */
    public static void searchInformations(Activity activity, String departmentNo, String contentText,
                                          long page, long rows,
                                          GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(searchInformationsUrl,
                InformationPageResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("contentText", contentText);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Attaches an invite code to a user. The userId argument goes out under the key id.
     */
    public static void addInviteCode(Activity activity, String userId, String inviteCode,
                                     GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addInviteCodeUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("id", userId);
        request.put("inviteCode", inviteCode);
        ApiClient.createDialog(request, activity, true);
    }


    /**
     * Searches theme labels by name within a department. Unlike loadThemeContentByDepartment,
     * infoType is passed here as a string.
     */
    public static void searchThemeContent(Activity activity, String departmentNo, String name, String infoType,
                                          GatewayCallback<ThemeLabelListResponse> callback) {
        JsonApiRequest<ThemeLabelListResponse> request = new JsonApiRequest<>(searchThemeContentUrl,
                ThemeLabelListResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("name", name);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * The information counterpart of addCasualTalkComment, with ids and commentType as strings.
     * "1".equals(commentType) keeps the reply check working when commentType is null, and only
     * that value adds replyUserId.
     */
    public static void addComment(Activity activity, String contentText, String informationId,
                                  String commentUserId,
                                  String commentType, String commentHeaderUrl, String replyUserId,
                                  GatewayCallback<CommentResponse> callback) {
        JsonApiRequest<CommentResponse> request = new JsonApiRequest<>(addCommentUrl,
                CommentResponse.class, callback);
        request.setPost();
        request.put("contentText", contentText);
        request.put("informationId", informationId);
        request.put("commentUserId", commentUserId);
        request.put("commentType", commentType);
        if (!TextUtils.isEmpty(commentHeaderUrl)) {
            request.put("commentHeaderUrl", commentHeaderUrl);
        }
        if ("1".equals(commentType)) {
            request.put("replyUserId", replyUserId);
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Sends mobile and accessIp, with no picture code, through requestCodeByAccessIp to the reset
     * validation-code URL.
     */
    public static void requestResetCode(Activity activity, String mobile, boolean isRegister,
                                        String accessIp, GatewayCallback<BooleanResponse> callback) {
        String url = isRegister ? resolveServerUrl(resetCodeUrl) : resolveServerUrl(resetCodeUrl);
        requestCodeByAccessIp(activity, url, mobile, accessIp, callback);
    }

    /**
     * Posts id, showState and infoType to the comment show-state endpoint, the same fields and URL
     * as updateCommentShowState.
     */
    public static void updateCommentShowStateAndType(Activity activity, long id, int infoType,
                                                     int showState, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(
                updateCommentShowStateUrl, BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        request.put("showState", showState);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches exchange records with GET, filtered by commodityConfigId with exchangeStatus fixed
     * at 2, and paged by page and rows.
     */
    public static void loadExchangeRecordsByCommodity(Activity activity, long userId, long commodityConfigId,
                                                      long page, long rows, GatewayCallback<ExchangeRecordsVoResponse> callback) {
        JsonApiRequest<ExchangeRecordsVoResponse> request = new JsonApiRequest<>(searchExchangeRecordUrl,
                ExchangeRecordsVoResponse.class, callback);
        request.setGet();
        request.put("page", page);
        request.put("rows", rows);
        request.put("exchangeStatus", 2);
        request.put("commodityConfigId", commodityConfigId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a delete-state change for one information comment, keyed by id and infoType.
     */
    public static void updateCommentDelState(Activity activity, long id, long infoType,
                                             GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(
                updateCommentDelStateUrl, BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one notice by id. The result is parsed as an InformationResponse, the same type used
     * for information items.
     */
    public static void getNoticeDetail(Activity activity, long noticesId,
                                       GatewayCallback<InformationResponse> callback) {
        JsonApiRequest<InformationResponse> request = new JsonApiRequest<>(getNoticeUrl,
                InformationResponse.class, callback);
        request.put("id", noticesId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a praise on a casual talk. The talk id still uses the key informationId.
     */
    public static void addCasualTalkPraise(Activity activity, long informationId, String praiseUserId,
                                           GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addCasualTalkPraiseUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("informationId", informationId);
        request.put("praiseUserId", praiseUserId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads convenience services with no parameters and the default verb.
     */
    public static void loadConvenienceServices(Activity activity,
                                               GatewayCallback<ConvenienceListResponse> callback) {
        ApiClient.createDialog(
                new JsonApiRequest<>(findConvenienceServicesUrl, ConvenienceListResponse.class,
                        callback), activity, true);
    }

    /**
     * Pages the wonderful-recommend list for a department through findWonderfulRecommendUrl. The
     * result is a RecommentPageResponse, using the default verb.
     */
    public static void loadServiceGuides(Activity activity, String departmentNo, int page, int rows,
                                         GatewayCallback<RecommentPageResponse> callback) {
        JsonApiRequest<RecommentPageResponse> request = new JsonApiRequest<>(findWonderfulRecommendUrl,
                RecommentPageResponse.class, callback);
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the company phone directory for a department, grouped by category as the
     * CategoryPhonePageResponse type suggests.
     */
    public static void loadCompanyPhones(Activity activity, String departmentNo, long page, long rows,
                                         GatewayCallback<CategoryPhonePageResponse> callback) {
        JsonApiRequest<CategoryPhonePageResponse> request = new JsonApiRequest<>(
                findCompanyPhonesUrl, CategoryPhonePageResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the information list that belongs to one parent information, keyed by parentInforId.
     */
    public static void loadInformationByParent(Activity activity, String inforId,
                                               GatewayCallback<InformationListResponse> callback) {
        JsonApiRequest<InformationListResponse> request = new JsonApiRequest<>(getInfoByParentIdUrl,
                InformationListResponse.class, callback);
        request.put("parentInforId", inforId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Searches casual talks by text within a department, the casual talk counterpart of
     * searchInformations.
     */
    public static void searchCasualTalks(Activity activity, String departmentNo, String contentText,
                                         long page, long rows, GatewayCallback<TopicPageResponse> callback) {
        JsonApiRequest<TopicPageResponse> request = new JsonApiRequest<>(searchCasualTalksUrl,
                TopicPageResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("contentText", contentText);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches hot search terms with GET for a department and a string infoType.
     */
    public static void loadHotSearch(Activity activity, String departmentNo, String infoType,
                                     GatewayCallback<HotsearchListResponse> callback) {
        JsonApiRequest<HotsearchListResponse> request = new JsonApiRequest<>(findHotSearchUrl,
                HotsearchListResponse.class, callback);
        request.setGet();
        request.put("departmentNo", departmentNo);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Shared by requestSmsCode and requestResetCode. It always posts mobile and accessIp to the
     * given URL and never adds a picture code.
     */
    private static void requestCodeByAccessIp(Activity activity, String url, String mobile,
                                              String accessIp, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(url,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("mobile", mobile);
        request.put("accessIp", accessIp);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a delete-state change for a casual talk comment, keyed by id and infoType.
     */
    public static void deleteCasualTalkCommentDelState(Activity activity, long id, long infoType,
                                                       GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(
                updateCasualTalkCommentDelStateUrl, BooleanResponse.class,
                callback);
        request.setPost();
        request.put("id", id);
        request.put("infoType", infoType);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Deletes an information item by id through its delete-state endpoint, using the default verb.
     */
    public static void deleteInformation(Activity activity, long inforId,
                                         GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(deleteInformationUrl,
                BooleanResponse.class, callback);
        request.put("id", inforId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Follows an information item on behalf of concernUserId. updateConcern posts the same fields
     * to the update endpoint.
     */
    public static void addConcern(Activity activity, long informationId, String concernUserId,
                                  GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addConcernUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("informationId", informationId);
        request.put("concernUserId", concernUserId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the global app config with no parameters. The request goes through ApiClient.fetch
     * instead of createDialog, the only such call in this class.
     */
    public static void loadGlobalConfig(Activity activity, GatewayCallback<AppConfigResponse> callback) {
        ApiClient.fetch(new JsonApiRequest<>(findGlobalConfigUrl, AppConfigResponse.class, callback));
    }

    /**
     * Pages the points ranking of a department.
     */
    public static void loadPointsStatistics(Activity activity, String departmentNo, long page, long rows,
                                            GatewayCallback<RankPageResponse> callback) {
        JsonApiRequest<RankPageResponse> request = new JsonApiRequest<>(findPointsStatisticsUrl,
                RankPageResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches the false-issue record of one information by id.
     */
    public static void getFalseIssue(Activity activity, String id, GatewayCallback<InformationHiddenResponse> callback) {
        JsonApiRequest<InformationHiddenResponse> request = new JsonApiRequest<>(getFalseIssueUrl,
                InformationHiddenResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Searches active commodities by name and searchType with a POST, with status fixed at 1.
     * searchCommodities is the GET variant without a name.
     */
    public static void searchCommodityConfig(Activity activity, String searchType, String commodityName,
                                             long page, long rows, GatewayCallback<CommodityConfigPageResponse> callback) {
        JsonApiRequest<CommodityConfigPageResponse> request = new JsonApiRequest<>(searchCommodityConfigUrl,
                CommodityConfigPageResponse.class, callback);
        request.setPost();
        request.put("page", page);
        request.put("rows", rows);
        request.put("searchType", searchType);
        request.put("status", 1);
        request.put("commodityName", commodityName);   //商品名称
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the current user's points statistics. Only page and rows are sent.
     */
    public static void loadUserPointsStatistics(Activity activity, long page, long rows,
                                                GatewayCallback<PointsResponse> callback) {
        JsonApiRequest<PointsResponse> request = new JsonApiRequest<>(findUserPointsStatisticsUrl,
                PointsResponse.class, callback);
        request.setPost();
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one casual talk by id, using the default verb.
     */
    public static void getCasualTalkDetail(Activity activity, long id, GatewayCallback<TopicResponse> callback) {
        JsonApiRequest<TopicResponse> request = new JsonApiRequest<>(getCasualTalkUrl,
                TopicResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Follows a casual talk. Its id is sent under informationId, matching the other casual talk
     * concern calls.
     */
    public static void addConcernForCasualTalk(Activity activity, long casualTalkId, String concernUserId,
                                               GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(addCasualTalkConcernUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("informationId", casualTalkId);
        request.put("concernUserId", concernUserId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts an empty request for the store image configuration list.
     */
    public static void loadStoreImages(Activity activity,
                                       GatewayCallback<ActiveScoreListResponse> callback) {
        JsonApiRequest<ActiveScoreListResponse> request = new JsonApiRequest<>(findStoreImageConfigUrl,
                ActiveScoreListResponse.class, callback);
        request.setPost();
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the operation notices of a department, using the default verb.
     */
    public static void loadOperationNotices(Activity activity, String departmentNo, long page,
                                            long rows,
                                            GatewayCallback<NoticePageResponse> callback) {
        JsonApiRequest<NoticePageResponse> request = new JsonApiRequest<>(findOperationNoticesUrl,
                NoticePageResponse.class, callback);
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads completed shares for a department. setPost comes after the parameter is put.
     */
    public static void loadCompletedShares(Activity activity, String departmentNo,
                                           GatewayCallback<InformationPageResponse> callback) {
        JsonApiRequest<InformationPageResponse> request = new JsonApiRequest<>(findCompletedShareUrl,
                InformationPageResponse.class, callback);
        request.put("departmentNo", departmentNo);
        request.setPost();
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Deletes a casual talk by id through its delete-state endpoint, using the default verb.
     */
    public static void deleteCasualTalk(Activity activity, long casualTalkId,
                                        GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateCasualTalkDelStateUrl,
                BooleanResponse.class, callback);
        request.put("id", casualTalkId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts an updated concern state for an information item and a user, keyed by the same two
     * fields as addConcern.
     */
    public static void updateConcern(Activity activity, long informationId, String concernUserId,
                                     GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateConcernUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("informationId", informationId);
        request.put("concernUserId", concernUserId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages a user's feedback history, with the mobile nested inside a userFeedBack object and
     * page and rows at the top level.
     */
    public static void loadFeedbackList(Activity activity, String mobile, long page, long rows,
                                        GatewayCallback<HisFeedBackPageResponse> callback) {
        JsonApiRequest<HisFeedBackPageResponse> request = new JsonApiRequest<>(findFeedbackListUrl,
                HisFeedBackPageResponse.class, callback);
        request.setPost();
        JSONObject info = new JSONObject();
        try {
            info.put("mobile", mobile);
            request.put("userFeedBack", info);
            request.put("page", page);
            request.put("rows", rows);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the processing steps of one information. The parentInforId argument is sent under the
     * key informationId.
     */
    public static void loadInformationSteps(Activity activity, String parentInforId,
                                            GatewayCallback<InformationStepListResponse> callback) {
        JsonApiRequest<InformationStepListResponse> request = new JsonApiRequest<>(
                getInformationStepsUrl, InformationStepListResponse.class, callback);
        request.setPost();
        request.put("informationId", parentInforId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one goods configuration by id. The result type is the same CommodityVoResponse that
     * addExchangeRecord returns.
     */
    public static void getGoodsConfig(Activity activity, long id, GatewayCallback<CommodityVoResponse> callback) {
        JsonApiRequest<CommodityVoResponse> request = new JsonApiRequest<>(getGoodsConfigUrl,
                CommodityVoResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts an updated concern state for a casual talk, with the talk id under informationId.
     */
    public static void updateCasualTalkConcern(Activity activity, long casualTalkId, String concernUserId,
                                               GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(
                updateCasualTalkConcernUrl, BooleanResponse.class, callback);
        request.setPost();
        request.put("informationId", casualTalkId);
        request.put("concernUserId", concernUserId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages the service guides of a department, with signing enabled. The URL is resolved inside
     * the method, so it follows the currently saved base address.
     */
    public static void loadServiceGuideList(Activity activity, String departmentNo, long page, long rows, GatewayCallback<ServiceGuideListResponse> callback) {
        JsonApiRequest<ServiceGuideListResponse> request = new JsonApiRequest<>(
                resolveServerUrl("/api/clue/serviceGuideDubboService/findServiceGuideListForMobile"),
                ServiceGuideListResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        request.setUseSign(true);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the inner steps of one processing step, keyed by stepId.
     */
    public static void loadStepInner(Activity activity, String stepId,
                                     GatewayCallback<InnerStepListResponse> callback) {
        JsonApiRequest<InnerStepListResponse> request = new JsonApiRequest<>(findInnerStepUrl,
                InnerStepListResponse.class, callback);
        request.put("stepId", stepId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Pages safety knowledge entries with the same shape as loadServiceGuideList: a per-call URL,
     * signing on, and a ServiceGuideListResponse result.
     */
    public static void loadSafetyKnowledge(Activity activity, String departmentNo, long page, long rows,
                                           GatewayCallback<ServiceGuideListResponse> callback) {
        JsonApiRequest<ServiceGuideListResponse> request = new JsonApiRequest<>(
                resolveServerUrl("/api/clue/safetyKnowledgeDubboService/findSafetyKnowledgeListForMobile"),
                ServiceGuideListResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        request.put("page", page);
        request.put("rows", rows);
        request.setUseSign(true);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads the event configurations of a department.
     */
    public static void loadEventConfigs(Activity activity, String departmentNo,
                                        GatewayCallback<ActiveListResponse> callback) {
        JsonApiRequest<ActiveListResponse> request = new JsonApiRequest<>(findEventConfigsUrl,
                ActiveListResponse.class, callback);
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Marks one message as read by its id.
     */
    public static void updateMessageRead(Activity activity, long id,
                                         GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(updateMessageReadUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Deletes one message box entry by id, using the default verb.
     */
    public static void deleteMessage(Activity activity, long id, GatewayCallback<BooleanResponse> callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(deleteMessageUrl,
                BooleanResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Lists active commodities of one searchType with GET, status fixed at 1, and no name filter.
     */
    public static void searchCommodities(Activity activity, String searchType, long page, long rows,
                                         GatewayCallback<CommodityConfigPageResponse> callback) {
        JsonApiRequest<CommodityConfigPageResponse> request = new JsonApiRequest<>(
                searchCommodityConfigUrl,
                CommodityConfigPageResponse.class, callback);
        request.setGet();
        request.put("page", page);
        request.put("rows", rows);
        request.put("searchType", searchType);
        request.put("status", 1);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads a department's personalized configuration. The result type, AreaSpecialResponse, is
     * the same one the area-capture calls return.
     */
    public static void loadPersonalizedConfig(Activity activity, String departmentNo,
                                              GatewayCallback<AreaSpecialResponse> callback) {
        JsonApiRequest<AreaSpecialResponse> request = new JsonApiRequest<>(
                findPersonalizedConfigUrl, AreaSpecialResponse.class, callback);
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one operation notice by id.
     */
    public static void getOperationNotice(Activity activity, long id,
                                          GatewayCallback<NoticeResponse> callback) {
        JsonApiRequest<NoticeResponse> request = new JsonApiRequest<>(getOperationNoticeUrl,
                NoticeResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads a department's active-time configuration as an ActivePromptResponse.
     */
    public static void getActiveTimeConfig(Activity activity, String departmentNo,
                                           GatewayCallback<ActivePromptResponse> callback) {
        JsonApiRequest<ActivePromptResponse> request = new JsonApiRequest<>(getActiveTimeConfigUrl,
                ActivePromptResponse.class, callback);
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Records a click on one event configuration by its id.
     */
    public static void recordEventClick(Activity activity, long id,
                                        GatewayCallback<StringResponse> callback) {
        JsonApiRequest<StringResponse> request = new JsonApiRequest<>(eventConfigClickUrl,
                StringResponse.class, callback);
        request.setPost();
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a department number to get the current user's points ranking entry.
     */
    public static void getPointsStatistics(Activity activity, String departmentNo,
                                           GatewayCallback<RankResponse> callback) {
        JsonApiRequest<RankResponse> request = new JsonApiRequest<>(
                getPointsStatisticsUrl, RankResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Requests a user's unread message count. The count comes back as a StringResponse, so callers
     * parse it themselves.
     */
    public static void getUnreadCount(Activity activity, String userId,
                                      GatewayCallback<StringResponse> callback) {
        JsonApiRequest<StringResponse> request = new JsonApiRequest<>(getUnreadMessageCountUrl,
                StringResponse.class, callback);
        request.put("userId", userId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads a department's scrolling text items.
     */
    public static void loadRollInformation(Activity activity, String departmentNo,
                                           GatewayCallback<RollTextListResponse> callback) {
        JsonApiRequest<RollTextListResponse> request = new JsonApiRequest<>(findRollInformationUrl,
                RollTextListResponse.class, callback);
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Loads a department's statistics count as a ClueStatisticsResponse.
     */
    public static void getBrokeStatistics(Activity activity, String departmentNo,
                                          GatewayCallback<ClueStatisticsResponse> callback) {
        JsonApiRequest<ClueStatisticsResponse> request = new JsonApiRequest<>(
                getBrokeStatisticsUrl,
                ClueStatisticsResponse.class, callback);
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Signs the current user in for points by posting departmentNo to the user-point service. The
     * callback is a raw GatewayCallback, and the response is parsed as a SignPointsResponse.
     */
    public static void userSignIn(Activity activity, String departmentNo, GatewayCallback callback) {
        JsonApiRequest<SignPointsResponse> request = new JsonApiRequest<>(pointsUserSignInUrl,
                SignPointsResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Checks today's sign-in status for a department in the user-point service. The answer is
     * parsed as a BooleanResponse.
     */
    public static void checkSignStatus(Activity activity, String departmentNo, GatewayCallback callback) {
        JsonApiRequest<BooleanResponse> request = new JsonApiRequest<>(checkSignStatusUrl,
                BooleanResponse.class, callback);
        request.setPost();
        request.put("departmentNo", departmentNo);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts a feedback id to fetch that entry's detail.
     */
    public static void getFeedbackDetail(Activity activity, String feedbackId, GatewayCallback<HisFeedBackResponse> callback) {
        JsonApiRequest<HisFeedBackResponse> request = new JsonApiRequest<>(getFeedbackUrl,
                HisFeedBackResponse.class, callback);
        request.setPost();
        request.put("id", feedbackId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one service guide by id. The URL is resolved inside the method and the default verb
     * is used.
     */
    public static void getServiceGuideDetail(Activity activity, String id,
                                             GatewayCallback<ServiceGuideVoResponse> callback) {
        JsonApiRequest<ServiceGuideVoResponse> request = new JsonApiRequest<>(
                resolveServerUrl("/api/clue/serviceGuideDubboService/findServiceGuideById"),
                ServiceGuideVoResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches one safety knowledge entry by id, resolving its URL per call like
     * getServiceGuideDetail.
     */
    public static void getSafetyKnowledgeDetail(Activity activity, String id,
                                                GatewayCallback<ServiceSafeVoResponse> callback) {
        JsonApiRequest<ServiceSafeVoResponse> request = new JsonApiRequest<>(
                resolveServerUrl("/api/clue/safetyKnowledgeDubboService/findSafetyKnowledgeById"),
                ServiceSafeVoResponse.class, callback);
        request.put("id", id);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches a user's points with GET. The URL is resolved per call against the current base
     * address.
     */
    public static void getUserPoint(Activity activity, String userId, GatewayCallback<PointsResponse> callback) {
        JsonApiRequest<PointsResponse> request = new JsonApiRequest<>(
                resolveServerUrl("/api/clue/userPointDubboService/searchUserPointByUserIdForMobile"),
                PointsResponse.class, callback);
        request.setGet();
        request.put("userId", userId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Fetches the point rule details of one organization with GET.
     */
    public static void searchPointRuleDetail(Activity activity, String orgId, GatewayCallback<PointsRuleResponse> callback) {
        JsonApiRequest<PointsRuleResponse> request = new JsonApiRequest<>(
                searchPointRuleDetailUrl,
                PointsRuleResponse.class, callback);
        request.setGet();
        request.put("orgId", orgId);
        ApiClient.createDialog(request, activity, true);
    }

    /**
     * Posts an exchange record id to accept the exchanged commodity. The result is a
     * WriteOffGoodsResponse.
     */
    public static void acceptCommodity(Activity activity, String exchangeRecordId, GatewayCallback<WriteOffGoodsResponse> callback) {
        JsonApiRequest<WriteOffGoodsResponse> request = new JsonApiRequest<>(acceptCommodityUrl,
                WriteOffGoodsResponse.class, callback);
        request.setPost();
        request.put("exchangeRecordId", exchangeRecordId);
        ApiClient.createDialog(request, activity, true);

    }

}
