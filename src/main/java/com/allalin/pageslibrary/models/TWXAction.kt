package com.allalin.pageslibrary.models

import java.io.Serializable

/** An action a button runs when tapped. */
class TWXAction : Serializable
