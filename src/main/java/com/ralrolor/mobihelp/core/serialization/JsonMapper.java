package com.ralrolor.mobihelp.core.serialization;

import android.util.Log;

import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps between Java objects and JSON by reflection. Every object is wrapped as {"<JsonType
 * key>": {...fields...}}, and fields are matched by JsonGetter and JsonSetter names.
 */
public class JsonMapper {

    /* List of simple class types */
    private static final CopyOnWriteArrayList simpleTypeNames =
                    new CopyOnWriteArrayList(Arrays.asList(
                                "Boolean", "Byte", "Short", "Integer", "Long", "Float", "Double", "Character", "String",
                                "boolean", "byte", "short", "int", "long", "float", "double", "char"));

    /* Class type of getter annotation */
    private static final Class getterAnnotation = JsonGetter.class;

    /* Class type of setter annotation */
    private static final Class setterAnnotation = JsonSetter.class;

    /* Class type of object annotations */
    private static final Class objectAnnotation = JsonType.class;


    private Object parseArray(Object jArray, Class clazz, boolean isSimpleType) throws
          ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Object mappedArray = null;
        try {
            if (!isSimpleType) {
                JSONArray jsonArray = ((JSONArray) jArray);
                mappedArray = Array.newInstance(clazz, jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must have the shape {"<element class key>": {...}}. The key
                    // comes from the element class's JsonType annotation.
                    String objectKey = ((JsonType) clazz.getAnnotation(objectAnnotation)).name();
                    Array.set(mappedArray, i, populateObject(clazz.newInstance(),
                                                             jsonArray.getJSONObject(i).getJSONObject(objectKey)));
                }
            } else {
                // Simple-type arrays are expected nested as the first element of the outer array.
                // This mirrors toJson, which wraps the whole array as a single element.
                jArray = ((JSONArray) jArray).get(0);
                mappedArray = Array.newInstance(clazz, ((JSONArray) jArray).length());
                for (int i = 0; i < ((JSONArray) jArray).length(); i++) {
                    Array.set(mappedArray, i, ((JSONArray) jArray).get(i));
                }
            }
        } catch (JSONException e) {
            Log.e("MOBIHELP_WARNING", "JSON Exception occurred :: " + e.getMessage());
            throw new IllegalArgumentException(e);
        }
        return mappedArray;
    }

    /**
     * Populates the object with key-value pairs mapping the class variables.
     */
    private Object populateObject(Object object, JSONObject jsonObject)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        Iterator iterator = jsonObject.keys();
        // If type is object, fetch the annotations and populate to Java object.
        HashMap gettersByKey = getAnnotatedMethods(object.getClass(), getterAnnotation);
        HashMap settersByKey = getAnnotatedMethods(object.getClass(), setterAnnotation);
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            Object value = jsonObject.opt(key);
            // If the value is of JSONObject, parse it specially to handle nested Jsons of unknown types.
            if (value != null && value instanceof JSONObject)
                value = parseObject((JSONObject) value);
            // Keys with no annotated methods produce null lookups and are skipped in invokeSetter.
            invokeSetter(object, (Method) gettersByKey.get(key), (Method) settersByKey.get(key), value);
        }
        return object;
    }

    /**
     * Extracts annotated methods from source class file.
     */
    private HashMap getAnnotatedMethods(Class clazz, Class annotationClass) {
        Method[] methods = clazz.getDeclaredMethods();
        List annotedList = new ArrayList();
        for (Method method : methods) {
            if (method.isAnnotationPresent(annotationClass)) {
                annotedList.add(method);
            }
        }
        return mapMethodsByKey(annotedList, annotationClass);
    }

    /**
     * Maps annotated methods to their key
     */
    private HashMap mapMethodsByKey(List methods, Class annotation) {
        HashMap map = new HashMap();
        if (!methods.isEmpty()) {
            // All methods in the list carry the same annotation type, so the first one decides how
            // the whole list is cast.
            if (!(((Method)methods.get(0)).getAnnotation(annotation) instanceof JsonSetter)) {
                Iterator annotatedMethods = methods.iterator();
                while (annotatedMethods.hasNext()) {
                    Method method = (Method) annotatedMethods.next();
                    JsonGetter annotation1 = (JsonGetter)method.getAnnotation(annotation);
                    map.put(annotation1.name(),method);
                }
                return map;
            } else {
                Iterator annotatedMethods = methods.iterator();
                while (annotatedMethods.hasNext()) {
                    Method method = (Method) annotatedMethods.next();
                    JsonSetter annotation1 = (JsonSetter)method.getAnnotation(annotation);
                    map.put(annotation1.name(),method);
                }
                return map;
            }
        }
        return map;
    }

    /**
     * Invoke the appropriate method to set the value to the field it maps to using reflection.
     */
    private void invokeSetter(Object object, Method getter, Method setter, Object value) throws
        ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // A value is set only when the key has both a JsonGetter method and a JsonSetter method.
        // The JsonSetter one is invoked as the setter, and the JsonGetter one supplies the type
        // through its return type.
        if (object.getClass() == null || getter == null || setter == null) {
            return;
        }
        Object setterValue= value;
        if (value instanceof JSONArray) {
            Class valueType = getter.getReturnType();
            String arrayType = valueType.getSimpleName();
            if (valueType.isArray()) {
                // "String[]" is split to "String" to decide how the elements are parsed.
                setterValue = parseArray(value, valueType.getComponentType(), isSimpleType(arrayType.split("\\[\\]")[0]));
            }
        }
        setter.invoke(object, setterValue);
    }

    /**
     * Checks if the given {@code type} is a simple type.
     */
    private boolean isSimpleType(String type){
        return simpleTypeNames.contains(type);
    }

    /**
     * Parsing nested JSONObjects
     */
    private Object parseObject(JSONObject jsonObject) throws ClassNotFoundException, IllegalAccessException,
        InstantiationException, InvocationTargetException {
        Object object = null;
        try {
            String objectKey = null;
            // Only the first key is used. It must name a class in ClassRegistry, otherwise
            // ClassNotFoundException is thrown and fromJsonObject wraps it.
            objectKey = jsonObject.keys().next().toString();
            jsonObject = jsonObject.getJSONObject(objectKey);
            Class objectClass = ClassRegistry.forName(objectKey);
            object = objectClass.newInstance();
            object = populateObject(object, jsonObject);
        } catch (JSONException e) {
            Log.e("MOBIHELP_WARNING", "JSON Exception occurred :: " + e.getMessage());
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * Parse a JSON String to get the corresponding Java object.
     */
    public Object fromJsonString(String jsonString) throws JsonParserException {
        ApiResponse apiResponse = new ApiResponse(jsonString);
        return fromJsonObject(apiResponse.getJsonObject());
    }

    /**
     * Serialize the object passed in as a JSON Object.
     */
    public JSONObject toJson(Object object) throws JsonParserException {
        try {
            if (object != null) {
                Class objectClass = object.getClass();
                if (objectClass.isAnnotationPresent(objectAnnotation)) {
                    JSONObject mainObject = new JSONObject();
                    HashMap methods = getAnnotatedMethods(objectClass, getterAnnotation);
                    Iterator iterator = methods.keySet().iterator();
                    while (iterator.hasNext()) {
                        String nodeName = (String) iterator.next();
                        Method method = (Method) methods.get(nodeName);
                        String methodName = method.getName();
                        String methodReturnType = method.getReturnType().getSimpleName();
                        Object nodeValue = method.invoke(object);
                        if (!isSimpleType(methodReturnType)) {
                            // A null value recurses to toJson(null), which returns null.
                            // org.json's put with a null value removes the key rather than storing
                            // JSON null.
                            if (nodeValue == null || !method.getReturnType().isArray()) {
                                mainObject.put(nodeName, toJson(nodeValue));
                            } else {
                                Object arrayValue;
                                if (!isSimpleType(methodReturnType.split("\\[\\]")[0])) {
                                    arrayValue = new JSONArray();
                                    // If the object represents an array
                                    for (Object subObject : (Object[]) nodeValue) {
                                        ((JSONArray)arrayValue).put(toJson(subObject));
                                    }
                                } else {
                                    // The whole array is wrapped as the single element
                                    List list = Arrays.asList(new Object[]{nodeValue});
                                    // A primitive or boxed array is stored as one element holding
                                    // the whole array, which is the shape parseArray reads back.
                                    arrayValue= new JSONArray(list);
                                }
                                mainObject.put(nodeName, arrayValue);
                            }
                        } else {
                            mainObject.put(nodeName, nodeValue);
                        }
                    }
                    // The output is wrapped under the class's JsonType name, the same shape
                    // parseObject expects as input.
                    JSONObject finalJsonObject = new JSONObject();
                    JsonType jsonObjectAnnotation = (JsonType) objectClass.getAnnotation(objectAnnotation);
                    finalJsonObject.put(jsonObjectAnnotation.name(), mainObject);
                    MobihelpUtils.logJson(finalJsonObject.toString());
                    return finalJsonObject;
                } else {
                    String exceptionMessage = "Annotation is not present for the class " + objectClass.getName();
                    throw new JsonParserException(exceptionMessage);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // Every failure is rethrown as JsonParserException, including the one thrown for a
            // missing annotation.
            throw new JsonParserException(e);
        }
    }

    /**
     * Deserialize the JSON Object to get the corresponding Java object.
     */
    public Object fromJsonObject(JSONObject jsonObject) throws JsonParserException {
        try {
            return parseObject(jsonObject);
        } catch (Exception e) {
            throw new JsonParserException(e);
        }
    }
}
