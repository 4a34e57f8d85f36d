package app.ui.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object HandlerFactory {
    // 在主线程 Looper 上创建调度器，创建失败时忽略
    init {
        runCatching {
            ChoreographerDispatcher(createHandler(Looper.getMainLooper()), false)
        }.getOrNull()
    }
    
    @Volatile
    private var choreographer: Choreographer? = null
    
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val createAsyncMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            val result = createAsyncMethod.invoke(null, looper)
            return result as Handler
        }
        
        try {
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
            return constructor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
    }
}
