package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * Fields和Method反射获取类
 * 
 *
 */
public class ReflectUtil {

    private final static AgentLog log = IxnodorLogger.getLog(ReflectUtil.class);
    
    /**
     * A cache is cleared entirely when it exceeds 50 entries before an insert, so each holds at
     * most 51.
     */
    private static final int CLEAR_LIMIT = 50;//清除的长度
    
    /**
     * 从指定的类，通过反射的方式，获取指定名称的字段
     * @param clazz 要获取的类
     * @param name  字段的名称
     * @return 返回获取的字段，如果字段名称或者类为null或者出现异常，则返回null
     */
    private static Field getDeclaredField(Class<?> clazz, String name) {
        // check the fields of args
        if (clazz == null || name == null) {
            return null;
        }

        // get field when exception, than record error log and return null
        try {
            // Only fields declared on clazz itself, of any visibility; inherited ones are not
            // found.
            Field fieldFromCache = clazz.getDeclaredField(name);
            if (!fieldFromCache.isAccessible()) {
                fieldFromCache.setAccessible(true);
            }
            return fieldFromCache;
        } catch (Exception e) {
            log.warn("getDeclaredField class = %s, name = %s, ERROR --> %s", clazz, name,
                    ExceptionsUtil.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * 方法名为 getField
     * 作用 获取类的指定字段
     * 原理 使用反射获取
     * @param clazz 要获取的类
     * @param name  字段的名称
     * @return 返回获取的字段，如果字段名称或者类为null或者出现异常，则返回null
     */
    private static Field getField(Class<?> clazz, String name) {
        // check the fields of args
        if (clazz == null || name == null) {
            return null;
        }

        // get field when exception , than record error log and return null
        try {
            // Only public fields, inherited ones included.
            Field fieldFromCache = clazz.getField(name);
            if (!fieldFromCache.isAccessible()) {
                fieldFromCache.setAccessible(true);
            }
            return fieldFromCache;
        } catch (Exception e) {
            log.warn("getField class = %s, name = %s, ERROR --> %s", clazz, name,
                    ExceptionsUtil.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * 每个类字段是继承DeclaredField的，所以递归的后父类，直到可以get到该字段值
     * @param clazz
     * @param name
     * @return
     */
    private static Field getAnyField(Class<?> clazz,String name){
    	if (clazz == null || name == null) {
            return null;
        }
    	
    	try {
    		// The subclass is checked first, so a field shadowing a superclass field of the same
    		// name wins.
    		Field fieldFromCache = clazz.getDeclaredField(name);
            if (!fieldFromCache.isAccessible()) {
                fieldFromCache.setAccessible(true);
            }
            return fieldFromCache;
            
    	} catch (Exception e) {
    		// Walks superclasses but never Object; interface constants are not searched. The
    		// warning names the last class tried, not the original.
    		if(clazz.getSuperclass() != Object.class && clazz.getSuperclass() != null){
    			return getAnyField(clazz.getSuperclass(),name);
    		}else{
    			log.warn("getAnyField [%s], name [%s], Exception [%s]",clazz,name,e.toString());
    			return null;
    		}
    	}
    }

    /**
     * 从指定的类，通过反射的方式，获取指定名称的方法
     * <p>
     * 使用 getDeclaredMethod 方式，使用该方法获取字段值，必须要保证字段所在的类是一样的，也就是说：
     * 字段的名称相同，用来获取该字段的类 也必须要保持一样，否则，可能获取的到字段名称时，会出现找不到该名称的字段的情况，或者
     * 获取的值，与预期不符的状况 即：只有在clazz是fieldName真正的类型时，才能够使用 以下方法，否则如果clazz是其子类，则获取不了
     * </p>
     * 
     * @param clazz 要获取的类
     * @param name  方法的名称
     * @return 返回获取的方法，如果字段名称或者类为null或者出现异常，则返回null
     */
    private static Method getDeclaredMethod(Class<?> clazz, String name) {
        // A null parameter list matches only a no-argument method.
        return getDeclaredMethod(clazz, name, null);
    }

    /**
     * 从指定的类，通过反射的方式，获取指定名称的方法
     * <p>
     * 使用 getDeclaredMethod 方式，使用该方法获取字段值，必须要保证字段所在的类是一样的，也就是说：
     * 字段的名称相同，用来获取该字段的类 也必须要保持一样，否则，可能获取的到字段名称时，会出现找不到该名称的字段的情况，或者
     * 获取的值，与预期不符的状况 即：只有在clazz是fieldName真正的类型时，才能够使用 以下方法，否则如果clazz是其子类，则获取不了
     * </p>
     * 
     * @param clazz 要获取的类
     * @param name  方法的名称
     * @return 返回获取的方法，如果字段名称或者类为null或者出现异常，则返回null
     */
    private static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        // check the fields of args
        if (clazz == null || name == null) {
            return null;
        }

        // get method when exception, than record warn log and return null
        try {
            Method methodFromCache = clazz.getDeclaredMethod(name, parameterTypes);
            if (!methodFromCache.isAccessible()) {
                methodFromCache.setAccessible(true);
            }
            return methodFromCache;
        } catch (Exception e) {
            log.warn("getDeclaredMethod class = %s, name = %s, ERROR --> %s", clazz, name,
                    ExceptionsUtil.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * Resolves only public no-argument methods.
     */
    private static Method getMethod(Class<?> clazz,String name){
    	return getMethod(clazz,name,null);
    }
    
    private static Method getMethod(Class<?> clazz,String name,Class<?>[] parameterTypes){
    	if (clazz == null || name == null){
            return null;
        }
    	try {
    		// Public methods only, inherited ones included.
    		Method methodFromCache = clazz.getMethod(name, parameterTypes);
            if (!methodFromCache.isAccessible()) {
                methodFromCache.setAccessible(true);
            }
            return methodFromCache;
    	} catch (Exception e) {// 找不到该名称的方法
    		log.warn("getDeclaredMethod class = %s, name = %s, ERROR --> %s", clazz, name,
                    ExceptionsUtil.getStackTrace(e));
            return null;
    	}
    }
    
    /**
     * 递归从类和其父类查找方法
     * @param clazz
     * @param name
     * @return
     */
    private static Method getAnyMethod(Class<?> clazz,String name){
    	return getAnyMethod(clazz,name,null);
    }
    
    /**
     * 递归从类&接口 &父类查找方法
     * @param clazz
     * @param name
     * @return
     */
    private static Method getAnyMethod(Class<?> clazz,String name,Class<?>[] parameterTypes){
    	if (clazz == null || name == null){ // 查找类为空
            return null;
        }
    	try {
    		// Search order: methods declared on clazz, then each interface recursively, then the
    		// superclass chain up to Object.
    		Method methodFromCache = clazz.getDeclaredMethod(name, parameterTypes);
    		if (!methodFromCache.isAccessible()){
                methodFromCache.setAccessible(true);
            }
            return methodFromCache;
    	} catch (Exception e) {// 找不到该名称的方法
            //接口查找
            Class<?>[] interfaces = clazz.getInterfaces();
            // Interface lookups may return an abstract or default method; invoking it on an
            // instance still dispatches to the override.
            for(Class<?> icl : interfaces){
            	Method m = getAnyMethod(icl,name,parameterTypes);
            	if (m != null) return m;
            }

            //父类递归查找
            Class<?> mcl = clazz;
            // The recursive call already walks that superclass's ancestors and logs its own
            // warning on a miss, so ancestors are searched more than once.
            while ((mcl = mcl.getSuperclass()) != null){
                Method m = getAnyMethod(mcl,name,parameterTypes);
                if (m != null) return m;
            }

            log.warn("getAnyMethod class = %s, name = %s, ERROR --> %s", clazz, name, e.getMessage());
            return null;
    	}
    }


    //--------------------------------------------------------------------------------------------//

    /**
     * 从指定的对象中，获取指定字段的值,直接指定对象和Field字段的方式
     * 
     * @param obj    对象
     * @param field 对象字段
     * @return 返回获取的值。出现异常或者对象对和字段名称为null时，则返回null
     */
    public static Object getField(Object obj, Field field) {

        // check args
        if (obj == null || field == null) {
            return null;
        }

        // setAccessible changes this Field object, which callers may share through a cache.
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }

        try {
            // A null return means either a null field value or a failure; callers cannot tell them
            // apart.
            return field.get(obj);
        } catch (Exception e) {
            log.warn("getField Object = %s, Field = %s, exception --> %s", obj, field,
                    ExceptionsUtil.getStackTrace(e));
            return null;
        }
    }

    /**
     * 获取指定的方法，并且将其执行，返回执行的结果。args为null时不带参数调用
     * 
     * @param obj    执行方法的实例
     * @param method 要执行的方法
     * @param args   方法执行的参数
     * @return 执行方法返回的结果
     */
    public static Object invokeMethod(Object obj, Method method, Object[] args) {
        // obj must be non-null, so static methods cannot be called through this helper.
        if (obj == null || method == null) {
            return null;
        }

        if (!method.isAccessible()) {
            method.setAccessible(true);
        }

        // Exceptions thrown by the target method itself are also caught here, logged, and turned
        // into null.
        try {
            if (args == null) {
                //不指定参数的方法调用
                return method.invoke(obj);
            } else {
                return method.invoke(obj, args);
            }
        } catch (Exception e) {
            log.warn("invokeMethod Object = %s, Method = %s, exception --> %s", obj, method,
                    ExceptionsUtil.getStackTrace(e));
            return null;
        }
    }

    /*******************************************method*****************************************************************/

    /**
     * get Method from cache,if the method is not exist, than create the method and put to cache
     *
     * @param methodMap  cache
     * @param object     the object which methodName is from
     * @param methodName the method name
     * @return
     */
    public static Method getMethodFromCache(Map<String, Method> methodMap, Object object, String methodName) {
        // Uses the runtime class of object, so a subclass instance gets its own cache entry and
        // lookup.
        if (object == null) {
            return null;
        }

        // get the class name as methodID
        Class<?> clazz = object.getClass();
        String className = clazz.getName();

        //add classname and classLoader to methodId
        ClassLoader classLoader = clazz.getClassLoader();
        // Key is class name + method name + loader hash, e.g. "a.Foo" + "getBar" + 1234 gives
        // "a.FoogetBar1234"; the hash separates same-named classes from different loaders. Classes
        // with a null loader get no hash.
        StringBuilder stringBuilder = new StringBuilder(className);
        stringBuilder.append(methodName);
        if (classLoader != null) {
            int classLoaderHash = classLoader.hashCode();
            stringBuilder.append(classLoaderHash);
        }

        String methodId = stringBuilder.toString();

        // check if the method is already at map
        Method method = methodMap.get(methodId);
        // Only successful lookups are cached; a missing method is searched again on every call.
        if (method == null) {
            //不存在于缓存，则查找
            method = getAnyMethod(clazz, methodName);
            if (method != null) {
                // This class adds no locking; concurrent use relies on the map passed in.
                if (methodMap.size() > CLEAR_LIMIT) {
                    // clear the cache when size than the CLEAR_LIMIT
                    methodMap.clear();
                }
                methodMap.put(methodId, method);
            }
        }
        return method;
    }
    
    /**
     * Non-null parameterTypes are part of the key, so overloads of one name get separate
     * entries.
     */
    public static Method getMethodFromCache(Map<String, Method> methodMap, Object object, String methodName, Class<?>[] parameterTypes) {
        if (object == null) {
            return null;
        }

        // get the class name as methodID
        Class<?> clazz = object.getClass();
        String className = clazz.getName();

        //add classname and classLoader to methodId
        ClassLoader classLoader = clazz.getClassLoader();
        StringBuilder stringBuilder = new StringBuilder(className);
        stringBuilder.append(methodName);
        if (parameterTypes != null) {
            stringBuilder.append(Arrays.toString(parameterTypes));
        }
        if (classLoader != null) {
            int classLoaderHash = classLoader.hashCode();
            stringBuilder.append(classLoaderHash);
        }

        String methodId = stringBuilder.toString();

        // check if the method is already at map
        Method method = methodMap.get(methodId);
        if (method == null) {
            //不存在于缓存，则查找
            method = getAnyMethod(clazz, methodName, parameterTypes);
            if (method != null) {
                if (methodMap.size() > CLEAR_LIMIT) {
                    // clear the cache when size than the CLEAR_LIMIT
                    methodMap.clear();
                }
                methodMap.put(methodId, method);
            }
        }
        return method;
    }
    
    /**
     * A null parameter list resolves only no-argument methods.
     */
    public static Method getMethodFromCache(Map<String, Method> methodMap, Class<? extends Object> clazz, String methodName) {
    	return getMethodFromCache(methodMap, clazz, methodName, null);
    }
    
    /**
     * Keys match those of the object overloads for the same class, so both share entries in one
     * map.
     */
    public static Method getMethodFromCache(Map<String, Method> methodMap, Class<? extends Object> clazz, String methodName, Class<?>[] parameterTypes) {
        if (clazz == null) {
            return null;
        }

        // get the class name as methodID
        String className = clazz.getName();

        //add classname and classLoader to methodId
        ClassLoader classLoader = clazz.getClassLoader();
        StringBuilder stringBuilder = new StringBuilder(className);
        stringBuilder.append(methodName);
        if (parameterTypes != null) {
            stringBuilder.append(Arrays.toString(parameterTypes));
        }
        if (classLoader != null) {
            int classLoaderHash = classLoader.hashCode();
            stringBuilder.append(classLoaderHash);
        }

        String methodId = stringBuilder.toString();

        // check if the method is already at map
        Method method = methodMap.get(methodId);
        if (method == null) {
            //不存在于缓存，则查找
            method = getAnyMethod(clazz, methodName, parameterTypes);
            if (method != null) {
                if (methodMap.size() > CLEAR_LIMIT) {
                    // clear the cache when size than the CLEAR_LIMIT
                    methodMap.clear();
                }
                methodMap.put(methodId, method);
            }
        }
        return method;
    }
    
    /***********************************Field相关*****************************************************************************/

    /**
     * get Field from cache,if the field is not exist, than create the field and put to cache
     *
     * @param fieldMap  cache
     * @param object    the object which fieldName is from
     * @param fieldName the field name
     * @return
     */
    public static Field getFieldFromCache(Map<String, Field> fieldMap, Object object, String fieldName) {
        // Same keying and 51-entry limit as getMethodFromCache, but resolved with getAnyField.
        if (object == null) {
            return null;
        }

        // get the class name as fieldID
        Class<?> clazz = object.getClass();
        String className = clazz.getName();

        //add classname and classLoader to fieldId
        ClassLoader classLoader = clazz.getClassLoader();
        StringBuilder stringBuilder = new StringBuilder(className);
        stringBuilder.append(fieldName);
        if (classLoader != null) {
            int classLoaderHash = classLoader.hashCode();
            stringBuilder.append(classLoaderHash);
        }

        String fieldId = stringBuilder.toString();

        // check if the field is already at map
        Field field = fieldMap.get(fieldId);
        if (field == null) {
            //不存在于缓存，则查找
            field = getAnyField(clazz, fieldName);
            if (field != null) {
                if (fieldMap.size() > CLEAR_LIMIT) {
                    // clear the cache when size than the CLEAR_LIMIT
                    fieldMap.clear();
                }
                fieldMap.put(fieldId, field);
            }
        }

        return field;
    }
    /**
     * Keys match those of the object overload for the same class, so both share entries in one
     * map.
     */
    public static Field getFieldFromCache(Map<String,Field> fieldMap,Class<? extends Object> clazz, String fieldName){
    	if (clazz == null) {
            return null;
        }

        // get the class name as fieldID
        String className = clazz.getName();

        //add classname and classLoader to fieldId
        ClassLoader classLoader = clazz.getClassLoader();
        StringBuilder stringBuilder = new StringBuilder(className);
        stringBuilder.append(fieldName);
        if (classLoader != null) {
            int classLoaderHash = classLoader.hashCode();
            stringBuilder.append(classLoaderHash);
        }

        String fieldId = stringBuilder.toString();

        // check if the field is already at map
        Field field = fieldMap.get(fieldId);
        if (field == null) {
            //不存在于缓存，则查找
            field = getAnyField(clazz, fieldName);
            if (field != null) {
                if (fieldMap.size() > CLEAR_LIMIT) {
                    // clear the cache when size than the CLEAR_LIMIT
                    fieldMap.clear();
                }
                fieldMap.put(fieldId, field);
            }
        }

        return field;
    }
    
    /**
     * get the method from the cache, than invoke it without args
     *
     * @param methodMap  cache
     * @param object     the object which methodName is from
     * @param methodName the method name
     * @return
     */
    public static Object getMethodAsCacheMethod(Map<String, Method> methodMap, Object object, String methodName) {
        //get method from cache,if not,create and put it
        Method method = getMethodFromCache(methodMap, object, methodName);
        // A null object or unresolved method leads to a null result, the same as a method
        // returning null.
        log.debug("Method,%s", method);
        //invoke method,get the field
        Object objectFromMethod = invokeMethod(object, method, null);
        log.debug("objectFromMethod,%s", objectFromMethod);
        return objectFromMethod;
    }
    
    /**
     * Null args invokes without arguments; the cache key includes parameterTypes as in
     * getMethodFromCache.
     */
    public static Object getMethodAsCacheMethodAndArgs(Map<String,Method> methodMap,Object object,String methodName,Class<?>[] parameterTypes,Object[] args){
    	Method method = ReflectUtil.getMethodFromCache(methodMap, object, methodName, parameterTypes);
    	log.debug("Method,%s",method);
    	Object objectFromMethod = ReflectUtil.invokeMethod(object, method, args);
    	log.debug("objectFromMethod,%s",objectFromMethod);
    	return objectFromMethod;
    }
}
