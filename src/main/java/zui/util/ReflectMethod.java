/*
 * Pairs a reflected Method with argument values stored by setInvokeParams, so invoke can call it
 * on a receiver and return the result cast to the requested type.
 */
package zui.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An wrapper of java reflect method.
 */
public class ReflectMethod {

    private Method method;
    private Object[] params;
    private ReflectClass owner;

    /**
     * Construct
     *
     * @param owner owner
     * @param method real method
     */
    public ReflectMethod(final ReflectClass owner, final Method method) {
        this.owner = owner;
        this.method = method;
    }

    public ReflectMethod setInvokeParams(final Object... params) {
        this.params = params;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T invoke(final Object object, final Class<T> cls) {
        Object retValue = null;
        try {
            if (method != null) {
                // Stored params persist across invokes; null means a no-argument call.
                if (params == null) {
                    retValue = method.invoke(object);
                } else {
                    retValue = method.invoke(object, params);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The cast is unchecked, so a mismatched type shows up as ClassCastException where the
        // caller uses the value. A null method or a caught failure returns null.
        return (T) retValue;
    }
}
