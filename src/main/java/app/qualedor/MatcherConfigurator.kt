/*
 * Configures DexKit method searches from a NoticeController's reflected types. Kinds 0 and 1
 * receive a FindMethod and attach a nested configurator of kind 2 or 3, which then fills in the
 * MethodMatcher. Kind 2 matches a method with no parameters that returns the service interface.
 * Kind 3, and any other kind, matches a void method named like showMethod that takes a single
 * PlayerToast.
 */
package app.qualedor

import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.matchers.MethodMatcher

class MatcherConfigurator : (Any?) -> Unit {
    constructor(controller: NoticeController, kind: Int) {
        this.kind = kind
        this.host = controller
    }

    override fun invoke(query: Any?) {
        when (this.kind) {
            0 -> {
                val method = query as FindMethod
                method.matcher(MatcherConfigurator(this.host, 2))
            }
            1 -> {
                val method = query as FindMethod
                method.matcher(MatcherConfigurator(this.host, 3))
            }
            2 -> {
                val matcher = query as MethodMatcher
                matcher.returnType = this.host.serviceInterface.name
                matcher.paramTypes = emptyList()
            }
            else -> {
                val matcher = query as MethodMatcher
                matcher.name = this.host.showMethod.name
                matcher.returnType = "void"
                matcher.paramTypes = listOf("tv.danmaku.biliplayerv2.widget.toast.PlayerToast")
            }
        }
    }

    val kind: Int
    val host: NoticeController
}
