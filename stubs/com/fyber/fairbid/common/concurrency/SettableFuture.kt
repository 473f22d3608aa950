/* Stand-in for the FairBid SDK's future (an ad service, served by no registry). */
package com.fyber.fairbid.common.concurrency

class SettableFuture<T>
