package com.norrolor.item

/**
 * One level row; requiredPoints keeps the server's string value.
 */
class ItemLevel {
    var id: String = ""
    var levelName: String? = null
    var requiredPoints: String? = null
    var totalQuestion: Int = 0
}
