package com.norrolor.util

import java.io.Serializable

/**
 * The values are point amounts, except QUIZ_TOTAL_TIME, which is in seconds.
 */
object QuizUtil : Serializable {
    // add point by watch 1 rewarded ads , visit website/share apps & rate apps function
    const val VIDEO_ADS = 5
    const val PASS_QUESTION = 30// pass 1 question using point
    const val FIFTY_FIFTY = 15  // 50:50 make easy by removing 2 wrong option
    const val STOP_TIME = 20    // stop time for 20 seconds using point
    const val QUIZ_TOTAL_TIME = 45  // total time for 1 question is 45 second
    const val PAGE_ADS = 3

    const val SHARE_APP = 2     // for share and  visit website
    const val WEBSITE = 2
    const val RATE_APP = 2
}
