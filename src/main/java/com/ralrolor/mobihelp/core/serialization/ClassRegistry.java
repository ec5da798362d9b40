package com.ralrolor.mobihelp.core.serialization;

import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.AnalyticsRequest;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.FileDeletionRequest;
import com.ralrolor.mobihelp.service.request.GenericResponse;
import com.ralrolor.mobihelp.service.request.InitializeRequest;
import com.ralrolor.mobihelp.service.request.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.request.NotesRequest;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.RetryRequest;
import com.ralrolor.mobihelp.service.request.RegistrationRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;
import com.ralrolor.mobihelp.service.request.SubmitRequest;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;
import com.ralrolor.mobihelp.service.request.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.service.request.VotingRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages a HashMap storing the registry of classes annotated
 * with the {@code JsonType} and maintains a mapping like
 * {@code (<annotation-key>, <class-type>, <annotation-key>, <class-type>, .....)}
 *
 * Provides an interface to retrieve the class type to which the key belongs.
 */
public class ClassRegistry {

    /**
     * Maps each JsonType name to its class. ClassRegistry.forName reads from it when parsing
     * nested JSON.
     */
    public static final Map registry = new HashMap();

    /* List of all classes annotated with the JsonType annotation */
    private static final CopyOnWriteArrayList annotatedClasses =
            new CopyOnWriteArrayList(Arrays.asList(
                                         GenericResponse.class,
                                         ClearDataRequest.class,
                                         CloseTicketRequest.class,
                                         RegistrationRequest.class,
                                         FetchSolutionsRequest.class,
                                         FetchTicketsRequest.class,
                                         FileDeletionRequest.class,
                                         InitializeRequest.class,
                                         MarkAsReadRequest.class,
                                         NotesRequest.class,
                                         SyncRequest.class,
                                         ResetRequest.class,
                                         RetryRequest.class,
                                         SubmitRequest.class,
                                         TicketCreateRequest.class,
                                         AnalyticsRequest.class,
                                         AddCustomDataRequest.class,
                                         VotingRequest.class,
                                         UpdateUserInfoRequest.class
                                       ));
    static {
        // A class is deserializable only if it is listed above and carries a JsonType
        // annotation.
        Iterator iterator = annotatedClasses.iterator();
        while(iterator.hasNext()){
            Class clazz = (Class) iterator.next();
            String annotationKey = getAnnotationName(clazz);
            // Unannotated classes are skipped. When two classes share a key, the later one in the
            // list replaces the earlier.
            if(annotationKey == null) continue;
            registry.put(annotationKey,clazz);
        }
    }


    /**
     * Returns the class type to which the {@code key} belongs.
     *
     * @param key The annotation key that we got from JSON response object
     * @return The corresponding class type for the annotation key.
     */
    public static Class forName(String key) throws ClassNotFoundException {
        // An unknown key throws instead of returning null, so the parser fails on types it cannot
        // build.
        if(!registry.containsKey(key)){
            throw new ClassNotFoundException();
        }
        return (Class) registry.get(key);
    }


    /**
     * Extracts the name from the JsonType annotation for a given Class type.
     */
    public static String getAnnotationName(Class clazz) {
        JsonType jsonObjectAnnotation = (JsonType) clazz.getAnnotation(JsonType.class);
        // Null means the class has no JsonType annotation.
        return jsonObjectAnnotation != null ? jsonObjectAnnotation.name() : null;
    }

}
