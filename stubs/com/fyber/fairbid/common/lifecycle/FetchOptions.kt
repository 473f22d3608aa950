/* Stand-in for the FairBid SDK's fetch options (an ad service, served by no registry). */
package com.fyber.fairbid.common.lifecycle

class FetchOptions
