package com.norrolor.util

import android.util.Base64

import java.io.Serializable

/**
 * The object every request starts from: Gson serializes its fields, the caller adds method_name and
 * its own fields, and the JSON is sent Base64-encoded as the form field "data".
 */
class API : Serializable {
    companion object {
        fun toBase64(input: String): String =
            Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
