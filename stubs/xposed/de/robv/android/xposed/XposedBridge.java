// Stand-in for the hooking framework's XposedBridge: keeps hooks per method and runs them when a host method dispatches through invoke.
package de.robv.android.xposed;

import android.util.Log;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private XposedBridge() {
    }

    /** The original body of a hooked method; it receives the arguments as the before callbacks left them. */
    public interface Body {
        Object call(Object[] args) throws Throwable;
    }

    /**
     * Callbacks run in the order they were added. The real framework sorts them by the priority
     * given to XC_MethodHook and returns an Unhook handle for each one, and this stub does
     * neither.
     */
    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static void hookAllConstructors(Class<?> type, XC_MethodHook callback) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            hookMethod(constructor, callback);
        }
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable error) {
        Log.e("Xposed", Log.getStackTraceString(error));
    }

    /** Runs body as the calling method (found on the stack), wrapped in that method's hooks. */
    public static Object invoke(Object thisObject, Object[] args, Body body) {
        StackWalker.StackFrame frame = WALKER.walk(s -> s.skip(1).findFirst().orElseThrow());
        Class<?> owner = frame.getDeclaringClass();
        Class<?>[] types = frame.getMethodType().parameterArray();
        Member method;
        try {
            method = frame.getMethodName().equals("<init>")
                ? owner.getDeclaredConstructor(types) : owner.getDeclaredMethod(frame.getMethodName(), types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return invoke(method, thisObject, args, body);
    }

    /** Runs body wrapped in the before and after callbacks hooked on method. */
    public static Object invoke(Member method, Object thisObject, Object[] args, Body body) {
        List<XC_MethodHook> hooks = HOOKS.get(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> ran = new ArrayList<>();
        if (hooks != null) {
            for (XC_MethodHook hook : hooks) {
                ran.add(hook);
                try {
                    hook.beforeHookedMethod(param);
                } catch (Throwable t) {
                    log(t);
                    param.setResult(null);
                    param.returnEarly = false;
                    continue;
                }
                if (param.returnEarly) break;
            }
        }
        if (!param.returnEarly) {
            try {
                param.setResult(body.call(param.args));
            } catch (Throwable t) {
                param.throwable = t;
            }
        }
        for (int i = ran.size() - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.throwable;
            try {
                ran.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                param.setResult(lastResult);
                param.throwable = lastThrowable;
            }
        }
        if (param.throwable != null) XposedBridge.<RuntimeException>sneakyThrow(param.throwable);
        return param.getResult();
    }

    /** The framework's part of loading a module: creates each entry class named in xposed_init and hands it the loaded app. */
    public static void loadModule(String xposedInit, ClassLoader moduleLoader, XC_LoadPackage.LoadPackageParam lpparam)
        throws Throwable {
        for (String line : xposedInit.split("\n")) {
            String name = line.trim();
            if (name.isEmpty()) continue;
            Object entry = Class.forName(name, true, moduleLoader).getDeclaredConstructor().newInstance();
            log("Loading class " + name);
            if (entry instanceof IXposedHookLoadPackage) ((IXposedHookLoadPackage) entry).handleLoadPackage(lpparam);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
