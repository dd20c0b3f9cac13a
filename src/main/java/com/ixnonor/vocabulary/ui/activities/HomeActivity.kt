package com.ixnonor.vocabulary.ui.activities

import android.app.Activity

/** The screen that a tap on a notification opens, with the message's link as the "deeplink" extra. */
class HomeActivity : Activity()
