package zui.util;

/**
 * Reads values of an android.content.res.Resources given with {@link #setRealObject}.
 */
public class Resources extends ReflectClass {

    public Resources() {
        super("android.content.res.Resources");
    }

    /**
     * A float resource; 0 when it cannot be read.
     */
    public float getFloat(int id) {
        Float value = invokeInstanceMethod("getFloat", new Class[] {int.class}, Float.class, id);
        return value == null ? 0f : value;
    }
}
