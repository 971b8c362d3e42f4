/*
 * Finds fields and methods by name on the class or on any of its superclasses and makes them
 * accessible. It then applies them to the object given by setRealObject, or to null for static
 * access. Every call repeats the lookup, and errors are logged or printed instead of thrown.
 */
package zui.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to a class named at construction and to an object of it set with
 * {@link #setRealObject}. A class, field or method that cannot be reached gives null or false.
 */
public class ReflectClass {
    private static final String TAG = "ReflectClass";

    protected Class<?> mClass;
    protected Object mRealObject;

    public ReflectClass(String className) {
        try {
            // If this fails, mClass stays null; every later lookup then starts its walk at null
            // and finds nothing.
            mClass = Class.forName(className);
        } catch (Throwable e) {
            android.util.Log.w(TAG, "class not found: " + className + " " + e);
        }
    }

    public void setRealObject(Object realObject) {
        mRealObject = realObject;
    }

    private Field findField(Class<?> cls, String name) {
        // Walks up the superclass chain until it ends, so a field declared in a parent is still
        // found; the first class that declares the name wins.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private Method findMethod(String name, Class<?>[] types) {
        for (Class<?> c = mClass; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    public boolean hasHiddenField(String name) {
        return findField(mClass, name) != null;
    }

    public Object getHiddenConstObject(String name) {
        Field field = findField(mClass, name);
        try {
            return field == null ? null : field.get(mRealObject);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setHiddenConstValue(String name, Object value) {
        setFieldValue(findField(mClass, name), value);
    }

    public void setSupperClassConstValue(String name, Object value) {
        // The search starts at the superclass, so a field with the same name declared in mClass
        // itself is skipped.
        setFieldValue(mClass == null ? null : findField(mClass.getSuperclass(), name), value);
    }

    private void setFieldValue(Field field, Object value) {
        try {
            if (field != null) {
                field.set(mRealObject, value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public <T> T invokeStaticMethod(String name, Class<?>[] types, Class<T> returnType, Object... args) {
        // Method.invoke takes a null target for a static method.
        return invoke(null, name, types, returnType, args);
    }

    public <T> T invokeInstanceMethod(String name, Class<?>[] types, Class<T> returnType, Object... args) {
        return invoke(mRealObject, name, types, returnType, args);
    }

    private <T> T invoke(Object target, String name, Class<?>[] types, Class<T> returnType, Object... args) {
        Method method = findMethod(name, types);
        // The method lookup needs the exact parameter types, for example int.class for an int
        // parameter, not Integer.class.
        if (method == null) {
            return null;
        }
        return new ReflectMethod(this, method).setInvokeParams(args).invoke(target, returnType);
    }
}
