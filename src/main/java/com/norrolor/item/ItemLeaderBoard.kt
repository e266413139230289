package com.norrolor.item

/**
 * One leader board row; every field keeps the server's string value.
 */
class ItemLeaderBoard {
    var userNumber: String? = null
    var userName: String? = null
    var userImage: String? = null
    var userPoint: String? = null
}
