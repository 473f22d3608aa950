/* Stand-in for the Fyber Marketplace SDK's fullscreen activity (an ad service, served by no registry). */
package com.fyber.inneractive.sdk.activities

import android.app.Activity

class InneractiveFullscreenAdActivity : Activity()
