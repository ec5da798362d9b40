package com.briratec.app.util;

public class ScaleUtil {


    /**
     *
     * @param originalDimension The original width/height of the element (hint, you need to cast your actual width to (int))
     * @param referenceSize The size of the our ideal reference square. if this looks odd its because your comparing the element front and center
     * @param deviceSize The size of any perspective device we're deployed it
     * @return the dimension scaled by deviceSize / referenceSize
     */
    public static int getScaledDimension(int originalDimension, int referenceSize, float deviceSize){
        return (int)(originalDimension * ((deviceSize / referenceSize)));
    }

}
