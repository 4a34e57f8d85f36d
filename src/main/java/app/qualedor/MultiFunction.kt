/*
 * One serializable class that acts as either a one-argument or a two-argument function, and picks
 * its body from the integer kind given at construction. The two-argument form folds coroutine
 * context elements: kind 23 joins them into a comma-separated string, and every other kind adds
 * one element to a context. The one-argument form builds widgets from a Context, formats bytes,
 * methods and classes as text, fills in a DexKit method query, or tests whether a view is visible.
 * Unknown kinds return whether the argument is null. Each kind casts its arguments, so passing
 * another type throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.qualedor

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import java.io.Serializable
import com.google.android.material.button.MaterialButton
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.matchers.MethodMatcher
import org.luckypray.dexkit.result.MethodData
import com.google.android.material.radiobutton.MaterialRadioButton
import java.lang.reflect.Method
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The kind is fixed at construction and read on every call, so one instance always runs the same
 * branch of each invoke.
 */
class MultiFunction(val kind: Int) : Serializable, (Any?) -> Any?, (Any?, Any?) -> Any? {

    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return when (kind) {
            // This is a fold step over context elements, for example acc "" with element A gives
            // "A", then acc "A" with element B gives "A, B".
            23 -> {
                val acc = arg1 as String
                val element = arg2 as CoroutineContext.Element
                if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            else -> {
                val context = arg1 as CoroutineContext
                val element = arg2 as CoroutineContext.Element
                // Removing the element's own key first means a new element replaces one with the
                // same key instead of appearing twice.
                val removed = context.minusKey(element.key)
                // Keeps the continuation interceptor as the outermost element.
                if (removed === EmptyCoroutineContext) element else {
                    val interceptor = removed[ContinuationInterceptor.Key] as ContinuationInterceptor?
                    if (interceptor == null) CombinedContext(removed, element) else {
                        // Worked case: removed = [Job, Interceptor] and element = Name gives left
                        // = Job, so the result is CombinedContext(CombinedContext(Job, Name),
                        // Interceptor).
                        val left = removed.minusKey(ContinuationInterceptor.Key)
                        // If the interceptor was the only thing left, the result is just the new
                        // element followed by the interceptor.
                        if (left === EmptyCoroutineContext) CombinedContext(element, interceptor)
                        else CombinedContext(CombinedContext(left, element), interceptor)
                    }
                }
            }
        }
    }

    override fun invoke(argument: Any?): Any? {
        return when (kind) {
            2 -> {
                val context = argument as Context
                RadioButton(context)
            }
            3 -> {
                val context = argument as Context
                Button(context)
            }
            4 -> {
                // "%02x" on a Byte prints two lowercase hex digits and treats negatives as
                // unsigned, so 10 gives "0a" and -1 gives "ff".
                val arg = argument as Byte
                "%02x".format(arg)
            }
            5 -> {
                val context = argument as Context
                MaterialRadioButton(context, null)
            }
            6 -> {
                val context = argument as Context
                MaterialButton(context, null, 2130969254)
            }
            7 -> {
                (argument as FindMethod).matcher(MultiFunction(13) as MethodMatcher.() -> Unit)
                Unit
            }
            8 -> {
                (argument as MethodData).descriptor
            }
            9 -> {
                val method = argument as Method
                "${method.declaringClass.simpleName}.${method.name}"
            }
            10 -> {
                val method = argument as Method
                "${method.declaringClass.simpleName}.${method.name}"
            }
            11 -> {
                (argument as Method).name
            }
            12 -> {
                (argument as Method).name
            }
            13 -> {
                val matcher = argument as MethodMatcher
                matcher.returnType = "void"
                matcher.usingStrings("[player]seek to")
                Unit
            }
            14 -> {
                (argument as Class<*>).name
            }
            15 -> {
                // This produces text such as "Name[3]" from the type's name and the index.
                val item = argument as ClassIndex
                "${item.type.name}[${item.index}]"
            }
            18 -> {
                val arg = argument as Byte
                "%02x".format(arg)
            }
            19 -> {
                val view = argument as View
                // A view that is attached but not yet laid out has width or height 0, so this
                // returns false for it even when isShown is true.
                view.isShown && view.width > 0 && view.height > 0
            }
            20 -> {
                (argument as Method).name
            }
            21 -> {
                val method = argument as Method
                "${method.declaringClass.simpleName}.${method.name}"
            }
            22 -> {
                (argument as Method).name
            }
            else -> {
                // Every unknown kind ends here and returns a Boolean, not the argument.
                argument == null
            }
        }
    }
}
