/* Stand-in for androidx.core's Consumer, which the AppLovin SDK calls and no reachable registry serves. */
package androidx.core.util

fun interface Consumer<T> {
    fun accept(t: T)
}
