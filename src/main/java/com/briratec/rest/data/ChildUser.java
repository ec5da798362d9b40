/*
 * Holds one child profile (name, birth date, gender and id) that is built either through Builder
 * or from a JSON:API-style object by jsonToChildUser. The fields are fixed at construction, except
 * the id, which setChildId can replace later. childIsEmpty lets callers tell whether any
 * descriptive field has been filled in.
 */
package com.briratec.rest.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildUser implements Serializable {

    private String childName;
    private String childBirthDate;
    private Integer childGender;
    private long childId;

    /**
     * The only constructor, so every instance comes from a Builder and receives its current field
     * values, including null ones.
     */
    private ChildUser(Builder builder) {
        childName = builder.childName;
        childBirthDate = builder.childBirthDate;
        childGender = builder.childGender;
        childId = builder.childId;
    }


    public String getChildName() {
        return childName;
    }

    public String getChildBirthDate() {
        return childBirthDate;
    }

    public Integer getChildGender() {
        return childGender;
    }

    public void setChildId(long id) {
        childId = id;
    }

    public long getChildId() {
        return childId;
    }

    /**
     * The id is ignored. For example, a child with id 5, name "", birth date null and gender null
     * counts as empty.
     */
    public boolean childIsEmpty() {

        if((childName == null || childName.equals(""))
                && (childBirthDate == null || childBirthDate.equals(""))
                && (childGender == null)) {
            return true;
        }

        return false;
    }


    /**
     * Expects "id" at the top level and the profile fields inside "attributes". getJSONObject and
     * getLong throw if either is missing.
     */
    public static ChildUser jsonToChildUser(JSONObject json) throws JSONException {
        JSONObject attributes = json.getJSONObject("attributes");

        long id = json.getLong("id");
        String name = attributes.optString("name");
        String birthDate = attributes.optString("birthDate");
        // optInt returns 0 for an absent gender, and 0 is then mapped to null, so a missing gender
        // and an explicit 0 both end up as null.
        Integer gender = attributes.optInt("gender");

        return new Builder()
                .childName(name != null ? name : "")
                .childBirthDate(birthDate != null ? birthDate : "")
                .childGender(gender != 0 ? gender : null)
                .childId(id)
                .create();
    }

    public static class Builder {

        private String childName;
        private String childBirthDate;
        private Integer childGender;
        private long childId;

        public Builder() {
        }

        public Builder childName(String childName) {
            this.childName = childName;
            return this;
        }

        public Builder childBirthDate(String childBirthDate) {
            this.childBirthDate = childBirthDate;
            return this;
        }

        public Builder childGender(Integer childGender) {
            this.childGender = childGender;
            return this;
        }

        /**
         * Package-private, unlike the other setters, so code outside this package can only set the
         * id afterwards through setChildId.
         */
        Builder childId(long childId) {
            this.childId = childId;
            return this;
        }

        public ChildUser create() {
            return new ChildUser(this);
        }
    }
}
