/*
 * Plain holder for one quiz question: its ids, title, four options, answer and order, all nullable
 * strings.
 */
package com.norrolor.item

class ItemStage {
    var id: String? = null
    var levelId: String? = null
    var questionTitle: String? = null
    var option1: String? = null
    var option2: String? = null
    var option3: String? = null
    var option4: String? = null
    var questionAns: String? = null
    var questionOrder: String? = null
}
