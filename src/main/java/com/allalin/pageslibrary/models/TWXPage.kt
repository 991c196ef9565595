package com.allalin.pageslibrary.models

/** One page of an article: the top container of its elements. */
class TWXPage(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXMediaHolder(id, top, bottom, left, right, true)
