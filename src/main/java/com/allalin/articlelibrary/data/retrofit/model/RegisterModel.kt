package com.allalin.articlelibrary.data.retrofit.model

/** Answer of the push-token and test-device registrations: {"result": "ok"} or {"result": ..., "error": "..."}. */
class RegisterModel(var result: String? = null, var error: String? = null)
