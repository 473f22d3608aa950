/* Stand-in for the FairBid SDK's fetch result (an ad service, served by no registry). */
package com.fyber.fairbid.mediation.abstr

class DisplayableFetchResult
