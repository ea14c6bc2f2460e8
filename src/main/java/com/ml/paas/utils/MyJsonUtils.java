/*
 * Renders a fastjson value as indented JSON text, keeping null map entries and writing dates with
 * fastjson's default date format.
 */
package com.ml.paas.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class MyJsonUtils {

    public static String formatJson(JSON json) {
        return JSON.toJSONString(json,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
    }
}
