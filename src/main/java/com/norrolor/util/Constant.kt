/*
 * Holds app-wide values. It builds server endpoints from BuildConfig.SERVER_URL and names the JSON
 * keys used for users, app info, levels, questions, the leaderboard and the lucky wheel. It also
 * keeps mutable state, such as ad ids and flags, counters and the stage list, that other code
 * writes and reads. Being an object, that state lasts for the whole process.
 */
package com.norrolor.util

import com.norrolor.item.ItemStage
import com.norrolor.patwari.BuildConfig

import java.io.Serializable

object Constant : Serializable {
    const val serialVersionUID: Long = 1L

    /**
     * One shared, mutable list of stages that starts empty.
     */
    var mStageList = arrayListOf<ItemStage>()

    const val SERVER_URL = BuildConfig.SERVER_URL
    /**
     * The paths are joined with no separator added, so any slash must come from SERVER_URL.
     */
    const val API_URL = SERVER_URL + "api.php"
    const val IMAGE_PATH = SERVER_URL + "images/"
    const val SUCCESS = "success"
    const val MSG = "msg"

    const val ARRAY_NAME = "QUIZ_APP"

    const val USER_ID = "user_id"
    const val USER_IMAGE = "user_pro_image"
    const val USER_NAME = "name"
    const val USER_PHONE = "phone"
    const val USER_EMAIL = "email"

    const val APP_NAME = "app_name"
    const val APP_AUTHOR = "app_author"
    const val APP_CONTACT = "app_contact"
    const val APP_EMAIL = "app_email"
    const val APP_WEBSITE = "app_website"
    const val APP_DESC = "app_description"
    const val APP_PRIVACY_POLICY = "app_privacy_policy"
    const val APP_VERSION = "app_version"
    const val APP_IMAGE = "app_logo"

    const val QUESTION_ARRAY = "Question"
    const val QUESTION_ID = "question_id"
    const val QUESTION_LEVEL_ID = "level_id"

    const val LEVEL_ARRAY = "Level"
    const val LEVEL_ID = "id"
    const val LEVEL_NAME = "level_name"
    const val LEVEL_TOTAL_QUE = "total_questions"
    const val LEVEL_POINT = "required_points"
    const val QUESTION_POINT = "points"

    /**
     * LEVEL_ID and QUES_ID are both "id" and are read from different JSON objects.
     */
    const val QUES_ID = "id"
    const val QUES_QUESNO = "question_order"
    const val QUES_LEVELID = "level_id"
    const val QUES_QUESTION = "question_title"
    const val QUES_ANS = "question_ans"
    const val QUES_OPTA = "option1"
    const val QUES_OPTB = "option2"
    const val QUES_OPTC = "option3"
    const val QUES_OPTD = "option4"

    const val LEADER_BOARD_IMAGE = "profile_img"
    const val LEADER_BOARD_NUMBER = "no"
    /**
     * Same key as USER_NAME, used in leaderboard entries.
     */
    const val LEADER_BOARD_NAME = "name"
    const val LEADER_BOARD_POINT = "user_points"

    const val LUCKY_WHEEL_POINT = "block_points"
    const val LUCKY_WHEEL_BG = "block_bg"
    const val STATUS = "status"

    // Ads Id
    var adMobRewardVideoId: String? = null
    /**
     * Null until assigned; BannerAds passes it straight to AdView.adUnitId.
     */
    var adMobBannerId: String? = null
    var adMobInterstitialId: String? = null
    var adMobPublisherId: String? = null
    /**
     * False by default, so no banner appears until this is set true.
     */
    var isBanner: Boolean = false
    var isInterstitial: Boolean = false
    var isRewardVideoAds: Boolean = false

    // Get Success Msg
    var GET_SUCCESS_MSG = 0

    // for check ad show count
    var AD_COUNT = 0
    var AD_COUNT_SHOW = 0

}
